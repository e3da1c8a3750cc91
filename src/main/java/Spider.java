/**
 * Plays a 104-card Spider game on twelve piles: pile 0 collects finished 13-card runs, pile 1 is
 * the stock and piles 2 to 11 form the tableau. The constructor builds the layout and the deal,
 * and startPlay rewrites suits for the chosen variant. tapCard deals from the stock and dropCards
 * checks and makes tableau moves. getStatus lifts at most one finished run per call and reports a
 * win once pile 0 holds all 104 cards. scorePending carries over from a call that lifts a run to a
 * later call, which then shows how many suits are finished.
 */
final class Spider extends CardGame
{
	private boolean scorePending;

	public Spider(gs60sol4 game)
	{
		super(game);

		int[] fanSteps = { 66, 131, 150, 999999 };
		int[] spacingXSteps = { 0, 140, 999999 };
		int[] spacingYSteps = { 102, 99999999 };
		TableLayout layout = new TableLayout(12);

		layout.pileLayouts[0] = new PileLayout(72, 732805820, 0);
		layout.pileLayouts[1] = new PileLayout(64, 1000, 0);
		layout.pileLayouts[2] = new PileLayout(66, 0, 1000);
		layout.pileLayouts[3] = new PileLayout(66, 1000, 1000);
		layout.pileLayouts[4] = new PileLayout(66, 2000, 1000);
		layout.pileLayouts[5] = new PileLayout(66, 3000, 1000);
		layout.pileLayouts[6] = new PileLayout(66, 4000, 1000);
		layout.pileLayouts[7] = new PileLayout(66, 5000, 1000);
		layout.pileLayouts[8] = new PileLayout(66, 6000, 1000);
		layout.pileLayouts[9] = new PileLayout(66, 7000, 1000);
		layout.pileLayouts[10] = new PileLayout(66, 8000, 1000);
		layout.pileLayouts[11] = new PileLayout(66, 9000, 1000);

		// The deal puts 50 hidden cards in the stock. Piles 2 to 5 get five hidden cards under one
		// face-up card and piles 6 to 11 get four under one, so 50 + 24 + 30 = 104 cards.
		Board board = new Board(12, 0, 2);
		Card hiddenCell = new Card((byte) 0, (byte) 0, false);
		Card visibleCell = new Card((byte) 0, (byte) 0, true);
		
		board.add(1, 50, hiddenCell);
		board.add(2, 5, hiddenCell);
		board.add(2, 1, visibleCell);
		board.add(3, 5, hiddenCell);
		board.add(3, 1, visibleCell);
		board.add(4, 5, hiddenCell);
		board.add(4, 1, visibleCell);
		board.add(5, 5, hiddenCell);
		board.add(5, 1, visibleCell);
		board.add(6, 4, hiddenCell);
		board.add(6, 1, visibleCell);
		board.add(7, 4, hiddenCell);
		board.add(7, 1, visibleCell);
		board.add(8, 4, hiddenCell);
		board.add(8, 1, visibleCell);
		board.add(9, 4, hiddenCell);
		board.add(9, 1, visibleCell);
		board.add(10, 4, hiddenCell);
		board.add(10, 1, visibleCell);
		board.add(11, 4, hiddenCell);
		board.add(11, 1, visibleCell);

		// The flag word takes 1024 when screenHeight is under 140 and 512 otherwise; the other
		// arguments go through as they stand.
		initLayout(layout, board, 2, 10000, 4500, 0, 1, 2, 8, 45, 44, 207, 278, 1, 1, 28, 0x2000 | 0x0012 | (game.screenHeight < 140 ? 1024 : 512) | 0x00020000, spacingXSteps, spacingYSteps, fanSteps, 2, 1000, -200, -5, -25, 15, 0);

		for (int i = 2; i <= 11; i++)
		{
			// Piles 2 to 10 get keys 49 to 57 in order, so pile 2 gets 49.
			int key = i - 2 + 49;

			// The last stack takes key 48 in place of 58.
			if (i == 11)
			{
				key = 48;
			}

			configurePile(i, true, 0, 1, key, 0, 0, -1, 0);
		}
		
		// The stock, pile 1, is set up with key 42 and flags that differ from the tableau piles.
		configurePile(1, true, 0, 0, 42, -1, 0, 0, 0);
		
		ready = true;
		// deckPile names the stock, whose cards afterDeal turns face down.
		deckPile = 1;
	}

