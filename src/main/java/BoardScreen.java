final class BoardScreen extends BaseScreen
{

    /**
     * Sprites 0-15 are the field piles, 16 the stock, 17 and 18 extra piles; the coordinates here
     * match the non-mirrored branch of initLayout.
     */
    public BoardScreen(gs60sol4 midlet)
    {
        super(midlet);
        SpriteList spriteList = new SpriteList(19);
        spriteList.sprites[0] = new DrawParams(1, 1000, 1000);
        spriteList.sprites[1] = new DrawParams(1, 4000, 1000);
        spriteList.sprites[2] = new DrawParams(1, 1000, 2000);
        spriteList.sprites[3] = new DrawParams(1, 4000, 2000);
        spriteList.sprites[4] = new DrawParams(1, 2000, 0);
        spriteList.sprites[5] = new DrawParams(1, 3000, 0);
        spriteList.sprites[6] = new DrawParams(1, 2000, 3000);
        spriteList.sprites[7] = new DrawParams(1, 3000, 3000);
        spriteList.sprites[8] = new DrawParams(1, 1000, 0);
        spriteList.sprites[9] = new DrawParams(1, 4000, 0);
        spriteList.sprites[10] = new DrawParams(1, 1000, 3000);
        spriteList.sprites[11] = new DrawParams(1, 4000, 3000);
        spriteList.sprites[12] = new DrawParams(1, 2000, 1000);
        spriteList.sprites[13] = new DrawParams(1, 3000, 1000);
        spriteList.sprites[14] = new DrawParams(1, 2000, 2000);
        spriteList.sprites[15] = new DrawParams(1, 3000, 2000);
        spriteList.sprites[16] = new DrawParams(64, 0, 0);
        spriteList.sprites[17] = new DrawParams(0, 732805820, 0);
        spriteList.sprites[18] = new DrawParams(76, 2500, 732805821);
        Board2 board2 = new Board2(19, 1, 1);
        CellInfo cellinfo = new CellInfo((byte) 0, (byte) 0, false);
        CellInfo cellinfo1 = new CellInfo((byte) 0, (byte) 0, true);
        // Pile 16 gets 51 face-down cards plus one face-up card on top, 52 in all.
        board2.addCards(16, 51, cellinfo);
        board2.addCards(16, 1, cellinfo1);
        board2.setOptions(0, 0);

        int[] moveLimitArray1 = {0, 0, 999999};
        int[] moveLimitArray2 = {0, 0, 999999};
        setupBoard(spriteList, board2, 1, 5000, 4000, 0, 0, 7, 13, 34, 33, 473, 499, 0, 0, 27, 75840, moveLimitArray1, moveLimitArray2, null, 0, 1000, -200, 0, -25, 130, 0);

        // Only the mirrored layout needs repositioning, since the constructor already placed every
        // sprite in the default layout.
        if(midlet.mirrorLayout)
            initLayout();
        phase = 18;
    }

    /**
     * Piles 0-3, 4-7 and 8-11 are labelled with rank characters 10, 11 and 12, matching the levels
     * 11, 12 and 13 tested elsewhere for those groups.
     */
    public final int begin(boolean flag)
    {
        for(int i = 0; i <= 3; i++)
            setLabel(i, midlet.rankChars.charAt(10));

        for(int j = 4; j <= 7; j++)
            setLabel(j, midlet.rankChars.charAt(11));

        for(int k = 8; k <= 11; k++)
            setLabel(k, midlet.rankChars.charAt(12));

        // Starting from -1 makes notifyState see a change whichever mode is current, so the hint
        // can show on the first call.
        curModeId = -1;
        if(flag)
        {
            notifyState();
        } else
        {
            // When flag is false no hint is shown; the head of messageQueue is dropped instead, if
            // there is one.
            curModeId = 0;
            if(midlet.messageQueue.size() != 0)
            {
                midlet.queueChanged = true;
                midlet.messageQueue.removeElementAt(0);
            }
        }
        chooseSlot();
        return 0;
    }

    /**
     * The hint is shown only when the mode changes and this screen's bit in hintMask is set;
     * curModeId records the mode already reported.
     */
    public final void notifyState()
    {
        if(modeOf(0) == 1)
        {
            if(curModeId != 1 && (midlet.hintMask >> bitIndex & 1) != 0)
                showMessage(midlet.strings.get(0, 40));
            curModeId = 1;
            return;
        }
        if(curModeId != 0 && (midlet.hintMask >> bitIndex & 1) != 0)
            showMessage(midlet.strings.get(0, 39));
        curModeId = 0;
    }

    private boolean isFieldEmpty()
    {
        for(int i = 0; i <= 15; i++)
            if(isFilled(i))
                return false;

        return true;
    }

    /**
     * Selects the first pile in the group matching the face-up level-11, 12 or 13 card on pile 16
     * for which isFilled is true; otherwise selectedIndex stays -1.
     */
    private void chooseSlot()
    {
        selectedIndex = -1;
        if(isFilled(16))
            return;
        if(!cellAt(16).faceUp)
            return;
        switch(cellAt(16).level)
        {
        case 11:
            for(int i = 0; i <= 3; i++)
            {
                if(!isFilled(i))
                    continue;
                selectedIndex = i;
                return;
            }

            return;

        case 12:
            for(int j = 4; j <= 7; j++)
            {
                if(!isFilled(j))
                    continue;
                selectedIndex = j;
                return;
            }

            return;

        case 13:
            for(int k = 8; k <= 11; k++)
            {
                if(!isFilled(k))
                    continue;
                selectedIndex = k;
                return;
            }

            break;
        }
    }

    /**
     * Adds the counts of piles 0-11 for which isFilled is false and whose top level matches the
     * group's level.
     */
    public final int sumScores()
    {
        int i = 0;
        for(int j = 0; j <= 3; j++)
            if(!isFilled(j) && cellAt(j).level == 11)
                i += countOf(j);

        for(int k = 4; k <= 7; k++)
            if(!isFilled(k) && cellAt(k).level == 12)
                i += countOf(k);

        for(int l = 8; l <= 11; l++)
            if(!isFilled(l) && cellAt(l).level == 13)
                i += countOf(l);

        return i;
    }

    /**
     * Returns 16 only when every pile 0-11 has isFilled false and a top level of at least 11;
     * otherwise 0.
     */
    public final int checkComplete()
    {
        for(int i = 0; i <= 11; i++)
        {
            if(isFilled(i))
                return 0;
            if(cellAt(i).level < 11)
                return 0;
        }

        return 16;
    }

    /**
     * 132 and 128 refuse the move (128 after showing a message); 64 accepts it, with bit 2 when a
     * level 11-13 card went to its own group and bit 8 when the scans below find no further move.
     */
    public final int evaluateMove(int i, int j)
    {
        int k = -1;
        if(modeOf(0) == 1)
        {
            if(j < 0)
                return 132;
            if(i <= 15)
            {
                if(isFilled(i))
                    return 132;
                if(cellAt(i, j).level >= 11)
                    return 132;
                if(cellAt(i, j).level == 10)
                {
                    // Duration is movSpeed * 19660 / 1000 in 14-bit fixed point; movSpeed 1000
                    // gives 19660.
                    placeCard(i, 17, 1, 1, (int)((long)(midlet.movSpeed << 14) / 1000L * 19660L >> 14), 0);
                    return 64;
                }
                return 32;
            }
            if(i == 16)
            {
                if(isFieldEmpty())
                    return 132;
                // Turning a stock card returns to mode 0 before the card is flipped.
                setFlag(0, 0);
                notifyState();
                placeCard(i, i, 1, 1, (int)((long)(midlet.movSpeed << 14) / 1000L * 19660L >> 14), 0);
                chooseSlot();
                if(cellAt(i).level <= 10)
                    return 64;
                if(13 == cellAt(i).level)
                    k = 8;
                else
                if(12 == cellAt(i).level)
                    k = 4;
                else
                if(11 == cellAt(i).level)
                    k = 0;
                for(int l = k; l < k + 4; l++)
                    if(isFilled(l))
                        return 64;

                // Bit 8 is added only when no pile in the card's group has isFilled true.
                return 72;
            }
            return 132;
        }
        int i1 = 0;
        if(!isFilled(i))
            return 132;
        if(13 == cellAt(16).level)
        {
            if(i < 8 || i > 11)
            {
                showMessage(midlet.strings.get(0, 37));
                return 128;
            }
            i1 = 2;
        } else
        if(12 == cellAt(16).level)
        {
            if(i < 4 || i > 7)
            {
                showMessage(midlet.strings.get(0, 38));
                return 128;
            }
            i1 = 2;
        } else
        if(11 == cellAt(16).level)
        {
            if(i < 0 || i > 3)
            {
                showMessage(midlet.strings.get(0, 36));
                return 128;
            }
            i1 = 2;
        }
        // Bit 32 is passed to placeCard only when the card matched its group.
        placeCard(16, i, 1, 1 | (i1 == 0 ? 0 : 32), (int)((long)(midlet.movSpeed << 14) / 1000L * 19660L >> 14), 0);
        boolean flag = true;
        for(int j1 = 0; j1 < countOf(16); j1++)
            if(cellAt(16, j1).level >= 11)
            {
                flag = false;
                break;
            }

        // 66 is 64 | 2: no card in pile 16 has level 11 or more.
        if(flag)
            return 66;
        // Mode 1 is entered only if none of piles 0-15 has isFilled true.
        setFlag(0, 1);
        for(int k1 = 0; k1 <= 15; k1++)
            if(isFilled(k1))
            {
                setFlag(0, 0);
                break;
            }

        notifyState();
        if(modeOf(0) == 1)
        {
            // In mode 1, a level-10 card or any two tops summing to 10 leaves a move; only when
            // neither exists is bit 8 set.
            for(int l1 = 0; l1 <= 15; l1++)
            {
                if(cellAt(l1).level == 10)
                    return 64 | i1;
                for(int i2 = 0; i2 <= 15; i2++)
                {
                    if(l1 == i2)
                        continue;
                    if(cellAt(l1).level + cellAt(i2).level == 10)
                        return 64 | i1;
                }

            }

            return 64 | i1 | 8;
        }
        placeCard(16, 16, 1, 1, (int)((long)(midlet.movSpeed << 14) / 1000L * 19660L >> 14), 0);
        chooseSlot();
        if(cellAt(16).level <= 10)
            return 64 | i1;
        if(13 == cellAt(16).level)
            k = 8;
        else
        if(12 == cellAt(16).level)
            k = 4;
        else
        if(11 == cellAt(16).level)
            k = 0;
        for(int j2 = k; j2 < k + 4; j2++)
            if(isFilled(j2))
                return 64 | i1;

        return 64 | i1 | 8;
    }

    /**
     * In mode 1 two different field piles whose top levels sum to 10 are both sent to pile 17;
     * everything else is refused.
     */
    public final int evaluateDrop(int i, int j, int k)
    {
        if(k == 18)
            return 132;
        if(modeOf(0) == 1)
        {
            if(i <= 15)
            {
                if(k > 15)
                    return 128;
                if(isFilled(i))
                    return 128;
                if(isFilled(k))
                    return 128;
                if(i == k)
                    return 128;
                if(cellAt(k).level + cellAt(i).level == 10)
                {
                    placeCard(k, 17, 1, 1, (int)((long)(midlet.movSpeed << 14) / 1000L * 19660L >> 14), 0);
                    placeCard(i, 17, 1, 1, (int)((long)(midlet.movSpeed << 14) / 1000L * 19660L >> 14), 0);
                    return 64;
                }
            } else
            if(i == 16)
                return 132;
        }
        return 132;
    }

    public final int rejectMove(int i, int j)
    {
        return 132;
    }

    /**
     * Returns 0 for a target to skip, otherwise dy * 1000 + dx + 1 so rows outweigh columns and a
     * valid target is never 0; negative offsets are shifted by 1000. With k > 0, dx 1000 and dy 0
     * give 1001.
     */
    public final int measureDistance(int i, int j, int k, int l)
    {
        // Pile 16 is measured from its top card; other piles use their first position.
        int i1 = j != 16 ? 0 : countOf(j) - 1;
        int j1 = i != 16 ? 0 : countOf(i) - 1;
        int k1 = xOf(j, i1) - xOf(i, j1);
        int l1 = yOf(j, i1) - yOf(i, j1);
        if(k != 0)
        {
            if(k < 0)
                k1 = -k1;
            if(k1 < 0)
                k1 += 1000;
            if(l1 < 0)
                if(i == 16)
                    l1 = -l1;
                else
                    l1 += 1000;
            if(l1 != 0 && j != 16)
                k1 += l1 * 1000;
            return k1 + 1;
        }
        if(l < 0)
            l1 = -l1;
        if(j == 16)
            return 0;
        if(k1 < 0)
            k1 = -k1;
        if(l1 < 0)
            l1 += 1000;
        if(l1 == 0 && i != 16)
            return 0;
        else
            return l1 * 1000 + k1 + 1;
    }

    /**
     * Piles 17 and 18 are never selectable; the stock only in mode 1 and while the field is not
     * empty.
     */
    public final boolean canSelect(int i, int j, boolean flag)
    {
        if(i == 18)
            return false;
        if(i == 17)
            return false;
        if(i == 16 && (modeOf(0) == 0 || isFieldEmpty()))
            return false;
        else
            return true;
    }

    public final long getCost(ItemStack _ItemStack, int i, int j)
    {
        if(i == 18)
            return 0L;
        else
            return 992L;
    }

    /**
     * String 927 is shown on top of 926 only when, for every i in 0-3, cell i is linked to i+4 and
     * i+4 to i+8.
     */
    public final void verifyState()
    {
        if(solved)
            midlet.showString(926);
        if(solved)
        {
            boolean flag = true;
            for(int i = 0; i < 4; i++)
                if(!isLinked(cellAt(0 + i), cellAt(4 + i)) || !isLinked(cellAt(4 + i), cellAt(8 + i)))
                {
                    flag = false;
                    break;
                }

            if(flag)
                midlet.showString(927);
        }
        // Bit 0x40 is recorded in both the persistent and the session mask.
        if(solved && (midlet.solvedMask & 0x40) == 0)
            midlet.solvedMask |= 0x40;
        if(solved && (midlet.solvedMaskSession & 0x40) == 0)
            midlet.solvedMaskSession |= 0x40;
    }

    /**
     * The mirrored layout shifts piles 0-15 left by 1000 and moves the stock from x 0 to x 4000;
     * piles 17 and 18 keep their positions.
     */
    public final void initLayout()
    {
        if(midlet.mirrorLayout)
        {
            spriteList.sprites[0].setPosition(0, 1000);
            spriteList.sprites[1].setPosition(3000, 1000);
            spriteList.sprites[2].setPosition(0, 2000);
            spriteList.sprites[3].setPosition(3000, 2000);
            spriteList.sprites[4].setPosition(1000, 0);
            spriteList.sprites[5].setPosition(2000, 0);
            spriteList.sprites[6].setPosition(1000, 3000);
            spriteList.sprites[7].setPosition(2000, 3000);
            spriteList.sprites[8].setPosition(0, 0);
            spriteList.sprites[9].setPosition(3000, 0);
            spriteList.sprites[10].setPosition(0, 3000);
            spriteList.sprites[11].setPosition(3000, 3000);
            spriteList.sprites[12].setPosition(1000, 1000);
            spriteList.sprites[13].setPosition(2000, 1000);
            spriteList.sprites[14].setPosition(1000, 2000);
            spriteList.sprites[15].setPosition(2000, 2000);
            spriteList.sprites[16].setPosition(4000, 0);
            spriteList.sprites[17].setPosition(732805820, 0);
            spriteList.sprites[18].setPosition(2500, 732805821);
            return;
        } else
        {
            spriteList.sprites[0].setPosition(1000, 1000);
            spriteList.sprites[1].setPosition(4000, 1000);
            spriteList.sprites[2].setPosition(1000, 2000);
            spriteList.sprites[3].setPosition(4000, 2000);
            spriteList.sprites[4].setPosition(2000, 0);
            spriteList.sprites[5].setPosition(3000, 0);
            spriteList.sprites[6].setPosition(2000, 3000);
            spriteList.sprites[7].setPosition(3000, 3000);
            spriteList.sprites[8].setPosition(1000, 0);
            spriteList.sprites[9].setPosition(4000, 0);
            spriteList.sprites[10].setPosition(1000, 3000);
            spriteList.sprites[11].setPosition(4000, 3000);
            spriteList.sprites[12].setPosition(2000, 1000);
            spriteList.sprites[13].setPosition(3000, 1000);
            spriteList.sprites[14].setPosition(2000, 2000);
            spriteList.sprites[15].setPosition(3000, 2000);
            spriteList.sprites[16].setPosition(0, 0);
            spriteList.sprites[17].setPosition(732805820, 0);
            spriteList.sprites[18].setPosition(2500, 732805821);
            return;
        }
    }

    private byte curModeId;
}
