/**
 * Builds an 8-bit indexed PNG file in memory (data[0..length)), for Image.createImage. The pixel
 * data is a zlib stream of stored deflate blocks, so no compressor is needed; chunk CRCs come from
 * gs60sol4.crc32. The palette starts at byte 41: signature (8) + IHDR (25) + PLTE length and type (8).
 * Palette colour 0xFF00FF is the transparent key (through a tRNS chunk when transparent is set).
 */
final class PngBuilder {
    public byte[] data;
    public int length;
    private int width;
    private int rows;
    private int colors;
    private boolean transparent;
    private int alphaStart;
    private int idatStart;
    private int rowsPerBlock;

    public final void setup(int width, int rows, int colors, boolean transparent) {
        this.colors = colors;
        this.transparent = transparent;
        // PLTE data ends at 41 + 3*colors, its CRC adds 4, and a tRNS header adds 8. For 16
        // colours alphaStart is 101.
        alphaStart = 45 + 3 * colors + 8;
        // Without tRNS, IDAT starts where tRNS would have started.
        idatStart = transparent ? alphaStart + colors + 4 : alphaStart - 8;
        // A stored deflate block holds at most 65535 bytes, and each row takes width+1 bytes with
        // its filter byte, so this is rows divided by rows per block, rounded up. Width 255 gives
        // 255 rows per block, so 300 rows need 2 blocks.
        int blocks = (rows + 65535 / (width + 1) - 1) / (65535 / (width + 1));
        // The size covers the IDAT header (8) and zlib header (2), 5 bytes per block header, the
        // rows, the Adler-32 and IDAT CRC (8), and then IEND (12).
        data = new byte[idatStart + 10 + 5 * blocks + rows * (width + 1) + 8 + 12];
        data[0] = (byte) 0x89;
        data[1] = 'P';
        data[2] = 'N';
        data[3] = 'G';
        data[4] = 13;
        data[5] = 10;
        data[6] = 26;
        data[7] = 10;
        putChunkHead(8, 13, "IHDR");
        // IHDR bytes 24 and 25 are bit depth 8 and colour type 3 (indexed). Compression, filter
        // and interlace stay 0.
        data[24] = 8;
        data[25] = 3;
        putChunkHead(33, 3 * colors, "PLTE");
        if (transparent) {
            putChunkHead(alphaStart - 8, colors, "tRNS");
        }
        putChunkHead(idatStart, 0, "IDAT");
        // 0x78 0x01 is a valid zlib header because 0x7801 = 30721 = 31 * 991, as the header check
        // requires.
        data[idatStart + 8] = 0x78;
        data[idatStart + 9] = 1;
        // resize also sets rowsPerBlock, so it must run before any rowOffset call.
        resize(width, rows);
    }

    /** Changes the image size (ImageStrip shrinks its last band this way) and rewrites IHDR. */
    public final void resize(int width, int rows) {
        // data is not reallocated, so the new size must not need more bytes than the size given to
        // setup.
        this.width = width;
        this.rows = rows;
        rowsPerBlock = 65535 / (width + 1);
        putInt(16, width);
        putInt(20, rows);
        putInt(29, gs60sol4.instance.crc32(data, 29, 12));
    }

    /** Offset in data of the first pixel of a row. */
    public final int rowOffset(int row) {
        // This skips whole blocks, then the 5-byte block header, the earlier rows in this block
        // and this row's filter byte. With width 9 and idatStart 57, row 0 lands at 73.
        return idatStart + 10 + row / rowsPerBlock * (5 + rowsPerBlock * (width + 1)) + 5 + row % rowsPerBlock * (width + 1) + 1;
    }

    /** Call once the palette bytes are in place: keys out 0xFF00FF and seals the palette chunks. */
    public final void finishPalette() {
        if (transparent) {
            for (int i = 0; i < colors; i++) {
                data[alphaStart + i] = (byte) (getColor(i) == 0xFF00FF ? 0 : 255);
            }
        }
        sealPalette();
    }

