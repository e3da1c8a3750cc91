import javax.microedition.lcdui.Image;

/**
 * An off-screen pixel buffer that RLE records are decoded into. Decoded pixels stay palette
 * indices until toImage, so the palette of the last record can still be recoloured; fill sets
 * direct colours. In toImage colour 0xFF00FF becomes transparent.
 */
final class ImageBuilder {
    /** Marks a pixel that holds a palette index instead of a colour. */
    private static final int INDEXED = 0x1000000;

    public int colorCount;
    private int[] palette = new int[256];
    private int[] pixels;
    private int width;
    private int height;
    private int keyColor = -1;

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // A new buffer is all 0, which toImage turns into opaque black until it is filled or drawn
        // over.
        pixels = new int[width * height];
    }

    public final void fill(int rgb) {
        // Direct colours must stay below 0x1000000, since a colour with bit 24 set would be read
        // back as a palette index.
        for (int i = 0; i < width * height; i++) {
            pixels[i] = rgb;
        }
    }

    /** Decoded pixels whose palette colour is key leave the buffer unchanged. */
    public final void setKeyColor(int key) {
        keyColor = key;
    }

    public final int getColor(int i) {
        return palette[i];
    }

    public final void setColor(int i, int rgb) {
        palette[i] = rgb;
    }

    /**
     * Decodes one RLE record from the reader's position (left just after it) with its top-left
     * corner at (dx, dy); pixels outside the buffer are dropped. With flags & 32 the palette is
     * tinted from outline to fill as PngBuilder.setColors does.
     */
    public final void decode(BitReader reader, int dx, int dy, int outline, int fill, int flags) {
        reader.readBits(8);
        int w = reader.readBits(8);
        // A byte of 0 escapes to a 16-bit size, so widths above 255 fit. The height below is read
        // the same way.
        if (w == 0) {
            w = reader.readBits(16);
        }
        int h = reader.readBits(8);
        if (h == 0) {
            h = reader.readBits(16);
        }
        colorCount = reader.readBits(8);
        if (colorCount == 0) {
            colorCount = 256;
        }
        int depth = reader.readBits(4);
        for (int i = 0; i < colorCount; i++) {
            // Each channel is left-aligned to 8 bits: depth 5 with value 31 gives 31 << 3 = 248.
            int rgb = reader.readBits(depth) << 8 - depth << 16;
            rgb |= reader.readBits(depth) << 8 - depth << 8;
            rgb |= reader.readBits(depth) << 8 - depth;
            palette[i] = (flags & 32) != 0 ? PngBuilder.tint(rgb, outline, fill) : rgb;
        }
        int runBits = reader.readBits(3);
        int literalBits = reader.readBits(3);
        int pixelBits = BitReader.bitsFor(colorCount);
        for (int y = dy; y < dy + h; y++) {
            for (int x = dx; x < dx + w;) {
                boolean run = reader.readBits(1) != 0;
                int n = reader.readBits(run ? runBits : literalBits);
                int pixel = 0;
                if (run) {
                    pixel = reader.readBits(pixelBits);
                }
                while (n-- != 0) {
                    if (!run) {
                        pixel = reader.readBits(pixelBits);
                    }
                    // Clipped and keyed pixels still consume their bits, keeping the stream in
                    // step. The key is compared with the palette colour, not the index.
                    if (x >= 0 && x < width && y >= 0 && y < height && palette[pixel] != keyColor) {
                        pixels[y * width + x] = INDEXED | pixel;
                    }
                    x++;
                }
            }
        }
    }

    public final Image toImage(boolean transparent) {
        int[] argb = new int[width * height];
        for (int i = 0; i < width * height; i++) {
            int rgb = pixels[i];
            if ((rgb & INDEXED) != 0) {
                rgb = palette[rgb & 0xFF];
            }
            // Without transparent, 0xFF00FF stays an opaque colour.
            argb[i] = transparent && rgb == 0xFF00FF ? 0 : 0xFF000000 | rgb;
        }
        return Image.createRGBImage(argb, width, height, transparent);
    }

    public final void release() {
        // setSize recreates pixels but not palette, so decode cannot run again after release.
        pixels = null;
        palette = null;
    }
}