	public int startPlay(boolean restored)
	{
		// A new or restored game starts with no finished-suit message waiting.
		scorePending = false;

		// Suits are rewritten by options[0]: 0 folds suits 2 and 3 into 3 and every other suit
		// into 4, and 1 makes every card suit 3. Any other value leaves the dealt suits, and
		// options[0] is returned either way.
		for (int i = 0; i < 12; i++)
		{
			for (int j = 0; j < cardCount(i); j++)
			{
				Card card = cardAt(i, j);

				switch (options[0])
				{
				case 0:
					if (card.suit == 2 || card.suit == 3)
					{
						card.suit = 3;
					}
					else
					{
						card.suit = 4;
					}

					break;
				case 1:
					card.suit = 3;
					break;
				}
			}
		}

		return options[0];
	}

	public int progress()
	{
		return countRange(0, 0);
	}

	public int getStatus()
	{
		// Once all 104 cards are in pile 0 the game ends with status 0x10.
		if (cardCount(0) == 104)
		{
			return 0x10;
		}

		for (int i = 2; i <= 11; i++)
		{
			if (cardCount(i) >= 13)
			{
				boolean fullRun = true;

				// the top 13 cards must form a face-up descending run of one suit
				for (int j = cardCount(i) - 2; j >= cardCount(i) - 13; j--)
				{
					// For a pile of 15 cards, j runs from 13 down to 2, so the 12 pairs cover
					// cards 2 to 14, the top 13. Any rank break, suit change or face-down card
					// clears fullRun.
					if (cardAt(i, j + 1).rank == (cardAt(i, j).rank - 1) && cardAt(i, j + 1).suit == cardAt(i, j).suit)
					{
						if (!cardAt(i, j).isFaceDown())
						{
							continue;
						}
					}

					fullRun = false;

					break;
				}

				if (fullRun)
				{
					// This is read before the run starts to move, while index count minus 14 is
					// still the card under the run. Only then is that card turned over by the
					// in-place move below.
					boolean hiddenBelow = cardCount(i) > 13 && cardAt(i, cardCount(i) - 14).isFaceDown();

					// The fifth argument is a 14-bit fixed-point value built from screenHeight: it
					// is scaled by 16384/1000, then by 19660/16384, then by 27306/16384. For
					// screenHeight 320 the steps give 5242, 6290 and 10483. The flip below passes
					// 16384 in its place.
					animateMove(i, 0, 13, 17, (int) ((int) ((game.screenHeight << 14) / 1000 * 19660L >> 14) * 27306L >> 14), 0);
	
					if (hiddenBelow)
					{
						animateMove(i, i, 1, 1, 16384, 0);
					}

					// Only one run is lifted per call. The message waits for a later call that
					// finds no run, so it shows the count after all lifts.
					scorePending = true;
					return 0;
				}
			}
		}

		if (scorePending)
		{
			scorePending = false;

			// There are 13 cards per finished suit, so 39 cards in pile 0 gives 3.
			int suitsDone = cardCount(0) / 13;
			StringBuffer buffer = new StringBuffer(127);

			game.strings.appendText(buffer, 0, 52);
			buffer.append(suitsDone);
			game.strings.appendText(buffer, 0, 53);
			showMessage(buffer.toString());
		}

		return 0;
	}

	public int tapCard(int stackIndex, int cardIndex)
	{
		// A tap with no card index, or a tap on pile 0, does nothing but return 132.
		if (cardIndex < 0)
		{
			return 132;
		}

		if (stackIndex == 0)
		{
			return 132;
		}

		if (stackIndex == 1)
		{
			if (isEmpty(1))
			{
				return 132;
			}

			// The stock deals only when every tableau pile holds a card. Otherwise text 47 is
			// shown and nothing moves.
			for (int i = 2; i < 12; i++)
			{
				if (isEmpty(i))
				{
					showMessage(game.strings.getText(0, 47));
					return 128;
				}
			}

			// One stock card goes to each of the ten tableau piles, using the same screen-scaled
			// value as the run moves.
			for (int i = 2; i < 12; i++)
			{
				animateMove(1, i, 1, 1, (int) ((int) ((game.screenHeight << 14) / 1000 * 19660L >> 14) * 27306L >> 14), 0);
			}

			return 68;
		}

		if (isEmpty(stackIndex))
		{
			return 132;
		}

		return 32;
	}

