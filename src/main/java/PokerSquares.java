/**
 * Runs a poker-squares table: a 5x5 grid of cells 0–24, pile 25 and pile 26. tapCard moves a card
 * from pile 25 into an empty cell. When that completes the cell's row or column, hasFullLine flags
 * which lines are full, loadHand gathers and rank-sorts their five cards into one shared buffer,
 * and scoreHand classifies the hand, bumping a category counter. progress turns the counters into
 * a weighted score, startPlay(true) rebuilds them from the board, and getStatus reports the end
 * once pile 25 is empty and no message box is open.
 */
final class PokerSquares
	extends CardGame
{
	/**
	 * Set by hasFullLine and read by its callers straight afterwards to choose which lines to
	 * score: rowFull for the cell's row, colFull for its column.
	 */
	private boolean rowFull;
	private boolean colFull;
	/**
	 * Per-category counters: scoreHand raises at most one per line, startPlay zeroes them, and
	 * progress weights them.
	 */
	private int royalFlushes;
	private int straightFlushes;
	private int fourKinds;
	private int fullHouses;
	private int flushes;
	private int straights;
	private int threeKinds;
	private int twoPairs;
	private int onePairs;
	/**
	 * 2 when the last line scored made a hand, 64 when it made none; tapCard ORs the row and
	 * column results into it.
	 */
	private int handResult;
	/**
	 * Reused five-card buffer, filled by loadHand and read by scoreHand.
	 */
	private Card[] hand;
	/**
	 * Cell of the last tap that completed a line, or -1; startPlay and getStatus reset it.
	 */
	private int scoredCell;
	private boolean rowScored;
	private boolean colScored;
	/**
	 * Description of the single hand just scored; resultText gathers the whole message across row
	 * and column.
	 */
	private StringBuffer handText;
	private StringBuffer resultText;

	public PokerSquares(gs60sol4 maingame)
	{
		super(maingame);
		hand = new Card[5];
		handText = new StringBuffer(255);
		resultText = new StringBuffer(255);
		int spacingXSteps[] = {
			0, 0, 999999
		};
		int spacingYSteps[] = {
			0, 0, 999999
		};
		// Piles 0–24 are the grid, row by row at 950-unit steps; 25 and 26 are the two piles
		// outside the grid.
		TableLayout spritelist = new TableLayout(27);
		spritelist.pileLayouts[0] = new PileLayout(1, 950, 0);
		spritelist.pileLayouts[1] = new PileLayout(1, 1900, 0);
		spritelist.pileLayouts[2] = new PileLayout(1, 2850, 0);
		spritelist.pileLayouts[3] = new PileLayout(1, 3800, 0);
		spritelist.pileLayouts[4] = new PileLayout(1, 4750, 0);
		spritelist.pileLayouts[5] = new PileLayout(1, 950, 950);
		spritelist.pileLayouts[6] = new PileLayout(1, 1900, 950);
		spritelist.pileLayouts[7] = new PileLayout(1, 2850, 950);
		spritelist.pileLayouts[8] = new PileLayout(1, 3800, 950);
		spritelist.pileLayouts[9] = new PileLayout(1, 4750, 950);
		spritelist.pileLayouts[10] = new PileLayout(1, 950, 1900);
		spritelist.pileLayouts[11] = new PileLayout(1, 1900, 1900);
		spritelist.pileLayouts[12] = new PileLayout(1, 2850, 1900);
		spritelist.pileLayouts[13] = new PileLayout(1, 3800, 1900);
		spritelist.pileLayouts[14] = new PileLayout(1, 4750, 1900);
		spritelist.pileLayouts[15] = new PileLayout(1, 950, 2850);
		spritelist.pileLayouts[16] = new PileLayout(1, 1900, 2850);
		spritelist.pileLayouts[17] = new PileLayout(1, 2850, 2850);
		spritelist.pileLayouts[18] = new PileLayout(1, 3800, 2850);
		spritelist.pileLayouts[19] = new PileLayout(1, 4750, 2850);
		spritelist.pileLayouts[20] = new PileLayout(1, 950, 3800);
		spritelist.pileLayouts[21] = new PileLayout(1, 1900, 3800);
		spritelist.pileLayouts[22] = new PileLayout(1, 2850, 3800);
		spritelist.pileLayouts[23] = new PileLayout(1, 3800, 3800);
		spritelist.pileLayouts[24] = new PileLayout(1, 4750, 3800);
		spritelist.pileLayouts[25] = new PileLayout(64, 0, 0);
		spritelist.pileLayouts[26] = new PileLayout(76, 2875, 732805821);
		Board template = new Board(27, 1, 1);
		Card faceDown = new Card((byte)0, (byte)0, false);
		Card faceUp = new Card((byte)0, (byte)0, true);
		template.add(26, 27, faceDown);
		template.add(25, 24, faceDown);
		template.add(25, 1, faceUp);
		initLayout(spritelist, template, 1, 5750, 4800, 0, 0, 16, 22, 90, 89, 869, 912, 0, 0, 39, 337984, spacingXSteps, spacingYSteps, null, 0, 1000, -200, 0, -25, 10, 0);
		// Re-applies the mirrored positions when that option is on.
		if(maingame.mirrorLayout)
			relayout();
		deckPile = 26;
	}

	// A line counts as complete when none of its cells is empty.
	private boolean hasFullLine(int cell)
	{
		rowFull = true;
		colFull = true;
		// cell / 5 * 5 is the first cell of the row; cell 13 gives cells 10 to 14.
		for(int i = cell / 5 * 5; i < cell / 5 * 5 + 5; i++)
		{
			if(!isEmpty(i))
				continue;
			rowFull = false;
			break;
		}

		// Adds 0, 5, 10, 15 and 20 to cell % 5; cell 13 gives cells 3, 8, 13, 18 and 23.
		for(int i = cell % 5; i < 21 + cell % 5; i += 5)
		{
			if(!isEmpty(i))
				continue;
			colFull = false;
			break;
		}

		return rowFull || colFull;
	}

	// Collects the row or column through the cell and sorts it by rank.
	private void loadHand(int cell, boolean horizontal)
	{
		int start;
		if(horizontal)
			start = cell / 5 * 5;
		else
			start = cell % 5;
		int pos = start;
		for(int i = 0; i < 5; i++)
		{
			hand[i] = topCard(pos);
			if(horizontal)
				pos++;
			else
				pos += 5;
		}

		// Selection sort by rank, ascending; four passes leave the largest rank in slot 4.
		for(int i = 0; i < 4; i++)
		{
			int min = i;
			for(int j = i + 1; j < 5; j++)
				if(hand[j].rank < hand[min].rank)
					min = j;

			Card swapped = hand[i];
			hand[i] = hand[min];
			hand[min] = swapped;
		}

	}

	/**
	 * Expects a rank-sorted hand and returns at the first category that matches, so each line
	 * counts once. handResult stays 2 unless nothing matches; with describe set, the category text
	 * is also appended to handText.
	 */
	private void scoreHand(boolean describe)
	{
		handResult = 2;
		boolean isStraight = true;
		// The hand must already be sorted by rank, so a straight is four steps of exactly one.
		for(int i = 0; i < 4; i++)
		{
			if(hand[i].rank == hand[i + 1].rank - 1)
				continue;
			// ace followed by ten counts as the high end of a straight
			if(i == 0 && hand[0].rank == 1 && hand[1].rank == 10)
				continue;
			isStraight = false;
			break;
		}

		if(isStraight)
		{
			boolean isFlush = true;
			for(int i = 0; i < 4; i++)
			{
				if(hand[i].suit == hand[i + 1].suit)
					continue;
				isFlush = false;
				break;
			}

			// Ranks 1,10,11,12,13 in one suit count as a royal flush; 9 to 13 in one suit count as
			// a straight flush.
			if(isFlush)
				if(hand[0].rank == 1 && hand[1].rank == 10)
				{
					royalFlushes++;
					if(describe)
						game.strings.appendText(handText, 0, 93);
				} else
				{
					straightFlushes++;
					if(describe)
						game.strings.appendText(handText, 0, 94);
				}
			else
			{
				straights++;
				if(describe)
					game.strings.appendText(handText, 0, 98);
			}
			return;
		}
		// In a sorted hand four equal ranks must include slot 0 or slot 1, so two probes are
		// enough.
		for(int i = 0; i < 2; i++)
		{
			int matches = 0;
			for(int j = 0; j < 5; j++)
				if(hand[i].rank == hand[j].rank)
					matches++;

			if(matches == 4)
			{
				fourKinds++;
				if(describe)
					game.strings.appendText(handText, 0, 95);
				return;
			}
		}

		// Four-of-a-kind has already returned, so a single rank change can only be a 3+2 split,
		// e.g. 4,4,4,9,9.
		int changes = 0;
		for(int i = 0; i < 4; i++)
			if(hand[i].rank != hand[i + 1].rank)
				changes++;

		if(changes == 1)
		{
			fullHouses++;
			if(describe)
				game.strings.appendText(handText, 0, 96);
			return;
		}
		boolean sameSuit = true;
		for(int i = 0; i < 4; i++)
		{
			if(hand[i].suit == hand[i + 1].suit)
				continue;
			sameSuit = false;
			break;
		}

		if(sameSuit)
		{
			flushes++;
			if(describe)
				game.strings.appendText(handText, 0, 97);
			return;
		}
		// Three equal neighbours in sorted order, as in 5,5,5,8,11; full houses have already
		// returned.
		for(int i = 0; i < 3; i++)
			if(hand[i].rank == hand[i + 1].rank && hand[i + 1].rank == hand[i + 2].rank)
			{
				threeKinds++;
				if(describe)
					game.strings.appendText(handText, 0, 99);
				return;
			}

		// Counts adjacent equal ranks: 3,3,7,7,9 gives 2 and 3,3,7,8,9 gives 1. Any triple has
		// already returned, so 2 means two distinct pairs.
		int pairs = 0;
		for(int i = 0; i < 4; i++)
			if(hand[i].rank == hand[i + 1].rank)
				pairs++;

		if(pairs == 2)
		{
			twoPairs++;
			if(describe)
				game.strings.appendText(handText, 0, 100);
			return;
		}
		if(pairs == 1)
		{
			onePairs++;
			if(describe)
				game.strings.appendText(handText, 0, 101);
		} else
		{
			// No pair or better, so the line scores nothing.
			handResult = 64;
		}
	}

	/**
	 * Zeroes the counters. With recount set, it rescores every complete line on the board without
	 * text, so the counters match the cells shown; it always returns 0.
	 */
	public final int startPlay(boolean recount)
	{
		royalFlushes = 0;
		straightFlushes = 0;
		fourKinds = 0;
		fullHouses = 0;
		flushes = 0;
		straights = 0;
		threeKinds = 0;
		twoPairs = 0;
		onePairs = 0;
		scoredCell = -1;
		if(recount)
		{
			// the diagonal cells cover every row and column once
			for(int i = 0; i <= 24; i += 6)
				if(hasFullLine(i))
				{
					// A diagonal cell can complete its row and its column at once, so both are
					// checked.
					if(rowFull)
					{
						loadHand(i, true);
						scoreHand(false);
					}
					if(colFull)
					{
						loadHand(i, false);
						scoreHand(false);
					}
				}

		}
		return 0;
	}

	public final void refreshDisplay()
	{
		startPlay(true);
	}

	public final int progress()
	{
		int score = 0;
		// One full house, one flush and two one-pair lines give 25 + 20 + 2 + 2 = 49.
		score += 100 * royalFlushes;
		score += 75 * straightFlushes;
		score += 50 * fourKinds;
		score += 25 * fullHouses;
		score += 20 * flushes;
		score += 15 * straights;
		score += 10 * threeKinds;
		score += 5 * twoPairs;
		// Shifting left by one doubles, so each one pair is worth 2.
		score += onePairs << 1;
		return score;
	}

	public final int getStatus()
	{
		// The scored cell is cleared before the end check.
		if(scoredCell >= 0)
			scoredCell = -1;
		// Play ends when pile 25 is empty and no message is open: 16 when getScore() reaches 2000,
		// else 8; until then 0.
		if(isEmpty(25) && game.messageBoxes.size() == 0)
		{
			if(getScore() >= 2000)
				return 16;
			else
				return 8;
		} else
		{
			return 0;
		}
	}

	/**
	 * Taps on pile 25, pile 26 or an occupied cell return 132 and move nothing.
	 */
	public final int tapCard(int cell, int index)
	{
		if(cell == 25 || cell == 26 || !isEmpty(cell))
			return 132;
		// Fixed-point duration with 14 fractional bits. For example, screenHeight 1000 gives
		// 16384, then 19660, then about 32766.
		animateMove(25, cell, 1, 1, (int)((int)((game.screenHeight << 14) / 1000 * 19660L >> 14) * 27306L >> 14), 0);
		if(!isEmpty(25))
			animateMove(25, 25, 1, 1, (int)((int)((game.screenHeight << 14) / 1000 * 19660L >> 14) * 27306L >> 14), 0);
		// Reset here so a placement that completes no line returns 64.
		handResult = 64;
		if(hasFullLine(cell))
		{
			int rowResult = 64;
			int colResult = 64;
			resultText.setLength(0);
			// Message order: header, row text, a joining text when both lines score, column text,
			// trailer.
			game.strings.appendText(resultText, 0, 92);
			handText.setLength(0);
			if(rowFull)
			{
				loadHand(cell, true);
				scoreHand(true);
				rowResult = handResult;
			}
			resultText.append(handText.toString());
			handText.setLength(0);
			if(colFull)
			{
				loadHand(cell, false);
				scoreHand(true);
				colResult = handResult;
			}
			if(colResult == 2 && rowResult == 2)
				game.strings.appendText(resultText, 0, 102);
			resultText.append(handText.toString());
			game.strings.appendText(resultText, 0, 103);
			scoredCell = cell;
			rowScored = rowResult == 2;
			colScored = colResult == 2;
			// 2 | 64 keeps both bits, so a mix of scored and unscored lines can be told apart from
			// either alone.
			handResult = rowResult | colResult;
			// The message appears only when at least one line made a hand; when pile 25 is now
			// empty, the box's result is set to 5.
			if(rowScored || colScored)
			{
				showMessage(resultText.toString());
				if(isEmpty(25))
					((MessageBox)game.messageBoxes.firstElement()).result = 5;
			}
		}
		return handResult;
	}

	public final int getDistance(int from, int to, int dirX, int dirY)
	{
		int fromIndex = 0;
		int toIndex = 0;
		// For pile 25, its top card is measured rather than its first.
		if(from == 25)
			fromIndex = cardCount(from) - 1;
		if(to == 25)
			toIndex = cardCount(to) - 1;
		int dx = cardX(to, toIndex) - cardX(from, fromIndex);
		int dy = cardY(to, toIndex) - cardY(from, fromIndex);
		// Horizontal moves: forward dx, with a negative step wrapped by adding 1000, plus the
		// vertical offset times 1000. Any cell in the same row therefore ranks ahead of one in
		// another row; a move to pile 25 ignores the vertical term.
		if(dirX != 0)
		{
			if(dirX < 0)
				dx = -dx;
			if(dx < 0)
				dx += 1000;
			if(dy < 0)
				if(from == 25)
					dy = -dy;
				else
					dy += 1000;
			if(dy != 0 && to != 25)
				dx += dy * 1000;
			return 1 + dx;
		}
		// Vertical moves: pile 25 is never a target, and a cell level with the source returns 0.
		// Otherwise the forward vertical step times 1000 dominates, and the horizontal gap breaks
		// ties.
		if(dirY < 0)
			dy = -dy;
		if(to == 25)
			return 0;
		if(dx < 0)
			dx = -dx;
		if(dy < 0)
			dy += 1000;
		if(dy == 0 && from != 25)
		{
			return 0;
		} else
		{
			dy *= 1000;
			dx += dy;
			return 1 + dx;
		}
	}

	/**
	 * Cards are never sent or dropped here; 132 matches a refused tap.
	 */
	public final int sendHome(int cell, int index)
	{
		return 132;
	}

	public final int dropCards(int cell, int index, int target)
	{
		return 132;
	}

	/**
	 * Only grid cells 0–24 take focus.
	 */
	public final boolean canFocus(int cell, int source, boolean strict)
	{
		if(cell == 26)
			return false;
		return cell != 25;
	}

	/**
	 * Every pile but pile 26 gets the same fixed offset.
	 */
	public final long fanOffset(Pile stack, int cell, int index)
	{
		if(cell == 26)
			return 0L;
		return 1966L;
	}

	/**
	 * A win registers one achievement and sets bit 0x8000 in both win masks; a second achievement
	 * also needs at least one royal flush counted.
	 */
	public final void checkResults()
	{
		if(won)
			game.registerAchievement(939);
		if(won && (game.gamesWonMask & 0x8000) == 0)
			game.gamesWonMask |= 0x8000;
		if(won && (game.variantsWonMask & 0x8000) == 0)
			game.variantsWonMask |= 0x8000;
		if(won && royalFlushes > 0)
			game.registerAchievement(940);
	}

	/**
	 * Mirrored, the grid spans x 0 to 3800 with pile 25 at 4750; otherwise the grid spans 950 to
	 * 4750 with pile 25 at 0. Pile 26 keeps its position either way.
	 */
	public final void relayout()
	{
		if(game.mirrorLayout)
		{
			for(int i = 0; i < 5; i++)
			{
				tableLayout.pileLayouts[i * 5 + 0].setPosition(0, 0 + i * 950);
				tableLayout.pileLayouts[i * 5 + 1].setPosition(950, 0 + i * 950);
				tableLayout.pileLayouts[i * 5 + 2].setPosition(1900, 0 + i * 950);
				tableLayout.pileLayouts[i * 5 + 3].setPosition(2850, 0 + i * 950);
				tableLayout.pileLayouts[i * 5 + 4].setPosition(3800, 0 + i * 950);
			}

			tableLayout.pileLayouts[25].setPosition(4750, 0);
			tableLayout.pileLayouts[26].setPosition(2875, 732805821);
		} else
		{
			for(int j = 0; j < 5; j++)
			{
				tableLayout.pileLayouts[j * 5 + 0].setPosition(950, 0 + j * 950);
				tableLayout.pileLayouts[j * 5 + 1].setPosition(1900, 0 + j * 950);
				tableLayout.pileLayouts[j * 5 + 2].setPosition(2850, 0 + j * 950);
				tableLayout.pileLayouts[j * 5 + 3].setPosition(3800, 0 + j * 950);
				tableLayout.pileLayouts[j * 5 + 4].setPosition(4750, 0 + j * 950);
			}

			tableLayout.pileLayouts[25].setPosition(0, 0);
			tableLayout.pileLayouts[26].setPosition(2875, 732805821);
		}
	}
}
