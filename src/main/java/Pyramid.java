/**
 * Pyramid solitaire board. Positions 0-27 are the pyramid in row order (row r starts at
 * r*(r+1)/2), 28 is the stock, 29-31 the three cells the stock deals onto, and 32 the discard.
 */
final class Pyramid extends CardGame {

	/**
	 * Pyramid positions grouped by column index from the bottom row up: group k holds column k of
	 * rows 6 down to k, so it has 7-k entries.
	 */
	private int[] order;
	
	//----------------
	
	public Pyramid(gs60sol4 game) {
		super(game);
		// Holds the 28 pyramid positions; it is filled at the end of the constructor.
		order = new int[28];
		//fit the layout to the screen
		int x,y,unit,rowStep,stockGap,pixelHeight;
		unit=0;
		rowStep=500;
		stockGap=300; //from bottom of pyramid to top of stock row
		// Shrinks the row spacing and the gap above the stock row until the scaled height fits
		// under screenHeight-4. With rowStep 500 and stockGap 300 the first try gives
		// (4000+300+1000)*12/1000 = 63, so any screen wider than 67 stops at once.
		do {
			// Heights are in thousandths of a card height; the extra 1000 is the card hanging
			// below the stock row's top edge. While stockGap still shrinks, each pass removes 8+50
			// = 58 thousandths, about 0.7 pixels.
			pixelHeight=(unit+(rowStep*8+stockGap)+1000)*12/1000;
			if(pixelHeight<game.screenHeight-4) break;
			rowStep--;
			// stockGap never drops below 50, so after a few passes only rowStep keeps
			// shrinking.
			if(stockGap>50) stockGap-=50;
		} while(true);
		//initialize data structures
		int[] spacingXSteps={0,131,99999999};
		int[] spacingYSteps={0,99999999};
		// (7*28+3)/6 = 199/6 = 33 in integer division, one layout for each position 0-32.
		TableLayout layout=new TableLayout((7*28+3)/6);
		int index=0;
		for(int row=0;row<7;row++) {
			// Each row starts rowStep lower than the one above, so cards overlap once rowStep
			// drops below 1000.
			y=unit+row*rowStep;
			for(int col=0;col<=row;col++) {
				// Centres each row. Row 0 col 0 gives (6+0-0)*500 = 3000; row 6 runs from 0 to
				// 6000 in steps of 1000, so every card sits midway between the two cards below it.
				x=unit+(6+col*2-row)*1000/2;
				PileLayout pileLayout=new PileLayout(576,x,y);
				layout.pileLayouts[index]=pileLayout;
				index++;
			}
		}
		// Stock and the three deal cells sit one row-height plus stockGap below the seventh
		// pyramid row.
		layout.pileLayouts[28]=new PileLayout(65,1450,unit+rowStep*8+stockGap); //draw
		layout.pileLayouts[29]=new PileLayout(129,2450,unit+rowStep*8+stockGap);
		layout.pileLayouts[30]=new PileLayout(129,3450,unit+rowStep*8+stockGap);
		layout.pileLayouts[31]=new PileLayout(129,4450,unit+rowStep*8+stockGap);
		// 732805820 is the x marker that TableLayout.layout swaps for a position left of the
		// screen, so the discard is drawn off-screen.
		layout.pileLayouts[32]=new PileLayout(0,732805820,0); //discard
		// 33 positions, matching the layout above.
		Board template=new Board(33, 1,1);
		Card faceDown=new Card((byte)0,(byte)0,false);
		Card faceUp=new Card((byte)0,(byte)0,true);
		// 24 stock cards plus the 28 in the pyramid make the 52-card deck.
		template.add(28,24,faceDown);
		// Only the 28 pyramid cells start with a card; the stock cell gets 24.
		for(int i=0;i<=27;i++) template.add(i,1,faceUp);
		// The table is 7000 wide, seven cards at 1000 each. It ends 1000 below the top of the
		// stock row.
		initLayout(layout,template,1,7000,unit+rowStep*8+stockGap+1000,
			0,0,
			4,10, 42,41, 340,371, 
			0,0, 26,
		0x12830 | (game.screenHeight<131 ? 1024 : 512),
		 spacingXSteps,spacingYSteps, null, //no alt layout
		 28,1000,-200,0,-25, 55,0);
		// Repositions the sprites right away when the alternate layout is chosen.
		if(game.mirrorLayout) relayout();
		// The stock is position 28 everywhere else in this class.
		stockIndex=28;
		//game setup
		for(int i=28;i>=0;i--) {
			if(i==28) {
				configurePile(i,true, 0,0,48,-1,0,0,0); //stock
			}
		}
		// Each group lists the cells from the bottom row up the left edge of a diagonal. For
		// example 21, 15, 10, 6, 3, 1, 0 is the first position of rows 6 down to 0.
		order[0]=21; order[1]=15; order[2]=10; order[3]=6; order[4]=3; order[5]=1;  order[6]=0;
		// 22, 16, 11, 7, 4, 2 are the second card of rows 6 down to 1.
		order[7]=22; order[8]=16; order[9]=11; order[10]=7; order[11]=4; order[12]=2;
		order[13]=23; order[14]=17; order[15]=12; order[16]=8; order[17]=5;
		order[18]=24; order[19]=18; order[20]=13; order[21]=9;
		order[22]=25; order[23]=19; order[24]=14;
		order[25]=26; order[26]=20;
		// 27 is the last card of row 6 and the only entry in its group.
		order[27]=27;
		deckPile=28;
	}