	public int dropCards(int stackIndex, int depth, int destinationStack)
	{
		// Only tableau piles, 2 to 11, can be the source.
		if (stackIndex <= 1)
		{
			return 132;
		}

		Card info = cardAt(stackIndex, depth);

		if (info.isFaceDown())
		{
			return 132;
		}

		if (destinationStack == 1)
		{
			return 128;
		}

		if (destinationStack == 0)
		{
			return 128;
		}

		// Every card above depth must be exactly one rank below the card under it and of the same
		// suit, for example 7, 6, 5 of one suit.
		for (int i = depth + 1; i < cardCount(stackIndex); i++)
		{
			if (cardAt(stackIndex, i - 1).rank != cardAt(stackIndex, i).rank + 1)
			{
				return 132;
			}

			if (cardAt(stackIndex, i - 1).suit != cardAt(stackIndex, i).suit)
			{
				return 132;
			}
		}

		// On a non-empty destination only rank is checked, so a 6 may go on a 7 of any suit. An
		// empty pile takes any run.
		if (!isEmpty(destinationStack) && (cardAt(stackIndex, depth).rank != topCard(destinationStack).rank - 1))
		{
			return 128;
		}

		moveCards(stackIndex, depth, destinationStack);

		// If the move leaves a face-down card on top, that card is turned over with an in-place
		// one-card move.
		if (!isEmpty(stackIndex) && topCard(stackIndex).isFaceDown())
		{
			animateMove(stackIndex, stackIndex, 1, 1, 16384, 0);
		}

		return 68;
	}

	public int sendHome(int stackIndex, int depth)
	{
		return 128;
	}

	public int getDistance(int from, int to, int dx, int dy)
	{
		return defaultDistance(1, -1, from, to, dx, dy);
	}

	public boolean canFocus(int stackIndex, int source, boolean strict)
	{
		// Pile 0 never takes focus, and the stock takes it only while it has cards.
		if (stackIndex == 0)
		{
			return false;
		}

		if (stackIndex == 1 && isEmpty(1))
		{
			return false;
		}

		// An empty pile is refused only in strict mode and only when source is negative.
		if (isEmpty(stackIndex) && source < 0 && strict)
		{
			return false;
		}

		return true;
	}

	public long fanOffset(Pile stack, int stackIndex, int depth)
	{
		int dx = 0;
		int dy = 0;

		if (stackIndex == 1)
		{
			// Every tenth stock card but the first is set apart by narrowFanStep, one gap per deal of ten.
			if (!(depth == 0 || depth % 10 != 0))
			{
				dx = narrowFanStep;
			}
		}
		else if (stackIndex != 0)
		{
			// Tableau face-up cards step by fanStep and face-down ones by half of it: with fanStep
			// 20 they step 20 and 10.
			if (stack.getItem(depth).faceUp)
			{
				dy = fanStep;
			}
			else
			{
				dy = fanStep >> 1;
			}
		}

		// x offset in the high word, y offset in the low word
		return ((long) dx << 32) + dy;
	}

	public void afterDeal()
	{
		// Visits every cell of the row named by deckPile.
		for (int i = 0; i < cardCount(deckPile); i++)
		{
			hideCard(cardAt(deckPile, i));
		}
	}

	public void checkResults()
	{
		// Achievement 916 marks any win; 917 marks a win with options[0] equal to 2.
		if (won)
		{
			game.registerAchievement(916);
		}

		if (won && options[0] == 2)
		{
			game.registerAchievement(917);
		}

		if (won && (game.gamesWonMask & 0x0002) == 0)
		{
			game.gamesWonMask |= 0x0002;
		}

		// Each variant has its own bit, 1 << (1 + options[0]), so options 0, 1 and 2 give bits 2,
		// 4 and 8.
		if (won && (game.variantsWonMask & 1 << (1 + options[0])) == 0)
		{
			game.variantsWonMask |= 1 << (1 + options[0]);
		}
	}

	/**
	 * Spider keeps the positions set in its constructor, so there is nothing to redo here.
	 */
	public void relayout()
	{
	}
}
