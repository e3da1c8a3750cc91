/**
 * Plays a one-deck, 52-card Spider game on nine piles: pile 0 collects finished 13-card runs, pile
 * 1 is the stock and piles 2 to 8 are the tableau. It follows the same flow as Spider. The
 * constructor deals, tapCard deals from the stock and dropCards makes moves. getStatus lifts one
 * run per call, with scorePending carrying the finished-suit message to a later call. Unlike
 * Spider it keeps the dealt suits, ends the stock with a short deal and can mirror its layout
 * through relayout, which the constructor also calls when mirrorLayout is set.
 */
final class Spiderette extends CardGame
{
	private boolean scorePending;

	public Spiderette(gs60sol4 game)
	{
		super(game);

		int[] fanSteps = { 66, 131, 150, 999999 };
		int[] spacingXSteps = { 0, 140, 999999 };
		int[] spacingYSteps = { 102, 99999999 };
		TableLayout layout = new TableLayout(9);

		layout.pileLayouts[0] = new PileLayout(72, 732805820, 0);
		layout.pileLayouts[1] = new PileLayout(64, 0, 0);
		layout.pileLayouts[2] = new PileLayout(66, 1000, 0);
		layout.pileLayouts[3] = new PileLayout(66, 2000, 0);
		layout.pileLayouts[4] = new PileLayout(66, 3000, 0);
		layout.pileLayouts[5] = new PileLayout(66, 4000, 0);
		layout.pileLayouts[6] = new PileLayout(66, 5000, 0);
		layout.pileLayouts[7] = new PileLayout(66, 6000, 0);
		layout.pileLayouts[8] = new PileLayout(66, 7000, 0);

		// The deal gives 24 stock cards. Tableau pile k+2 gets k hidden cards under one face-up
		// card for k from 0 to 6, so the piles hold 1 to 7 cards and 24 + 28 = 52.
		Board board = new Board(9, 0, 1);
		Card hiddenCell = new Card((byte) 0, (byte) 0, false);
		Card visibleCell = new Card((byte) 0, (byte) 0, true);
		
		board.add(1, 24, hiddenCell);

		for (int i = 0; i <= 6; i++)
		{
			board.add(i + 2, i, hiddenCell);
			board.add(i + 2, 1, visibleCell);
		}

		initLayout(layout, board, 1, 8000, 4500, 0, 1, 0x0F, 0x15, 0x56, 0x55, 0x033F, 0x0364, 0, 0, 38, (game.screenHeight < 140 ? 1024 : 512) | 0x2000 | 0x0012, spacingXSteps, spacingYSteps, fanSteps, 2, 1000, -200, -5, -25, 15, 0);

		// The positions above put the stock at the left, so a mirrored layout needs relayout to
		// move it to the right.
		if (game.mirrorLayout)
		{
			relayout();
		}

		for (int i = 2; i <= 8; i++)
		{
			// Piles 2 to 8 get keys 49 to 55, and the stock gets 48.
			configurePile(i, true, 0, 1, i - 2 + 49, 0, 0, -1, 0);
		}

		configurePile(1, true, 0, 1, 48, 0, 0, -1, 0);
		
		ready = true;
		deckPile = 1;
	}

	public int startPlay(boolean restored)
	{
		// Suits stay as dealt; only the pending message is reset.
		scorePending = false;
		return 0;
	}

	public int progress()
	{
		return countRange(0, 0);
	}

	public int getStatus()
	{
		// Once all 52 cards are in pile 0 the game ends with status 0x10.
		if (cardCount(0) == 52)
		{
			return 0x10;
		}

		for (int i = 2; i <= 8; i++)
		{
			if (cardCount(i) >= 13)
			{
				boolean fullRun = true;

				// the top 13 cards must form a face-up descending run of one suit
				for (int j = cardCount(i) - 2; j >= cardCount(i) - 13; j--)
				{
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
					// still the card under the run.
					boolean hiddenBelow = cardCount(i) > 13 && cardAt(i, cardCount(i) - 14).isFaceDown();

					animateMove(i, 0, 13, 17, (int) ((int) ((game.screenHeight << 14) / 1000 * 19660L >> 14) * 27306L >> 14), 0);
					
					if (hiddenBelow)
					{
						animateMove(i, i, 1, 1, 16384, 0);
					}

					scorePending = true;
					return 0;
				}
			}
		}

		if (scorePending)
		{
			scorePending = false;

			int suitsDone = cardCount(0) / 13;
			StringBuffer buffer = new StringBuffer(127);

			// This is the same message as Spider's but closed with text 88; 26 cards in pile 0
			// shows 2.
			game.strings.appendText(buffer, 0, 52);
			buffer.append(suitsDone);
			game.strings.appendText(buffer, 0, 88);
			showMessage(buffer.toString());
		}

		return 0;
	}

