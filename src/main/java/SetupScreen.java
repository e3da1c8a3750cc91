final class SetupScreen extends BaseScreen
{
	public SetupScreen(final gs60sol4 host)
	{
		super(host);
		
		final SpriteList sprites = new SpriteList(12);
		sprites.sprites[0] = new DrawParams(1, 3000, 0);
		sprites.sprites[1] = new DrawParams(1, 4000, 0);
		sprites.sprites[2] = new DrawParams(1, 5000, 0);
		sprites.sprites[3] = new DrawParams(1, 6000, 0);
		sprites.sprites[4] = new DrawParams(65, 0, 1000);
		sprites.sprites[5] = new DrawParams(160, 1000, 1000);
		sprites.sprites[6] = new DrawParams(400, 1000, 1000);
		sprites.sprites[7] = new DrawParams(66, 0, 0);
		sprites.sprites[8] = new DrawParams(66, 3000, 1000);
		sprites.sprites[9] = new DrawParams(66, 4000, 1000);
		sprites.sprites[10] = new DrawParams(66, 5000, 1000);
		sprites.sprites[11] = new DrawParams(66, 6000, 1000);
				
		final CellInfo cell0 = new CellInfo((byte) 0, (byte) 0, false);
		final CellInfo cell1 = new CellInfo((byte) 0, (byte) 0, true);
		final Board2 board = new Board2(12, 1, 1);
		board.setCell(7, 12, cell0);
		board.setCell(7, 1, cell1);
		board.setCell(0, 1, cell1);
		board.setCell(4, 34, cell0);
		for (int i = 0; i < 4; i++) board.setCell(i + 8, 1, cell1);
		spawnBoard(sprites, board, 1, 7000, 3700, 0, 2, 11, 17, 66, 65, 626, 684, 0, 0, 34, 0x112 | (host.animSpeed < 140 ? 1024 : 512), 
			new int[] { 0, 140, 999999 }, new int[] { 0, 99999999 }, new int[] { 66, 131, 150, 999999 }, 4, 1000, -200, -5, -25, 30, 0);
		
		if (host.compact) setupPositions();
		
		curs = 4; 
		for (int i = 0; i <= 3; i++) setupDisplay(i, i == 0, 0, 1, 57, 0, 1725, -1, 0);
		for (int i = 8; i <= 11; i++) setupDisplay(i, true, 0, 2, i - 8 + 49, 0, 0, -1, 0);
		setupDisplay(4, true, 0, 2, 48, 0, 0, -1, 0);
		setupDisplay(7, true, 0, 1, 35, 0, 0, -1, 0);
		setupDisplay(5, true, 0, 2, 42, 0, 500, -1, 0);
		setupDisplay(6, false, 0, 2, -999, 0, 500, -1, 0);
		ready = true;
		startPos = 4; }

	private int applyMove(final int from, final int idx, int to, final boolean indirect)
	{
		if (to < 0)
		{
			// With no target given, the first row among 0..3 that passes isFilled becomes the
			// fallback. A row that fails isFilled but accepts the item via canStack takes priority
			// and ends the search.
			for (int i = 0; i <= 3; i++)
			{
				if (isFilled(i) && to < 0) to = i;
				if (isFilled(i) || !canStack(cellAt(from, idx), cellAt(i, 0))) continue;
				to = i;
				break;
			}
		}
		// The target search runs before validation, so an invalid source still returns 128 without
		// touching anything.
		if (!isValid(from, idx)) return 128;
		boolean finish = false;
		if (isFilled(to))
		{
			finish = cellAt(from, idx).level == cellAt(0, 0).level;
			// When locked, the item may only go to the lowest row that passes isFilled, so any
			// such row before the target cancels it.
			if (isLocked()) { for (int i = 0; i < to; i++) if (isFilled(i)) finish = false; }
		}
		else if (canStack(cellAt(from, idx), cellAt(to, 0)))
		{
			finish = cellAt(from, idx).level == topOf(to).level + 1;
			// Level 13 wraps around to level 1.
			if (cellAt(from, idx).level == 1 && topOf(to).level == 13) finish = true;
		}
		if (finish)
		{
			if (indirect)
			{
				pending = true;
				// The delay is animSpeed * 1.2 in Q14 (19660/16384). For animSpeed 500 that is
				// about 600.
				spawn(from, to, 1, 33, (int) ((game.animSpeed << 14) / 1000 * 19660L >> 14), 0);
			}
			else
			{
				resetPending();
				moveTo(from, idx, to);
			}
			// Once stack 5 passes isFilled, its new top is pushed so the pile stays refreshed.
			if (!isFilled(5)) pushCard(topOf(5));
			if (!isFilled(from) && from == 7) spawn(from, from, 1, 1, 16384, 0);
			// Moving from rows 8..11 pulls stack 7 into the source row when the source passes
			// isFilled and stack 7 does not.
			if (from >= 8 && from <= 11 && isFilled(from) && !isFilled(7))
			{
				// Both factors are Q14 fractions of animSpeed, 19660/16384 (1.2) and then
				// 13107/16384 (0.8). For animSpeed 1000 this gives about 1200, then 960.
				spawn(7, from, 1, 1, (int) ((int) ((game.animSpeed << 14) / 1000 * 19660L >> 14) * 13107L >> 14), 0);
				if (countAt(7) > 1) spawn(7, 7, 1, 1, 16384, 0);
				if (isFilled(7) && !isFilled(4)) setFlag(0, 1);
			}
			return 66;
		}
		return 128;
	}

	public final int applyText(final boolean canRestart)
	{
		// Levels are 1-based, so level 1 maps to the first char of labels. A level of 0 or above
		// the labels length throws.
		final char c = game.labels.charAt(cellAt(0, 0).level - 1);
		for (int i = 1; i <= 3; i++) setLabelChar(i, c);
		setLabelChar(4, '~');
		if (!canRestart) setFlag(0, 0);
		return 0;
	}

	/**
	 * One is subtracted from the count over rows 0..3.
	 */
	public final int getCount() { return countRange(0, 3) - 1; }

	public final int finishTurn()
	{
		if (countAt(6) > 0)
		{
			for (int i = 0; i < countAt(5); i++) { hideCard(cellAt(5, i)); }
			while (!isFilled(6)) moveTo(6, 0, 5);
		}
		return scanRange(0, 3, cellAt(0, 0).level);
	}

	public final int checkAction(final int row, final int col)
	{
		if (row <= 3) return 132;
		if (row == 4)
		{
			if (isFilled(4))
			{
				// Moves items from the top of stack 5 back onto stack 4 one at a time, hiding each
				// one, until stack 5 passes isFilled.
				while (!isFilled(5)) { moveTo(5, countAt(5) - 1, 4); hideCard(topOf(4)); }
				return 68;
			}
			else
			{
				int n = countAt(4);
				// The count is capped at three. The second check would only matter if stack 4
				// shrank in between.
				if (n > 3) n = 3;
				if (n > countAt(4)) n = countAt(4);
				// Deals at most three items from stack 4 onto stack 6. Each spawn is delayed by
				// animSpeed * 1.2 * 5/3 (27306/16384), which is 2000 for animSpeed 1000.
				for (int i = 0; i < n; i++) spawn(4, 6, 1, 1, (int) ((int) ((game.animSpeed << 14) / 1000 * 19660L >> 14) * 27306L >> 14), 0);
				return 68;
			}
		}
		if (isFilled(row)) return 132;
		if ((row == 5 || row == 7) && !isValid(row, col)) return 132;
		return 32;
	}

	public final int checkMove(final int fromRow, final int fromCol, final int toRow)
	{
		if (fromRow <= 4) return 132;
		if (toRow == 6) return 132;
		if (cellAt(fromRow, fromCol).isInactive()) return 132;
		if (toRow == 4 || toRow == 5 || toRow == 7) return 128;
		if ((fromRow == 5 || fromRow == 7) && !isValid(fromRow, fromCol)) return 132;
		else if (toRow <= 3) return applyMove(fromRow, fromCol, toRow, false);
		else if (isFilled(toRow))
		{
			if (!isValid(fromRow, fromCol)) return 132;
			moveTo(fromRow, fromCol, toRow);
			if (!isFilled(5)) pushCard(topOf(5));
			if (fromRow == 7 && !isFilled(fromRow)) spawn(fromRow, fromRow, 1, 1, 16384, 0);
			if (isFilled(7) && !isFilled(4)) setFlag(0, 1);
			return 64;
		}
		else
		{
			if (fromRow >= 8 && fromRow <= 11)
			{
				if (fromCol != 0) return 128;
			}
			else
			{
				if (!isValid(fromRow, fromCol)) return 128;
			}
			if (conflicts(cellAt(fromRow, fromCol), topOf(toRow))) return 128;
			// Stacking needs exactly one level higher beneath, with level 13 allowed onto level 1.
			// Any other pair returns 128.
			if (cellAt(fromRow, fromCol).level + 1 == topOf(toRow).level) ;
			else if (cellAt(fromRow, fromCol).level == 13 && topOf(toRow).level == 1) ;
			else return 128;
			moveTo(fromRow, fromCol, toRow);
			if (!isFilled(5)) pushCard(topOf(5));
			if (fromRow >= 8 && fromRow <= 11)
			{
				if (isFilled(fromRow) && !isFilled(7))
				{
					spawn(7, fromRow, 1, 1, (int) ((game.animSpeed << 14) / 1000 * 19660L >> 14), 0);
					// This only runs if the spawn above leaves stack 7 failing isFilled.
					if (!isFilled(7)) spawn(7, 7, 1, 1, 16384, 0);
				}
			}
			else if (fromRow == 7 && !isFilled(7)) spawn(7, 7, 1, 1, 16384, 0);
			if (isFilled(7) && !isFilled(4)) setFlag(0, 1);
			return 64;
		}
	}

	public final int tryAction(final int row, final int col)
	{
		if (row <= 4) return 132;
		if (!isValid(row, col)) return 132;
		return applyMove(row, col, -1, true);
	}

	public final int dispatch(final int row, final int col, final int targetRow, final int targetCol) { return searchCost(5, 7, row, col, targetRow, targetCol); }

	public final boolean isAllowed(final int row, final int target, final boolean strict)
	{
		if (row == 6) return false;
		if (target < 0)
		{
			if (strict) { if (row != 4 && isFilled(row)) return false; if (row >= 0 && row <= 3) return false; }
		}
		else
		{
			if (row == 4) return false;
			if (row == 7 && target != 7) return false;
			if (row == 5 && target != 5) return false;
		}
		return true;
	}

	public final long computeCost(final ItemStack src, final int dst, final int mode)
	{
		// packed offset: x step in the high word, y step in the low word
		int dx = 0, dy = 0;
		if (dst == 5 || dst == 6) { if (cellAt(dst, mode).active) dx = 6553; }
		else if (dst >= 8 && dst <= 11) dy = bonusCost;
		else if (dst == 7) dx = 2400;
		// Return cost is in the packed form that ItemStack spans use.
		return ((long) dx << 32) + dy;
	}

	public final void resetSelection() { setupRow(startPos, 0); pushCard(topOf(0)); }

	public final int findNextLevel()
	{
		int already = 0;
		do
		{
			// The scan wraps around and visits each stack at most once per call. It resumes from
			// the last scanPos, so repeated calls cycle through the stacks.
			if (scanPos >= board.stackCount) scanPos = 0;
			int n = countAt(scanPos);
			// Stack 7 is normally skipped, except while stack 11 is full.
			if (scanPos == 7 && countAt(11) == board.stacks[11].items.size() && n < board.stacks[scanPos].items.size()) return n;
			if (n < board.stacks[scanPos].items.size() && scanPos != startPos && scanPos != 7)
				return n;
			scanPos++; already++;
		}
		while (already < board.stackCount);
		return -1;
	}

	public final void checkFlags()
	{
		if (completed) game.reportEvent(933);
		if (completed && countCards(0) == 1) game.reportEvent(934);
		// This only sets bit 1024 and never clears it, so the unlock sticks once gained.
		if (completed && (game.unlockFlags & 1024) == 0) game.unlockFlags |= 1024;
		if (completed && (game.unlockSeenFlags & 1024) == 0) game.unlockSeenFlags |= 1024;
	}

	public final void loadLabels()
	{
		final char c = game.labels.charAt(cellAt(0, 0).level - 1);
		for (int i = 1; i <= 3; i++) setLabelChar(i, c);
	}

	public final void setupPositions()
	{
		if (game.compact)
		{
			sprites.sprites[0].setPosition(0, 0);
			sprites.sprites[1].setPosition(1000, 0);
			sprites.sprites[2].setPosition(2000, 0);
			sprites.sprites[3].setPosition(3000, 0);
			sprites.sprites[4].setPosition(6000, 1000);
			sprites.sprites[5].setPosition(4000, 1000);
			sprites.sprites[6].setPosition(4000, 1000);
			sprites.sprites[7].setPosition(4000, 0);
			sprites.sprites[8].setPosition(0, 1000);
			sprites.sprites[9].setPosition(1000, 1000);
			sprites.sprites[10].setPosition(2000, 1000);
			sprites.sprites[11].setPosition(3000, 1000);
		}
		else
		{
			sprites.sprites[0].setPosition(3000, 0);
			sprites.sprites[1].setPosition(4000, 0);
			sprites.sprites[2].setPosition(5000, 0);
			sprites.sprites[3].setPosition(6000, 0);
			sprites.sprites[4].setPosition(0, 1000);
			sprites.sprites[5].setPosition(1000, 1000);
			sprites.sprites[6].setPosition(1000, 1000);
			sprites.sprites[7].setPosition(0, 0);
			sprites.sprites[8].setPosition(3000, 1000);
			sprites.sprites[9].setPosition(4000, 1000);
			sprites.sprites[10].setPosition(5000, 1000);
			sprites.sprites[11].setPosition(6000, 1000);
		}
	}
}
