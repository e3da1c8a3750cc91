/**
 * Tri Peaks. Piles 0 to 27 form the tableau, pile 28 is the stock, and pile 29 holds the card that
 * plays are matched against.
 */
final class TriPeaks extends CardGame {

	/**
	 * Deal order of the 28 tableau piles; isUncovered reads the entry just before a pile's own
	 * entry, so index 0 must never be looked up.
	 */
	private int order[] = new int[28];

	public TriPeaks(gs60sol4 game) {
		super(game);
		int rowStep = 500;
		int stockGap = 800;
		int tableHeight = 0;
		// Shrink the layout until it fits the screen height.
		while (true) {
			// Each pass lowers the row step by one and the gap by 100 until the gap reaches 100,
			// so the loop ends once tableHeight * 12 / 1000 falls below the screen height.
			tableHeight = rowStep * 5 + stockGap + 1000;
			int pixelHeight = (tableHeight * 12) / 1000;
			if (pixelHeight < game.screenHeight) {
				break;
			}
			if (stockGap > 100)
				stockGap -= 100;
			rowStep--;
		}
		
		
		int spacingXSteps[] = { 0, 140,  999999};
		int spacingYSteps[] = { 102, 99999999 };
		TableLayout layout = new TableLayout(30);
		// Rows from top to bottom: piles 0 to 2, 3 to 8, 9 to 17, then 18 to 27. Piles 28 and 29
		// share the lowest row.
		layout.pileLayouts[0] = new PileLayout(64, 1500, 0);
		layout.pileLayouts[1] = new PileLayout(64, 4500, 0);
		layout.pileLayouts[2] = new PileLayout(64, 7500, 0);
		layout.pileLayouts[3] = new PileLayout(64, 1000, rowStep * 1);
		layout.pileLayouts[4] = new PileLayout(64, 2000, rowStep * 1);
		layout.pileLayouts[5] = new PileLayout(64, 4000, rowStep * 1);
		layout.pileLayouts[6] = new PileLayout(64, 5000, rowStep * 1);
		layout.pileLayouts[7] = new PileLayout(64, 7000, rowStep * 1);
		layout.pileLayouts[8] = new PileLayout(64, 8000, rowStep * 1);
		layout.pileLayouts[9] = new PileLayout(64, 500, rowStep * 2);
		layout.pileLayouts[10] = new PileLayout(64, 1500, rowStep * 2);
		layout.pileLayouts[11] = new PileLayout(64, 2500, rowStep * 2);
		layout.pileLayouts[12] = new PileLayout(64, 3500, rowStep * 2);
		layout.pileLayouts[13] = new PileLayout(64, 4500, rowStep * 2);
		layout.pileLayouts[14] = new PileLayout(64, 5500, rowStep * 2);
		layout.pileLayouts[15] = new PileLayout(64, 6500, rowStep * 2);
		layout.pileLayouts[16] = new PileLayout(64, 7500, rowStep * 2);
		layout.pileLayouts[17] = new PileLayout(64, 8500, rowStep * 2);
		layout.pileLayouts[18] = new PileLayout(64, 0, rowStep * 3);
		layout.pileLayouts[19] = new PileLayout(64, 1000, rowStep * 3);
		layout.pileLayouts[20] = new PileLayout(64, 2000, rowStep * 3);
		layout.pileLayouts[21] = new PileLayout(64, 3000, rowStep * 3);
		layout.pileLayouts[22] = new PileLayout(64, 4000, rowStep * 3);
		layout.pileLayouts[23] = new PileLayout(64, 5000, rowStep * 3);
		layout.pileLayouts[24] = new PileLayout(64, 6000, rowStep * 3);
		layout.pileLayouts[25] = new PileLayout(64, 7000, rowStep * 3);
		layout.pileLayouts[26] = new PileLayout(64, 8000, rowStep * 3);
		layout.pileLayouts[27] = new PileLayout(64, 9000, rowStep * 3);
		layout.pileLayouts[28] = new PileLayout(64, 1000, rowStep * 5 + stockGap);
		layout.pileLayouts[29] = new PileLayout(0, 7000, rowStep * 5 + stockGap);
		// Piles 0 to 17 start face down and 18 to 27 face up; pile 29 holds the face-up card that
		// plays are matched against.
		Board template = new Board(30, 0, 1);
		Card faceDown = new Card((byte) 0, (byte) 0,  false);
		Card faceUp = new Card((byte) 0, (byte) 0, true);
		// 23 cards in the stock, plus 1 on pile 29, plus one on each of the 28 tableau piles,
		// makes 52.
		template.add(28, 23, faceDown);
		template.add(29, 1, faceUp);
		for (int i = 0; i < 18; i++) {
			template.add(i, 1, faceDown);
		}
		for (int i = 18; i <= 27; i++) {
			template.add(i, 1, faceUp);
		}
		initLayout(layout, template, 1, 10000, stockGap + 1000 + rowStep * 5, 0, 0, 5, 11, 58, 57, 372,  
		414, 1, 1, 30, 0x17830 | (game.screenHeight < 131 ? 0x400 : 0x200) | 0x20000 | 0x40000, spacingXSteps, spacingYSteps, null, 28, 1000, -200, 0, -25, 30, 10);
		super.stockIndex = 28;
		super.configurePile(28, true, 0, 0, 48, -1, 0, 0, 0);
		// Piles 18 to 27 are the bottom row; piles 0 to 17 sit above and are only playable once
		// the piles listed before them are cleared.
		order[0] = 18;
		order[1] = 9;
		order[2] = 3;
		order[3] = 0;
		order[4] = 19;
		order[5] = 10;
		order[6] = 4;
		order[7] = 20;
		order[8] = 11;
		order[9] = 21;
		order[10] = 12;
		order[11] = 5;
		order[12] = 1;
		order[13] = 22;
		order[14] = 13;
		order[15] = 6;
		order[16] = 23;
		order[17] = 14;
		order[18] = 24;
		order[19] = 15;
		order[20] = 7;
		order[21] = 2;
		order[22] = 25;
		order[23] = 16;
		order[24] = 8;
		order[25] = 26;
		order[26] = 17;
		order[27] = 27;
		deckPile = 28;
	}
	
