final class Card {
    public boolean faceUp, wasFaceUp;
    public byte suit;
    public byte rank;
    
    public int flightStart, flightTime, fromX, fromY;
    
    public final boolean isFlying(CardGame host) {
        // Both limits are exclusive, and a flightStart of 0 means no flight.
        if (flightStart != 0 && host.clock > flightStart && host.clock < flightStart + flightTime)
            return true;
        return false;
    }
    
    public final boolean isWaiting(CardGame host) {
        // A flight is waiting up to and including its start tick. isFlying counts only from the
        // tick after.
        if (flightStart != 0 && flightStart >= host.clock)
            return true;
        return false;
    }
    
    private void reset() {
        faceUp = false;
        suit = rank = 0;
        // 99999 is CardGame's NOWHERE. launch then starts the flight from the card's place in its
        // pile.
        drawnY = drawnX = 99999;
        flightStart = 0;
        
    }
    
    
    public Card() {
        reset();
    }
    /**
     * The argument order is rank, suit, faceUp.
     */
    public Card(byte cardRank,byte cardSuit,boolean cardFaceUp) {
        reset();
        faceUp= cardFaceUp;
        suit = cardSuit;
        rank = cardRank;
    }
    public Card(byte packed) {
        reset();
        // The packed byte holds faceUp in bit 7, suit in bits 4-6 and rank in bits 0-3. Suit must
        // be 0-7 and rank 0-15, or the fields overlap.
        faceUp = (packed & (1<<7)) != 0;
        // The mask drops the sign bits that packed >> 4 brings in for a negative byte.
        suit = (byte) ((packed >> 4) & ((1<<3) -1));
        rank = (byte) (packed & ((1<<4) -1));
    }
    
    /**
     * Face up, suit 2, rank 13 packs to 0x80 | 0x20 | 0x0D = 0xAD.
     */
    public final byte pack() {
        return (byte) ((faceUp?(1<<7):0) | (suit << 4)  | rank);                              
    }

    public final boolean isFaceDown() {
        return !faceUp;
    }
    
    public int drawnX, drawnY;

    public final boolean isRed() {
    	// Suits 1 and 4 are red; sameColor compares this flag alone.
    	return (suit == 1 || suit == 4);
    }
}
