/**
 * Runs a solitaire game on 14 piles: piles 0–3 build up by suit from rank 1, pile 4 is the stock,
 * pile 6 receives drawn cards, pile 5 collects them, and piles 7–13 form the tableau. tapCard
 * draws into pile 6, and getStatus hides the cards on pile 5 and moves pile 6 onto it, so moves
 * out of pile 5 reveal its new top. Counter 0 holds the passes left, set by startPlay from
 * options[0] and spent by redeals, while counter 1 counts redeals for checkResults.
 */
final class Klondike extends CardGame {

    private boolean compactScreen;

    public Klondike(gs60sol4 midlet) {
        super(midlet);
        final int[] fanSteps = { 66, 131, 150, 999999 };
        final int[] spacingXSteps = { 0, 140, 999999 };
        final int[] spacingYSteps = { 0, 99999999 };
        // Screens lower than 81 get the compressed face-up spacing in fanOffset.
        compactScreen = midlet.screenHeight < 81;
        TableLayout layout = new TableLayout(14);
        layout.pileLayouts[0] = new PileLayout(1, 3 * 1000, 0);
        layout.pileLayouts[1] = new PileLayout(1, 4 * 1000, 0);
        layout.pileLayouts[2] = new PileLayout(1, 5 * 1000, 0);
        layout.pileLayouts[3] = new PileLayout(1, 6 * 1000, 0);

        layout.pileLayouts[4] = new PileLayout(65, 0, 0);
        layout.pileLayouts[5] = new PileLayout(160, 1 * 1000, 0);
        layout.pileLayouts[6] = new PileLayout(400, 1 * 1000, 0);

        layout.pileLayouts[7] = new PileLayout(66, 0 * 1000, 1*1000);
        layout.pileLayouts[8] = new PileLayout(66, 1 * 1000, 1*1000);
        layout.pileLayouts[9] = new PileLayout(66, 2 * 1000, 1*1000);
        layout.pileLayouts[10] = new PileLayout(66, 3 * 1000, 1*1000);
        layout.pileLayouts[11] = new PileLayout(66, 4 * 1000, 1*1000);
        layout.pileLayouts[12] = new PileLayout(66, 5 * 1000, 1*1000);
        layout.pileLayouts[13] = new PileLayout(66, 6 * 1000, 1*1000);

        Board table = new Board(14, 2, 1);
        Card faceDown = new Card((byte)0, (byte)0, false);
        Card faceUp = new Card((byte)0, (byte)0, true);
        // Pile 7+i gets i face-down cards and one face-up card, so the tableau holds 28 cards and,
        // with the 24 on the stock, the deal uses 52.
        table.add(4, 24, faceDown);
        for (int i = 0; i < 7; i++) {
            table.add(7 + i, i, faceDown);
            table.add(7 + i, 1, faceUp);
        }
        initLayout(layout, table, 1,
                7 * 1000, 370 * 10, 0, 2, 1, 7, 24,
                23, 11 * 13 - 2, 18 * 11 + 8, 1, 1, 24,
                0x8112 | (midlet.screenHeight < 140 ? 0x400 : 0x200),
                spacingXSteps, spacingYSteps, fanSteps, 4, 1000,
                -200, -5, -25, 30, 0);
        // The positions set above already match the unmirrored branch of relayout, so it only has
        // to run when mirrorLayout is set.
        if (midlet.mirrorLayout) {
            relayout();
        }
        stockIndex = 4;
        for (int i = 0; i <= 3; i++) {
            configurePile(i, (i == 0), 0, 1, 57, 0, 1500, -1, 0);
        }
        for (int i = 7; i <= 13; i++) {
            configurePile(i, true, 0, 2, i - 7 + 49, 0, 0, -1, 0);
        }
        configurePile(4, true, 0, 1, 48, 0, 0, -1, 0);
        configurePile(5, true, 0, 1, 42, 0, 300, -1, 0);
        configurePile(6, false, 0, 1, 42, 0, 300, -1, 0);
        ready = true;
        setPileLabel(0, '$');
        setPileLabel(1, '%');
        setPileLabel(2, '^');
        setPileLabel(3, '&');
        deckPile = 4;
    }

