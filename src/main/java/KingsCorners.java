final class KingsCorners extends CardGame
{

    /**
     * Sprites 0-15 are the field piles, 16 the stock, 17 and 18 extra piles; the coordinates here
     * match the non-mirrored branch of relayout.
     */
    public KingsCorners(gs60sol4 midlet)
    {
        super(midlet);
        TableLayout spriteList = new TableLayout(19);
        spriteList.pileLayouts[0] = new PileLayout(1, 1000, 1000);
        spriteList.pileLayouts[1] = new PileLayout(1, 4000, 1000);
        spriteList.pileLayouts[2] = new PileLayout(1, 1000, 2000);
        spriteList.pileLayouts[3] = new PileLayout(1, 4000, 2000);
        spriteList.pileLayouts[4] = new PileLayout(1, 2000, 0);
        spriteList.pileLayouts[5] = new PileLayout(1, 3000, 0);
        spriteList.pileLayouts[6] = new PileLayout(1, 2000, 3000);
        spriteList.pileLayouts[7] = new PileLayout(1, 3000, 3000);
        spriteList.pileLayouts[8] = new PileLayout(1, 1000, 0);
        spriteList.pileLayouts[9] = new PileLayout(1, 4000, 0);
        spriteList.pileLayouts[10] = new PileLayout(1, 1000, 3000);
        spriteList.pileLayouts[11] = new PileLayout(1, 4000, 3000);
        spriteList.pileLayouts[12] = new PileLayout(1, 2000, 1000);
        spriteList.pileLayouts[13] = new PileLayout(1, 3000, 1000);
        spriteList.pileLayouts[14] = new PileLayout(1, 2000, 2000);
        spriteList.pileLayouts[15] = new PileLayout(1, 3000, 2000);
        spriteList.pileLayouts[16] = new PileLayout(64, 0, 0);
        spriteList.pileLayouts[17] = new PileLayout(0, 732805820, 0);
        spriteList.pileLayouts[18] = new PileLayout(76, 2500, 732805821);
        Board table = new Board(19, 1, 1);
        Card faceDown = new Card((byte) 0, (byte) 0, false);
        Card faceUp = new Card((byte) 0, (byte) 0, true);
        // Pile 16 gets 51 face-down cards plus one face-up card on top, 52 in all.
        table.add(16, 51, faceDown);
        table.add(16, 1, faceUp);
        // Counter 0 holds the mode. In mode 0 the stock's top card is placed on the field; in mode
        // 1 pairs summing to 10 go to pile 17.
        table.setCounter(0, 0);

        int[] spacingXSteps = {0, 0, 999999};
        int[] spacingYSteps = {0, 0, 999999};
        initLayout(spriteList, table, 1, 5000, 4000, 0, 0, 7, 13, 34, 33, 473, 499, 0, 0, 27, 75840, spacingXSteps, spacingYSteps, null, 0, 1000, -200, 0, -25, 130, 0);

        // Only the mirrored layout needs repositioning, since the constructor already placed every
        // sprite in the default layout.
        if(midlet.mirrorLayout)
            relayout();
        deckPile = 18;
    }

    /**
     * Piles 0-3, 4-7 and 8-11 are labelled with rank characters 10, 11 and 12, matching the ranks
     * 11, 12 and 13 tested elsewhere for those groups.
     */
    public final int startPlay(boolean restored)
    {
        for(int i = 0; i <= 3; i++)
            setPileLabel(i, game.rankChars.charAt(10));

        for(int j = 4; j <= 7; j++)
            setPileLabel(j, game.rankChars.charAt(11));

        for(int k = 8; k <= 11; k++)
            setPileLabel(k, game.rankChars.charAt(12));

        // Starting from -1 makes refreshDisplay see a change whichever mode is current, so the hint
        // can show on the first call.
        curModeId = -1;
        if(restored)
        {
            refreshDisplay();
        } else
        {
            // When restored is false no hint is shown; the head of messageBoxes is dropped instead, if
            // there is one.
            curModeId = 0;
            if(game.messageBoxes.size() != 0)
            {
                game.messagesChanged = true;
                game.messageBoxes.removeElementAt(0);
            }
        }
        // chooseSlot runs on both paths, so a stock showing rank 11-13 puts the cursor on an empty
        // pile of its group at once.
        chooseSlot();
        return 0;
    }

    /**
     * The hint is shown only when the mode changes and this screen's bit in hintMask is set;
     * curModeId records the mode already reported.
     */
    public final void refreshDisplay()
    {
        // curModeId changes even when this screen's hint bit is clear, so setting the bit later
        // shows nothing until the mode next changes.
        if(getCounter(0) == 1)
        {
            if(curModeId != 1 && (game.hintMask >> gameIndex & 1) != 0)
                showMessage(game.strings.getText(0, 40));
            curModeId = 1;
            return;
        }
        if(curModeId != 0 && (game.hintMask >> gameIndex & 1) != 0)
            showMessage(game.strings.getText(0, 39));
        curModeId = 0;
    }

    private boolean isFieldFull()
    {
        for(int i = 0; i <= 15; i++)
            if(isEmpty(i))
                return false;

        return true;
    }

    /**
     * Selects the first pile in the group matching the face-up rank-11, 12 or 13 card on pile 16
     * that is empty; otherwise cursorTarget stays -1.
     */
    private void chooseSlot()
    {
        cursorTarget = -1;
        if(isEmpty(16))
            return;
        if(!topCard(16).faceUp)
            return;
        switch(topCard(16).rank)
        {
        case 11:
            for(int i = 0; i <= 3; i++)
            {
                if(!isEmpty(i))
                    continue;
                cursorTarget = i;
                return;
            }

            return;

        case 12:
            for(int j = 4; j <= 7; j++)
            {
                if(!isEmpty(j))
                    continue;
                cursorTarget = j;
                return;
            }

            return;

        case 13:
            for(int k = 8; k <= 11; k++)
            {
                if(!isEmpty(k))
                    continue;
                cursorTarget = k;
                return;
            }

            break;
        }
    }

    /**
     * Adds the counts of the non-empty piles 0-11 whose top rank matches the
     * group's rank.
     */
    public final int progress()
    {
        // Worked example: pile 0 with 3 cards topped by rank 11 adds 3; a pile topped by any other
        // rank adds nothing.
        int count = 0;
        for(int j = 0; j <= 3; j++)
            if(!isEmpty(j) && topCard(j).rank == 11)
                count += cardCount(j);

        for(int k = 4; k <= 7; k++)
            if(!isEmpty(k) && topCard(k).rank == 12)
                count += cardCount(k);

        for(int l = 8; l <= 11; l++)
            if(!isEmpty(l) && topCard(l).rank == 13)
                count += cardCount(l);

        return count;
    }

    /**
     * Returns 16 only when every pile 0-11 is non-empty with a top rank of at least 11;
     * otherwise 0.
     */
    public final int getStatus()
    {
        for(int i = 0; i <= 11; i++)
        {
            if(isEmpty(i))
                return 0;
            if(topCard(i).rank < 11)
                return 0;
        }

        return 16;
    }

    /**
     * 132 and 128 refuse the move (128 after showing a message); 64 accepts it, with bit 2 when a
     * rank 11-13 card went to its own group and bit 8 when the scans below find no further move.
     */
    public final int tapCard(int pile, int index)
    {
        int first = -1;
        if(getCounter(0) == 1)
        {
            if(index < 0)
                return 132;
            if(pile <= 15)
            {
                if(isEmpty(pile))
                    return 132;
                // In mode 1, cards of rank 11-13 on the field are never removed.
                if(cardAt(pile, index).rank >= 11)
                    return 132;
                if(cardAt(pile, index).rank == 10)
                {
                    // Duration is screenHeight * 19660 / 1000 in 14-bit fixed point; screenHeight 1000
                    // gives 19660.
                    animateMove(pile, 17, 1, 1, (int)((game.screenHeight << 14) / 1000L * 19660L >> 14), 0);
                    return 64;
                }
                // Ranks 1-9 move nothing here; they leave only in pairs through dropCards.
                return 32;
            }
            if(pile == 16)
            {
                // The stock answers only while some field pile is empty, matching canFocus.
                if(isFieldFull())
                    return 132;
                // Turning a stock card returns to mode 0 before the card is flipped.
                setCounter(0, 0);
                refreshDisplay();
                animateMove(pile, pile, 1, 1, (int)((game.screenHeight << 14) / 1000L * 19660L >> 14), 0);
                chooseSlot();
                // Ranks 1-10 return here, so first is set to 0, 4 or 8 for ranks 11-13.
                if(topCard(pile).rank <= 10)
                    return 64;
                if(13 == topCard(pile).rank)
                    first = 8;
                else
                if(12 == topCard(pile).rank)
                    first = 4;
                else
                if(11 == topCard(pile).rank)
                    first = 0;
                for(int l = first; l < first + 4; l++)
                    if(isEmpty(l))
                        return 64;

                // Bit 8 is added only when no pile in the card's group is empty.
                return 72;
            }
            return 132;
        }
        int scoreBit = 0;
        // In mode 0 the tapped pile must be empty, and it receives the stock's top card.
        if(!isEmpty(pile))
            return 132;
        // A court card must go to its own group: 13 to piles 8-11, 12 to 4-7, 11 to 0-3. A card of
        // rank 1-10 may take any empty pile and leaves scoreBit at 0.
        if(13 == topCard(16).rank)
        {
            if(pile < 8 || pile > 11)
            {
                showMessage(game.strings.getText(0, 37));
                return 128;
            }
            scoreBit = 2;
        } else
        if(12 == topCard(16).rank)
        {
            if(pile < 4 || pile > 7)
            {
                showMessage(game.strings.getText(0, 38));
                return 128;
            }
            scoreBit = 2;
        } else
        if(11 == topCard(16).rank)
        {
            if(pile < 0 || pile > 3)
            {
                showMessage(game.strings.getText(0, 36));
                return 128;
            }
            scoreBit = 2;
        }
        // Bit 32 is passed to animateMove only when the card matched its group.
        animateMove(16, pile, 1, 1 | (scoreBit == 0 ? 0 : 32), (int)((game.screenHeight << 14) / 1000L * 19660L >> 14), 0);
        boolean noCourtCards = true;
        // Scans the whole stock, face-down cards too.
        for(int i = 0; i < cardCount(16); i++)
            if(cardAt(16, i).rank >= 11)
            {
                noCourtCards = false;
                break;
            }

        // 66 is 64 | 2: no card in pile 16 has rank 11 or more.
        if(noCourtCards)
            return 66;
        // Mode 1 is entered only if none of piles 0-15 is empty.
        setCounter(0, 1);
        for(int p = 0; p <= 15; p++)
            if(isEmpty(p))
            {
                setCounter(0, 0);
                break;
            }

        refreshDisplay();
        if(getCounter(0) == 1)
        {
            // In mode 1, a rank-10 card or any two tops summing to 10 leaves a move; only when
            // neither exists is bit 8 set.
            for(int a = 0; a <= 15; a++)
            {
                // Mode 1 was kept only when no pile 0-15 is empty, so every topCard here has a
                // card. Tops 3 and 7, for example, leave a move.
                if(topCard(a).rank == 10)
                    return 64 | scoreBit;
                for(int b = 0; b <= 15; b++)
                {
                    // A pile is never paired with itself, so a single 5 is no move but two 5s are.
                    if(a == b)
                        continue;
                    if(topCard(a).rank + topCard(b).rank == 10)
                        return 64 | scoreBit;
                }

            }

            return 64 | scoreBit | 8;
        }
        // Still in mode 0 with a field pile empty, the next stock card is turned right away and
        // then checked like a stock tap.
        animateMove(16, 16, 1, 1, (int)((game.screenHeight << 14) / 1000L * 19660L >> 14), 0);
        chooseSlot();
        if(topCard(16).rank <= 10)
            return 64 | scoreBit;
        if(13 == topCard(16).rank)
            first = 8;
        else
        if(12 == topCard(16).rank)
            first = 4;
        else
        if(11 == topCard(16).rank)
            first = 0;
        for(int p = first; p < first + 4; p++)
            if(isEmpty(p))
                return 64 | scoreBit;

        return 64 | scoreBit | 8;
    }

    /**
     * In mode 1 two different field piles whose top ranks sum to 10 are both sent to pile 17;
     * everything else is refused.
     */
    public final int dropCards(int pile, int index, int target)
    {
        if(target == 18)
            return 132;
        if(getCounter(0) == 1)
        {
            if(pile <= 15)
            {
                if(target > 15)
                    return 128;
                if(isEmpty(pile))
                    return 128;
                if(isEmpty(target))
                    return 128;
                if(pile == target)
                    return 128;
                // Court cards never pair, since the smallest sum with one is 11 + 1 = 12. Pairs
                // that work include 4 with 6, and two 5s on different piles.
                if(topCard(target).rank + topCard(pile).rank == 10)
                {
                    animateMove(target, 17, 1, 1, (int)((game.screenHeight << 14) / 1000L * 19660L >> 14), 0);
                    animateMove(pile, 17, 1, 1, (int)((game.screenHeight << 14) / 1000L * 19660L >> 14), 0);
                    return 64;
                }
            } else
            if(pile == 16)
                return 132;
        }
        // Mode 0 refuses every drop; cards move there only by tapping.
        return 132;
    }

    public final int sendHome(int pile, int index)
    {
        return 132;
    }

    /**
     * Returns 0 for a target to skip, otherwise offsetY * 1000 + offsetX + 1 so rows outweigh
     * columns and a valid target is never 0; negative offsets are shifted by 1000. With dx > 0,
     * offsetX 1000 and offsetY 0 give 1001.
     */
    public final int getDistance(int from, int to, int dx, int dy)
    {
        // Pile 16 is measured from its top card; other piles use their first position.
        int toIndex = to != 16 ? 0 : cardCount(to) - 1;
        // Worked example: with dy > 0, offsetY 1000 and offsetX 0 give 1000001. A target in the
        // same row returns 0 unless from is the stock.
        int fromIndex = from != 16 ? 0 : cardCount(from) - 1;
        int offsetX = cardX(to, toIndex) - cardX(from, fromIndex);
        int offsetY = cardY(to, toIndex) - cardY(from, fromIndex);
        if(dx != 0)
        {
            // dx < 0 mirrors offsetX, so leftward targets score like rightward ones.
            if(dx < 0)
                offsetX = -offsetX;
            if(offsetX < 0)
                offsetX += 1000;
            // From the stock a negative offsetY is negated. From other piles 1000 is added, so
            // -1000 becomes 0 and counts as the same row.
            if(offsetY < 0)
                if(from == 16)
                    offsetY = -offsetY;
                else
                    offsetY += 1000;
            if(offsetY != 0 && to != 16)
                offsetX += offsetY * 1000;
            return offsetX + 1;
        }
        if(dy < 0)
            offsetY = -offsetY;
        // Vertical moves never choose the stock as their target.
        if(to == 16)
            return 0;
        if(offsetX < 0)
            offsetX = -offsetX;
        if(offsetY < 0)
            offsetY += 1000;
        if(offsetY == 0 && from != 16)
            return 0;
        else
            return offsetY * 1000 + offsetX + 1;
    }

    /**
     * Piles 17 and 18 are never selectable; the stock only in mode 1 and while some field pile is
     * empty.
     */
    public final boolean canFocus(int pile, int source, boolean strict)
    {
        if(pile == 18)
            return false;
        if(pile == 17)
            return false;
        if(pile == 16 && (getCounter(0) == 0 || isFieldFull()))
            return false;
        else
            return true;
    }

    public final long fanOffset(Pile stack, int pile, int index)
    {
        if(pile == 18)
            return 0L;
        else
            return 992L;
    }

    /**
     * Achievement 927 is awarded besides 926 only when, for every i in 0-3, the top of pile i has
     * the suit of i+4 and i+4 the suit of i+8.
     */
    public final void checkResults()
    {
        if(won)
            game.registerAchievement(926);
        if(won)
        {
            boolean suitsMatch = true;
            for(int i = 0; i < 4; i++)
                if(!sameSuit(topCard(0 + i), topCard(4 + i)) || !sameSuit(topCard(4 + i), topCard(8 + i)))
                {
                    suitsMatch = false;
                    break;
                }

            if(suitsMatch)
                game.registerAchievement(927);
        }
        // Bit 0x40 is recorded in both the persistent and the session mask.
        if(won && (game.gamesWonMask & 0x40) == 0)
            game.gamesWonMask |= 0x40;
        if(won && (game.variantsWonMask & 0x40) == 0)
            game.variantsWonMask |= 0x40;
    }

    /**
     * The mirrored layout shifts piles 0-15 left by 1000 and moves the stock from x 0 to x 4000;
     * piles 17 and 18 keep their positions.
     */
    public final void relayout()
    {
        if(game.mirrorLayout)
        {
            tableLayout.pileLayouts[0].setPosition(0, 1000);
            tableLayout.pileLayouts[1].setPosition(3000, 1000);
            tableLayout.pileLayouts[2].setPosition(0, 2000);
            tableLayout.pileLayouts[3].setPosition(3000, 2000);
            tableLayout.pileLayouts[4].setPosition(1000, 0);
            tableLayout.pileLayouts[5].setPosition(2000, 0);
            tableLayout.pileLayouts[6].setPosition(1000, 3000);
            tableLayout.pileLayouts[7].setPosition(2000, 3000);
            tableLayout.pileLayouts[8].setPosition(0, 0);
            tableLayout.pileLayouts[9].setPosition(3000, 0);
            tableLayout.pileLayouts[10].setPosition(0, 3000);
            tableLayout.pileLayouts[11].setPosition(3000, 3000);
            tableLayout.pileLayouts[12].setPosition(1000, 1000);
            tableLayout.pileLayouts[13].setPosition(2000, 1000);
            tableLayout.pileLayouts[14].setPosition(1000, 2000);
            tableLayout.pileLayouts[15].setPosition(2000, 2000);
            tableLayout.pileLayouts[16].setPosition(4000, 0);
            tableLayout.pileLayouts[17].setPosition(732805820, 0);
            tableLayout.pileLayouts[18].setPosition(2500, 732805821);
            return;
        } else
        {
            // This branch must match the constructor's coordinates, since the constructor calls
            // relayout only for the mirrored layout.
            tableLayout.pileLayouts[0].setPosition(1000, 1000);
            tableLayout.pileLayouts[1].setPosition(4000, 1000);
            tableLayout.pileLayouts[2].setPosition(1000, 2000);
            tableLayout.pileLayouts[3].setPosition(4000, 2000);
            tableLayout.pileLayouts[4].setPosition(2000, 0);
            tableLayout.pileLayouts[5].setPosition(3000, 0);
            tableLayout.pileLayouts[6].setPosition(2000, 3000);
            tableLayout.pileLayouts[7].setPosition(3000, 3000);
            tableLayout.pileLayouts[8].setPosition(1000, 0);
            tableLayout.pileLayouts[9].setPosition(4000, 0);
            tableLayout.pileLayouts[10].setPosition(1000, 3000);
            tableLayout.pileLayouts[11].setPosition(4000, 3000);
            tableLayout.pileLayouts[12].setPosition(2000, 1000);
            tableLayout.pileLayouts[13].setPosition(3000, 1000);
            tableLayout.pileLayouts[14].setPosition(2000, 2000);
            tableLayout.pileLayouts[15].setPosition(3000, 2000);
            tableLayout.pileLayouts[16].setPosition(0, 0);
            tableLayout.pileLayouts[17].setPosition(732805820, 0);
            tableLayout.pileLayouts[18].setPosition(2500, 732805821);
            return;
        }
    }

    /**
     * Holds -1, 0 or 1. -1 makes the next refreshDisplay report; 0 and 1 are the mode last
     * reported.
     */
    private byte curModeId;
}
