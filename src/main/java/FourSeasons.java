/**
 * Pile 0 gets one face-up card, the stock pile 4 gets 45, the waste pile 5 gets 1, and tableau
 * piles 6-10 get one each: 1 + 45 + 1 + 5 = 52. Piles 0-3 are the foundations.
 */
final class FourSeasons extends CardGame
{
    
    public FourSeasons(gs60sol4 game)
    {
        super(game);
        
        final int[] spacingXSteps = {
                0, 0, 999999
        };
        final int[] spacingYSteps = {
                0, 0, 999999
        };
        final TableLayout layout = new TableLayout(11);
        layout.pileLayouts[0] = new PileLayout(0x41, 1500, 0);
        layout.pileLayouts[1] = new PileLayout(0x41, 3500, 0);
        layout.pileLayouts[2] = new PileLayout(0x41, 1500, 2000);
        layout.pileLayouts[3] = new PileLayout(0x41, 3500, 2000);
        layout.pileLayouts[4] = new PileLayout(0x40, 0, 0);
        layout.pileLayouts[5] = new PileLayout(0x40, 0, 2000);
        layout.pileLayouts[6] = new PileLayout(0x40, 2500, 0);
        layout.pileLayouts[7] = new PileLayout(0x40, 2500, 1000);
        layout.pileLayouts[8] = new PileLayout(0x40, 2500, 2000);
        layout.pileLayouts[9] = new PileLayout(0x40, 1500, 1000);
        layout.pileLayouts[10] = new PileLayout(0x40, 3500, 1000);
        
        final Board table = new Board(11, 0, 1);
        final Card faceDown = new Card((byte) 0, (byte) 0, false);
        final Card faceUp = new Card((byte) 0, (byte) 0, true);
        table.add(0, 1, faceUp);
        table.add(4, 45, faceDown);
        table.add(5, 1, faceUp);
        for (int i = 6; i <= 10; i++)
        {
            table.add(i, 1, faceUp);
        }
        
        // Flag 1024 replaces 512 on screens under 131 pixels high. No fan steps are passed.
        initLayout(layout, table, 1, 4500, 3000, 0, 4, 12, 18, 69, 68, 685, 726, 0, 0, 35,
                  0x12140 | (game.screenHeight < 131 ? 1024 : 512), spacingXSteps, spacingYSteps, null, 4, 1000, -200, -5, -25, 30, 0);
        
        // The mirrored layout moves the piles to the other side
        if (game.mirrorLayout)
        {
            // relayout is only needed here for the mirrored case, because the sprite positions
            // above already match the default layout.
            relayout();
        }
        
        // stockIndex and deckPile both name pile 4.
        stockIndex = 4;
        
        // Keypad bindings for each pile
        configurePile(0,
                true, 0, 1, 49, 0, 0, -1, 0);
        configurePile(1,
                true, 0, 1, 51, 0, 0, -1, 0);
        configurePile(2,
                true, 0, 3, 55, 0, 0, -1, 0);
        configurePile(3,
                true, 0, 3, 57, 0, 0, -1, 0);
        
        configurePile(6,
                true, 0, 1, 50, 0, 0, -1, 0);
        configurePile(7,
                true, 0, 2, 53, 0, 0, -1, 0);
        configurePile(8,
                true, 0, 3, 56, 0, 0, -1, 0);
        
        configurePile(9,
                true, 0, 2, 52, 0, 0, -1, 0);
        configurePile(10,
                true, 0, 2, 54, 0, 0, -1, 0);
        
        configurePile(4,
                true, 0, 1, 48, 0, 0, -1, 0);
        configurePile(5,
                true, 0, 3, 42, 0, 0, -1, 0);
        
        ready = true;
        // deckPile is what afterDeal passes to setPileFaceUp.
        deckPile = 4;
    }
    
