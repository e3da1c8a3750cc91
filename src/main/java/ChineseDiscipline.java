/**
 * Runs a solitaire variant on twelve piles, treated throughout as foundations 0-3, stock 4 and
 * tableau columns 5-11. tapCard deals from the stock into columns 5-7. dropCards checks a dragged
 * card against foundation or column rules and then moves it, and sendHome plays a top card to a
 * matching foundation. Counter 0 is shared by startPlay, tapCard and checkResults to count empty
 * columns across deals. The constructor builds the pile layout and the deal template before
 * initLayout, then configures the piles and only then sets ready.
 */
final class ChineseDiscipline extends CardGame {
    public final int progress()
    {return countRange(0, 3);}


    /**
     * A restored game returns at once, so counter 0 keeps its saved value; only a fresh game
     * resets it to 0.
     */
    public final int startPlay(boolean restored) {
        if (restored) {
            return (0);
        }

        setCounter(0, 0);

        return (0);
    }


    public final int getStatus()
    {return completeRange(0, 3, 1);}


    /**
     * Foundations 0-3 always return 132. The stock returns 132 when empty and 68 after a deal. A
     * tableau column returns 132 when empty and 32 otherwise.
     */
    public final int tapCard(int pile, int index) {
        if (pile <= 3) {
            return (132);
        }

        if (pile == 4) {
            if (isEmpty(4)) {
                return (132);
            }

            // Three rounds, k = 0 to 2, send stock cards to columns 5, 6 and 7, matching the three
            // face-down cards the constructor's template puts in pile 4.
            for (int k = 0; k < 3; k++) {
                // The speed factor is screenHeight scaled in 14-bit fixed point: (screenHeight<<14)/1000
                // times 19660>>14 gives about 0.6 of it, and the extra 27306>>14 trims that to
                // about 1.0 of the unit.
                animateMove(4, 4, 1, 1, (int) (((int) ((((game.screenHeight << 14) / 1000) * 19660L) >> 14) * 27306L) >> 14), 0);
                // The column move uses only the 0.6 screen factor, without the extra 27306
                // multiplier applied to the stock move above.
                animateMove(4, k + 5, 1, 1, (int) ((((game.screenHeight << 14) / 1000) * 19660L) >> 14), 0);
            }

            // Counter 0 accumulates empty tableau columns seen at each deal; checkResults records an
            // event once it reaches 3.
            int emptySeen = getCounter(0);

            // Columns 5 through 11 are seven piles, so one deal adds 0 to 7; for example, 1
            // already counted plus 2 empty columns now stores 3.
            for (int k = 5; k <= 11; k++) {
                if (isEmpty(k)) {
                    emptySeen++;
                }
            }

            setCounter(0, emptySeen);

            return (68);
        }

        if (isEmpty(pile)) {
            return (132);
        } else {
            return (32);
        }
    }


    /**
     * Sources 0-4 and face-down cards return 132, and every other refusal returns 128. An accepted
     * move returns 66 onto a foundation and 64 onto a column.
     */
    public final int dropCards(int pile, int index, int target) {
        if (pile <= 4) {
            return (132);
        }

        if (cardAt(pile, index).isFaceDown()) {
            return (132);
        }

        if (target == 4) {
            return (128);
        }

        if (target <= 3) {
            if (!isTopCard(pile, index)) {
                return (128);
            }

            boolean fits = false;

            // On a non-empty foundation, suit is compared with cardAt(target, 0) but rank with
            // topCard(target); a 6 fits on a foundation whose top card is the 5 of that suit.
            if (isEmpty(target)) {
                // An empty foundation takes only a rank 1 card, and only the foundation
                // foundationFor assigns to its suit.
                if (cardAt(pile, index).rank == 1 && foundationFor(cardAt(pile, index).suit) == target) {
                    fits = true;
                }

            } else if (sameSuit(cardAt(pile, index), cardAt(target, 0)) && (cardAt(pile, index).rank == (1 + topCard(target).rank))) {
                fits = true;
            }

            if (fits) {
                // markHandMove is called only for foundation moves, before the stack leaves its
                // column.
                markHandMove();
                moveCards(pile, index, target);

                // The source column is animated in place only when a card is left in it, with the
                // same screen-scaled speed as in tapCard.
                if (!isEmpty(pile)) {
                    animateMove(pile, pile, 1, 1, (int) (((int) ((((game.screenHeight << 14) / 1000) * 19660L) >> 14) * 27306L) >> 14), 0);
                }

                return (66);
            } else {
                return (128);
            }
        }

        // A rank 13 card, with the run above it, may only start an empty column.
        if (cardAt(pile, index).rank == 13) {
            // A 13 returns 64 like any column move, but it never reaches the colour and rank
            // checks below.
            if (isEmpty(target)) {
                moveCards(pile, index, target);

                if (!isEmpty(pile)) {
                    // Column moves animate with the constant 16384 rather than the screen-scaled
                    // speed used for foundation moves.
                    animateMove(pile, pile, 1, 1, 16384, 0);
                }

                return (64);
            } else {
                return (128);
            }
        }

        // After the 13 case, an empty target can only be refused.
        if (isEmpty(target)) {
            return (128);
        }

        // A non-13 card needs a non-empty target whose top is one rank higher and not blocked by
        // sameColor.
        if (sameColor(cardAt(pile, index), topCard(target))) {
            return (128);
        }

        // Example: a 6 may land on a 7 for which sameColor is false, but never on an 8 or on
        // another 6.
        if ((1 + cardAt(pile, index).rank) != topCard(target).rank) {
            return (128);
        }

        moveCards(pile, index, target);

        if (!isEmpty(pile)) {
            animateMove(pile, pile, 1, 1, 16384, 0);
        }

        return (64);
    }


