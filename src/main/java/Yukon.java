/**
 * Variant with no stock: all cards are dealt to seven tableau piles (4-10). Pile 11 is never a
 * drop target or a selectable source.
 */
class Yukon extends CardGame {

    public boolean allowMulti;

    /**
     * Leaves the layout uninitialised; the flag argument is ignored.
     */
    public Yukon(gs60sol4 h, byte flag) {
        super(h);

    }

    public Yukon(gs60sol4 h) {
        super(h);
        final int[] baseVals = { 66, 131, 150, 999999 };
        final int[] curveL = { 0, 140, 999999 };
        final int[] curveH = { 0, 99999999 };
        TableLayout tmpList = new TableLayout(12);
        tmpList.sprites[0] = new PileLayout(1, 1 * 1500, 0);
        tmpList.sprites[1] = new PileLayout(1, 1 * 2500, 0);
        tmpList.sprites[2] = new PileLayout(1, 1 * 3500, 0);
        tmpList.sprites[3] = new PileLayout(1, 1 * 4500, 0);

        tmpList.sprites[4] = new PileLayout(66, 0, 1000);
        tmpList.sprites[5] = new PileLayout(66, 1000, 1000);
        tmpList.sprites[6] = new PileLayout(66, 2000, 1000);
        tmpList.sprites[7] = new PileLayout(66, 3000, 1000);
        tmpList.sprites[8] = new PileLayout(66, 4000, 1000);
        tmpList.sprites[9] = new PileLayout(66, 5000, 1000);
        tmpList.sprites[10] = new PileLayout(66, 6000, 1000);

        tmpList.sprites[11] = new PileLayout(76, 3500, 732805821);

        initLayout(tmpList, buildTable(), 1, 7000, 2500, 0, 1, 9, 15,
                77, 76, 548, 596, 0, 0, 32,
                0x8112 | (h.screenHeight < 140 ? 0x400 : 0x200) | 0x20000, curveL, curveH, baseVals, 4, 1000,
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
        allowMulti = true;
        startPhase = 11;
    }

    /**
     * Pile 4 gets one face-up card. Piles 4+i get i face-down cards plus five face-up cards, 52 in
     * total.
     */
    public static Board buildTable() {
        Board tmp = new Board(12, 0, 1);
        Card target = new Card((byte) 0, (byte) 0, false);
        Card container = new Card((byte) 0, (byte) 0, true);
        tmp.add(4, 1, container);
        for (int i = 1; i < 7; i++) {
            tmp.add(4 + i, i, target);
            tmp.add(4 + i, 5, container);
        }
        return tmp;
    }

    /**
     * Fills one achievement entry at idx and returns the next free index.
     */
    public static int initUnits(Achievement[] units, int idx) {
        units[idx].type = 0x0F;
        units[idx].iconId = -1;
        units[idx].groupId = 9;
        idx++;
        return idx;
    }

    public final int countLeft() {
        return countRange(0, 3);
    }

    public final int nextSymbol(boolean will) {
        return 0;
    }

    public final int getStatus() {
        return completeRange(0, 3, 1);
    }

    public final int checkAdvance(int p, int u) {
        if (p <= 3)
            return 132;
        if (isEmpty(p))
            return 132;
        return 32;
    }

    public final int checkMove(int p, int t, int s) {
        if (s == 11)
            return 132;
        Card card = cardAt(p, t);
        if (card.isInactive())
            return 132;
        if (s <= 3) {
            boolean foo = isTopCard(p, t);
            if (!foo)
                return 128;
            boolean bar = false;
            if (isEmpty(s)) {
                Card info = cardAt(p, t);
                if (info.level == 1 && foundationFor(info.kind) == s)
                    bar = true;
            } else if (sameSuit(cardAt(p, t), cardAt(s, 0)) && cardAt(p, t).level == topCard(s).level + 1)
                bar = true;
            if (bar) {
                saveUndo();
                moveCards(p, t, s);
                if (!isEmpty(p))
                    animateMove(p, p, 1, 1, 0x4000, 0);
                return 66;
            }
            return 128;
        }
        if (cardAt(p, t).level == 13) {
            if (isEmpty(s)) {
                moveCards(p, t, s);
                if (!isEmpty(p))
                    animateMove(p, p, 1, 1, 0x4000, 0);
                return 64;
            }
            return 128;
        }
        if (isEmpty(s))
            return 128;
        // When allowMulti is set, builds alternate colour like classic tableau; otherwise they
        // must follow suit.
        if (allowMulti) {
            if (sameColor(cardAt(p, t), topCard(s)))
                return 128;
        } else if (!sameSuit(cardAt(p, t), topCard(s)))
            return 128;
        if (cardAt(p, t).level + 1 == topCard(s).level) {
            moveCards(p, t, s);
            if (!isEmpty(p))
                animateMove(p, p, 1, 1, 0x4000, 0);
            return 64;
        }
        return 128;
    }

    public final int rejectMove(int p, int t) {
        if (p <= 3)
            return 132;
        if (!isTopCard(p, t))
            return 132;
        if (cardAt(p, t).level == 1) {
            pending = true;
            animateMove(p, foundationFor(cardAt(p, t).kind), 1, 33, (int) ((int) (((game.screenHeight << 14) / 1000) * 0x4CCCL >> 14) * 0x6AAAL >> 14), 0);
            if (!isEmpty(p))
                animateMove(p, p, 1, 1, 0x4000, 0);
            return 66;
        }
        for (int s = 0; s <= 3; s++) {
            if (!isEmpty(s))
                if (sameSuit(topCard(s), cardAt(p, t)))
                    if (topCard(s).level + 1 == cardAt(p, t).level) {
                        pending = true;
                        animateMove(p, s, 1, 33, (int) (((game.screenHeight << 14) / 1000) * 0x4CCCL >> 14), 0);
                        if (!isEmpty(p))
                            animateMove(p, p, 1, 1, 0x4000, 0);
                        return 66;
                    }
        }
        return 132;
    }

    public final int getDistance(int p, int t, int s, int w) {
        return queueMoveFrom(-1, -1, p, t, s, w);
    }

    /**
     * Whole-pile selection is refused for empty piles and foundations; single cards are always
     * allowed.
     */
    public final boolean canPlace(int p, int t, boolean visible) {
        if (p == 11)
            return false;
        if (t >= 0 || !visible)
            return true;
        if (isEmpty(p))
            return false;
        if (p >= 0 && p <= 3)
            return false;
        return true;
    }

    public final long computeMoveSpan(Pile stack, int s, int t) {
        int loBits = 0;
        int hiBits = 0;
        // Only tableau piles 4-10 carry weight.
        if (s < 4 || s > 10)
            return (long) 0 + ((long) 0 << 32);
        if (stack.getItem(t).active)
            loBits = baseValue;
        else
            loBits = 2464;
        return (long) loBits + ((long) hiBits << 32);
    }

    public void checkResults() {
        if (won)
            game.registerAchievement(0x3A2);
        if (won && (game.levelFlags & 0x100) == 0)
            game.levelFlags |= 0x100;
        if (won && (game.achievedFlags & 0x100) == 0)
            game.achievedFlags |= 0x100;
    }

    public void onClose() {}
}