	public int tapCard(int stackIndex, int cardIndex)
	{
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

			// Unlike Spider, a deal refused because a tableau pile is empty shows no message.
			for (int i = 2; i <= 8; i++)
			{
				if (isEmpty(i))
				{
					return 128;
				}
			}

			// With at least seven stock cards the deal reaches pile 8; with fewer it stops early.
			// Three cards left gives lastStack 4, so piles 2, 3 and 4 are dealt to. The 24-card
			// stock therefore deals 7, 7, 7 and then 3.
			int lastStack = cardCount(1) - 7 >= 0 ? 8 : cardCount(1) + 2 - 1;

			for (int i = 2; i <= lastStack; i++)
			{
				// Each card is guarded against an empty stock before it moves.
				if (!isEmpty(1))
				{
					animateMove(1, i, 1, 1, (int) ((int) ((game.screenHeight << 14) / 1000 * 19660L >> 14) * 27306L >> 14), 0);
				}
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
		if (stackIndex <= 1)
		{
			return 132;
		}

		Card card = cardAt(stackIndex, depth);

		if (card.isFaceDown())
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

		// Each card above depth must be one rank lower than the card beneath it and must pass
		// sameSuit with it.
		for (int i = depth + 1; i < cardCount(stackIndex); i++)
		{
			if (cardAt(stackIndex, i - 1).rank != cardAt(stackIndex, i).rank + 1)
			{
				return 132;
			}

			if (!sameSuit(cardAt(stackIndex, i - 1), cardAt(stackIndex, i)))
			{
				return 132;
			}
		}

		// Only rank is checked against the destination's top card, and an empty pile takes any
		// run.
		if (!isEmpty(destinationStack) && (cardAt(stackIndex, depth).rank != topCard(destinationStack).rank - 1))
		{
			return 128;
		}

		moveCards(stackIndex, depth, destinationStack);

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
		if (stackIndex == 0)
		{
			return false;
		}

		if (stackIndex == 1 && isEmpty(1))
		{
			return false;
		}

		if (isEmpty(stackIndex) && source < 0 && strict)
		{
			return false;
		}

		return true;
	}

	public long fanOffset(Pile stack, int stackIndex, int depth)
	{
		int dy = 0;

		if (stackIndex == 1)
		{
			// Stock cards are set apart every seven from depth 2, so a 24-card stock is offset at
			// 2, 9, 16 and 23.
			if (depth >= 2 && ((depth - 2) % 7) == 0)
			{
				dy = fanStep;
			}
		}
		else if (stackIndex != 0)
		{
			if (stack.getItem(depth).faceUp)
			{
				dy = fanStep;
			}
			else
			{
				dy = fanStep >> 1;
			}
		}

		// Only a y offset is returned, and the high word that would hold x stays zero.
		return 0L + dy;
	}

	public void checkResults()
	{
		// A win records achievement 938 and sets bit 0x4000 in both won masks.
		if (won)
		{
			game.registerAchievement(938);
		}

		if (won && (game.gamesWonMask & 0x4000) == 0)
		{
			game.gamesWonMask |= 0x4000;
		}

		if (won && (game.variantsWonMask & 0x4000) == 0)
		{
			game.variantsWonMask |= 0x4000;
		}
	}

	public void relayout()
	{
		// Pile 0 keeps its fixed position in both layouts.
		tableLayout.pileLayouts[0].setPosition(732805820, 0);

		// Mirrored, the tableau sits at x 0 to 6000 and the stock at 7000; otherwise the stock
		// sits at 0 and the tableau at 1000 to 7000.
		if (game.mirrorLayout)
		{
			tableLayout.pileLayouts[1].setPosition(7000, 0);

			for (int i = 2; i < 9; i++)
			{
				tableLayout.pileLayouts[i].setPosition(0 + (i - 2) * 1000, 0);
			}
		}
		else
		{
			for (int i = 1; i < 9; i++)
			{
				tableLayout.pileLayouts[i].setPosition(0 + (i - 1) * 1000, 0);
			}
		}
	}
}
