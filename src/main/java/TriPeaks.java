final class TriPeaks extends CardGame {

	/**
	 * Deal order of the 28 tableau piles; isLinkable reads the entry just before a pile's own
	 * entry, so index 0 must never be looked up.
	 */
	private int order[] = new int[28];

	public TriPeaks(gs60sol4 solitaire) {
		super(solitaire);
		int scaleRate = 500;
		int height = 800;
		int width = 0;
		// Shrink the layout until it fits the screen height.
		while (true) {
			// Each pass lowers the scale rate by one and the gap by 100 until the gap reaches 100,
			// so the loop ends once width * 12 / 1000 falls below the screen height.
			width = scaleRate * 5 + height + 1000;
			int scale = (width * 12) / 1000;
			if (scale < solitaire.screenHeight) {
				break;
			}
			if (height > 100)
				height -= 100;
			scaleRate--;
		}
		
		
		int score[] = { 0, 140,  999999};
		int connections[] = { 102, 99999999 };
		TableLayout sprites = new TableLayout(30);
		sprites.sprites[0] = new PileLayout(64, 1500, 0);
		sprites.sprites[1] = new PileLayout(64, 4500, 0);
		sprites.sprites[2] = new PileLayout(64, 7500, 0);
		sprites.sprites[3] = new PileLayout(64, 1000, scaleRate * 1);
		sprites.sprites[4] = new PileLayout(64, 2000, scaleRate * 1);
		sprites.sprites[5] = new PileLayout(64, 4000, scaleRate * 1);
		sprites.sprites[6] = new PileLayout(64, 5000, scaleRate * 1);
		sprites.sprites[7] = new PileLayout(64, 7000, scaleRate * 1);
		sprites.sprites[8] = new PileLayout(64, 8000, scaleRate * 1);
		sprites.sprites[9] = new PileLayout(64, 500, scaleRate * 2);
		sprites.sprites[10] = new PileLayout(64, 1500, scaleRate * 2);
		sprites.sprites[11] = new PileLayout(64, 2500, scaleRate * 2);
		sprites.sprites[12] = new PileLayout(64, 3500, scaleRate * 2);
		sprites.sprites[13] = new PileLayout(64, 4500, scaleRate * 2);
		sprites.sprites[14] = new PileLayout(64, 5500, scaleRate * 2);
		sprites.sprites[15] = new PileLayout(64, 6500, scaleRate * 2);
		sprites.sprites[16] = new PileLayout(64, 7500, scaleRate * 2);
		sprites.sprites[17] = new PileLayout(64, 8500, scaleRate * 2);
		sprites.sprites[18] = new PileLayout(64, 0, scaleRate * 3);
		sprites.sprites[19] = new PileLayout(64, 1000, scaleRate * 3);
		sprites.sprites[20] = new PileLayout(64, 2000, scaleRate * 3);
		sprites.sprites[21] = new PileLayout(64, 3000, scaleRate * 3);
		sprites.sprites[22] = new PileLayout(64, 4000, scaleRate * 3);
		sprites.sprites[23] = new PileLayout(64, 5000, scaleRate * 3);
		sprites.sprites[24] = new PileLayout(64, 6000, scaleRate * 3);
		sprites.sprites[25] = new PileLayout(64, 7000, scaleRate * 3);
		sprites.sprites[26] = new PileLayout(64, 8000, scaleRate * 3);
		sprites.sprites[27] = new PileLayout(64, 9000, scaleRate * 3);
		sprites.sprites[28] = new PileLayout(64, 1000, scaleRate * 5 + height);
		sprites.sprites[29] = new PileLayout(0, 7000, scaleRate * 5 + height);
		// Piles 0 to 17 start face down and 18 to 27 face up; pile 29 holds the face-up card that
		// plays are matched against.
		Board b = new Board(30, 0, 1);
		Card c2 = new Card((byte) 0, (byte) 0,  false);
		Card c1 = new Card((byte) 0, (byte) 0, true);
		b.add(28, 23, c2);
		b.add(29, 1, c1);
		for (int i = 0; i < 18; i++) {
			b.add(i, 1, c2);
		}
		for (int i = 18; i <= 27; i++) {
			b.add(i, 1, c1);
		}
		initLayout(sprites, b, 1, 10000, height + 1000 + scaleRate * 5, 0, 0, 5, 11, 58, 57, 372,  
		414, 1, 1, 30, 0x17830 | (solitaire.screenHeight < 131 ? 0x400 : 0x200) | 0x20000 | 0x40000, score, connections, null, 28, 1000, -200, 0, -25, 30, 10);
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
		startPhase = 28;
	}
	
	public final int nextSymbol(boolean execute) {
		if (slotValues[0] == 1 && !execute) {
			for (int pos = 0; pos < 18; pos++) {
				if (cardCount(pos) > 0)
					revealCard(topCard(pos));
			}
		}
		return slotValues[0];
	}
	
	/**
	 * Bottom-row piles (18 and up) are always playable; others need the pile before them in order,
	 * and the one after that, to be empty.
	 */
	private boolean isLinkable(int pos) {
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
	
	public final int countLeft() {
		return 28 - countRange(0,27);
	}
	
	/**
	 * Returns 82 when piles 0, 1 and 2 are all empty, 8 when pile 28 is empty and no playable pile
	 * holds a card one rank away from pile 29, else 0.
	 */
	public final int getStatus() {
		if (!(isEmpty(0) && isEmpty(1) && isEmpty(2))) {
			if (isEmpty(28)) {
				Card games[] = { topCard(29) };
				Card info = games[0];
				byte level = info.level;
				for (int moveLeft = 0; moveLeft <= 27; moveLeft++) {
					if (!isEmpty(moveLeft) && isLinkable(moveLeft)) {
						Card b[] = { topCard(moveLeft) };
						info = b[0];
						byte score = info.level;
						// Ranks wrap around, so a 13 accepts 1 or 12 and a 1 accepts 13 or 2.
						if (level == 13) {
							if (score == 1 || score == 12)
								return 0;
						} else if (level == 1) {
							if (score == 13 || score == 2)
								return 0;
						} else {
							if (score == (level + 1) || score == (level - 1))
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
	

	public final int checkAdvance(int source, int index) {
		if (index < 0)
			return 132;
		if (!isTopCard(source, index)) {
			return 132;
		}
		// Selecting pile 28 moves one card from it onto pile 29.
		if (source == 28) {
			// Duration in 14-bit fixed point; 19660 over 16384 is about 1.2, so a screen height of
			// 1000 gives ticks 16384 and elapsed 19660.
			int ticks = (game.screenHeight << 14) / 1000;
			int elapsed = (int) ((long) (ticks) * 19660 >> 14);
			animateMove(28, 29, 1, 1, elapsed,
					0);
			return 64;
		}
		if (source == 29) {
			return 132;
		}
		if (!isLinkable(source)) {
			return 132;
		}
		Card games[] = { topCard(29) };
		Card info = games[0];
		byte level = info.level;
		Card b[] = { cardAt(source, index) };
		info = b[0];
		byte target = info.level;
		boolean canDrop = false;
		if (level == 13) {
			if (target == 1 || target == 12) {
				canDrop = true;
			}
		} else if (level == 1) {
			if (target == 13 || target == 2) {
				canDrop = true;
			}
		} else {
			if (target == (level + 1) || target == (level - 1)) {
				canDrop = true;
			}
		}
		if (canDrop) {
			int score = 66;
			int ticks = (game.screenHeight << 14) / 1000;
			int elapsed = (int) ((long) (ticks) * 19660 >> 14);
			animateMove(source, 29, 1, 33,
					elapsed, 0);
			// After a play, every playable upper pile whose cell is inactive gets moved onto
			// itself.
			for (source = 0; source < 18; source++) {
				if (!isEmpty(source) && isLinkable(source)) {
					games[0] = topCard(source);
					if (games[0].isInactive()) {
						animateMove(source, source, 1, 1, 16384,  0);
					}
				}
			}
			return score;
		} else {
			return 128;
		}
	}
	public final int checkMove(int Lock, int FrictionConstant, int sourceIndex) {
		return 0x84;
	}
	public final int rejectMove(int FrictionConstant, int sourceIndex) {
		return 0x84;
	}
	/**
	 * Rank gap between the two piles; a negative result is wrapped by adding 10000, and one is
	 * added so a real move is never zero.
	 */
	public final int getDistance(int sourceIndex, int index, int envelopDirection, int v) {
		int r =  cardX(index, cardCount(index) -1) - cardX(sourceIndex, cardCount(sourceIndex) -1);
		if (envelopDirection != 0) {
			if (index == 28) {
				return 2147483646;
			}
			if (envelopDirection < 0) {
				r = -r;
			}
		} else {
			// With no direction given, moves wholly within or wholly outside pile 28 count as
			// zero.
			if ((sourceIndex == 28)  == (index == 28)  ) {
				return 0;
			}
			if (r < 0) {
				r = -r;
			}
		}
		if (r < 0) {
			r += 10000;
		}
		return r + 1;
	}
	/**
	 * Pile 29 can never be selected; pile 28 can whenever it is not empty.
	 */
	public final boolean canPlace(int dstStack, int val, boolean shift) {
		if (dstStack == 29)
			return false;
		if (isEmpty(dstStack))
			return false;
		if (dstStack == 28)
			return true;
		return (isLinkable(dstStack));
	}
	
	public final long computeMoveSpan(Pile cellArray, int f, int b) {
		if (b < 23 && f == 28) {
			return 14070312861696L;
		}
		return 0L;
	}
	
	public final void onClose() {
	}

	public final void checkResults() {
		if (won)
			game.registerAchievement(922);
		if (won && cardCount(28) >= 5)
			game.registerAchievement(923);
		if (won && (game.levelFlags & 0x10) == 0) {
			game.levelFlags |= 0x10;
		}
		if (won) {
			// Sets a bonus bit four places above the current slotValues[0].
			int off = slotValues[0] + 4;
			if ((game.achievedFlags & (1 << off)) == 0)
				game.achievedFlags |= (1 << off);
		}
	}
}