	public final int startPlay(boolean restored) {
		// In mode 1, a fresh deal calls revealCard on every upper pile's top card. A restored game
		// keeps its saved faces.
		if (options[0] == 1 && !restored) {
			for (int pos = 0; pos < 18; pos++) {
				if (cardCount(pos) > 0)
					revealCard(topCard(pos));
			}
		}
		return options[0];
	}
	
	/**
	 * Bottom-row piles (18 and up) are always playable; others need the pile before them in order,
	 * and the one after that, to be empty.
	 */
	private boolean isUncovered(int pos) {
		if (pos >= 18)
			return true;
		int id;
		for (id = 0; id < 27; id++) {
			if (order[id] == pos)
				break;
		}
		// The search stops at 27 when pos is absent, and pos 18 sits at order[0], so only
		// positions below 18 reach this lookup.
		if (!isEmpty(order[id - 1]))
			return false;
		if (!isEmpty(order[id - 1] + 1))
			return false;
		return true;
	}
	
	public final int progress() {
		return 28 - countRange(0,27);
	}
	
	/**
	 * Returns 82 when piles 0, 1 and 2 are all empty, 8 when pile 28 is empty and no playable pile
	 * holds a card one rank away from pile 29, else 0.
	 */
	public final int getStatus() {
		if (!(isEmpty(0) && isEmpty(1) && isEmpty(2))) {
			if (isEmpty(28)) {
				byte level = topCard(29).rank;
				for (int pile = 0; pile <= 27; pile++) {
					// Only playable piles count toward a remaining move.
					if (!isEmpty(pile) && isUncovered(pile)) {
						byte rank = topCard(pile).rank;
						// Ranks wrap around, so a 13 accepts 1 or 12 and a 1 accepts 13 or 2.
						if (level == 13) {
							if (rank == 1 || rank == 12)
								return 0;
						} else if (level == 1) {
							if (rank == 13 || rank == 2)
								return 0;
						} else {
							if (rank == (level + 1) || rank == (level - 1))
								return 0;
						}
					}
				}
				return 8;
			}
			return 0;
		}
		return 82;
	}
	

