/**
 * Runs a two-deck Klondike variant on 19 piles: foundations 0-7, stock 8, waste 9 and tableau
 * piles 10-18. The constructor builds the layout and the 104-card deal, then hands per-pile
 * settings to CardGame. The overridden hooks answer taps, drops, send-home requests and focus
 * checks by returning result codes and driving moveCards and animateMove. The two foundations of a
 * suit are foundationFor(suit) and the pile four above it. After a successful move out of the
 * waste or tableau, the new waste top card is turned up and the source pile is animated onto
 * itself. relayout must agree with the positions set in the constructor.
 */
final class DoubleKlondike extends CardGame {

private boolean compactScreen;

public DoubleKlondike(gs60sol4 env) {
	super(env);
	
	
	int fanSteps[] = {66, 131, 150, 999999};
	int spacingXSteps[] = {0,140,999999};
	int spacingYSteps[] = {0,99999999};
	
	// Screens under 81 pixels high halve the fan step in fanOffset when two face-up cards
	// overlap.
	compactScreen = env.screenHeight < 81; 
	// One pile layout slot for each pile index 0-18.
	TableLayout pileLayout = new TableLayout(19);
	for(int i=0;i<=7;i++) {
		// Piles 0-7 sit at x = 2000..9000, leaving x = 0 and 1000 for piles 8 and 9; relayout
		// must keep this spacing.
		pileLayout.pileLayouts[i] = new PileLayout(1, 0 + (i+2) * 1000, 0);    
	}
	// The stock sits at the left of the top row with the waste beside it; relayout moves both to
	// the right when mirrored.
	pileLayout.pileLayouts[8] =  new PileLayout(65, 0, 0);
	pileLayout.pileLayouts[9] =  new PileLayout(144, 1000, 0);
	// The nine tableau piles sit 1100 apart on the second row from x = 200, the same positions
	// relayout recomputes in its final loop.
	pileLayout.pileLayouts[10] =  new PileLayout(66, 200, 1000);
	pileLayout.pileLayouts[11] =  new PileLayout(66, 200+1100, 1000);
	pileLayout.pileLayouts[12] =  new PileLayout(66, 200+1100*2, 1000);
	pileLayout.pileLayouts[13] =  new PileLayout(66, 200+1100*3, 1000);
	pileLayout.pileLayouts[14] =  new PileLayout(66, 200+1100*4, 1000);
	pileLayout.pileLayouts[15] =  new PileLayout(66, 200+1100*5, 1000);
	pileLayout.pileLayouts[16] =  new PileLayout(66, 200+1100*6, 1000);
	pileLayout.pileLayouts[17] =  new PileLayout(66, 200+1100*7, 1000);
	pileLayout.pileLayouts[18] =  new PileLayout(66, 200+1100*8, 1000);
	
	Board table = new Board(19, 0, 2);
	Card faceDown = new Card((byte) 0, (byte) 0 , false);
	Card faceUp = new Card((byte) 0, (byte) 0 , true);
	// The deal puts 59 face-down cards on the stock, then gives tableau pile 10+i i face-down
	// cards under one face-up card, so pile 10 holds one card and pile 18 holds nine; 59 + 36 + 9
	// = 104 cards, two full decks.
	table.add(8,59, faceDown);
	for (int i = 0; i <= 8; i++) {
		table.add(10+i,i, faceDown);
		table.add(10+i,1, faceUp);
	}
	
	
    
    initLayout(
            pileLayout,
            table,
            2,
            10000,
            3700,
            0,
            2,
            14,
            20,  
            83,
            82,
            776,
            830,
            0,
            0,
            37, 
            0x8112 | (env.screenHeight < 140 ? 0x0400 : 0x0200),
            spacingXSteps, 
            spacingYSteps, 
            fanSteps, 
            8, 
            1000,
            -200,
            -5,   
            -25, 
            30, 
            0);
    
    // The mirrored layout option rearranges the layout set up above, so it must run after initLayout
    // has stored it.
    if(env.mirrorLayout) {
        relayout();
    }
    
    
    
    // The stock index and deckPile both name pile 8.
    stockIndex = 8;
    for(int i=0; i <=7; i++) {
    	configurePile(i, i == 0, 0,1,35, 0, 3500, -1, 0);
    }
    for(int i=10; i <= 18; i++) {
        configurePile(i,true,0,2,i-10+49, 0, 0, -1, 0);
    }
    configurePile(8,true,0,1,48, 0, 0, -1, 0);
    configurePile(9,true,0,1,42, 0, 0, -1, 0);
    this.ready = true;
    
    // Foundations i and i+4 share a label, matching the foundationFor(suit) and
    // foundationFor(suit)+4 pairing used for a suit's two foundations.
    setPileLabel(0,'$');setPileLabel(1,'%');setPileLabel(2,'^');setPileLabel(3,'&');
	setPileLabel(4,'$');setPileLabel(5,'%');setPileLabel(6,'^');setPileLabel(7,'&');
	setPileLabel(8,'~');
    deckPile = 8;
}

/**
 * Returns 0 whether or not the game was restored.
 */
public final int startPlay(boolean restored) {
	return 0;
}


/**
 * A redeal needs more than one card in the waste; with zero or one card left, an empty stock stays
 * empty.
 */
private boolean canRedeal() {
    return cardCount(9) > 1;
}




/**
 * Progress is countRange over the eight foundations only.
 */
public final int progress() {


    return countRange(0,7);



}






/**
 * Reports 0 while the waste holds more than one card, so completeRange on the foundations is
 * consulted only once the waste is down to one card or empty.
 */
public final int getStatus() {
    if(cardCount(9)  > 1) return 0;
    return completeRange(0, 7, 1);
}

/**
 * Taps on foundations are refused with 0x84. A tap on the stock deals or redeals. A tap on a
 * non-empty tableau pile, or on the waste's top card, returns 0x20.
 */
public final int tapCard(int pile, int index) {
    if(pile <= 7) return 0x84;
    
    if(pile == 8) {
        if(isEmpty(8)) {
            if(this.canRedeal()) {
                
                // The waste's top card is moved first, so it ends at the bottom of the stock; the
                // stock's new top is the waste's bottom card, and the next pass deals in the same
                // order as before.
                while(!isEmpty(9)) {
                    moveCards(9, cardCount(9) - 1, 8);
                    hideCard(topCard(8));
                }
                

                return 0x40 | 0x4;
            }
            

            return 0x84;
        } else {
            // deal speed scales with the screen height
            animateMove(8, 9, 1, 1, (int) ((this.game.screenHeight << 14) / 1000 * 19660L >> 14), 0);
            return 0x40 | 0x4;
        }
    }
    
    if(isEmpty(pile)) 
        return 0x84;
    
    if(pile == 9 && !isTopCard(9, index)) return 0x84;
    
    return 0x20;
}

public final int getDistance(int from, int to, int dx, int dy) {
    return defaultDistance(9, 0xFFFFFFFF, from, to, dx, dy);
}

/**
 * Only the top card of the waste or a tableau pile (piles 9-18) can be sent home.
 */
public final int sendHome(int pile, int index) {
    if(pile <= 8) return 0x84;
    
    if(!isTopCard(pile, index)) return 0x84;
    
    if(cardAt(pile, index).rank == 1) {
        movedHome  = true;
        
        // The first ace of a suit goes to foundationFor(suit); if that pile has already started,
        // this ace goes to the paired pile four above.
        int foundation = isEmpty(foundationFor(cardAt(pile,index).suit)) ? foundationFor(cardAt(pile,index).suit) : foundationFor(cardAt(pile,index).suit) + 4;
        
        // This value is the deal value scaled again by 27306/16384, about 5/3. On a 320-pixel
        // screen the deal value is 5242880 / 1000 = 5242, then 5242 * 19660 >> 14 = 6290, and the
        // ace value is 6290 * 27306 >> 14 = 10483.
        animateMove(pile, foundation, 1, 0x21, (int) ((int) ((this.game.screenHeight << 14) / 1000 * 19660L >> 14) * 27306L >> 14),0);
        
        // Moving the waste card away exposes the next one, which is turned face up.
        if(!isEmpty(9))
            revealCard(topCard(9));
        
        if(!isEmpty(pile)) {
            animateMove(pile,pile,1,1,16384, 0);
        }
        
        return 0x40 | 0x2;
    }
    
    // A non-ace goes only onto a foundation of the same suit whose top card is exactly one rank
    // lower.
    for(int i = 0; i <= 7; i++) {
        if(!isEmpty(i)) {
            if(!sameSuit(topCard(i), cardAt(pile, index))) continue;
            if(topCard(i).rank + 1 == cardAt(pile, index).rank) {
                
                movedHome  = true;
                animateMove(pile, i, 1, 0x21, (int) ((this.game.screenHeight << 14) / 1000 * 19660L >> 14), 0);
                
                if(!isEmpty(9)) revealCard(topCard(9));
                if(!isEmpty(pile))
                    animateMove(pile,pile,1,1,16384, 0);
                
                return 0x40 | 2;
            }
        }
    }
    
    return 0x84;
}

/**
 * Sources 0-8, face-down cards and waste cards below the top are refused with 0x84; stock and
 * waste targets get 0x80.
 */
public final int dropCards(int sourceSlot, int sourceIndex, int targetSlot) {
    if(sourceSlot <= 8) return 0x84;
    if(cardAt(sourceSlot, sourceIndex).isFaceDown()) return 0x84;
    
    if(targetSlot == 8 || targetSlot == 9)  return 0x80;
    
    if(sourceSlot == 9 && !isTopCard(sourceSlot, sourceIndex)) return 0x84;
    
    if(targetSlot <= 7) {
        // Foundations take one card at a time, so a run dragged from inside a tableau pile is
        // refused.
        if(!isTopCard(sourceSlot, sourceIndex)) {
            return 0x80;
        }
        boolean eligible = false;
        if(isEmpty(targetSlot)) {
            if(cardAt(sourceSlot, sourceIndex).rank == 1) {
                // An ace may land on either pile of its suit's pair; if foundationFor(suit) were
                // 2, it would be accepted on pile 2 or pile 6.
                if(foundationFor(cardAt(sourceSlot,sourceIndex).suit) == targetSlot || foundationFor(cardAt(sourceSlot,sourceIndex).suit) == targetSlot - 4) {
                    eligible = true;
                }
            }
                
        } else {
            // The suit is checked against the bottom card and the rank against the top card, since
            // these rules keep each foundation to one suit in ascending order.
            if(sameSuit(cardAt(sourceSlot, sourceIndex), cardAt(targetSlot, 0))) {
                if(cardAt(sourceSlot, sourceIndex).rank == topCard(targetSlot).rank + 1) {
                    eligible = true;
                }
            }
        }
        if(eligible) {
            // Only drops onto a foundation call markHandMove and return 0x42; successful tableau
            // drops return 0x40.
            markHandMove();
            moveCards(sourceSlot, sourceIndex, targetSlot);
            if(!isEmpty(9))
                revealCard(topCard(9));
            if(!isEmpty(sourceSlot))
                animateMove(sourceSlot,sourceSlot,1,1,16384, 0);
            return 0x42;
        } else {
            return 0x80;
        }
    }
    
    // Only a king (rank 13) may fill an empty tableau pile.
    if(cardAt(sourceSlot, sourceIndex).rank == 13) {
        // A king dropped on a non-empty pile is refused, since no card ranks above it.
        if(isEmpty(targetSlot)) {
            moveCards(sourceSlot, sourceIndex, targetSlot);
            if(!isEmpty(9))
                revealCard(topCard(9));
            if(!isEmpty(sourceSlot))
                animateMove(sourceSlot,sourceSlot,1,1,16384, 0);
            return 0x40;
        } else {
            return 0x80;
        }
    }
    // Any card other than a king is refused on an empty tableau pile.
    if (isEmpty(targetSlot)) return 0x80;
    // Tableau builds down in alternating colours: the moved card must be one rank below the
    // target's top card.
    if (sameColor(cardAt(sourceSlot, sourceIndex), topCard(targetSlot)))
        return 0x80;
    // For example, a 6 goes onto a 7 of the other colour because 6 + 1 == 7, and every card from
    // sourceIndex upward moves with it.
    if(cardAt(sourceSlot, sourceIndex).rank +1 
            == topCard(targetSlot).rank) {
        moveCards(sourceSlot, sourceIndex, targetSlot);
        if(!isEmpty(9))
            revealCard(topCard(9));
        if(!isEmpty(sourceSlot))
            animateMove(sourceSlot,sourceSlot,1,1,16384, 0);
        return 0x40;
    } 
        
    return 0x80;
}

/**
 * With no source (source < 0) and strict set, the stock passes when it can be redealt, and
 * otherwise any non-empty pile outside the foundations passes. With a source, the stock is never a
 * target, and the waste is a target only for a move that starts at the waste.
 */
public final boolean canFocus(int slot, int source, boolean strict) {
    if(source < 0) {
        if(strict) {
            if(slot == 8 && canRedeal()) {     
            } else {
                if(isEmpty(slot)) return false;
            }
            if(slot >= 0 && slot <= 7) return  false;
            
        }
    } else {
        if(slot == 8) return false;
        if(slot == 9 && source != 9) {
            return false;
        }
    }
    return true;
}



/**
 * Returns the vertical offset for one card in a tableau pile; other piles get 0. With a fanStep of
 * 3000 on a compact screen, a face-up card on a face-up card gets 1500, and one on a face-down
 * card gets 3000.
 */
public final long fanOffset(Pile stack, int pile,int index) {
    int dy = 0;
    long span = 0;
    if(pile >= 10 && pile <= 18) {
        Card card = stack.getItem(index);
        if(card.faceUp) {
        	// A face-up card is fanned half a step when the card beneath it is also face up;
        	// face-down cards by a fixed 2464.
        	if(compactScreen 
        			&& index != 0
        			&& stack.getItem(index - 1).faceUp) {
                    dy = fanStep >> 1;
            } else dy = fanStep;
            
        } else {
            dy = 2464;
        }
            
    }
    span += dy;
    return span;
}

public final void checkResults() {
	// The achievement is registered on every won game, while each mask bit is set only when it is
	// not already set.
	if(won) game.registerAchievement(937);
    // Bit 13 (0x2000) is set in both win masks once the game is won.
    if(won && (game.gamesWonMask & 0x2000) == 0) game.gamesWonMask |= 0x2000;
    if(won && (game.variantsWonMask & 0x2000) == 0) game.variantsWonMask |= 0x2000;
}

/**
 * When mirrored, foundations move to x = 0..7000, the waste to 8000 and the stock to 9000.
 * Otherwise the constructor's positions are restored. Tableau positions are the same either way.
 */
public final void relayout() {
    if(game.mirrorLayout) {
        for(int i = 0; i <= 7; i++) {
            tableLayout.pileLayouts[i].setPosition(0 + i * 1000,0);
        }
        tableLayout.pileLayouts[8].setPosition(9000,0);
        tableLayout.pileLayouts[9].setPosition(8000,0);
        
    } else {
        for(int i = 0; i <= 7; i++) {
            tableLayout.pileLayouts[i].setPosition(0 + (i+2) * 1000,0);
        }
        tableLayout.pileLayouts[8].setPosition(0,0);
        tableLayout.pileLayouts[9].setPosition(1000,0);
    }
    for(int i=0;i<9;i++) {
        tableLayout.pileLayouts[i + 10].setPosition(200 + i * 1100, 1000);
    }
}

}
