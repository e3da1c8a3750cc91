/*
 * Draws text through either a system Font or bitmap glyphs decoded from a packed resource.
 * loadFontData reads a bit-packed header and per-glyph metrics and records where the glyph bitmaps
 * begin. renderSlot then decodes every glyph image into the first free of six slots, each for one
 * outline/fill colour pair and one direction. selectClosestSlot makes this font the canvas font
 * and, for bitmap fonts, activates the used slot of matching direction whose colours lie nearest
 * the request; stringWidth and drawText read that slot's images and the shared metric arrays.
 * Bitmap drawing therefore needs loadFontData, at least one renderSlot, then selectClosestSlot.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GlyphFont {
    private gs60sol4 canvas;
    private boolean useSystemFont;

    private Font font;
    private int slotCount;
    /**
     * Per-slot state, six entries each: the direction 0–3, the colours the slot was rendered with,
     * and whether the slot is taken.
     */
    private int[] directions;
    private int[] fillColors;
    private int[] outlineColors;
    private boolean[] slotUsed;
    /**
     * Holds the glyph images of all slots, with slot s's images starting at s * glyphsPerSlot. A
     * glyph is cut out of image imageIndices[glyph] of the active slot.
     */
    private Image[] glyphImages;
    public int height;
    private int leadingAdjust;
    private int charSpacing;
    private int glyphsPerSlot;
    private int firstChar;
    private int lastChar;
    private byte[] imageIndices;
    /**
     * Per-glyph metrics indexed by glyphIndex. originX and originY shift the source image so the
     * glyph's part lands in the clipped box, advances is the pen step (0 for a missing glyph), and
     * glyphHeights and glyphTops give the drawn rows measured from the pen's y.
     */
    private byte[] originX;
    private byte[] originY;
    private byte[] advances;
    private byte[] glyphHeights;
    private byte[] glyphTops;
    private int activeSlot;
    private int bitmapStart;
    private byte[] data;
    private int customCharCount;
    private int customCharBase;
    private char[] customChars;

    /**
     * Characters in firstChar..lastChar map to ch - firstChar, and anything below firstChar maps
     * to 0. Above lastChar the customChars list is searched linearly, giving customCharBase + i;
     * an unlisted character also falls back to glyph 0. With firstChar 32, 'A' (65) maps to 33.
     */
    private int glyphIndex(char ch) {
        if (ch <= lastChar) {
            return ch < firstChar ? 0 : ch - firstChar;
        }
        for (int i = 0; i < customCharCount; i++) {
            if (customChars[i] == ch) {
                return i + customCharBase;
            }
        }
        return 0;
    }

    /**
     * Header fields are read in this order: format, height, maxGlyphTop, minGlyphTop and
     * glyphsPerSlot in 8 bits each, five 4-bit field widths, then firstChar and lastChar. Those
     * widths size every metric read in the glyph loop.
     */
    public final void loadFontData(gs60sol4 canvas, String resource, Font font, int cacheSlots) {
        this.canvas = canvas;
        this.font = font;
        useSystemFont = false;
        slotCount = 6;
        data = this.canvas.loadResource(resource, 0);
        BitReader reader = new BitReader();
        reader.setData(data);
        int format = reader.readBits(8);
        height = reader.readBits(8);
        int maxGlyphTop = reader.readBits(8);
        int minGlyphTop = reader.readBits(8);
        glyphsPerSlot = reader.readBits(8);
        int originXBits = reader.readBits(4);
        int originYBits = reader.readBits(4);
        int advanceBits = reader.readBits(4);
        int heightBits = reader.readBits(4);
        int topBits = reader.readBits(4);
        // Spacing comes from the header height before any adjustment below: height 11 gives 1,
        // height 12 gives 2, and height 24 gives 3.
        charSpacing = (height + 12) / 12;
        int indexBits = BitReader.bitsFor(glyphsPerSlot);
        firstChar = reader.readBits(8);
        lastChar = reader.readBits(8);
        int glyphCount = lastChar - firstChar + 1;

        // Format 2 appends a 10-bit count and a 5-bit width, followed by that many characters.
        // These take the glyph indices after the firstChar..lastChar range, which is where
        // glyphIndex looks for them.
        if (format == 2) {
            customCharCount = reader.readBits(10);
            int customBits = reader.readBits(5);
            customChars = new char[customCharCount];
            for (int i = 0; i < customCharCount; i++) {
                customChars[i] = (char) reader.readBits(customBits);
            }
            customCharBase = glyphCount;
            glyphCount += customCharCount;
        }

        imageIndices = new byte[glyphCount];
        originX = new byte[glyphCount];
        originY = new byte[glyphCount];
        advances = new byte[glyphCount];
        glyphHeights = new byte[glyphCount];
        glyphTops = new byte[glyphCount];
        fillColors = new int[6];
        outlineColors = new int[6];
        slotUsed = new boolean[6];
        for (int i = 0; i < 6; i++) {
            fillColors[i] = 0;
            outlineColors[i] = 0;
            slotUsed[i] = false;
        }
        directions = new int[6];
        glyphImages = new Image[6 * glyphsPerSlot];

        for (int i = 0; i < glyphCount; i++) {
            // A 1 bit means the glyph has metrics. A 0 bit leaves its advance at 0, so drawText
            // skips it and stringWidth adds only spacing for it.
            if (reader.readBits(1) != 0) {
                imageIndices[i] = (byte) reader.readBits(indexBits);
                originX[i] = (byte) reader.readBits(originXBits);
                originY[i] = (byte) reader.readBits(originYBits);
                advances[i] = (byte) reader.readBits(advanceBits);
                glyphHeights[i] = (byte) reader.readBits(heightBits);
                glyphTops[i] = (byte) reader.readBits(topBits);
            } else {
                advances[i] = 0;
            }
        }

        // If minGlyphTop is under three quarters of maxGlyphTop, it is raised to that mark. The
        // rise is stored as leadingAdjust, which drawText shifts the pen by, and is added to
        // height. Max 16 and min 8 give target 12, leadingAdjust 4 and height +4.
        if (minGlyphTop < maxGlyphTop * 3 / 4) {
            int target = maxGlyphTop * 3 / 4;
            leadingAdjust = target - minGlyphTop;
            height += leadingAdjust;
            minGlyphTop = target;
        }
        // The reverse case grows height only, and leadingAdjust keeps its value; this test sees
        // minGlyphTop after any raise above.
        if (maxGlyphTop < minGlyphTop * 3 / 4) {
            int target = minGlyphTop * 3 / 4;
            height += target - maxGlyphTop;
        }

        reader.alignToByte();
        bitmapStart = reader.getPosition();
    }

    /**
     * No glyph data is loaded here. While useSystemFont is true, stringWidth, drawText,
     * selectClosestSlot and getDirection all take their system-font branch.
     */
    public final void useSystemFont(gs60sol4 canvas, Font font) {
        this.canvas = canvas;
        useSystemFont = true;
        this.font = font;
        height = font.getHeight();
    }

    public final void release() {
        fillColors = null;
        outlineColors = null;
        slotUsed = null;
        directions = null;
        customChars = null;
        imageIndices = null;
        originX = null;
        originY = null;
        advances = null;
        glyphHeights = null;
        glyphTops = null;
        if (glyphImages != null) {
            for (int i = 0; i < glyphsPerSlot * slotCount; i++) {
                glyphImages[i] = null;
            }
        }
        glyphImages = null;
        if (data != null) {
            data = null;
            data = null;
        }
    }

    /**
     * Takes the first unused of the six slots and does nothing when all six are taken;
     * selectClosestSlot then settles for the nearest existing slot. The direction is kept modulo
     * 4. Each image of the slot is decoded from the shared bitmap stream. Direction 0 paints into
     * an ImageBuilder pre-filled with 0xFF00FF; other directions decode a PngBuilder, recolour it,
     * set its key colour and rotate it.
     */
    public final void renderSlot(int outlineColor, int fillColor, int direction) {
        int slot = 0;
        while (slot < slotCount && slotUsed[slot]) {
            slot++;
        }
        if (slot < slotCount) {
            slotUsed[slot] = true;
            directions[slot] = direction & 3;
            fillColors[slot] = fillColor;
            outlineColors[slot] = outlineColor;

            // Each slot decodes from bitmapStart, so every call re-reads the whole bitmap stream.
            BitReader reader = new BitReader();
            reader.setData(data);
            reader.setPosition(bitmapStart);
            int slotBase = slot * glyphsPerSlot;
            ImageBuilder imageBuilder = new ImageBuilder();

            for (int i = 0; i < glyphsPerSlot; i++) {
                PngBuilder glyph = new PngBuilder();
                int imageIndex = slotBase + i;
                glyphImages[imageIndex] = null;
                reader.alignToByte();
                // Width and height are stored as one byte each, or as a zero byte followed by two bytes.
                int offset = (reader.getPosition() >> 3) + 1;
                int width = data[offset++] & 0xFF;
                // Reading starts one byte past the aligned position. Example: the bytes 0, 1, 44
                // give width (1 << 8) | 44 = 300, while a single byte 12 gives 12.
                if (width == 0) {
                    width = ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
                }
                int heightValue = data[offset++] & 0xFF;
                if (heightValue == 0) {
                    heightValue = ((data[offset++] & 0xFF) << 8) | (data[offset] & 0xFF);
                }

                // width and heightValue are read for every image but are used only by the
                // direction-0 branch.
                if (directions[slot] != 0) {
                    PngBuilder rotated = new PngBuilder();
                    glyph.decode(reader, true);
                    glyph.setColors(outlineColor, fillColor);
                    glyph.setKeyColor(outlineColor, 0xFF00FF);
                    rotated.rotateFrom(glyph, directions[slot]);
                    glyphImages[imageIndex] = Image.createImage(rotated.data, 0, rotated.length);
                } else {
                    imageBuilder.setSize(width, heightValue);
                    imageBuilder.fill(0xFF00FF);
                    imageBuilder.decode(reader, 0, 0, outlineColor, fillColor, 33);
                    glyphImages[imageIndex] = imageBuilder.toImage(true);
                }
            }
        }
    }

    /**
     * Always makes this font the canvas font. For bitmap fonts, only used slots whose direction
     * equals direction & 3 compete. The smallest distance wins and ties keep the earlier slot; if
     * no slot qualifies, slot 0 becomes active whatever its direction or state.
     */
    public final void selectClosestSlot(int outlineTarget, int fillTarget, int direction) {
        canvas.font = this;
        if (useSystemFont) {
            canvas.graphics.setFont(font);
            canvas.setColor(fillTarget);
        } else {
            int fillR = fillTarget >> 16 & 0xFF;
            int fillG = fillTarget >> 8 & 0xFF;
            int fillB = fillTarget & 0xFF;
            int outR = outlineTarget >> 16 & 0xFF;
            int outG = outlineTarget >> 8 & 0xFF;
            int outB = outlineTarget & 0xFF;
            int bestSlot = 0;
            int bestDistance = 999999999;

            for (int slot = 0; slot < slotCount; slot++) {
                if ((direction & 3) == directions[slot] && slotUsed[slot]) {
                    // Fill color differences count twice as much as outline differences.
                    int distance = ((fillColors[slot] >> 16 & 0xFF) - fillR < 0 ? -((fillColors[slot] >> 16 & 0xFF) - fillR) : (fillColors[slot] >> 16 & 0xFF) - fillR)
                            + ((fillColors[slot] >> 8 & 0xFF) - fillG < 0 ? -((fillColors[slot] >> 8 & 0xFF) - fillG) : (fillColors[slot] >> 8 & 0xFF) - fillG)
                            + ((fillColors[slot] & 0xFF) - fillB < 0 ? -((fillColors[slot] & 0xFF) - fillB) : (fillColors[slot] & 0xFF) - fillB)
                            << 1;
                    distance += ((outlineColors[slot] >> 16 & 0xFF) - outR < 0 ? -((outlineColors[slot] >> 16 & 0xFF) - outR) : (outlineColors[slot] >> 16 & 0xFF) - outR)
                            + ((outlineColors[slot] >> 8 & 0xFF) - outG < 0 ? -((outlineColors[slot] >> 8 & 0xFF) - outG) : (outlineColors[slot] >> 8 & 0xFF) - outG)
                            + ((outlineColors[slot] & 0xFF) - outB < 0 ? -((outlineColors[slot] & 0xFF) - outB) : (outlineColors[slot] & 0xFF) - outB);
                    // Example: a requested fill of 0xFF0000 against a slot fill of 0xFD0000 with
                    // identical outlines scores 2 << 1 = 4. It loses to a slot whose fill matches
                    // exactly but whose outline is 3 off in one channel (score 3).
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        bestSlot = slot;
                    }
                }
            }
            activeSlot = bestSlot;
        }
    }

    /**
     * The system-font branch measures with whatever font the Graphics currently holds, which
     * selectClosestSlot sets. The bitmap branch sums advances and adds charSpacing only between
     * characters: advances 7 and 8 with spacing 2 give 17 for two characters.
     */
    public final int stringWidth(String text, int offset, int length) {
        if (useSystemFont) {
            return canvas.graphics.getFont().substringWidth(text, offset, length);
        }
        int width = 0;
        for (int i = offset; i < offset + length; i++) {
            width += advances[glyphIndex(text.charAt(i))];
        }
        if (length > 1) {
            width += (length - 1) * charSpacing;
        }
        return width;
    }

    public final int stringWidth(String text) {
        return stringWidth(text, 0, text.length());
    }

    public final void drawText(String text, int offset, int length, int x, int y) {
        if (useSystemFont) {
            canvas.graphics.drawSubstring(text, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }

        int slotBase = activeSlot * glyphsPerSlot;
        // Directions 1–3 draw each glyph rotated and move the pen along the text direction;
        // direction 0 uses the upright clipped branch below.
        if (directions[activeSlot] != 0) {
            switch (directions[activeSlot]) {
                case 0 -> y += leadingAdjust;
                case 1 -> x -= leadingAdjust;
                case 2 -> y -= leadingAdjust;
                case 3 -> x += leadingAdjust;
                default -> {
                }
            }

            for (int i = offset; i < offset + length; i++) {
                int glyph = glyphIndex(text.charAt(i));
                if (advances[glyph] > 0) {
                    Image image = glyphImages[slotBase + imageIndices[glyph]];
                    int imageWidth = image.getWidth();
                    int imageHeight = image.getHeight();

                    // Each case clips to the glyph box, with height and advance swapped for
                    // directions 1 and 3. It then offsets the whole image so that the glyph's part
                    // falls inside the clip.
                    switch (directions[activeSlot]) {
                        case 1 -> canvas.drawImageClipped(image, x - glyphTops[glyph] - glyphHeights[glyph], y, glyphHeights[glyph], advances[glyph], x - glyphTops[glyph] - imageWidth + originY[glyph], y - originX[glyph]);
                        case 2 -> canvas.drawImageClipped(image, x - advances[glyph], y - glyphTops[glyph] - glyphHeights[glyph], advances[glyph], glyphHeights[glyph], x - imageWidth + originX[glyph], y - glyphTops[glyph] - imageHeight + originY[glyph]);
                        case 3 -> canvas.drawImageClipped(image, x + glyphTops[glyph], y - advances[glyph], glyphHeights[glyph], advances[glyph], x + glyphTops[glyph] - originY[glyph], y - imageHeight + originX[glyph]);
                        default -> {
                        }
                    }

                    switch (directions[activeSlot]) {
                        case 0 -> x += advances[glyph];
                        case 1 -> y += advances[glyph];
                        case 2 -> x -= advances[glyph];
                        case 3 -> y -= advances[glyph];
                        default -> {
                        }
                    }
                }

                // charSpacing is added after every character, including empty glyphs and the last
                // character, whereas stringWidth counts only the gaps between characters.
                switch (directions[activeSlot]) {
                    case 0 -> x += charSpacing;
                    case 1 -> y += charSpacing;
                    case 2 -> x -= charSpacing;
                    case 3 -> y -= charSpacing;
                    default -> {
                    }
                }
            }
        } else {
            // The upright branch clips glyphs to a band taken from the current clip. The band is
            // the clip's y range for orientation 0 and its x range for 1; for 2 and 3 the range is
            // mirrored against screenHeight.
            int clipStart = canvas.graphics.getClipY();
            int clipEnd = clipStart + canvas.graphics.getClipHeight();
            switch (canvas.orientation) {
                case 1 -> {
                    clipStart = canvas.graphics.getClipX();
                    clipEnd = clipStart + canvas.graphics.getClipWidth();
                }
                case 2 -> {
                    clipStart = canvas.screenHeight - canvas.graphics.getClipY() - canvas.graphics.getClipHeight();
                    clipEnd = clipStart + canvas.graphics.getClipHeight();
                }
                case 3 -> {
                    clipStart = canvas.screenHeight - canvas.graphics.getClipX() - canvas.graphics.getClipWidth();
                    clipEnd = clipStart + canvas.graphics.getClipWidth();
                }
                default -> {
                }
            }
            y += leadingAdjust;

            for (int i = offset; i < offset + length; i++) {
                int glyph = glyphIndex(text.charAt(i));
                if (advances[glyph] > 0) {
                    int drawY = y + glyphTops[glyph];
                    int drawHeight = glyphHeights[glyph];
                    // Rows outside the band are trimmed only when clipStart is non-negative.
                    // Example: with band 10–12, a glyph at drawY 6 with 8 rows becomes drawY 10
                    // with 2 rows. A glyph wholly outside the band is left with no rows and is
                    // skipped, but the pen still advances.
                    if (clipStart >= 0) {
                        if (clipStart > drawY) {
                            int clipAdjust = clipStart - drawY;
                            drawY += clipAdjust;
                            drawHeight -= clipAdjust;
                        }
                        if (clipEnd < drawY + drawHeight) {
                            drawHeight = clipEnd - drawY;
                        }
                    }
                    if (drawHeight > 0) {
                        canvas.drawImageClipped(glyphImages[slotBase + imageIndices[glyph]], x, drawY, advances[glyph], drawHeight, x - originX[glyph], y - originY[glyph] + glyphTops[glyph]);
                        // Resets the clip to the full-width band, since drawImageClipped may have
                        // changed it.
                        canvas.setClipRect(0, clipStart, canvas.screenWidth, clipEnd - clipStart);
                    }
                    x += advances[glyph];
                }
                x += charSpacing;
            }
        }
    }

    public final int getDirection() {
        if (useSystemFont) {
            return 0;
        }
        return directions[activeSlot];
    }
}
