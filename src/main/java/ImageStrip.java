/*
 * Decodes a run-length coded, palette-based image resource into horizontal bands of Images, each
 * built as a small PNG, and draws the bands stacked. load decodes everything at once, centring and
 * clipping to the screen on request. The setup, feed, advance sequence instead fills one band at a
 * time through an ImageBuilder, and must run in that order until advance returns false. Band
 * height is 2048 / width rows, shared by both paths and by draw.
 */
import javax.microedition.lcdui.Image;

final class ImageStrip {
	private Image[] chunkImages = null;
	public int width,height;
	private int chunkCount,rowsPerChunk,chunkIndex,chunkTop;
	public ImageBuilder decoder = null;
	public ImageStrip() {
	}

	public final void load(gs60sol4 env, String source, int align, int x, int y) {
		byte[] data = env.loadResource(source, 0);
		BitReader reader = new BitReader();
		reader.setData(data);
		int version;
		int rowsToSkip = 0;
		version = reader.readBits(8);
		if (version == 1 || version == 2) {
			width = reader.readBits(8);
			if (width == 0) 
				width = reader.readBits(16); 
			height = reader.readBits(8);
			if (height == 0) 
				height = reader.readBits(16); 
			// Bit 2 of align centres the image on y and clips rows off the screen; rows above the
			// top are counted in rowsToSkip but are still decoded.
			if ((align & 2) != 0) {
				int top = y - (height >> 1);
				if (top + height > env.screenHeight) height = env.screenHeight - top;
				if (top < 0) { rowsToSkip = -top; height += top; }
			}
			int sourceWidth = width;
			int firstColumn = 0;
			// Bit 1 of align centres the image on x. Clipped columns are dropped after decoding,
			// because every row is coded at its full sourceWidth.
			if ((align & 1) != 0) {
				int left = x - (width >> 1);
				if (left + width > env.screenWidth) width = env.screenWidth - left;
				if (left < 0) { firstColumn = -left; width += left; }
			}
			// The width is made even: an odd 175 becomes 176 if the source has a spare column past
			// the clip, and 174 otherwise.
			if ((width & 1) != 0) { if (width < sourceWidth - firstColumn) width++; else width--; }
			int colorCount = reader.readBits(8);
			if (colorCount == 0) colorCount = 256;
			int pixelBits = BitReader.bitsFor(colorCount);
			int colorDepth = reader.readBits(4);
			// For example, width 176 gives 11 rows per band, and a height of 208 then needs (208 +
			// 10) / 11 = 19 bands, the last one 10 rows tall.
			rowsPerChunk = 2048 / width;
			PngBuilder png;
			(png = new PngBuilder()).setup(width, rowsPerChunk, colorCount,false);
			byte[] rowBuffer = new byte[sourceWidth];
			// The palette is written from byte 41 of the PNG buffer, three bytes per entry.
			int paletteOffset = 41;
			for (int i = 0; i < colorCount; i++) {
				// Each channel of colorDepth bits is shifted to the top of a byte; at depth 5, a
				// value of 31 becomes 248.
				byte red = (byte) (reader.readBits(colorDepth)  << 8 - colorDepth  );
				byte green = (byte) (reader.readBits(colorDepth)  << 8 - colorDepth );
				byte blue = (byte) (reader.readBits(colorDepth) << 8 - colorDepth );
				png.data[paletteOffset++] = red;
				png.data[paletteOffset++] = green;
				png.data[paletteOffset++] = blue;
			}
			png.finishPalette();
			chunkCount = (height + rowsPerChunk - 1) / rowsPerChunk;
			chunkImages = new Image[chunkCount];
			int runBits = reader.readBits(3);
			int literalBits = reader.readBits(3);
			int i = 0;
			int chunk = 0;
			boolean skipping = rowsToSkip != 0;

			while (i < height) {
				int chunkHeight = rowsPerChunk;
				// Only the last band can be shorter than rowsPerChunk, so the PNG is resized at
				// most once.
				if (height - i < rowsPerChunk) {
					chunkHeight = height - i;
					png.resize(width, chunkHeight);
				}
				for (int j = 0; j < chunkHeight; j++) {
					int n = 0, pos = png.rowOffset(j);
					for (int k = 0; k < sourceWidth;) {
						// A 1 bit starts a run of one repeated pixel; a 0 bit starts a run of
						// literal pixels. Lengths are read with runBits or literalBits bits.
						if (reader.readBits(1) != 0) {
							int count = reader.readBits(runBits);
							k += count;
							byte pixel = (byte) reader.readBits(pixelBits);
							while (count-- != 0) {
								rowBuffer[n++] = pixel;
							}
						} else {
							int count = reader.readBits(literalBits);
							k += count;
							while (count-- != 0) {
								rowBuffer[n++] = (byte) reader.readBits(pixelBits);
							}
						}
					}
					// rows clipped above the screen are decoded and dropped
					if (skipping) { if (--rowsToSkip == 0) break; j--; continue; } 
					for (int k = 0; k < width; k++)
						png.data[pos++] = (rowBuffer[firstColumn + k]);
					i++;
				}
				// A pass that ended while skipping rows produces no image. The loop then restarts
				// at the same i with skipping off, so the first visible row opens band 0.
				if (!skipping) {
					png.finish();
					chunkImages[chunk++] = Image.createImage(png.data, 0, png.length);
				}
				skipping = false;
			}
		}
	}

	public final void draw(gs60sol4 env, int x, int y) {
		int off = 0;
		// Bands are drawn rowsPerChunk pixels apart, starting at y.
		for (int i = 0; i < chunkCount; i++) { env.drawImageAt(chunkImages[i], x, y + off); off += rowsPerChunk; }
	}

	/**
	 * Nulling the array makes isLoaded return false.
	 */
	public final void clear() {
		if (chunkImages != null) {
			for (int i = 0; i < chunkCount; i++) chunkImages[i] = null;
			chunkImages = null;
		}
		releaseDecoder();
	}

	private void releaseDecoder() {
		if (decoder != null) { decoder.release(); decoder = null; }
	}

	private void startChunk() {
		releaseDecoder();
		// The last band takes whatever rows remain of the height.
		int h = chunkIndex == chunkCount - 1 ? height - rowsPerChunk * (chunkCount - 1) : rowsPerChunk;
		decoder = new ImageBuilder();
		decoder.setSize(width, h);
	}

	public final void setup(int imageWidth, int imageHeight) {
		clear();
		// The width is rounded up to even, for example 175 to 176.
		width = (imageWidth + 1) & ~1;
		height = imageHeight;
		rowsPerChunk = 2048 / width;
		chunkCount = (height + rowsPerChunk - 1) / rowsPerChunk;
		chunkImages = new Image[chunkCount];
		chunkIndex = chunkTop = 0;
		startChunk();
	}

	public final boolean isLoaded() {
		return chunkImages != null;
	}

	public final void feed(byte[] data, int width, int numComponents, int useAlpha) {
		BitReader reader = new BitReader();
		reader.setData(data);
		// The negative chunkTop offset places rows relative to the top of the current band.
		decoder.decode(reader, 0, 0 - chunkTop, 0, 0, 8);
	}

	public final boolean advance(gs60sol4 m, boolean releaseFirst) {
		// Stores the finished band and starts the next one; after the last band it releases the
		// decoder and returns false.
		chunkImages[chunkIndex] = decoder.toImage(true);
		chunkTop += rowsPerChunk;
		if (++chunkIndex >= chunkCount) {
			releaseDecoder();
			return false;
		}
		startChunk();
		return true;
	}
}