    private int evaluateMove(int sourceGroup, int sourceCell, int destGroup, boolean isRemoval)
    {
        // With no destination given, piles 0 to 3 are scanned. The first empty pile
        // is kept as a fallback. A pile that is not empty and matches the source card
        // wins at once and stops the scan.
        if (destGroup < 0)
        {
            for (int i = 0; i <= 3; i++)
            {
                if (isEmpty(i) && destGroup < 0)
                {
                    destGroup = i;
                }
                // The match is by suit against each pile's bottom card, not its top. The rank is
                // only checked after the pile is chosen.
                if (!isEmpty(i) && sameSuit(cardAt(sourceGroup, sourceCell), cardAt(i, 0)))
                {
                    destGroup = i;
                    break;
                }
            }
        }
        
        if (!isTopCard(sourceGroup, sourceCell))
        {
            return 128;
        }
        
        boolean accepted = false;
        
        // On an empty pile, the card must have the same rank as cell (0, 0). In
        // keypad mode, it is also refused if any lower-numbered pile 0 to 3 is still empty, so those
        // piles are filled in order.
        if (isEmpty(destGroup))
        {
            // The required rank is that of the card dealt onto pile 0, the same rank startPlay
            // shows on piles 1 to 3.
            accepted = cardAt(sourceGroup, sourceCell).rank == cardAt(0, 0).rank;
            
            if (keypadMode)
            {
                // For example, in keypad mode a card dropped on pile 2 is refused while pile 1 is
                // still empty.
                for (int i = 0; i < destGroup; i++)
                {
                    if (isEmpty(i))
                    {
                        accepted = false;
                    }
                }
            }
        }
        else
        {
            // Otherwise the card must match the pile's base card and be exactly one rank above
            // its top card. Rank 1 may also go onto 13, so the sequence wraps.
            if (sameSuit(cardAt(sourceGroup, sourceCell), cardAt(destGroup, 0)))
            {
                accepted = cardAt(sourceGroup, sourceCell).rank == topCard(destGroup).rank + 1;
                
                // For example, on a foundation topped by a king, the ace of that suit continues
                // the sequence.
                if (cardAt(sourceGroup, sourceCell).rank == 1 && topCard(destGroup).rank == 13)
                {
                    accepted = true;
                }
            }
        }
        
        if (accepted)
        {
            // A removal only queues an animated move and sets pending. A direct placement commits
            // and applies at once.
            if (isRemoval)
            {
                movedHome = true;
                // The speed term is fixed point: (screenHeight << 14) / 1000 is screenHeight/1000
                // scaled by 16384, and * 19660 >> 14 then gives about screenHeight * 19.66. For a
                // value of 240 this is 3932 * 19660 >> 14 = 4718. The long multiply keeps the
                // product from overflowing int.
                animateMove(sourceGroup, destGroup, 1, 33, (int) ((game.screenHeight << 14) / 1000 * 19660L >> 14), 0);
            }
            else
            {
                markHandMove();
                moveCards(sourceGroup, sourceCell, destGroup);
            }
            // Both paths return 66, a removal included, even though its animation has only been
            // queued. Tableau moves in dropCards return 64 instead.
            return 66;
        }
        else
        {
            return 128;
        }
    }
    
    public final int startPlay(boolean restored)
    {
        // Ranks are 1-based, so rank - 1 indexes rankChars. A rank of 0 would throw.
        final char label = game.rankChars.charAt(cardAt(0, 0).rank - 1);
        // Only piles 1 to 3 are labelled; pile 0 already holds its base card.
        for (int i = 1; i <= 3; i++)
        {
            setPileLabel(i, label);
        }
        return 0;
    }
    
    public final int progress()
    {
        // countRange over piles 0 to 3, less one.
        return countRange(0, 3) - 1;
    }
    
    public final int getStatus()
    {
        // Complete only when all four piles 0 to 3 hold 13 cards.
        for (int i = 0; i <= 3; i++)
        {
            // Four piles of 13 hold all 52 cards, so complete means every card is on a foundation.
            if (cardCount(i) != 13)
            {
                return 0;
            }
        }
        
        return 16;
    }
    
    public final int tapCard(int sourceGroup, int sourceCell)
    {
        // Piles 0 to 3 can never be picked up. Pile 4 is handled on its own: when not empty it
        // queues a move to pile 5, and it reports 68 either way.
        if (sourceGroup <= 3)
        {
            return 132;
        }
        
        if (sourceGroup == 4)
        {
            if (isEmpty(4))
            {
                // tapCard never turns pile 5 back into pile 4, so tapping an empty pile 4 only
                // returns 68.
                return 68;
            }
            
            // The same speed term as in evaluateMove is scaled again by 10922/16384, about two
            // thirds. For a value of 240 this is 4718 * 10922 >> 14 = 3145.
            animateMove(4, 5, 1, 1, (int) ((int) ((game.screenHeight << 14) / 1000 * 19660L >> 14) * 10922L >> 14), 0);
            return 68;
        }
        
        if (isEmpty(sourceGroup))
        {
            return 132;
        }
        
        if (!isTopCard(sourceGroup, sourceCell))
        {
            return 132;
        }
        
        return 32;
    }
    
