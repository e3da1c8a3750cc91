final class Canfield extends CardGame
{
	public Canfield(final gs60sol4 host)
	{
		super(host);
		
		// The last two values of each PileLayout match the unmirrored positions in relayout.
		final TableLayout layout = new TableLayout(12);
		layout.pileLayouts[0] = new PileLayout(1, 3000, 0);
		layout.pileLayouts[1] = new PileLayout(1, 4000, 0);
		layout.pileLayouts[2] = new PileLayout(1, 5000, 0);
		layout.pileLayouts[3] = new PileLayout(1, 6000, 0);
		layout.pileLayouts[4] = new PileLayout(65, 0, 1000);
		layout.pileLayouts[5] = new PileLayout(160, 1000, 1000);
		layout.pileLayouts[6] = new PileLayout(400, 1000, 1000);
		layout.pileLayouts[7] = new PileLayout(66, 0, 0);
		layout.pileLayouts[8] = new PileLayout(66, 3000, 1000);
		layout.pileLayouts[9] = new PileLayout(66, 4000, 1000);
		layout.pileLayouts[10] = new PileLayout(66, 5000, 1000);
		layout.pileLayouts[11] = new PileLayout(66, 6000, 1000);
				
		final Card faceDown = new Card((byte) 0, (byte) 0, false);
		final Card faceUp = new Card((byte) 0, (byte) 0, true);
		// This is the deal template. It places 13 cards on 7, 1 on 0, 34 on 4 and 1 on each of
		// 8..11, which is 52, one deck.
		final Board table = new Board(12, 1, 1);
		table.add(7, 12, faceDown);
		table.add(7, 1, faceUp);
		table.add(0, 1, faceUp);
		table.add(4, 34, faceDown);
		for (int i = 0; i < 4; i++) table.add(i + 8, 1, faceUp);
		// initLayout must run before relayout and configurePile, since it sets tableLayout and
		// allocates pileKeys. The 512 flag (largeScreen) applies from screen height 140 up; 1024
		// applies below. The fan table gives fanStep 4920 below height 131, 4100 up to 149 and
		// 3280 from 150. Each foundation card scores 30 and each 1000 ms played costs 5.
		initLayout(layout, table, 1, 7000, 3700, 0, 2, 11, 17, 66, 65, 626, 684, 0, 0, 34, 0x112 | (host.screenHeight < 140 ? 1024 : 512), 
			new int[] { 0, 140, 999999 }, new int[] { 0, 99999999 }, new int[] { 66, 131, 150, 999999 }, 4, 1000, -200, -5, -25, 30, 0);
		
		// The constructor positions already are the unmirrored layout, so only the mirrored one
		// needs the call.
		if (host.mirrorLayout) relayout();
		
		// getScore adds the stock bonus from this pile; stockPoints is 0 here.
		stockIndex = 4; 
		// All four foundations share key '9' and only pile 0 shows its label. handleDigit tries
		// them in turn while a drop is refused.
		for (int i = 0; i <= 3; i++) configurePile(i, i == 0, 0, 1, 57, 0, 1725, -1, 0);
		for (int i = 8; i <= 11; i++) configurePile(i, true, 0, 2, i - 8 + 49, 0, 0, -1, 0);
		configurePile(4, true, 0, 2, 48, 0, 0, -1, 0);
		configurePile(7, true, 0, 1, 35, 0, 0, -1, 0);
		configurePile(5, true, 0, 2, 42, 0, 500, -1, 0);
		// Pile 6 gets no label, and its key -999 matches no digit.
		configurePile(6, false, 0, 2, -999, 0, 500, -1, 0);
		ready = true;
		// newDeal and buildDeck put the deck on this pile and never deal into it, so its 34 cards
		// stay as stock.
		deckPile = 4; }

	private int applyMove(final int from, final int idx, int to, final boolean indirect)
	{
		if (to < 0)
		{
			// With no target given, the first empty row among 0..3 becomes the
			// fallback. A non-empty row that accepts the item via sameSuit takes priority
			// and ends the search.
			for (int i = 0; i <= 3; i++)
			{
				if (isEmpty(i) && to < 0) to = i;
				if (isEmpty(i) || !sameSuit(cardAt(from, idx), cardAt(i, 0))) continue;
				to = i;
				break;
			}
		}
		// The target search runs before validation, so an invalid source still returns 128 without
		// touching anything.
		if (!isTopCard(from, idx)) return 128;
		boolean accepted = false;
		if (isEmpty(to))
		{
			// Nothing here takes cards off rows 0..3, and pile 0 is dealt one card, so cardAt(0,
			// 0) fixes the base rank for every foundation.
			accepted = cardAt(from, idx).rank == cardAt(0, 0).rank;
			// In keypad mode, the item may only go to the lowest empty row, so any empty
			// row before the target cancels it.
			if (keypadMode) { for (int i = 0; i < to; i++) if (isEmpty(i)) accepted = false; }
		}
		else if (sameSuit(cardAt(from, idx), cardAt(to, 0)))
		{
			// A non-empty foundation takes the same suit one rank up.
			accepted = cardAt(from, idx).rank == topCard(to).rank + 1;
			// Rank 13 wraps around to rank 1.
			if (cardAt(from, idx).rank == 1 && topCard(to).rank == 13) accepted = true;
		}
		if (accepted)
		{
			if (indirect)
			{
				// movedHome together with result bit 2 lets autoPlay keep this move.
				movedHome = true;
				// The delay is screenHeight * 1.2 in Q14 (19660/16384). For screenHeight 500 that is
				// about 600.
				animateMove(from, to, 1, 33, (int) ((game.screenHeight << 14) / 1000 * 19660L >> 14), 0);
			}
			else
			{
				markHandMove();
				moveCards(from, idx, to);
			}
			// While stack 5 is not empty, its new top is turned face up.
			if (!isEmpty(5)) revealCard(topCard(5));
			// Leaving cards on the reserve turns its new top card face up in place.
			if (!isEmpty(from) && from == 7) animateMove(from, from, 1, 1, 16384, 0);
			// Moving from rows 8..11 pulls stack 7 into the source row when the source is
			// empty and stack 7 is not; a reserve card left behind is turned face up.
			if (from >= 8 && from <= 11 && isEmpty(from) && !isEmpty(7))
			{
				// Both factors are Q14 fractions of screenHeight, 19660/16384 (1.2) and then
				// 13107/16384 (0.8). For screenHeight 1000 this gives about 1200, then 960.
				animateMove(7, from, 1, 1, (int) ((int) ((game.screenHeight << 14) / 1000 * 19660L >> 14) * 13107L >> 14), 0);
				if (!isEmpty(7)) animateMove(7, 7, 1, 1, 16384, 0);
				// Counter 0 becomes 1 once the reserve is empty while the stock still holds cards.
				// checkResults reads it.
				if (isEmpty(7) && !isEmpty(4)) setCounter(0, 1);
			}
			// 66 is moved (64) plus a card scored (2).
			return 66;
		}
		return 128;
	}

	public final int startPlay(final boolean restored)
	{
		// Ranks are 1-based, so rank 1 maps to the first char of rankChars. A rank of 0 or above
		// the rankChars length throws.
		final char c = game.rankChars.charAt(cardAt(0, 0).rank - 1);
		for (int i = 1; i <= 3; i++) setPileLabel(i, c);
		// '~' marks the stock as having no redeal limit.
		setPileLabel(4, '~');
		// A restored game keeps counter 0 from its saved table.
		if (!restored) setCounter(0, 0);
		return 0;
	}

	/**
	 * One is subtracted from the count over rows 0..3.
	 */
	public final int progress() { return countRange(0, 3) - 1; }

	public final int getStatus()
	{
		// Pile 6 holds the cards of the last stock deal until this status check runs.
		if (cardCount(6) > 0)
		{
			// fanOffset spreads only face-up cards on 5 and 6. Hiding the old waste cards makes
			// only the new ones fan out. The move below takes the whole of pile 6 in one pass.
			for (int i = 0; i < cardCount(5); i++) { hideCard(cardAt(5, i)); }
			while (!isEmpty(6)) moveCards(6, 0, 5);
		}
		// This hook returns only 16 or 0, so it never reports the game lost.
		return completeRange(0, 3, cardAt(0, 0).rank);
	}

	public final int tapCard(final int row, final int col)
	{
		// Foundations do nothing on a tap.
		if (row <= 3) return 132;
		if (row == 4)
		{
			if (isEmpty(4))
			{
				// Moves items from the top of stack 5 back onto stack 4 one at a time, hiding each
				// one, until stack 5 is empty.
				while (!isEmpty(5)) { moveCards(5, cardCount(5) - 1, 4); hideCard(topCard(4)); }
				// Taking the top card each time reverses the waste, so the stock comes back in the
				// order it was dealt from.
				return 68;
			}
			else
			{
				int n = cardCount(4);
				// The count is capped at three. The second check would only matter if stack 4
				// shrank in between.
				if (n > 3) n = 3;
				if (n > cardCount(4)) n = cardCount(4);
				// Deals at most three items from stack 4 onto stack 6. Each spawn is delayed by
				// screenHeight * 1.2 * 5/3 (27306/16384), which is 2000 for screenHeight 1000.
				for (int i = 0; i < n; i++) animateMove(4, 6, 1, 1, (int) ((int) ((game.screenHeight << 14) / 1000 * 19660L >> 14) * 27306L >> 14), 0);
				// Each move takes the current top of stack 4, so stack 6 gets the cards in reverse
				// order. All start at once because the delay argument is 0. 68 is moved (64) plus
				// stock action (4).
				return 68;
			}
		}
		if (isEmpty(row)) return 132;
		if ((row == 5 || row == 7) && !isTopCard(row, col)) return 132;
		// 32 means picked up. On rows 8..11 any face-up card can be picked up together with the
		// cards on it.
		return 32;
	}

	public final int dropCards(final int fromRow, final int fromCol, final int toRow)
	{
		// Nothing is dragged from the foundations or the stock.
		if (fromRow <= 4) return 132;
		// Pile 6 is only a transit pile for stock deals.
		if (toRow == 6) return 132;
		if (cardAt(fromRow, fromCol).isFaceDown()) return 132;
		// Stock, waste and reserve are refused (128) as targets, not marked not applicable.
		if (toRow == 4 || toRow == 5 || toRow == 7) return 128;
		// From the waste or the reserve only the top card may move.
		if ((fromRow == 5 || fromRow == 7) && !isTopCard(fromRow, fromCol)) return 132;
		else if (toRow <= 3) return applyMove(fromRow, fromCol, toRow, false);
		else if (isEmpty(toRow))
		{
			// An empty tableau pile takes only a single top card, even from rows 8..11.
			if (!isTopCard(fromRow, fromCol)) return 132;
			moveCards(fromRow, fromCol, toRow);
			if (!isEmpty(5)) revealCard(topCard(5));
			if (fromRow == 7 && !isEmpty(fromRow)) animateMove(fromRow, fromRow, 1, 1, 16384, 0);
			// Every successful drop rechecks the reserve-emptied counter.
			if (isEmpty(7) && !isEmpty(4)) setCounter(0, 1);
			return 64;
		}
		else
		{
			if (fromRow >= 8 && fromRow <= 11)
			{
				// Onto a non-empty tableau pile a tableau pile moves only whole. select tries
				// shorter runs, and those are refused here.
				if (fromCol != 0) return 128;
			}
			else
			{
				if (!isTopCard(fromRow, fromCol)) return 128;
			}
			// Colours must alternate; Card.isRed counts suits 1 and 4 as red.
			if (sameColor(cardAt(fromRow, fromCol), topCard(toRow))) return 128;
			// Stacking needs exactly one rank higher beneath, with rank 13 allowed onto rank 1.
			// Any other pair returns 128.
			if (cardAt(fromRow, fromCol).rank + 1 == topCard(toRow).rank) ;
			else if (cardAt(fromRow, fromCol).rank == 13 && topCard(toRow).rank == 1) ;
			else return 128;
			moveCards(fromRow, fromCol, toRow);
			if (!isEmpty(5)) revealCard(topCard(5));
			if (fromRow >= 8 && fromRow <= 11)
			{
				if (isEmpty(fromRow) && !isEmpty(7))
				{
					// An emptied tableau pile is refilled from the top of the reserve.
					animateMove(7, fromRow, 1, 1, (int) ((game.screenHeight << 14) / 1000 * 19660L >> 14), 0);
					// This only runs if the move above leaves stack 7 non-empty.
					if (!isEmpty(7)) animateMove(7, 7, 1, 1, 16384, 0);
				}
			}
			else if (fromRow == 7 && !isEmpty(7)) animateMove(7, 7, 1, 1, 16384, 0);
			if (isEmpty(7) && !isEmpty(4)) setCounter(0, 1);
			return 64;
		}
	}

	public final int sendHome(final int row, final int col)
	{
		// Foundations and the stock cannot send cards home.
		if (row <= 4) return 132;
		if (!isTopCard(row, col)) return 132;
		// -1 lets applyMove pick the foundation. indirect animates the move and sets movedHome.
		return applyMove(row, col, -1, true);
	}

	/**
	 * Waste and reserve are measured from their top card, because they fan sideways.
	 */
	public final int getDistance(final int from, final int to, final int dx, final int dy) { return defaultDistance(5, 7, from, to, dx, dy); }

	public final boolean canFocus(final int row, final int source, final boolean strict)
	{
		// The cursor never rests on the transit pile 6.
		if (row == 6) return false;
		if (source < 0)
		{
			// When picking a source in strict mode, the empty stock stays selectable because
			// tapping it redeals.
			if (strict) { if (row != 4 && isEmpty(row)) return false; if (row >= 0 && row <= 3) return false; }
		}
		else
		{
			// Held cards can go to piles 5 and 7 only when that is their own pile, where select
			// sends the top card home.
			if (row == 4) return false;
			if (row == 7 && source != 7) return false;
			if (row == 5 && source != 5) return false;
		}
		return true;
	}

	public final long fanOffset(final Pile stack, final int pile, final int index)
	{
		// packed offset: x step in the high word, y step in the low word
		int dx = 0, dy = 0;
		// 6553 is 0.4 in Q14. Face-down waste cards add no offset and lie on top of each other.
		if (pile == 5 || pile == 6) { if (cardAt(pile, index).faceUp) dx = 6553; }
		else if (pile >= 8 && pile <= 11) dy = fanStep;
		else if (pile == 7) dx = 2400;
		// Return cost is in the packed form that Pile spans use.
		return ((long) dx << 32) + dy;
	}

	/**
	 * The stock lies face down and the base card on pile 0 face up.
	 */
	public final void afterDeal() { setPileFaceUp(deckPile, 0); revealCard(topCard(0)); }

	public final int findNextIndex()
	{
		int visited = 0;
		do
		{
			// The scan wraps around and visits each stack at most once per call. It resumes from
			// the last dealPile, so repeated calls cycle through the stacks.
			if (dealPile >= dealTemplate.stackCount) dealPile = 0;
			int n = cardCount(dealPile);
			// Stack 7 is normally skipped, except while stack 11 is full.
			if (dealPile == 7 && cardCount(11) == dealTemplate.stacks[11].items.size() && n < dealTemplate.stacks[dealPile].items.size()) return n;
			// Pile 7 gets its 13 cards only after piles 0 and 8..11 have their one card each.
			if (n < dealTemplate.stacks[dealPile].items.size() && dealPile != deckPile && dealPile != 7)
				return n;
			dealPile++; visited++;
		}
		while (visited < dealTemplate.stackCount);
		return -1;
	}

	public final void checkResults()
	{
		if (won) game.registerAchievement(933);
		// The second achievement also needs counter 0 to be 1 at the win.
		if (won && getCounter(0) == 1) game.registerAchievement(934);
		// This only sets bit 1024 and never clears it, so the unlock sticks once gained.
		if (won && (game.gamesWonMask & 1024) == 0) game.gamesWonMask |= 1024;
		if (won && (game.variantsWonMask & 1024) == 0) game.variantsWonMask |= 1024;
	}

	public final void refreshDisplay()
	{
		final char c = game.rankChars.charAt(cardAt(0, 0).rank - 1);
		for (int i = 1; i <= 3; i++) setPileLabel(i, c);
	}

	public final void relayout()
	{
		if (game.mirrorLayout)
		{
			tableLayout.pileLayouts[0].setPosition(0, 0);
			tableLayout.pileLayouts[1].setPosition(1000, 0);
			tableLayout.pileLayouts[2].setPosition(2000, 0);
			tableLayout.pileLayouts[3].setPosition(3000, 0);
			tableLayout.pileLayouts[4].setPosition(6000, 1000);
			tableLayout.pileLayouts[5].setPosition(4000, 1000);
			// Piles 5 and 6 always share a position, so stock cards land on the waste spot.
			tableLayout.pileLayouts[6].setPosition(4000, 1000);
			tableLayout.pileLayouts[7].setPosition(4000, 0);
			tableLayout.pileLayouts[8].setPosition(0, 1000);
			tableLayout.pileLayouts[9].setPosition(1000, 1000);
			tableLayout.pileLayouts[10].setPosition(2000, 1000);
			tableLayout.pileLayouts[11].setPosition(3000, 1000);
		}
		else
		{
			tableLayout.pileLayouts[0].setPosition(3000, 0);
			tableLayout.pileLayouts[1].setPosition(4000, 0);
			tableLayout.pileLayouts[2].setPosition(5000, 0);
			tableLayout.pileLayouts[3].setPosition(6000, 0);
			tableLayout.pileLayouts[4].setPosition(0, 1000);
			tableLayout.pileLayouts[5].setPosition(1000, 1000);
			tableLayout.pileLayouts[6].setPosition(1000, 1000);
			tableLayout.pileLayouts[7].setPosition(0, 0);
			tableLayout.pileLayouts[8].setPosition(3000, 1000);
			tableLayout.pileLayouts[9].setPosition(4000, 1000);
			tableLayout.pileLayouts[10].setPosition(5000, 1000);
			tableLayout.pileLayouts[11].setPosition(6000, 1000);
		}
	}
}
