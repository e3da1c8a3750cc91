/**
 * Freecell-style rules: piles 0-3 are foundations, 4-7 free cells, 8-15 columns, and 16 the off-screen deal pile.
 */
final class FreeCell extends CardGame {
    /**
     * Builds 17 pile layouts and a 17-pile board, then hands both to initLayout with the step
     * arrays declared first. Columns 8–11 are given 7 and columns 12–15 are given 6 through add,
     * all with one shared face-up Card; these counts sum to 52. Nothing is added to the free
     * cells, foundations or pile 16 here.
     */
    public FreeCell(gs60sol4 app) {
        super(app);
        int[] fanSteps = new int[]{131, 150, 999999};
        int[] spacingXSteps = new int[]{0, 140, 999999};
        int[] spacingYSteps = new int[]{0, 999999};
        TableLayout spriteList = new TableLayout(17);
        spriteList.pileLayouts[0] = new PileLayout(65, 4100, 0);
        spriteList.pileLayouts[1] = new PileLayout(65, 5100, 0);
        spriteList.pileLayouts[2] = new PileLayout(65, 6100, 0);
        spriteList.pileLayouts[3] = new PileLayout(65, 7100, 0);
        spriteList.pileLayouts[4] = new PileLayout(65, 0, 0);
        spriteList.pileLayouts[5] = new PileLayout(65, 1000, 0);
        spriteList.pileLayouts[6] = new PileLayout(65, 2000, 0);
        spriteList.pileLayouts[7] = new PileLayout(65, 3000, 0);
        spriteList.pileLayouts[8] = new PileLayout(66, 0, 1000);
        spriteList.pileLayouts[9] = new PileLayout(66, 1000, 1000);
        spriteList.pileLayouts[10] = new PileLayout(66, 2000, 1000);
        spriteList.pileLayouts[11] = new PileLayout(66, 3000, 1000);
        spriteList.pileLayouts[12] = new PileLayout(66, 4100, 1000);
        spriteList.pileLayouts[13] = new PileLayout(66, 5100, 1000);
        spriteList.pileLayouts[14] = new PileLayout(66, 6100, 1000);
        spriteList.pileLayouts[15] = new PileLayout(66, 7100, 1000);
        spriteList.pileLayouts[16] = new PileLayout(76, 4050, 732805821);
        Board table = new Board(17, 1, 1);
        Card faceUp = new Card((byte)0, (byte)0, true);
        table.add(8, 7, faceUp);
        table.add(9, 7, faceUp);
        table.add(10, 7, faceUp);
        table.add(11, 7, faceUp);
        table.add(12, 6, faceUp);
        table.add(13, 6, faceUp);
        table.add(14, 6, faceUp);
        table.add(15, 6, faceUp);
        this.initLayout(spriteList, table, 1, 8100, 4800, 0, 0, 3, 9, 31, 30, 279, 339, 0, 0, 25, 163986, spacingXSteps, spacingYSteps, fanSteps, 8, 1000, -200, -5, -25, 30, 0);
        // Setting stockIndex to -1 leaves no pile as stock; pile 16, set as deckPile below, is the
        // pile that afterDeal reorders.
        this.stockIndex = -1;
        this.setPileLabel(0, '$');
        this.setPileLabel(1, '%');
        this.setPileLabel(2, '^');
        this.setPileLabel(3, '&');
        this.deckPile = 16;
    }

    public final int progress() {
        return this.countRange(0, 3);
    }

    /**
     * Clears counter 0 unless asked to keep it; always reports 0.
     */
    public final int startPlay(boolean restored) {
        // A restored game keeps counter 0 as saved. dropCards sets it to 1 when it reaches its
        // capacity count with all four free cells occupied, and checkResults reports event 919
        // only while it is still 0.
        if (!restored) {
            this.setCounter(0, 0);
        }

        return 0;
    }

    public final int getStatus() {
        return this.completeRange(0, 3, 1);
    }

    /**
     * Foundation piles and empty piles return 132 for a tap; a non-empty cell or column returns
     * 32.
     */
    public final int tapCard(int pile, int index) {
        return pile <= 3 ? 132 : (this.isEmpty(pile) ? 132 : 32);
    }

