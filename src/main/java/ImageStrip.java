import javax.microedition.lcdui.Image;

final class ImageStrip {
	private Image[] frames = null;
	public int width,height;
	private int chunkCount,framesPerChunk,frameIndex,bytesConsumed;
	public ImageBuilder decoder = null;
	public ImageStrip() {
	}

	public final void load(gs60sol4 env, String source, int align, int x, int y) {
		byte[] xd = env.loadResource(source, 0);
		BitReader is = new BitReader();
		is.setData(xd);
		int version;
		int x_deflection = 0;
		version = is.readBits(8);
		if (version == 1 || version == 2) {
			width = is.readBits(8);
			if (width == 0) 
				width = is.readBits(16); 
			height = is.readBits(8);
			if (height == 0) 
				height = is.readBits(16); 
			if ((align & 2) != 0) {
				// With bit 2 of align set, the image is vertically centred on y; rows above the
				// screen are skipped and rows below it are cut off.
				int left = y - (height >> 1);
				if (left + height > env.screenHeight) height = env.screenHeight - left;
				if (left < 0) { x_deflection = -left; height += left; }
			}
			int pixelWidth = width;
			int initialWidth = 0;
			if ((align & 1) != 0) {
				int top = x - (width >> 1);
				if (top + width > env.screenWidth) width = env.screenWidth - top;
				if (top < 0) { initialWidth = -top; width += top; }
			}
			// The kept width is made even, growing by one only when the source has a spare column.
			if ((width & 1) != 0) { if (width < pixelWidth - initialWidth) width++; else width--; }
			int numPixels = is.readBits(8);
			if (numPixels == 0) numPixels = 256;
			int pixelBits = BitReader.bitsFor(numPixels);
			int colorDepth = is.readBits(4);
			// Rows are grouped into chunks of at most 2048 bytes; a width of 100 gives 20 rows per
			// chunk, and a height of 50 gives 3 chunks.
			framesPerChunk = 2048 / width;
			GlyphRenderer frame;
			(frame = new GlyphRenderer()).setup(width, framesPerChunk, numPixels,false);
			byte[] rowBuffer = new byte[pixelWidth];
			// The palette is written from byte 41 of the frame buffer, three bytes per entry.
			int paletteOffset = 41;
			for (int i = 0; i < numPixels; i++) {
				// Each channel is left-aligned to 8 bits: at depth 4, a value of 15 becomes 240.
				byte red = (byte) (is.readBits(colorDepth)  << 8 - colorDepth  );
				byte green = (byte) (is.readBits(colorDepth)  << 8 - colorDepth );
				byte blue = (byte) (is.readBits(colorDepth) << 8 - colorDepth );
				frame.data[paletteOffset++] = red;
				frame.data[paletteOffset++] = green;
				frame.data[paletteOffset++] = blue;
			}
			frame.finishPalette();
			chunkCount = (height + framesPerChunk - 1) / framesPerChunk;
			frames = new Image[chunkCount];
			int aByte = is.readBits(3);
			int zByte = is.readBits(3);
			int i = 0;
			int chunk = 0;
			boolean flag = x_deflection != 0;

			while (i < height) {
				int chunkHeight = framesPerChunk;
				if (height - i < framesPerChunk) {
					chunkHeight = height - i;
					frame.resize(width, chunkHeight);
				}
				for (int j = 0; j < chunkHeight; j++) {
					int n = 0, m = frame.rowOffset(j);
					for (int k = 0; k < pixelWidth;) {
						// A 1 bit starts a run of one repeated pixel; a 0 bit starts a run of
						// literal pixels. Lengths are read with aByte or zByte bits.
						if (is.readBits(1) != 0) {
							int e = is.readBits(aByte);
							k += e;
							byte pixel = (byte) is.readBits(pixelBits);
							while (e-- != 0) {
								rowBuffer[n++] = pixel;
							}
						} else {
							int e = is.readBits(zByte);
							k += e;
							while (e-- != 0) {
								rowBuffer[n++] = (byte) is.readBits(pixelBits);
							}
						}
					}
					// rows clipped above the screen are decoded and dropped
					if (flag) { if (--x_deflection == 0) break; j--; continue; } 
					for (int k = 0; k < width; k++)
						frame.data[m++] = (rowBuffer[initialWidth + k]);
					i++;
				}
				// The first pass, which only skipped clipped rows, does not emit a chunk.
				if (!flag) {
					frame.finish();
					frames[chunk++] = Image.createImage(frame.data, 0, frame.length);
				}
				flag = false;
			}
		}
	}

	public final void draw(gs60sol4 m, int y, int xOff) {
		int off = 0;
		for (int i = 0; i < chunkCount; i++) { m.drawImageAt(frames[i], y, xOff + off); off += framesPerChunk; }
	}

	public final void clear() {
		if (frames != null) {
			for (int i = 0; i < chunkCount; i++) frames[i] = null;
			frames = null;
		}
		releaseDecoder();
	}

	private void releaseDecoder() {
		if (decoder != null) { decoder.release(); decoder = null; }
	}

	private void startChunk() {
		releaseDecoder();
		// The last chunk holds only the rows left over, for example 50 - 20*2 = 10.
		int h = frameIndex == chunkCount - 1 ? height - framesPerChunk * (chunkCount - 1) : framesPerChunk;
		decoder = new ImageBuilder();
		decoder.setSize(width, h);
	}

	public final void setup(int imageWidth, int imageHeight) {
		clear();
		// The width is rounded up to even, so 101 becomes 102.
		width = (imageWidth + 1) & ~1;
		height = imageHeight;
		framesPerChunk = 2048 / width;
		chunkCount = (height + framesPerChunk - 1) / framesPerChunk;
		frames = new Image[chunkCount];
		frameIndex = bytesConsumed = 0;
		startChunk();
	}

	public final boolean isLoaded() {
		return frames != null;
	}

	public final void feed(byte[] data, int width, int numComponents, int useAlpha) {
		BitReader reader = new BitReader();
		reader.setData(data);
		decoder.decode(reader, 0, 0 - bytesConsumed, 0, 0, 8);
	}

	public final boolean advance(gs60sol4 m, boolean releaseFirst) {
		frames[frameIndex] = decoder.toImage(true);
		bytesConsumed += framesPerChunk;
		if (++frameIndex >= chunkCount) {
			releaseDecoder();
			return false;
		}
		startChunk();
		return true;
	}
}