    public final int dropCards(int sourceGroup, int sourceCell, int destGroup)
    {
        
        // Only piles 5 and up can be a source, and piles 4 and 5 are never a destination.
        if (sourceGroup <= 4)
        {
            return 132;
        }
        
        if (destGroup == 4 || destGroup == 5)
        {
            return 128;
        }
        
        if (!isTopCard(sourceGroup, sourceCell))
        {
            return 132;
        }
        
        if (destGroup <= 3)
        {
            // Drops onto piles 0 to 3 go through evaluateMove as direct placements. They are
            // committed at once and count as hand moves.
            return evaluateMove(sourceGroup, sourceCell, destGroup, false);
        }
        
        // Piles 4 and 5 are already excluded here, so an empty pile 6 to 10 takes a card of any
        // rank.
        if (isEmpty(destGroup))
        {
            moveCards(sourceGroup, sourceCell, destGroup);
            return 64;
        }
        
        // Piles 6 and up build downward: the moved card must be one rank below the top card. 13
        // is also allowed onto 1, the reverse of the wrap in evaluateMove.
        if (cardAt(sourceGroup, sourceCell).rank + 1 != topCard(destGroup).rank)
        {
            if (cardAt(sourceGroup, sourceCell).rank != 13 || topCard(destGroup).rank != 1)
            {
                return 128;
            }
        }
        
        // Suit and colour play no part on piles 6 to 10; only the rank is compared. For example, a
        // 13 may go onto a 1.
        moveCards(sourceGroup, sourceCell, destGroup);
        return 64;
    }
    
    public final int sendHome(int sourceGroup, int sourceCell)
    {
        if (sourceGroup <= 4)
        {
            return 132;
        }
        
        if (!isTopCard(sourceGroup, sourceCell))
        {
            return 132;
        }
        
        // With destGroup at -1, evaluateMove chooses the foundation itself. The move is animated
        // rather than committed.
        return evaluateMove(sourceGroup, sourceCell, -1, true);
    }
    
    public final int getDistance(int from, int to, int dx, int dy)
    {
        // Pile 4 is measured from its top card, cardCount - 1. Every other pile is measured from
        // card 0.
        int toIndex = to == 4 ? cardCount(to) - 1 : 0;
        int fromIndex = from == 4 ? cardCount(from) - 1 : 0;
        
        int toX = cardX(to, toIndex);
        int fromX = cardX(from, fromIndex);
        
        int toY = cardY(to, toIndex);
        int fromY = cardY(from, fromIndex);
        int offsetX = toX - fromX;
        int offsetY = toY - fromY;
        
        if (dx != 0)
        {
            // For a horizontal move to pile 4, the vertical offset is dropped unless the source's
            // bottom card is level with pile 3 and pile 5 holds cards. Toward pile 5 it is dropped
            // while pile 4 is empty.
            if (to == 4 && (cardY(from, 0)
                    != cardY(3, 0) || isEmpty(5)))
            {
                offsetY = 0;
            }
            
            if (to == 5 && isEmpty(4))
            {
                offsetY = 0;
            }
            
            if (dx < 0)
            {
                offsetX = -offsetX;
            }
            
            // A difference of zero or less is pushed up by 1000, so it ranks after any positive
            // difference. In the returned value the vertical offset outweighs the horizontal offset
            // by a factor of 1000.
            if (offsetX <= 0)
            {
                offsetX += 1000;
            }
            
            if (offsetY < 0)
            {
                // A move up from pile 4 keeps the size of its vertical offset instead of taking
                // the 1000 penalty.
                if (from == 4)
                {
                    offsetY = -offsetY;
                }
                else
                {
                    offsetY += 1000;
                }
            }
            
            // The trailing + 1 keeps the result at least 1.
            return offsetX + offsetY * 1000 + 1;
        }
        
        if (dy < 0)
        {
            offsetY = -offsetY;
        }
        
        if (offsetX < 0)
        {
            offsetX = -offsetX;
        }
        
        // After the sign flip for dy, a zero or negative vertical difference gets 1000 added, the
        // same penalty used for the horizontal case.
        if (offsetY <= 0)
        {
            offsetY += 1000;
        }
        
        if (to == 4 || to == 5)
        {
            if (from == 4 || from == 5)
            {
                return 1;
            }
            
            // A move from another pile onto pile 4 or 5 is put near the top of the int range,
            // above every ordinary score. A move between piles 4 and 5 scores 1.
            return offsetY + 0x7f000000;
        }
        
        // For dy > 0 with offsets of 500 across and 1000 down, this gives 500 + 1000000 + 1 =
        // 1000501.
        return offsetX + offsetY * 1000 + 1;
    }
    
