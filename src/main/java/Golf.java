/**
 * Positions 0-6 are the seven columns, 7 is the stock and 8 the discard.
 */
final class Golf extends CardGame {

	//----------------
	
	public Golf(gs60sol4 game) {
		super(game);
		int columnStep = 1000;
		int stockRowY = 3250;
		int tallHeight=140;

		int[] spacingXSteps={0,tallHeight,999999}, spacingYSteps={0,99999999};
		TableLayout layout = new TableLayout(9); //screen layout
		for(int i=0;i<=6;i++) { 
			PileLayout pileLayout = new PileLayout(64,columnStep*i,0);
			layout.pileLayouts[i]=pileLayout;
		}
		// The stock sits under column 1 and the discard under column 5, on a row 3250 below the
		// columns.
		layout.pileLayouts[7]=new PileLayout(64,columnStep, stockRowY); //draw
		layout.pileLayouts[8]=new PileLayout(0,columnStep*5, stockRowY); //discard
		Board template = new Board(9, 0,1);
		Card faceDown = new Card((byte)0,(byte)0,false);
		Card faceUp = new Card((byte)0,(byte)0,true);
		// The stock starts with 16 cards, the discard with 1, and each column with 5, for 35 in
		// the columns to match progress.
		template.add(7,16,faceDown);
		template.add(8,1,faceUp);
		// 7 × 5 = 35 cards in the columns, plus 16 and 1, gives a full 52.
		for(int i=0;i<=6;i++) { template.add(i,5,faceUp); }
		// The two sizes passed here come to 1000 × 7 = 7000 and 3250 + 1000 = 4250.
		initLayout(layout, template, 1, columnStep*(1+6), stockRowY+1000,
			0, 1,
			10, 16,
			72, 71,
			597,625,
			1, 1, 33,
			0x16830 | (game.screenHeight<131 ? 1024 : 512) | 0x20000 | 0x40000,
			spacingXSteps, spacingYSteps, null,
			7, columnStep,-200,0,-25, 30,10);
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
		deckPile=7;
	}
	
	public final void relayout() { }

	public final int findNextIndex() {
		int visited=0,dealt;
		do {
			// dealPile wraps to 0, and visited limits the scan to one pass, so -1 follows only
			// after every position was checked.
			if(dealPile>=dealTemplate.stackCount) dealPile=0;
			dealt=cardCount(dealPile);
			// The discard is offered only once column 6 has been fully dealt.
			if(dealPile==8 && cardCount(6)==dealTemplate.stacks[6].items.size() && dealt<dealTemplate.stacks[dealPile].items.size()) return dealt;
			
			// The stock stop index and the discard are skipped; otherwise the first position still
			// short of its full card count is returned.
			if(dealt<dealTemplate.stacks[dealPile].items.size() && (dealPile!=deckPile) && dealPile!=8) return dealt;
			dealPile++;
			visited++;
		} while(visited<dealTemplate.stackCount);
		// -1 means every position has been fully dealt.
		return -1;
	}
	
	/**
	 * 0 before any play, 35 once every column is cleared.
	 */
	public final int progress() { return 35-countRange(0,6); }
	
	public final int startPlay(boolean restored) {
		return options[0];
	}
	
	public final int getStatus() {
		byte rank,discard;
		boolean cleared=true;
		// The discard is never empty here. It starts with one card, and none of the moves in this
		// class takes from it, since taps and drops on pile 8 return 132.
		discard=topCard(8).rank;
		for(int i=0;i<=6;i++) {
			if(isEmpty(i)) continue;
			cleared=false;
			rank=topCard(i).rank;
			// A card plays on the discard when it is one rank above or below. When options[0] is 0,
			// ranks wrap so that a king and an ace are next to each other.
			if(discard==13) { if(options[0]==0 && (rank==1 || rank==12)) return 0; }
			else if(discard==1) { if((options[0]==0 && rank==13) || rank==2) return 0; }
			else if(rank==discard+1) return 0;
			else if(rank==discard-1) return 0; 
		}
		// Every column is empty, so the game is won.
		if(cleared) return 16;
		// While the stock has cards the player can still deal.
		if(!isEmpty(7)) return 0;
		return 8;
	}
	
	public final int tapCard(int index, int sub) {
		// A negative sub is refused before any card is read.
		if(sub<0) return 132;
		if(!isTopCard(index, sub)) return 132; //cases below know their index is valid
		
		//stock deals one card onto the discard
		if(index==7) {
			animateMove(7, 8, 1,1, (int)(((game.screenHeight<<14)/1000)*19660L >> 14), 0);
			return 64;
		}
		// The discard is never a source.
		if(index==8) return 132;
			
		byte discard=topCard(8).rank;
		byte rank=cardAt(index,sub).rank;
		boolean ok=false;
		// This rule must match the one in getStatus. Otherwise the game could report no move while
		// a tap would succeed, or the reverse.
		if(discard==13) { if(options[0]==0 && (rank==1 || rank==12)) ok=true; }
		else if(discard==1) { if((options[0]==0 && rank==13) || rank==2) ok=true; }
		else if(rank==discard+1) { ok=true; }
		else if(rank==discard-1) { ok=true; } 
		
		if(ok) {
			animateMove(index, 8, 1,33, (int)(((game.screenHeight<<14)/1000)*19660L >> 14), 0);
			return 66;
		}
		// 128 is a refused play on a valid card, not an invalid selection.
		return 128;
	}
	public final int dropCards(int index, int sub, int target) {
		return 132; //no pairs in this game
	}
	
	public final int sendHome(int index, int sub) { return 132; }
	
	public final int getDistance(int from, int to, int dx, int dy) {
		return defaultDistance(7,-1,from,to,dx,dy);
	}

	public final boolean canFocus(int index, int source, boolean strict) {
		if(index==8) return false;
		if(isEmpty(index)) return false;
		return true;
	}
	
	public final long fanOffset(Pile stack, int index, int sub) {
		boolean isStock=(index==7),isDiscard=(index==8);
		// The first 16 stock cards are fanned sideways (x step 2867 in the high word); the rest stack.
		if(isStock) return sub<16 ? 12313671237632L : 0L;
		if(isDiscard) return 0L;
		return 8192L;
	}	
	
	public final void checkResults() {
		if(won) game.registerAchievement(931);
		// Achievement 932 also needs at least 5 cards left in the stock.
		if(won && cardCount(7)>=5) game.registerAchievement(932);

		if(won && (game.gamesWonMask&(1<<9))==0) game.gamesWonMask|=(1<<9);
		if(won) {
			// Sets the progress bit for the current phase, bit 9 + options[0].
			int bit=9+options[0];
			if((game.variantsWonMask&(1<<bit))==0) game.variantsWonMask|=(1<<bit);
		}
	}
		
}