    /**
     * Rules are tested in a fixed order. Drops onto the deal pile or from a foundation return 132,
     * and foundation targets are settled entirely in the first branch. Free-cell targets must pass
     * the cell checks, and every drop that gets that far then faces the stacking test, the run
     * test and the capacity loop. A completed move returns 66 for a foundation and 64 otherwise; a
     * broken stacking or run rule returns 128.
     */
    public final int dropCards(int fromPile, int fromIndex, int toPile) {
        if (toPile == 16) {
            return 132;
        } else if (fromPile <= 3) {
            return 132;
        } else if (toPile <= 3) {
            // Only the single top card may go to a foundation; asking to move a run there returns
            // 128 and moves nothing.
            if (!this.isTopCard(fromPile, fromIndex)) {
                return 128;
            } else {
                boolean accepted = false;
                if (this.isEmpty(toPile)) {
                    // An empty foundation takes only a rank-1 card, and only the foundation set
                    // for its suit.
                    if (this.cardAt(fromPile, fromIndex).rank == 1 && this.foundationFor(this.cardAt(fromPile, fromIndex).suit) == toPile) {
                        accepted = true;
                    }
                } else if (this.sameSuit(this.cardAt(fromPile, fromIndex), this.cardAt(toPile, 0)) && this.cardAt(fromPile, fromIndex).rank == this.topCard(toPile).rank + 1) {
                    accepted = true;
                }

                if (accepted) {
                    this.markHandMove();
                    this.moveCards(fromPile, fromIndex, toPile);
                    return 66;
                } else {
                    return 128;
                }
            }
        }

        // A free cell must be empty and takes only a top card. After these checks the drop falls
        // through to the code below: the empty target skips the stacking test, the run loop has no
        // iterations, and the capacity test spare - 0 >= 1 - 1 passes at once, so the card moves
        // and 64 is returned.
        if (toPile >= 4 && toPile <= 7) {
            if (!this.isEmpty(toPile)) {
                return 128;
            }

            if (!this.isTopCard(fromPile, fromIndex)) {
                return 132;
            }

            // In keypad mode free cells fill in order: a card cannot go from cell to cell or skip an
            // earlier empty cell.
            if (this.keypadMode) {
                if (fromPile >= 4 && fromPile <= 7) {
                    return 132;
                }

                // For example, a drop on cell 6 while cell 4 is still empty returns 132.
                for(int cell = 4; cell < toPile; ++cell) {
                    if (this.isEmpty(cell)) {
                        return 132;
                    }
                }
            }
        }

        // Only a non-empty column reaches this test, because cells were required to be empty
        // above. The leading moved card must be the opposite colour and one rank lower, such as a
        // rank-7 card on an opposite-coloured 8; an empty column skips the test.
        if (!this.isEmpty(toPile)) {
            if (this.sameColor(this.cardAt(fromPile, fromIndex), this.topCard(toPile))) {
                return 128;
            }

            if (this.cardAt(fromPile, fromIndex).rank + 1 != this.topCard(toPile).rank) {
                return 128;
            }
        }

        // The moved run must alternate colours and descend by one rank from fromIndex down.
        for(int index = fromIndex + 1; index < this.cardCount(fromPile); ++index) {
            if (this.sameColor(this.cardAt(fromPile, index - 1), this.cardAt(fromPile, index))) {
                return 128;
            }

            if (this.cardAt(fromPile, index - 1).rank != this.cardAt(fromPile, index).rank + 1) {
                return 128;
            }
        }

        int emptyCells = 0;
        int emptyColumns = 0;

        for(int cell = 4; cell <= 7; ++cell) {
            if (this.isEmpty(cell)) {
                ++emptyCells;
            }
        }

        // With no free cell left, counter 0 is set to 1.
        if (emptyCells == 0) {
            // The counter is set before the capacity verdict, so it changes even when the move is
            // then refused with 128.
            this.setCounter(0, 1);
        }

        // The target column is left out because the moved cards will occupy it, so it cannot also
        // hold parked cards.
        for(int column = 8; column <= 15; ++column) {
            if (this.isEmpty(column) && column != toPile) {
                ++emptyColumns;
            }
        }

        // spare is the parking room available and remaining is the number of moved cards (pile
        // size minus fromIndex). position starts at the pile's last card, so the loop walks the
        // run from its end toward fromIndex.
        int spare = emptyCells + emptyColumns;
        int remaining = this.table.stacks[fromPile].items.size() - fromIndex;
        int position = this.cardCount(fromPile) - 1;
        int unsupported = 0;

        // Check whether the moved cards fit through the free cells and empty columns,
        // counting cards that could be parked on other columns along the way.
        while(true) {
            boolean supported = false;
            if (spare - unsupported >= remaining - 1) {
                // On this path only a move into a free cell is marked as a hand move; moves
                // between columns are not.
                if (toPile >= 4 && toPile <= 7) {
                    this.markHandMove();
                }

                this.moveCards(fromPile, fromIndex, toPile);
                return 64;
            }

            for(int column = 8; column <= 15; ++column) {
                if (!this.isEmpty(column) && !this.sameColor(this.topCard(column), this.cardAt(fromPile, position)) && this.topCard(column).rank == this.cardAt(fromPile, position).rank + 1) {
                    supported = true;
                }
            }

            if (supported) {
                unsupported = 0;
            } else {
                ++unsupported;
                if (unsupported > spare) {
                    if (emptyColumns != 0) {
                        unsupported = 1;
                        --spare;
                        --emptyColumns;
                    }

                    if (unsupported > spare) {
                        return 128;
                    }
                }
            }

            --position;
            --remaining;
        }
    }