    /**
     * Only the top card of a tableau column can be sent. Unlike dropCards, the card travels only
     * through animateMove with option 33, and markHandMove is not called.
     */
    public final int sendHome(int pile, int index) {
        if (pile <= 4) {
            return (132);
        }

        if (!isTopCard(pile, index)) {
            return (132);
        }

        if (cardAt(pile, index).rank == 1) {
            // pending is set before the animation so the move plays as automatic.
            movedHome = true;
            animateMove(pile, foundationFor(cardAt(pile, index).suit), 1, 33, (int) (((int) ((((game.screenHeight << 14) / 1000) * 19660L) >> 14) * 27306L) >> 14), 0);

            if (!isEmpty(pile)) {
                animateMove(pile, pile, 1, 1, (int) (((int) ((((game.screenHeight << 14) / 1000) * 19660L) >> 14) * 27306L) >> 14), 0);
            }

            return (66);
        }

        // A non-ace goes to the first of piles 0-3 whose top card has its suit and one rank lower;
        // for example, a 4 goes where the 3 of its suit lies. Empty foundations are skipped, so a
        // non-ace never starts one.
        for (int k = 0; k <= 3; k++) {
            if (!isEmpty(k) && sameSuit(topCard(k), cardAt(pile, index)) && ((topCard(k).rank + 1) == cardAt(pile, index).rank)) {
                movedHome = true;
                animateMove(pile, k, 1, 33, (int) (((int) ((((game.screenHeight << 14) / 1000) * 19660L) >> 14) * 27306L) >> 14), 0);

                if (!isEmpty(pile)) {
                    animateMove(pile, pile, 1, 1, (int) (((int) ((((game.screenHeight << 14) / 1000) * 19660L) >> 14) * 27306L) >> 14), 0);
                }

                return (66);
            }
        }

        return (132);
    }


    public final int getDistance(int from, int to, int dx, int dy) {
        // Passes -1 for both leading arguments and leaves all distance logic to defaultDistance.
        return (defaultDistance(-1, -1, from, to, dx, dy));
    }


    /**
     * With source < 0 and strict set, empty piles and foundations refuse; with source >= 0 the
     * stock refuses.
     */
    public final boolean canFocus(int pile, int source, boolean strict) {
        if (source < 0) {
            if (strict) {
                if (isEmpty(pile)) {
                    return (false);
                }

                if ((pile >= 0) && (pile <= 3)) {
                    return (false);
                }
            }
        } else if (pile == 4) {
            return (false);
        }

        // Every non-strict call with source < 0 reaches this line, empty piles included.
        return (true);
    }


    public final long fanOffset(Pile stack, int pile, int index) {
        // Only tableau piles 5-11 earn fanStep; the Pile and index are not used.
        return 0L + ((pile < 5) || (pile > 11) ? 0 : fanStep);
    }


    /**
     * The two achievement checks are independent: 924 is registered on a win, and 925 whenever
     * counter 0 has reached 3, even without a win.
     */
    public final void checkResults() {
        if (won) {
            game.registerAchievement(924);
        }

        if (getCounter(0) >= 3) {
            game.registerAchievement(925);
        }

        // Bit 32 is the bit this class sets in both won masks; the guard only skips setting a bit
        // that is already set.
        if (won && ((game.gamesWonMask & 32) == 0)) {
            game.gamesWonMask |= 32;
        }

        if (won && ((game.variantsWonMask & 32) == 0)) {
            game.variantsWonMask |= 32;
        }
    }