	//----------------------
	// private helpers
	//----------------------

	/**
	 * Check an index to see if it is available
	 * @param index  - the index to check
	 * @return  boolean - true if both cells covering this one are cleared
	 */
	private boolean isOpen(int index) {
		int count = 0;
		// Walks rows 0-5 only. A cell in row r at index n is covered by n+r+1 and n+r+2 in the row
		// below; row 6 is never matched, so it falls through to true and bottom-row cells are
		// always open. For example cell 0 is covered by 1 and 2, and cell 3 (row 2) by 6 and 7.
		for(int row = 0;row < 6;row++) {
			for(int col = 0; col <= row; col++) {
				if(count == index) {
					if(isEmpty(index+1+row) && isEmpty(index+2+row))
						return true;
					return false;
				}
				count++;
			}
		}
		// Any index of 21 or more reaches here, including 28-32, so those count as open too.
		return true;
	}
	
	//-------------------
	//required functions
	//-------------------
	
	//count how many cards we have left
	public final int progress() { return 28-countRange(0,27); }
	
	/**
	 * Start of play.  See superclass description.
	 * @param restored  - true when a saved game was read back
	 * @return  int - the variant row, always 0 (Pyramid has no variants)
	 */
	public final int startPlay(boolean restored) {
		return 0;
	}
	
	/**
	 * Determine the status of the game.  See superclass for possible states.
	 * @return  int - the status of the board
	 */
	public final int getStatus() {
		int i;
		// Clearing the apex can only happen once both cards covering it are gone, so the pyramid
		// is finished.
		if(isEmpty(0)) return 16;
		// While the stock still holds cards a deal is always possible, so the game continues.
		if(!isEmpty(28)) return 0;
		byte v1,v2;
		// Checks every open card in the pyramid and the three deal cells, skipping the stock. A
		// king (13) alone, or any two cards summing to 13, keeps the game going. Because k also
		// runs over i, a lone 6.5 pairing can't happen, but an open card is checked against itself
		// too.
		for(i=0;i<=31;i++) {
			if(i==28) continue;
			if(isEmpty(i)) continue;
			if(i<=27 && !isOpen(i)) continue;			
			// Ranks are bytes. v1+v2 is computed as an int, so a sum such as 12+1 is compared
			// exactly.
			v1 = topCard(i).rank;
			if(v1==13) return 0;
			for(int k=0;k<=31;k++) {
				if(k==28) continue;
				if(isEmpty(k)) continue;
				if(k<=27 && !isOpen(k)) continue;
				v2 = topCard(k).rank;
				if(v2==13) return 0;
				if(v1+v2==13) return 0;
			}
		}
		//no king and no pair adding up to 13 left
		return 8; 
	}
	