    /** Writes the stored-block headers, the Adler-32, the IDAT CRC and IEND, and sets length. */
    public final void finish() {
        int a = 1;
        int b = 0;
        int pos = idatStart + 10;
        for (int row = 0; row < rows; row += rowsPerBlock) {
            int count = rows - row < rowsPerBlock ? rows - row : rowsPerBlock;
            int size = count * (width + 1);
            // BFINAL is set on the last block only. LEN is little-endian and NLEN is its ones'
            // complement.
            data[pos] = (byte) (row + count >= rows ? 1 : 0);
            data[pos + 1] = (byte) size;
            data[pos + 2] = (byte) (size >> 8);
            data[pos + 3] = (byte) ~size;
            data[pos + 4] = (byte) (~size >> 8);
            pos += 5;
            for (int i = 0; i < count; i++) {
                // Each filter byte is set to 0 (no filter) before it is summed, since Adler-32
                // covers every byte fed to the zlib stream.
                data[pos] = 0;
                for (int j = 0; j <= width; j++) {
                    a = (a + (data[pos++] & 0xFF)) % 65521;
                    b = (b + a) % 65521;
                }
            }
        }
        // The Adler-32 is stored big-endian right after the last block, inside IDAT.
        putInt(pos, b << 16 | a);
        pos += 4;
        putInt(idatStart, pos - idatStart - 8);
        putInt(pos, gs60sol4.instance.crc32(data, pos, idatStart + 4));
        pos += 4;
        putChunkHead(pos, 0, "IEND");
        // IEND has no data, so its CRC covers only its type.
        putInt(pos + 8, gs60sol4.instance.crc32(data, pos + 8, pos + 4));
        length = pos + 12;
    }

    /** Decodes one RLE record from the reader's position (left just after it) into this PNG. */
    public final void decode(BitReader reader, boolean transparent) {
        reader.readBits(8);
        // A width or height byte of 0 escapes to a 16-bit value, and a colour count of 0 means
        // 256.
        int width = reader.readBits(8);
        if (width == 0) {
            width = reader.readBits(16);
        }
        int height = reader.readBits(8);
        if (height == 0) {
            height = reader.readBits(16);
        }
        int count = reader.readBits(8);
        if (count == 0) {
            count = 256;
        }
        int depth = reader.readBits(4);
        setup(width, height, count, transparent);
        for (int i = 41; i < 41 + 3 * count; i++) {
            // Each channel value is moved to the top of the byte, so with depth 5 the value 31
            // becomes 248.
            data[i] = (byte) (reader.readBits(depth) << 8 - depth);
        }
        finishPalette();
        int runBits = reader.readBits(3);
        int literalBits = reader.readBits(3);
        int pixelBits = BitReader.bitsFor(count);
        for (int y = 0; y < height; y++) {
            int pos = rowOffset(y);
            for (int x = 0; x < width;) {
                if (reader.readBits(1) != 0) {
                    int n = reader.readBits(runBits);
                    byte pixel = (byte) reader.readBits(pixelBits);
                    // Runs and literals are not split at a row end, so a record's runs must end
                    // exactly at each row's width.
                    x += n;
                    while (n-- != 0) {
                        data[pos++] = pixel;
                    }
                } else {
                    int n = reader.readBits(literalBits);
                    x += n;
                    while (n-- != 0) {
                        data[pos++] = (byte) reader.readBits(pixelBits);
                    }
                }
            }
        }
        finish();
    }

    /** Decodes an RLE resource; turn & 3 is the number of clockwise quarter turns, bit 8 keys out magenta. */
    public final void load(gs60sol4 game, String path, int turn) {
        BitReader reader = new BitReader();
        reader.setData(game.loadResource(path, 0));
        PngBuilder source = new PngBuilder();
        source.decode(reader, (turn & 8) != 0);
        rotateFrom(source, turn);
    }

