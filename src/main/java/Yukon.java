/**
 * Runs a solitaire game on 12 piles: piles 0–3 build up by suit from rank 1, piles 4–10 form the
 * tableau, and pile 11 is never a drop target or focusable. buildTable supplies the deal and the
 * main constructor fixes the layout, which relayout leaves as it is. dropCards moves any face-up
 * card onto a tableau pile one rank higher, in alternate colour or same suit depending on
 * alternateColors, while sendHome and drops onto piles 0–3 take only top cards.
 */
class Yukon extends CardGame {

    /**
     * Set true by the main constructor; the two-argument constructor leaves the Java default
     * false, which gives same-suit building.
     */
    public boolean alternateColors;

    /**
     * Runs only the CardGame constructor: no layout, labels or deck pile are set here.
     */
    public Yukon(gs60sol4 midlet, byte flag) {
        super(midlet);

    }

    public Yukon(gs60sol4 midlet) {
        super(midlet);
        final int[] fanSteps = { 66, 131, 150, 999999 };
        final int[] spacingXSteps = { 0, 140, 999999 };
        final int[] spacingYSteps = { 0, 99999999 };
        TableLayout layout = new TableLayout(12);
        layout.pileLayouts[0] = new PileLayout(1, 1 * 1500, 0);
        layout.pileLayouts[1] = new PileLayout(1, 1 * 2500, 0);
        layout.pileLayouts[2] = new PileLayout(1, 1 * 3500, 0);
        layout.pileLayouts[3] = new PileLayout(1, 1 * 4500, 0);

        layout.pileLayouts[4] = new PileLayout(66, 0, 1000);
        layout.pileLayouts[5] = new PileLayout(66, 1000, 1000);
        layout.pileLayouts[6] = new PileLayout(66, 2000, 1000);
        layout.pileLayouts[7] = new PileLayout(66, 3000, 1000);
        layout.pileLayouts[8] = new PileLayout(66, 4000, 1000);
        layout.pileLayouts[9] = new PileLayout(66, 5000, 1000);
        layout.pileLayouts[10] = new PileLayout(66, 6000, 1000);

        layout.pileLayouts[11] = new PileLayout(76, 3500, 732805821);

        initLayout(layout, buildTable(), 1, 7000, 2500, 0, 1, 9, 15,
                77, 76, 548, 596, 0, 0, 32,
                0x8112 | (midlet.screenHeight < 140 ? 0x400 : 0x200) | 0x20000, spacingXSteps, spacingYSteps, fanSteps, 4, 1000,
                -200, -5, -25, 30, 0);
        for (int i = 0; i <= 3; i++)
            configurePile(i, i == 0, 0, 0, 57, -1, 0, 0, 0);
        for (int i = 4; i <= 10; i++)
            configurePile(i, true, 0, 1, i - 4 + 49, 0, 0, -1, 0);
        ready = true;
        setPileLabel(0, '$');
        setPileLabel(1, '%');
        setPileLabel(2, '^');
        setPileLabel(3, '&');
        alternateColors = true;
        deckPile = 11;
    }

    /**
     * Pile 4 gets one face-up card and pile 4+i gets i face-down cards under five face-up ones, so
     * pile 10 holds 11 cards and the deal uses 1 + 21 + 30 = 52.
     */
    public static Board buildTable() {
        Board table = new Board(12, 0, 1);
        Card faceDown = new Card((byte) 0, (byte) 0, false);
        Card faceUp = new Card((byte) 0, (byte) 0, true);
        table.add(4, 1, faceUp);
        for (int i = 1; i < 7; i++) {
            table.add(4 + i, i, faceDown);
            table.add(4 + i, 5, faceUp);
        }
        return table;
    }

    /**
     * Fills slot idx with fixed text and group ids and returns idx + 1, the next slot to fill.
     */
    public static int initStats(VariantStats[] stats, int idx) {
        stats[idx].nameTextId = 0x0F;
        stats[idx].variantTextId = -1;
        stats[idx].groupId = 9;
        idx++;
        return idx;
    }

    public final int progress() {
        return countRange(0, 3);
    }

    public final int startPlay(boolean restored) {
        return 0;
    }

    public final int getStatus() {
        return completeRange(0, 3, 1);
    }

    /**
     * Taps on piles 0–3 or on empty piles return 132; any other pile, including pile 11, returns
     * 32.
     */
    public final int tapCard(int pile, int index) {
        if (pile <= 3)
            return 132;
        if (isEmpty(pile))
            return 132;
        return 32;
    }