    public final void relayout() {
        // piles 0-4 share the top row; their order flips with mirrorLayout
        if (game.mirrorLayout) {
            tableLayout.pileLayouts[0].setPosition(0, 0);
            tableLayout.pileLayouts[1].setPosition(1000, 0);
            tableLayout.pileLayouts[2].setPosition(2000, 0);
            tableLayout.pileLayouts[3].setPosition(3000, 0);
            tableLayout.pileLayouts[4].setPosition(6000, 0);
        } else {
            tableLayout.pileLayouts[0].setPosition(3000, 0);
            tableLayout.pileLayouts[1].setPosition(4000, 0);
            tableLayout.pileLayouts[2].setPosition(5000, 0);
            tableLayout.pileLayouts[3].setPosition(6000, 0);
            tableLayout.pileLayouts[4].setPosition(0, 0);
        }

        // The tableau row is the same in both modes: seven columns 1000 apart at y 1000, from x 0
        // to x 6000.
        tableLayout.pileLayouts[5].setPosition(0, 1000);
        tableLayout.pileLayouts[6].setPosition(1000, 1000);
        tableLayout.pileLayouts[7].setPosition(2000, 1000);
        tableLayout.pileLayouts[8].setPosition(3000, 1000);
        tableLayout.pileLayouts[9].setPosition(4000, 1000);
        tableLayout.pileLayouts[10].setPosition(5000, 1000);
        tableLayout.pileLayouts[11].setPosition(6000, 1000);
    }

    public ChineseDiscipline(gs60sol4 game) {
        super(game);
        TableLayout spriteset = new TableLayout(12);

        // These positions match the unmirrored branch of relayout.
        spriteset.pileLayouts[0] = new PileLayout(1, 3000, 0);
        spriteset.pileLayouts[1] = new PileLayout(1, 4000, 0);
        spriteset.pileLayouts[2] = new PileLayout(1, 5000, 0);
        spriteset.pileLayouts[3] = new PileLayout(1, 6000, 0);
        spriteset.pileLayouts[4] = new PileLayout(65, 0, 0);
        spriteset.pileLayouts[5] = new PileLayout(66, 0, 1000);
        spriteset.pileLayouts[6] = new PileLayout(66, 1000, 1000);
        spriteset.pileLayouts[7] = new PileLayout(66, 2000, 1000);
        spriteset.pileLayouts[8] = new PileLayout(66, 3000, 1000);
        spriteset.pileLayouts[9] = new PileLayout(66, 4000, 1000);
        spriteset.pileLayouts[10] = new PileLayout(66, 5000, 1000);
        spriteset.pileLayouts[11] = new PileLayout(66, 6000, 1000);

        Board template = new Board(12, 1, 1);
        Card faceDown = new Card((byte) 0, (byte) 0, false);
        Card faceUp = new Card((byte) 0, (byte) 0, true);

        // With 7 cards in each of the seven columns (49) plus these 3, the template places 52
        // cards.
        template.add(4, 3, faceDown);

        // Column 5+i gets i face-down cards under 7-i face-up ones, while for i <= 2 only the 7
        // face-up cards are placed.
        for (int i = 0; i < 7; i++) {
            if (i <= 2) {
                template.add(5 + i, 7, faceUp);
            } else {
                // For example, column 8 (i = 3) gets 3 face-down and 4 face-up cards, and column
                // 11 (i = 6) gets 6 face-down and 1 face-up.
                template.add(5 + i, i, faceDown);
                template.add((5 + i), 7 - i, faceUp);
            }
        }

        int spacingXSteps[] = new int[3];

        spacingXSteps[0] = 0;
        spacingXSteps[1] = 140;
        spacingXSteps[2] = 999999;

        int spacingYSteps[] = new int[2];

        spacingYSteps[0] = 0;
        spacingYSteps[1] = 99999999;

        int fanSteps[] = new int[4];

        fanSteps[0] = 66;
        fanSteps[1] = 131;
        fanSteps[2] = 150;
        fanSteps[3] = 999999;

        // Exactly one of bits 10 and 9 is added: bit 10 for screens shorter than 140, bit 9
        // otherwise.
        int gameFlags = 0x8012;

        if (game.screenHeight < 140) {
            gameFlags |= 1 << 10;
        } else {
            gameFlags |= 1 << 9;
        }

        initLayout(spriteset, template, 1, 7000, 3700, 0, 1, 6, 12, 55, 54, 415, 472, 0, 0, 29, gameFlags, spacingXSteps, spacingYSteps, fanSteps, 5, 1000, -200, -5, -25, 30, 0);

        // The constructor builds the unmirrored layout, so relayout only needs to run when
        // mirrored.
        if (game.mirrorLayout) {
            relayout();
        }

        // stockIndex and deckPile, set at the end, both name pile 4, the pile tapCard deals from.
        stockIndex = 4;

        // The four foundations get identical settings except the second argument, which is true
        // only for pile 0.
        for (int i = 0; i <= 3; i++) {
            configurePile(i, i == 0, 0, 0, 57, -1, 0, 0, 0);
        }

        // The fifth argument runs from 49 for pile 5 to 55 for pile 11, one value per column; the
        // stock gets 48 and every foundation 57.
        for (int i = 5; i <= 11; i++) {
            configurePile(i, true, 0, 1, (49 + i) - 5, 0, 0, -1, 0);
        }

        configurePile(4, true, 0, 0, 48, 1, 0, 0, 0);

        // ready is set only after every pile is configured.
        ready = true;

        setPileLabel(0, (char) 36);
        setPileLabel(1, (char) 37);
        setPileLabel(2, (char) 94);
        setPileLabel(3, (char) 38);

        deckPile = 4;
    }
}