    /**
     * For a top card outside the foundations, tries three targets in turn. A rank-1 card goes to
     * the foundation named by foundationFor. Any other card goes to the first foundation 0–3 whose
     * top shares its suit and is one rank lower, and failing that a column card goes to the first
     * empty free cell. Each move is animated and sets movedHome; foundation moves return 66, a
     * cell move 64, and no move 132.
     */
    public final int sendHome(int pile, int index) {
        if (pile <= 3) {
            return 132;
        } else if (!this.isTopCard(pile, index)) {
            return 132;
        } else {
            if (this.cardAt(pile, index).rank == 1) {
                this.movedHome = true;
                // The fifth argument is screenHeight times 19660/1000 in 14-bit fixed point with
                // truncation: for 320, (320 << 14) / 1000 is 5242 and 5242 * 19660 >> 14 is 6290.
                this.animateMove(pile, this.foundationFor(this.cardAt(pile, index).suit), 1, 33, (int)((this.game.screenHeight << 14) / 1000L * 19660L >> 14), 0);
                return 66;
            } else {
                int target;
                for(target = 0; target <= 3; ++target) {
                    if (!this.isEmpty(target) && this.sameSuit(this.topCard(target), this.cardAt(pile, index)) && this.topCard(target).rank + 1 == this.cardAt(pile, index).rank) {
                        this.movedHome = true;
                        this.animateMove(pile, target, 1, 33, (int)((this.game.screenHeight << 14) / 1000L * 19660L >> 14), 0);
                        return 66;
                    }
                }

                // A free-cell card is never sent to another cell, because this search runs only
                // for piles numbered 8 or above.
                if (pile >= 8) {
                    for(target = 4; target <= 7; ++target) {
                        if (this.isEmpty(target)) {
                            this.movedHome = true;
                            this.animateMove(pile, target, 1, 1, (int)((this.game.screenHeight << 14) / 1000L * 19660L >> 14), 0);
                            return 64;
                        }
                    }
                }

                return 132;
            }
        }
    }

    public final int getDistance(int from, int to, int dx, int dy) {
        return this.defaultDistance(-1, -1, from, to, dx, dy);
    }

    /**
     * The deal pile can never take focus. When source is negative and strict is set, empty piles
     * and foundations are refused too; every other case returns true.
     */
    public final boolean canFocus(int pile, int source, boolean strict) {
        if (pile == 16) {
            return false;
        }

        if (source < 0 && strict) {
            if (this.isEmpty(pile)) {
                return false;
            }

            if (pile >= 0 && pile <= 3) {
                return false;
            }
        }

        return true;
    }

    public final long fanOffset(Pile stack, int pile, int index) {
        // Only columns add fanStep; other piles weigh 0.
        long weight = 0L + (pile >= 8 && pile <= 15 ? this.fanStep * 1 : 0);
        return weight;
    }

    /**
     * Moves count cards off the deal pile into a scratch Pile with transferTail(0, ...). It then
     * adds them back one at a time, from the last buffered item to the first.
     */
    public final void afterDeal() {
        int count = this.cardCount(this.deckPile);
        Pile buffer = new Pile();

        int i;
        for(i = 0; i < count; ++i) {
            this.table.stacks[this.deckPile].transferTail(0, buffer);
        }

        for(i = count - 1; i >= 0; --i) {
            this.table.add(this.deckPile, 1, buffer.getItem(i));
        }

    }

    /**
     * A win reports event 918, and 919 too when counter 0 is still zero; it also sets value 4 (game bit 2) in
     * both gamesWonMask and variantsWonMask once.
     */
    public final void checkResults() {
        if (this.won) {
            this.game.registerAchievement(918);
        }

        if (this.won && this.getCounter(0) == 0) {
            this.game.registerAchievement(919);
        }

        if (this.won && (this.game.gamesWonMask & 4) == 0) {
            this.game.gamesWonMask |= 4;
        }

        if (this.won && (this.game.variantsWonMask & 4) == 0) {
            this.game.variantsWonMask |= 4;
        }

    }

    public final void relayout() {
    }
}
