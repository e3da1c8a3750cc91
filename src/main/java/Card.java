final class Card {
    public boolean active, enabled;
    public byte kind;
    public byte level;
    
    public int rangeStart, rangeSpan, score, priority;
    
    public final boolean isInRange(CardGame host) {
        // Both limits are exclusive, and a rangeStart of 0 means no range.
        if (rangeStart != 0 && host.moveStart > rangeStart && host.moveStart < rangeStart + rangeSpan)
            return true;
        return false;
    }
    
    public final boolean isBehind(CardGame host) {
        if (rangeStart != 0 && rangeStart >= host.moveStart)
            return true;
        return false;
    }
    
    private void reset() {
        active = false;
        kind = level = 0;
        minDistance = maxDistance = 99999;
        rangeStart = 0;
        
    }
    
    
    public Card() {
        reset();
    }
    public Card(byte cardRank,byte cardSuit,boolean cardFaceUp) {
        reset();
        active= cardFaceUp;
        kind = cardSuit;
        level = cardRank;
    }
    public Card(byte packed) {
        reset();
        // The packed byte holds active in bit 7, kind in bits 4-6 and level in bits 0-3. Kind must
        // be 0-7 and level 0-15, or the fields overlap.
        active = (packed & (1<<7)) != 0;
        kind = (byte) ((packed >> 4) & ((1<<3) -1));
        level = (byte) (packed & ((1<<4) -1));
    }
    
    /**
     * Active, kind 2, level 13 packs to 0x80 | 0x20 | 0x0D = 0xAD.
     */
    public final byte pack() {
        return (byte) ((active?(1<<7):0) | (kind << 4)  | level);                              
    }

    public final boolean isInactive() {
        return !active;
    }
    
    public int maxDistance, minDistance;

    public final boolean isSpecial() {
    	return (kind == 1 || kind == 4);
    }
}