    public final boolean canFocus(int sourceGroup, int source, boolean strict)
    {
        // A negative source means a pile is being targeted. With strict set, piles 0 to 3
        // and empty piles are refused. Otherwise only an empty pile 4 is refused. For a real
        // cell, pile 4 is always refused, and pile 5 only allows cell 5.
        if (source < 0)
        {
            if (strict)
            {
                if (isEmpty(sourceGroup))
                {
                    return false;
                }
                
                if (sourceGroup >= 0 && sourceGroup <= 3)
                {
                    return false;
                }
            }
            else if (sourceGroup == 4)
            {
                if (isEmpty(4))
                {
                    return false;
                }
            }
        }
        else
        {
            if (sourceGroup == 4)
            {
                return false;
            }
            
            if (sourceGroup == 5 && source != 5)
            {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Returns 480 when sourceGroup is pile 4, otherwise 0.
     */
    public final long fanOffset(Pile stack, int sourceGroup, int sourceCell)
    {
        // The 0L widens the int to the long return type.
        return (sourceGroup == 4 ? 480 : 0) + 0L;
    }
    
    
    /**
     * After the deal: sets the status of the deck pile and shows the top card of pile 0.
     */
    public final void afterDeal()
    {
        setPileFaceUp(deckPile, 0);
        
        revealCard(topCard(0));
    }
    
    
    /**
     * Sets the 0x800 flag bits on the game when won is set.
     */
    public final void checkResults()
    {
        // The award is repeated on every call while won. The flag bits are only ORed in when
        // missing.
        if (won)
        {
            game.registerAchievement(0x3a7);
        }
        
        if (won && (game.gamesWonMask & 0x800) == 0)
        {
            game.gamesWonMask |= 0x800;
        }
        
        if (won && (game.variantsWonMask & 0x800) == 0)
        {
            game.variantsWonMask |= 0x800;
        }
        
    }
    
    public final void refreshDisplay()
    {
        // This repeats the labelling in startPlay, and both read the base rank from cardAt(0, 0),
        // so the two must stay in step.
        char c = game.rankChars.charAt(cardAt(0, 0).rank - 1);
        for (int i = 1; i <= 3; i++)
        {
            setPileLabel(i, c);
        }
        
    }
    
    /**
     * Positions the piles, mirrored when the mirrored layout is enabled.
     */
    public final void relayout()
    {
        int left = 1500;
        int mid = 2500;
        int right = 3500;
        
        // When mirrored, piles 4 and 5 move to x = 3500 and the other columns shift left by 1500.
        // The default branch repeats the positions set in the constructor.
        if (game.mirrorLayout)
        {
            left = 0;
            mid = 1000;
            right = 2000;
            tableLayout.pileLayouts[4].setPosition(3500, 0);
            tableLayout.pileLayouts[5].setPosition(3500, 2000);
        }
        else
        {
            tableLayout.pileLayouts[4].setPosition(0, 0);
            tableLayout.pileLayouts[5].setPosition(0, 2000);
        }
        
        tableLayout.pileLayouts[0].setPosition(left, 0);
        tableLayout.pileLayouts[1].setPosition(right, 0);
        tableLayout.pileLayouts[2].setPosition(left, 2000);
        tableLayout.pileLayouts[3].setPosition(right, 2000);
        tableLayout.pileLayouts[6].setPosition(mid, 0);
        tableLayout.pileLayouts[7].setPosition(mid, 1000);
        tableLayout.pileLayouts[8].setPosition(mid, 2000);
        tableLayout.pileLayouts[9].setPosition(left, 1000);
        tableLayout.pileLayouts[10].setPosition(right, 1000);
    }
    
}
