/**
 * Positions 0-6 are the seven columns, 7 is the stock and 8 the discard.
 */
final class Golf extends CardGame {

	//----------------
	
	public Golf(gs60sol4 game) {
		super(game);
		int spacingX = 1000;
		int spacingY = 3250;
		int limitX=140;

		int[] leftPad={0,limitX,999999}, bottomPad={0,99999999};
		TableLayout temp = new TableLayout(9); //screen sprites
		for(int i=0;i<=6;i++) { 
			PileLayout param = new PileLayout(64,spacingX*i,0);
			temp.sprites[i]=param;
		}
		temp.sprites[7]=new PileLayout(64,spacingX, spacingY); //draw
		temp.sprites[8]=new PileLayout(0,spacingX*5, spacingY); //discard
		Board localBoard = new Board(9, 0,1);
		Card empty = new Card((byte)0,(byte)0,false);
		Card initial = new Card((byte)0,(byte)0,true);
		// The stock starts with 16 cards, the discard with 1, and each column with 5, for 35 in
		// the columns to match countLeft.
		localBoard.add(7,16,empty);
		localBoard.add(8,1,initial);
		for(int i=0;i<=6;i++) { localBoard.add(i,5,initial); }
		initLayout(temp, localBoard, 1, spacingX*(1+6), spacingY+1000,
			0, 1,
			10, 16,
			72, 71,
			597,625,
			1, 1, 33,
			0x16830 | (game.screenHeight<131 ? 1024 : 512) | 0x20000 | 0x40000,
			leftPad, bottomPad, null,
			7, spacingX,-200,0,-25, 30,10);
		stockIndex=7;
		for(int i=0;i<7+2;i++) {
			if(i==7) {
				configurePile(i,true, 0,1,48,-1,0,0,0);
			} else if (i==8) {
				configurePile(i,false, 0,1,0,0,0,-1,0);
			} else {
				configurePile(i,true, 0,1,49+i,0,0,-1,0);
			}
		}
		ready=true;
		startPhase=7;
	}
	
	public final void onClose() { }

	public final int findNextIndex() {
		int count=0,v;
		do {
			if(scanIndex>=board.stackCount) scanIndex=0;
			v=cardCount(scanIndex);
			// The discard is offered only once column 6 has been fully dealt.
			if(scanIndex==8 && cardCount(6)==board.stacks[6].items.size() && v<board.stacks[scanIndex].items.size()) return v;
			
			// The stock stop index and the discard are skipped; otherwise the first position still
			// short of its full card count is returned.
			if(v<board.stacks[scanIndex].items.size() && (scanIndex!=startPhase) && scanIndex!=8) return v;
			scanIndex++;
			count++;
		} while(count<board.stackCount);
		// -1 means every position has been fully dealt.
		return -1;
	}
	
	public final int countLeft() { return 35-countRange(0,6); }
	
	public final int nextSymbol(boolean position) {
		return slotValues[0];
	}
	
	public final int getStatus() {
		byte k,v;
		boolean d=true;
		v=topCard(8).level;
		for(int i=0;i<=6;i++) {
			if(isEmpty(i)) continue;
			d=false;
			k=topCard(i).level;
			// A card plays on the discard when it is one rank above or below. When slotValues[0] is 0,
			// ranks wrap so that a king and an ace are next to each other.
			if(v==13) { if(slotValues[0]==0 && (k==1 || k==12)) return 0; }
			else if(v==1) { if((slotValues[0]==0 && k==13) || k==2) return 0; }
			else if(k==v+1) return 0;
			else if(k==v-1) return 0; 
		}
		// Every column is empty, so the game is won.
		if(d) return 16;
		// While the stock has cards the player can still deal.
		if(!isEmpty(7)) return 0;
		return 8;
	}
	
	public final int checkAdvance(int index, int sub) {
		if(sub<0) return 132;
		if(!isTopCard(index, sub)) return 132; //cases below know their index is valid
		
		//stock deals one card onto the discard
		if(index==7) {
			animateMove(7, 8, 1,1, (int)(((game.screenHeight<<14)/1000)*19660L >> 14), 0);
			return 64;
		}
		// The discard is never a source.
		if(index==8) return 132;
			
		byte k=topCard(8).level;
		byte v=cardAt(index,sub).level;
		boolean ok=false;
		if(k==13) { if(slotValues[0]==0 && (v==1 || v==12)) ok=true; }
		else if(k==1) { if((slotValues[0]==0 && v==13) || v==2) ok=true; }
		else if(v==k+1) { ok=true; }
		else if(v==k-1) { ok=true; } 
		
		if(ok) {
			animateMove(index, 8, 1,33, (int)(((game.screenHeight<<14)/1000)*19660L >> 14), 0);
			return 66;
		}
		// 128 is a refused play on a valid card, not an invalid selection.
		return 128;
	}
	public final int checkMove(int index, int sub, int index2) {
		return 132; //no pairs in this game
	}
	
	public final int rejectMove(int index, int index2) { return 132; }
	
	public final int getDistance(int index, int index2, int dir, int cost) {
		return queueMoveFrom(7,-1,index,index2,dir,cost);
	}

	public final boolean canPlace(int index, int sub, boolean multi) {
		if(index==8) return false;
		if(isEmpty(index)) return false;
		return true;
	}
	
	public final long computeMoveSpan(Pile sprite, int index, int sub) {
		boolean isStock=(index==7),isDiscard=(index==8);
		// Marks the stock cards below depth 16 as special.
		if(isStock) return sub<16 ? 12313671237632L : 0L;
		if(isDiscard) return 0L;
		return 8192L;
	}	
	
	public final void checkResults() {
		if(won) game.registerAchievement(931);
		if(won && cardCount(7)>=5) game.registerAchievement(932);

		if(won && (game.levelFlags&(1<<9))==0) game.levelFlags|=(1<<9);
		if(won) {
			// Sets the progress bit for the current phase, bit 9 + slotValues[0].
			int v=9+slotValues[0];
			if((game.achievedFlags&(1<<v))==0) game.achievedFlags|=(1<<v);
		}
	}
		
}