	/**
	 * Get the cost of moving a card from the board to a foundation.
	 * @param index  - the source position (either a waste/discard or stock)
	 * @param sub    - the card within the source position
	 * @return  int - the cost (or a cost flag - see superclass definitions)
	 */
	public final int tapCard(int index, int sub) {
		
		//cannot select an invalid card
		if(sub<0) return 132;
		if(!isTopCard(index, sub)) return 132;
		
		//stock deals one card onto each of 29-31
		if(index==28) {
			// One card goes to each of 29-31 per tap, so the 24 stock cards make exactly eight
			// deals.
			for(int i=29;i<=31;i++) {
				// Every deal animation uses the same speed: screenHeight scaled by 19660/16384,
				// about 1.2 times screenHeight/1000.
				animateMove(28, i, 1,1, (int)(((game.screenHeight<<14)/1000)*19660L >> 14), 0);
			}
			// Cards already in 29-31 stay underneath. Each deal stacks onto them.
			return 64;
		}
		
		//pyramid cells: only open cards, a king goes straight to the discard
		if(index<=27) {
			if(!isOpen(index)) return 132;
			Card v = cardAt(index,sub);
			if(v.rank==13) {
				// Discard animations use the deal speed times 27306/16384, about 1.67 times
				// faster.
				animateMove(index, 32, 1,17, (int)((int)(((game.screenHeight<<14)/1000)*19660L >> 14)*27306L >> 14), 0);
				return 66;
			} else {
				// A card other than a king does not move here; it can only leave as part of a pair
				// through dropCards.
				return 32;
			}
		}
		// Only the deal cells 29-31 get this far.
		if(index<=27 || index>31) return 132;
		Card v = topCard(index);
		if(v.rank==13) {
			animateMove(index, 32, 1,9, (int)((int)(((game.screenHeight<<14)/1000)*19660L >> 14)*27306L >> 14), 0);
			return 66;
		} else {
			return 32;
		}
	}
	/**
	 * Get the cost of moving a pair of cards from the board to a foundation.
	 * @param index  - the source position
	 * @param sub    - the card within the source position
	 * @param target - the target position
	 * @return  int - the cost (or a cost flag - see superclass definitions)
	 */
	public final int dropCards(int index, int sub, int target) { 
		if(target==28) return 132; //stock not allowed here
		// Only the top card of a deal cell pairs (keys pick up the whole face-up cell).
		if(!isTopCard(index,sub)) return 132;
		// A cleared target or a covered pyramid target (128) is a plain refusal, unlike a
		// disallowed target (132).
		if(isEmpty(target)) return 128;
		if(target==32) return 132; //discard is not a target
		if(target<=27 && !isOpen(target)) return 128;
		Card v = cardAt(index,sub);
		byte k=topCard(target).rank;
		// The two selected cards must sum to 13 to be discarded together.
		if(v.rank+k==13) {
			if(!keypadMode) {
				// Outside keypad mode the first card is stacked onto the target first, so both
				// leave as one two-card move from target.
				moveCards(index,cardCount(index)-1,target);
				animateMove(target, 32, 2,17, (int)((int)(((game.screenHeight<<14)/1000)*19660L >> 14)*27306L >> 14), 0);
			} else {
				// Keypad mode leaves both cards where they are and animates each to the discard
				// separately.
				animateMove(index, 32, 1,17, (int)((int)(((game.screenHeight<<14)/1000)*19660L >> 14)*27306L >> 14), 0);
				animateMove(target, 32, 1,17, (int)((int)(((game.screenHeight<<14)/1000)*19660L >> 14)*27306L >> 14), 0);
			}
			return 66;
		}
		return 132;
	}
	
	/**
	 * Get the cost of moving a card from one board position to another.
	 * @param index  - the source position
	 *        sub    - the card within the position
	 * @return  int - the cost (or a cost flag - see superclass definitions)
	 */
	public final int sendHome(int index, int sub) {
		// No card is ever sent home in this game; every request gets 132.
		return 132;
	}
	
	/**
	 * Distance between two positions, used for cursor movement.
	 * @param from   - the source position
	 *        to     - the target position
	 *        dx     - <0 if left, >0 if right, or 0 for no direction
	 *        dy     - unused
	 */
	public final int getDistance(int from, int to, int dx, int dy) {
		// The stock is measured from its top card; every other position is measured from its first
		// card.
		int diff=cardX(to,(to==28 ? cardCount(to)-1 : 0))-cardX(from,(from==28 ? cardCount(from)-1 : 0));
		// Moving between the pyramid and the bottom row (index 28 and up) is a jump between
		// groups.
		boolean blocked=((to>=28 ? 1 : 0) != (from>=28 ? 1 : 0));
		if(dx!=0) {
			if(dx<0) diff=-diff;
			// With a direction, positions behind the cursor wrap around by 1000, and group jumps
			// get a 100000 penalty, so a target in the same group is always preferred.
			if(diff<0) diff+=1000;
			if(blocked) diff+=100000;
		} else {
			// With no direction, targets in the same group score 0.
			if(!blocked) return 0;
			// With no direction, a jump between groups scores its absolute distance plus 1. For
			// example, 1000 apart gives 1001.
			if(diff<0) diff=-diff;
		}
		// The +1 keeps every directed result and every group jump above 0.
		return diff+1;
	}
	