    /**
     * Tableau drops accept any face-up card of the source, not just its top; drops onto piles 0–3
     * still require the top card, and success returns 66 for piles 0–3 or 64 for the tableau.
     */
    public final int dropCards(int pile, int index, int target) {
        if (target == 11)
            return 132;
        if (cardAt(pile, index).isFaceDown())
            return 132;
        if (target <= 3) {
            if (!isTopCard(pile, index))
                return 128;
            boolean accepted = false;
            if (isEmpty(target)) {
                Card card = cardAt(pile, index);
                // An empty pile in 0–3 takes a rank-1 card only when foundationFor maps its suit
                // to that pile; a non-empty one needs the suit of its bottom card and one rank
                // more than its top.
                if (card.rank == 1 && foundationFor(card.suit) == target)
                    accepted = true;
            } else if (sameSuit(cardAt(pile, index), cardAt(target, 0)) && cardAt(pile, index).rank == topCard(target).rank + 1)
                accepted = true;
            if (accepted) {
                markHandMove();
                moveCards(pile, index, target);
                if (!isEmpty(pile))
                    animateMove(pile, pile, 1, 1, 0x4000, 0);
                return 66;
            }
            return 128;
        }
        if (cardAt(pile, index).rank == 13) {
            if (isEmpty(target)) {
                moveCards(pile, index, target);
                if (!isEmpty(pile))
                    animateMove(pile, pile, 1, 1, 0x4000, 0);
                return 64;
            }
            return 128;
        }
        if (isEmpty(target))
            return 128;
        // When alternateColors is set, builds alternate colour like classic tableau; otherwise they
        // must follow suit.
        if (alternateColors) {
            if (sameColor(cardAt(pile, index), topCard(target)))
                return 128;
        } else if (!sameSuit(cardAt(pile, index), topCard(target)))
            return 128;
        if (cardAt(pile, index).rank + 1 == topCard(target).rank) {
            moveCards(pile, index, target);
            if (!isEmpty(pile))
                animateMove(pile, pile, 1, 1, 0x4000, 0);
            return 64;
        }
        return 128;
    }

    /**
     * Uses the same foundation test as dropCards but picks the pile itself; aces get the doubly
     * scaled value, 10483 for a screen height of 320, and other cards 6290.
     */
    public final int sendHome(int pile, int index) {
        if (pile <= 3)
            return 132;
        if (!isTopCard(pile, index))
            return 132;
        if (cardAt(pile, index).rank == 1) {
            movedHome = true;
            animateMove(pile, foundationFor(cardAt(pile, index).suit), 1, 33, (int) ((int) (((game.screenHeight << 14) / 1000) * 0x4CCCL >> 14) * 0x6AAAL >> 14), 0);
            if (!isEmpty(pile))
                animateMove(pile, pile, 1, 1, 0x4000, 0);
            return 66;
        }
        for (int s = 0; s <= 3; s++) {
            if (!isEmpty(s))
                if (sameSuit(topCard(s), cardAt(pile, index)))
                    if (topCard(s).rank + 1 == cardAt(pile, index).rank) {
                        movedHome = true;
                        animateMove(pile, s, 1, 33, (int) (((game.screenHeight << 14) / 1000) * 0x4CCCL >> 14), 0);
                        if (!isEmpty(pile))
                            animateMove(pile, pile, 1, 1, 0x4000, 0);
                        return 66;
                    }
        }
        return 132;
    }

    public final int getDistance(int from, int to, int dx, int dy) {
        return defaultDistance(-1, -1, from, to, dx, dy);
    }

    /**
     * Whole-pile selection in strict mode skips empty piles and piles 0–3; every other request
     * except pile 11 is accepted.
     */
    public final boolean canFocus(int pile, int source, boolean strict) {
        if (pile == 11)
            return false;
        if (source >= 0 || !strict)
            return true;
        if (isEmpty(pile))
            return false;
        if (pile >= 0 && pile <= 3)
            return false;
        return true;
    }

    public final long fanOffset(Pile stack, int pile, int index) {
        int loBits = 0;
        int hiBits = 0;
        // Piles outside 4–10 weigh 0; tableau cards add fanStep when face up or 2464 when face
        // down, and the high word stays 0.
        if (pile < 4 || pile > 10)
            return (long) 0 + ((long) 0 << 32);
        if (stack.getItem(index).faceUp)
            loBits = fanStep;
        else
            loBits = 2464;
        return loBits + ((long) hiBits << 32);
    }

    /**
     * A win registers achievement 0x3A2 and sets bit 0x100 in both gamesWonMask and
     * variantsWonMask.
     */
    public void checkResults() {
        if (won)
            game.registerAchievement(0x3A2);
        if (won && (game.gamesWonMask & 0x100) == 0)
            game.gamesWonMask |= 0x100;
        if (won && (game.variantsWonMask & 0x100) == 0)
            game.variantsWonMask |= 0x100;
    }

    /**
     * Does nothing: the constructor positions serve both settings of mirrorLayout.
     */
    public void relayout() {}
}