    /**
     * Unless restored is set, counter 1 is reset and counter 0 (passes left) is set from the variant
     * options[0]: 0->99, 1->2, 2->0, 3->1. The stock label is then refreshed and the variant is
     * returned.
     */
    public final int startPlay(boolean restored) {
        if (!restored) {
            setCounter(1, 0);
            switch (options[0]) {
                case 0:
                    setCounter(0, 99);
                    break;
                case 1:
                    setCounter(0, 2);
                    break;
                case 2:
                    setCounter(0, 0);
                    break;
                case 3:
                    setCounter(0, 1);
                    break;
            }
        }
        // Runs for restored games too, so the stock label matches whatever counter 0 holds.
        refreshDisplay();
        return options[0];
    }

    /**
     * Shows counter 0 as a single digit on the stock label, or '~' when it holds 99. A value above 9
     * other than 99 would produce a non-digit character.
     */
    public final void refreshDisplay() {
        int passes = 0;
        if((passes = getCounter(0)) != 99) {
            setPileLabel(4, (char)('0' + passes));
        } else {
            setPileLabel(4, '~');
        }
    }

    /**
     * True when the variant options[0] is 0, or when counter 0 (passes left) is nonzero.
     */
    private boolean canRedeal() {
        if(options[0] == 0) {
            return true;
        }
        if(getCounter(0) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Variants 0 and 1 draw three cards per stock tap, any other one card. Together with startPlay
     * and canRedeal: 0 draws three with unlimited passes, 1 draws three with two redeals, 2 draws
     * one with none, 3 draws one with one redeal.
     */
    private boolean drawsThree() {
        byte variant = 0;
        if ((variant = options[0]) == 0 ||
                variant == 1) {
            return true;
        }
        return false;
    }

    public final int progress() {
        return countRange(0, 3);
    }

    /**
     * Before judging the state, folds pile 6 into pile 5: every card already on pile 5 is hidden
     * first, so after the merge only the cards from the latest draw stay shown.
     */
    public final int getStatus() {
        if (cardCount(6) > 0) {
            for (int i = 0; i < cardCount(5); i++) {
                hideCard(cardAt(5, i));
            }
            while (!isEmpty(6)) {
                moveCards(6, 0, 5);
            }
        }
        // For example, in a draw-three variant a pile 5 holding four cards returns 0 without
        // consulting piles 0–3; at three or fewer the result comes from completeRange.
        if (cardCount(5) > (drawsThree() ? 3 : 1))
            return 0;
        return completeRange(0, 3, 1);
    }

    /**
     * Taps on piles 0–3 return 132; a stock tap either redeals or draws and returns 68, and other
     * non-empty piles return 32 unless the tap on pile 5 is below its top card.
     */
    public final int tapCard(int pile, int index) {
        if (pile <= 3)
            return 132;
        if (pile == 4) {
            if (isEmpty(4)) {
                // empty stock: move the waste back if another pass is allowed
                if (canRedeal()) {
                    // Each redeal uses up one pass, counted down in counter 0, shown on the label;
                    // 99 (unlimited, kept when the variant changed during the deal) is not counted
                    // down. Counter 1 counts redeals.
                    if (options[0] != 0 && getCounter(0) != 99) {
                        int passes = getCounter(0);
                        passes--;
                        setCounter(0, passes);
                        setPileLabel(4, (char) ('0' + passes));
                    }
                    setCounter(1, getCounter(1) + 1);
                    // Each card is taken from the top of pile 5 and hidden on the stock, which
                    // reverses the pile, so the card drawn first ends on top again and the next
                    // pass draws in the same order.
                    while (!isEmpty(5)) {
                        moveCards(5, cardCount(5) - 1, 4);
                        hideCard(topCard(4));
                    }
                    return 68;
                } else {
                    return 132;
                }
            }
            int drawCount;
            if (drawsThree()) {
                drawCount = cardCount(4);
                if (drawCount > 3)
                    drawCount = 3;
            } else {
                drawCount = 1;
            }
            if (drawCount > cardCount(4))
                drawCount = cardCount(4);
            for (int j = 0; j < drawCount; j++)
                animateMove(4, 6, 1, 1, (int) ((int) (((game.screenHeight << 14) / 1000) * 0x4CCCL >> 14) * 0x6AAAL >> 14), 0);
            return 68;
        }
        if (isEmpty(pile))
            return 132;
        if (pile == 5 && !isTopCard(pile, index))
            return 132;
        return 32;
    }

    /**
     * Moves from piles 0–4, onto pile 6, or of face-down cards are refused with 132. Drops onto
     * piles 0–3 need the top card, tableau drops accept any face-up card, and success returns 66
     * or 64 respectively.
     */
    public final int dropCards(int pile, int index, int target) {
        if (pile <= 4)
            return 132;
        if (target == 6)
            return 132;
        if (cardAt(pile, index).isFaceDown())
            return 132;
        if (target == 4 || target == 5)
            return 128;
        if (pile == 5 && !isTopCard(pile, index))
            return 132;
        if (target <= 3) {
            if (!isTopCard(pile, index))
                return 128;
            boolean accepted = false;
            if (isEmpty(target)) {
                Card card = cardAt(pile, index);
                // An empty pile in 0–3 takes a rank-1 card only when foundationFor maps its suit
                // to that pile; otherwise the card needs the suit of the pile's bottom card and
                // one rank more than its top.
                if (card.rank == 1 && foundationFor(card.suit) == target)
                    accepted = true;
            }
            else if (sameSuit(cardAt(pile, index), cardAt(target, 0)) && cardAt(pile, index).rank == topCard(target).rank + 1)
                accepted = true;
            if (accepted) {
                markHandMove();
                moveCards(pile, index, target);
                // Pile 5's new top is revealed because getStatus hid the cards under the latest
                // draw; the source pile then gets an animateMove onto itself with 0x4000, which is
                // 1.0 on the 14-bit scale.
                if (!isEmpty(5))
                    revealCard(topCard(5));
                if (!isEmpty(pile))
                    animateMove(pile, pile, 1, 1, 0x4000, 0);
                return 66;
            }
            return 128;
        }
        // A rank-13 card can go only onto an empty tableau pile, and no other rank may start one.
        if (cardAt(pile, index).rank == 13) {
            if (isEmpty(target)) {
                moveCards(pile, index, target);
                if (!isEmpty(5))
                    revealCard(topCard(5));
                if (!isEmpty(pile))
                    animateMove(pile, pile, 1, 1, 0x4000, 0);
                return 64;
            }
            return 128;
        }
        if (isEmpty(target))
            return 128;
        // Builds down in alternating colour: a red 6 may go onto a black 7, while a black 6 or a
        // red 8 returns 128.
        if (sameColor(cardAt(pile, index), topCard(target)))
            return 128;
        if (cardAt(pile, index).rank + 1 == topCard(target).rank) {
            moveCards(pile, index, target);
            if (!isEmpty(5))
                revealCard(topCard(5));
            if (!isEmpty(pile))
                animateMove(pile, pile, 1, 1, 0x4000, 0);
            return 64;
        }
        return 128;
    }

    /**
     * Sends the top card of a pile above 4 to piles 0–3: rank 1 goes to foundationFor its suit,
     * any other card to the first pile whose top has its suit and one rank less; 132 when none
     * fits.
     */
    public final int sendHome(int pile, int index) {
        if (pile <= 4)
            return 132;
        if (!isTopCard(pile, index))
            return 132;
        if (cardAt(pile, index).rank == 1) {
            movedHome = true;
            // Aces use both scale factors, as in the stock draw, while the later search uses only
            // the 1.2 factor, giving 6290 rather than 10483 for a height of 320.
            animateMove(pile, foundationFor(cardAt(pile, index).suit), 1, 33, (int) ((int) (((game.screenHeight << 14) / 1000) * 0x4CCCL >> 14) * 0x6AAAL >> 14), 0);
            if (!isEmpty(5))
                revealCard(topCard(5));
            if (!isEmpty(pile))
                animateMove(pile, pile, 1, 1, 0x4000, 0);
            return 66;
        }
        for (int s = 0; s <= 3; s++) {
            if (!isEmpty(s)) {
                if (sameSuit(topCard(s), cardAt(pile, index))) {
                    if (topCard(s).rank + 1 == cardAt(pile, index).rank) {
                        movedHome = true;
                        animateMove(pile, s, 1, 33, (int) (((game.screenHeight << 14) / 1000) * 0x4CCCL >> 14), 0);
                        if (!isEmpty(5))
                            revealCard(topCard(5));
                        if (!isEmpty(pile))
                            animateMove(pile, pile, 1, 1, 0x4000, 0);
                        return 66;
                    }
                }
            }
        }
        return 132;
    }

    public final int getDistance(int from, int to, int dx, int dy) {
        return defaultDistance(5, -1, from, to, dx, dy);
    }

    /**
     * A negative source is a whole-pile selection. The stock stays selectable when empty if a redeal
     * remains.
     */
    public final boolean canFocus(int pile, int source, boolean strict) {
        if (pile == 6)
            return false;
        if (source < 0) {
            if (strict) {
                if ((pile == 4) && canRedeal()) {

                } else {
                    if (isEmpty(pile))
                        return false;
                }
                if (pile >= 0 && pile <= 3)
                    return false;
            }
        } else {
            // With a source given, the stock is never a target and pile 5 is accepted only as its
            // own target.
            if (pile == 4)
                return false;
            if (pile == 5 && source != 5)
                return false;
        }
        return true;
    }

    /**
     * Returns a sort weight. Face-up waste cards add 0x1999 in the high word. Tableau cards add
     * fanStep in the low word, or 2464 when face down.
     */
    public final long fanOffset(Pile stack, int pile, int index) {
        int loBits = 0;
        int hiBits = 0;
        // piles 5 and 6 go into the high 32 bits, the tableau into the low 32 bits
        if (pile == 5 || pile == 6) {
            if (cardAt(pile, index).faceUp)
                hiBits = 0x1999;
        } else if ((pile >= 7) && pile <= 13) {
            if (stack.getItem(index).faceUp) {
                // On a compact screen a face-up card resting on another face-up card gets half the
                // step, so with fanStep 150 it adds 75; at index 0 or above a face-down card it
                // adds the full 150.
                if (compactScreen && index != 0) {
                    if (stack.getItem(index - 1).faceUp) {
                        loBits = fanStep >> 1;
                    } else {
                        loBits = fanStep;
                    }
                } else {
                    loBits = fanStep;
                }
            } else {
                loBits = 2464;
            }
        }
        return loBits + ((long) hiBits << 32);
    }

    /**
     * Registers achievement 0x392 for any win and 0x393 when counter 1 shows zero to two redeals;
     * a win also sets bit 0 of gamesWonMask.
     */
    public final void checkResults() {
        if (won)
            game.registerAchievement(0x392);
        if (won && getCounter(1) < 3)
            game.registerAchievement(0x393);
        if (won && (game.gamesWonMask & 0x1) == 0) {
            game.gamesWonMask |= 0x1;
        }
        if (won) {
            // Records the finished draw mode as bit options[0] of variantsWonMask.
            if (((game.variantsWonMask & (0x1 << (0x0 + options[0]))) == 0)) {
                game.variantsWonMask |= (0x1 << (0x0 + options[0]));
            }
        }
    }

    /**
     * The mirrored branch puts piles 0–3 in columns 0–3, piles 5 and 6 in column 4 and the stock
     * in column 6; the other branch restores the constructor positions. Tableau positions are the
     * same in both.
     */
    public final void relayout() {
        if (game.mirrorLayout) {
            tableLayout.pileLayouts[0].setPosition(0, 0);
            tableLayout.pileLayouts[1].setPosition(1 * 1000, 0);
            tableLayout.pileLayouts[2].setPosition(2 * 1000, 0);
            tableLayout.pileLayouts[3].setPosition(3 * 1000, 0);
            tableLayout.pileLayouts[4].setPosition(6 * 1000, 0);
            tableLayout.pileLayouts[5].setPosition(4 * 1000, 0);
            tableLayout.pileLayouts[6].setPosition(4 * 1000, 0);
        } else {
            tableLayout.pileLayouts[0].setPosition(3 * 1000, 0);
            tableLayout.pileLayouts[1].setPosition(4 * 1000, 0);
            tableLayout.pileLayouts[2].setPosition(5 * 1000, 0);
            tableLayout.pileLayouts[3].setPosition(6 * 1000, 0);
            tableLayout.pileLayouts[4].setPosition(0, 0);
            tableLayout.pileLayouts[5].setPosition(1 * 1000, 0);
            tableLayout.pileLayouts[6].setPosition(1 * 1000, 0);
        }
        tableLayout.pileLayouts[7].setPosition(0, 1*1000);
        tableLayout.pileLayouts[8].setPosition(1000, 1*1000);
        tableLayout.pileLayouts[9].setPosition(2000, 1*1000);
        tableLayout.pileLayouts[10].setPosition(3000, 1*1000);
        tableLayout.pileLayouts[11].setPosition(4000, 1*1000);
        tableLayout.pileLayouts[12].setPosition(5000, 1*1000);
        tableLayout.pileLayouts[13].setPosition(6000, 1*1000);
    }
}