	/**
	 * Determine if a move is selectable.  Indexes holding an empty space should
	 * return false. See superclass for details of other parameters.
	 * @return  boolean - true if selectable, false otherwise
	 */
	public final boolean canFocus(int index, int source, boolean strict) {
		if(index==32) return false; //cannot select discard
		//if strict, cannot select blanks
		if(strict) {
			if(isEmpty(index)) return false;
		}
		// A pyramid card has to be present and uncovered; the stock and the deal cells are always
		// selectable.
		if(index<=27) {
			//if cleared, can never be selected
			if(isEmpty(index)) return false;
			return isOpen(index);
		}
		// With strict false, an empty stock or an empty deal cell still passes.
		return true;
	}

	/**
	 * Allow the named board to determine if it has special values to display.
	 * @param stack  - the stack
	 * @param index  - the position
	 * @param sub    - the card within the position
	 * @return  long - no special values on this board
	 */
	public final long fanOffset(Pile stack, int index, int sub) {
		return 0;
	}
	
	/**
	 * Finish any end-game related achievements or completion state.
	 */
	public final void checkResults() {
		if(won) game.registerAchievement(920);
		// Event 921 needs the win with cards still left in the stock.
		if(won && !isEmpty(28)) game.registerAchievement(921);
		// Sets bit 3 in both progress masks; the check before each OR keeps the value unchanged
		// when the bit is already set.
		if(won && (game.gamesWonMask&(1<<3))==0) game.gamesWonMask|=(1<<3);
		if(won && (game.variantsWonMask&(1<<3))==0) game.variantsWonMask|=(1<<3);
	}

	//-------------------------
	//optional functions
	//-------------------------

	/**
	 * Rebuild the layout coordinates for each board sprite.
	 */
	public final void relayout() {
		int x,y,unit,rowStep,stockGap,pixelHeight;
		unit=0;
		rowStep=500;
		stockGap=300;
		// Same fitting loop as the constructor, so the pyramid here matches the original layout.
		do {
			pixelHeight=(unit+(rowStep*8+stockGap)+1000)*12/1000;
			if(pixelHeight<game.screenHeight-4) break;
			rowStep--;
			if(stockGap>50) stockGap-=50;
		} while(true);
		int index=0;
		for(int row=0;row<7;row++) {
			y=unit+row*rowStep;
			for(int col=0;col<=row;col++) {
				x=unit+(6+col*2-row)*1000/2;
				// index runs 0-27 here, so positions 28-32 are set separately below.
				tableLayout.pileLayouts[index++].setPosition(x,y);
			}
		}
		if(game.mirrorLayout) {
			// The alternate layout moves the stock to the right end and shifts the deal cells one
			// place to the left.
			tableLayout.pileLayouts[28].setPosition(4450,unit+rowStep*8+stockGap); //draw
			tableLayout.pileLayouts[29].setPosition(1450,unit+rowStep*8+stockGap);
			tableLayout.pileLayouts[30].setPosition(2450,unit+rowStep*8+stockGap);
			tableLayout.pileLayouts[31].setPosition(3450,unit+rowStep*8+stockGap);
			// The discard stays off-screen in both layouts.
			tableLayout.pileLayouts[32].setPosition(732805820,0); //discard
		} else {
			// The default order is the one the constructor builds: stock at 1450, deal cells at
			// 2450-4450.
			tableLayout.pileLayouts[28].setPosition(1450,unit+rowStep*8+stockGap); //draw
			tableLayout.pileLayouts[29].setPosition(2450,unit+rowStep*8+stockGap);
			tableLayout.pileLayouts[30].setPosition(3450,unit+rowStep*8+stockGap);
			tableLayout.pileLayouts[31].setPosition(4450,unit+rowStep*8+stockGap);
			tableLayout.pileLayouts[32].setPosition(732805820,0); //discard
		}
	}
}