    /** Copies source turned clockwise by turn & 3 quarter turns; odd turns swap width and height. */
    public final void rotateFrom(PngBuilder source, int turn) {
        int w = source.width;
        int h = source.rows;
        turn &= 3;
        if ((turn & 1) != 0) {
            setup(h, w, source.colors, source.transparent);
        } else {
            setup(w, h, source.colors, source.transparent);
        }
        // Palette and alpha bytes are copied raw, so sealPalette must recompute their CRCs.
        System.arraycopy(source.data, 41, data, 41, 3 * colors);
        if (transparent) {
            System.arraycopy(source.data, source.alphaStart, data, alphaStart, colors);
        }
        sealPalette();
        for (int y = 0; y < rows; y++) {
            int pos = rowOffset(y);
            for (int x = 0; x < width; x++) {
                int sx = x;
                int sy = y;
                // Turn 1 reads destination (x, y) from source (y, h-1-x). For a 3x2 source,
                // destination (0,0) reads source (0,1).
                if (turn == 1) {
                    sx = y;
                    sy = h - 1 - x;
                } else if (turn == 2) {
                    sx = w - 1 - x;
                    sy = h - 1 - y;
                } else if (turn == 3) {
                    sx = w - 1 - y;
                    sy = x;
                }
                data[pos++] = source.data[source.rowOffset(sy) + sx];
            }
        }
        finish();
    }

    /** Maps each palette colour but the 0xFF00FF key by its brightness: black gives outline, white gives fill. */
    public final void setColors(int outline, int fill) {
        for (int i = 0; i < colors; i++) {
            setColor(i, tint(getColor(i), outline, fill));
        }
        sealPalette();
    }

    /** Palette entries of colour key become colour rgb and fully transparent. */
    public final void setKeyColor(int rgb, int key) {
        for (int i = 0; i < colors; i++) {
            if (getColor(i) == key) {
                setColor(i, rgb);
                if (transparent) {
                    data[alphaStart + i] = 0;
                }
            }
        }
        sealPalette();
    }

    /**
     * From palette entry first on, a colour listed in keys[0..count) becomes the matching
     * replacement; any other colour is scaled by scale/16384 (7045 darkens to about 43 %).
     */
    public final void applyPalette(int first, int scale, int count, int[] keys, int[] replacements) {
        for (int i = first; i < colors; i++) {
            int rgb = getColor(i);
            int k = 0;
            // When a colour appears twice in keys, the first match wins.
            while (k < count && keys[k] != rgb) {
                k++;
            }
            if (k < count) {
                setColor(i, replacements[k]);
            } else {
                setColor(i, ((rgb >> 16 & 0xFF) * scale >> 14) << 16 | ((rgb >> 8 & 0xFF) * scale >> 14) << 8 | (rgb & 0xFF) * scale >> 14);
            }
        }
        sealPalette();
    }

    /** The glyph colour rule shared with ImageBuilder: 0xFF00FF stays, others blend outline to fill by brightness. */
    static int tint(int rgb, int outline, int fill) {
        if (rgb == 0xFF00FF) {
            return rgb;
        }
        // The weights sum to 256, so pure white gives level 255 and pure black gives 0.
        int level = ((rgb >> 16 & 0xFF) * 77 + (rgb >> 8 & 0xFF) * 151 + (rgb & 0xFF) * 28) >> 8;
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int from = outline >> shift & 0xFF;
            int to = fill >> shift & 0xFF;
            // The shift applies to the whole blended channel. Level 0 gives outline and 255 gives
            // fill.
            result |= from + (to - from) * level / 255 << shift;
        }
        return result;
    }

    private int getColor(int i) {
        return (data[41 + 3 * i] & 0xFF) << 16 | (data[42 + 3 * i] & 0xFF) << 8 | data[43 + 3 * i] & 0xFF;
    }

    private void setColor(int i, int rgb) {
        data[41 + 3 * i] = (byte) (rgb >> 16);
        data[42 + 3 * i] = (byte) (rgb >> 8);
        data[43 + 3 * i] = (byte) rgb;
    }

    private void sealPalette() {
        // The PLTE CRC covers its type, starting at 37, and the palette data.
        putInt(41 + 3 * colors, gs60sol4.instance.crc32(data, 41 + 3 * colors, 37));
        if (transparent) {
            putInt(alphaStart + colors, gs60sol4.instance.crc32(data, alphaStart + colors, alphaStart - 4));
        }
    }

    private void putChunkHead(int pos, int size, String type) {
        putInt(pos, size);
        for (int i = 0; i < 4; i++) {
            data[pos + 4 + i] = (byte) type.charAt(i);
        }
    }

    private void putInt(int pos, int value) {
        data[pos] = (byte) (value >> 24);
        data[pos + 1] = (byte) (value >> 16);
        data[pos + 2] = (byte) (value >> 8);
        data[pos + 3] = (byte) value;
    }
}
