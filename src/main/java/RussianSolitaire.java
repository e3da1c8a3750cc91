/**
 * Builds a board from Yukon's table with four labelled piles across the top, seven columns below
 * and the deck pile placed off the board, then sets up each pile and records wins.
 */
final class RussianSolitaire extends Yukon {

	//----------------
	
	public RussianSolitaire(gs60sol4 game) {
		super(game, (byte)0);
		int columnWidth = 1000;
		int tableHeight = 2500;
		int[] fanSteps = {66,131,150,999999};
		int[] spacingXSteps = {0,140,999999};
		int[] spacingYSteps = {0,99999999};
		TableLayout layout=new TableLayout(11+1);
		layout.pileLayouts[0]=new PileLayout(1,1500,0);
		layout.pileLayouts[1]=new PileLayout(1,2500,0);
		layout.pileLayouts[2]=new PileLayout(1,3500,0);
		layout.pileLayouts[3]=new PileLayout(1,4500,0);
		layout.pileLayouts[4]=new PileLayout(66,0,1000);
		layout.pileLayouts[5]=new PileLayout(66,columnWidth,1000);
		layout.pileLayouts[6]=new PileLayout(66,2*columnWidth,1000);
		layout.pileLayouts[7]=new PileLayout(66,3*columnWidth,1000);
		layout.pileLayouts[8]=new PileLayout(66,4*columnWidth,1000);
		layout.pileLayouts[9]=new PileLayout(66,5*columnWidth,1000);
		layout.pileLayouts[10]=new PileLayout(66,6*columnWidth,1000);
		// The y marker 732805821 makes TableLayout.layout put the deck below the board height.
		layout.pileLayouts[11]=new PileLayout(76,3500,732805821);
		Board table=buildTable();
		initLayout(layout, table, 1, columnWidth*(1+6),tableHeight,
			0,1, 13,19,80,79, 727,775, 0, 0,
			36,
			0x8112 | (game.screenHeight<140 ? 1024 : 512) | 0x20000,
			spacingXSteps,spacingYSteps, fanSteps,
			4,columnWidth, -200,-5,-25,30,0);
		// Piles 0-3 share one setup with only pile 0 passing true; columns 4-10 get values 49 to
		// 55 from i-4+49.
		for(int i=0;i<3+1+7;i++) {
			if(i<=3) {
				configurePile(i,i==0, 0,0,57,-1, 0,0,0);
			} else {
				configurePile(i,true, 0,1,i-4+49,0, 0,-1,0);
			}
		}
		ready = true;
		setPileLabel(0,'$');
		setPileLabel(1,'%');
		setPileLabel(2,'^');
		setPileLabel(3,'&');
		alternateColors=false;
		deckPile=11;
	}
	
	/**
	 * Fills the stats entry at idx and returns idx+1, the next free slot.
	 */
	public static int initStats(VariantStats[] stats, int idx) {
		stats[idx].nameTextId=19;
		stats[idx].variantTextId=-1;
		stats[idx].groupId=8+5;
		idx++;
		return idx;
	}
		
	public final void relayout() { }
	
	public final void checkResults() {
		if(won) game.registerAchievement(936);
		// Bit 12 marks this game in both won masks.
		if(won && (game.gamesWonMask&(1<<12))==0) game.gamesWonMask|=(1<<12);
		if(won && (game.variantsWonMask&(1<<12))==0) game.variantsWonMask|=(1<<12);
	}
	
}
