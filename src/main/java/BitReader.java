/**
 * Reads unsigned values from a byte array, most significant bit first, so a 16-bit read at a byte
 * boundary gives (b1 << 8) | b2. Positions are bit positions.
 */
final class BitReader {
    /**
     * Bit 0 is the most significant bit of data[0].
     */
    private byte[] data;
    private int position;

    public final void setData(byte[] data) {
        this.data = data;
        position = 0;
    }

    /** Reads count bits (0 to 31); a count of 0 returns 0 and does not move. */
    public final int readBits(int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            // Takes bit 7 - (position & 7) of byte position >> 3. The & 1 drops the byte's sign
            // extension.
            value = value << 1 | data[position >> 3] >> 7 - (position & 7) & 1;
            position++;
        }
        return value;
    }

    public final void alignToByte() {
        // Rounds up to the next multiple of 8: 9 becomes 16, and 16 stays 16.
        position = position + 7 & ~7;
    }

    public final int getPosition() {
        return position;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    /** The number of bits that code the values 0..count-1: 0 for a count of 0 or 1, 8 for 256. */
    public static int bitsFor(int count) {
        int bits = 0;
        // For a count of 5 this stops at 3, because 1 << 3 = 8 is the first power not below 5.
        while (1 << bits < count) {
            bits++;
        }
        return bits;
    }
}