	public final int tapCard(int source, int index) {
		if (index < 0)
			return 132;
		// Only a pile's top card can be played.
		if (!isTopCard(source, index)) {
			return 132;
		}
		// Selecting pile 28 moves one card from it onto pile 29.
		if (source == 28) {
			// Duration in 14-bit fixed point; 19660 over 16384 is about 1.2, so a screen height of
			// 1000 gives scaledHeight 16384 and speed 19660.
			int scaledHeight = (game.screenHeight << 14) / 1000;
			int speed = (int) ((long) (scaledHeight) * 19660 >> 14);
			animateMove(28, 29, 1, 1, speed,
					0);
			return 64;
		}
		if (source == 29) {
			return 132;
		}
		if (!isUncovered(source)) {
			return 132;
		}
		byte level = topCard(29).rank;
		byte rank = cardAt(source, index).rank;
		boolean canDrop = false;
		if (level == 13) {
			if (rank == 1 || rank == 12) {
				canDrop = true;
			}
		} else if (level == 1) {
			if (rank == 13 || rank == 2) {
				canDrop = true;
			}
		} else {
			if (rank == (level + 1) || rank == (level - 1)) {
				canDrop = true;
			}
		}
		if (canDrop) {
			int result = 66;
			int scaledHeight = (game.screenHeight << 14) / 1000;
			int speed = (int) ((long) (scaledHeight) * 19660 >> 14);
			animateMove(source, 29, 1, 33,
					speed, 0);
			// After a play, every playable upper pile whose top card is face down gets moved onto
			// itself.
			for (source = 0; source < 18; source++) {
				if (!isEmpty(source) && isUncovered(source)) {
					if (topCard(source).isFaceDown()) {
						animateMove(source, source, 1, 1, 16384,  0);
					}
				}
			}
			return result;
		} else {
			return 128;
		}
	}
	public final int dropCards(int pile, int index, int target) {
		return 0x84;
	}
	public final int sendHome(int pile, int index) {
		return 0x84;
	}
	/**
	 * Horizontal distance between the top cards of the two piles; a negative result is wrapped by adding 10000, and one is
	 * added so a real move is never zero.
	 */
	public final int getDistance(int from, int to, int dx, int dy) {
		int r =  cardX(to, cardCount(to) -1) - cardX(from, cardCount(from) -1);
		if (dx != 0) {
			// With a direction, pile 28 gets a fixed near-maximum distance instead of a measured
			// one.
			if (to == 28) {
				return 2147483646;
			}
			// A leftward direction flips the sign, so a move in the requested direction measures
			// positive.
			if (dx < 0) {
				r = -r;
			}
		} else {
			// With no direction given, moves wholly within or wholly outside pile 28 count as
			// zero.
			if ((from == 28)  == (to == 28)  ) {
				return 0;
			}
			if (r < 0) {
				r = -r;
			}
		}
		// A move against the requested direction is wrapped. An r of -3000 gives 7000, returned as
		// 7001.
		if (r < 0) {
			r += 10000;
		}
		return r + 1;
	}
	/**
	 * Pile 29 can never be selected; pile 28 can whenever it is not empty.
	 */
	public final boolean canFocus(int pile, int source, boolean strict) {
		if (pile == 29)
			return false;
		if (isEmpty(pile))
			return false;
		if (pile == 28)
			return true;
		return (isUncovered(pile));
	}
	
	public final long fanOffset(Pile stack, int pile, int index) {
		if (index < 23 && pile == 28) {
			// This equals 3276L << 32: an x step of 3276 and no y step for each of the first 23
			// stock cards.
			return 14070312861696L;
		}
		return 0L;
	}
	
	public final void relayout() {
	}

	public final void checkResults() {
		if (won)
			game.registerAchievement(922);
		// Achievement 923 also requires at least 5 cards still left in the stock.
		if (won && cardCount(28) >= 5)
			game.registerAchievement(923);
		if (won && (game.gamesWonMask & 0x10) == 0) {
			game.gamesWonMask |= 0x10;
		}
		if (won) {
			// Sets a bonus bit four places above the current options[0].
			int bit = options[0] + 4;
			if ((game.variantsWonMask & (1 << bit)) == 0)
				game.variantsWonMask |= (1 << bit);
		}
	}
}
