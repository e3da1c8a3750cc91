final class PuzzleStageTwo extends BaseScreen
{
	private boolean scorePending;

	public PuzzleStageTwo(Solitaire game)
	{
		super(game);

		int[] spawnPoints = { 66, 131, 150, 999999 };
		int[] flipStacks = { 0, 140, 999999 };
		int[] dealStacks = { 102, 99999999 };
		SpriteList sprites = new SpriteList(12);

		sprites.sprites[0] = new DrawParams(72, 732805820, 0);
		sprites.sprites[1] = new DrawParams(64, 1000, 0);
		sprites.sprites[2] = new DrawParams(66, 0, 1000);
		sprites.sprites[3] = new DrawParams(66, 1000, 1000);
		sprites.sprites[4] = new DrawParams(66, 2000, 1000);
		sprites.sprites[5] = new DrawParams(66, 3000, 1000);
		sprites.sprites[6] = new DrawParams(66, 4000, 1000);
		sprites.sprites[7] = new DrawParams(66, 5000, 1000);
		sprites.sprites[8] = new DrawParams(66, 6000, 1000);
		sprites.sprites[9] = new DrawParams(66, 7000, 1000);
		sprites.sprites[10] = new DrawParams(66, 8000, 1000);
		sprites.sprites[11] = new DrawParams(66, 9000, 1000);

		Board2 board = new Board2(12, 0, 2);
		CellInfo hiddenCell = new CellInfo((byte) 0, (byte) 0, false);
		CellInfo visibleCell = new CellInfo((byte) 0, (byte) 0, true);
		
		// Deal of 104 cards: 50 in the stock, and 54 across ten stacks (6 on each of stacks 2 to
		// 5, 5 on each of stacks 6 to 11).
		board.setCell(1, 50, hiddenCell);
		board.setCell(2, 5, hiddenCell);
		board.setCell(2, 1, visibleCell);
		board.setCell(3, 5, hiddenCell);
		board.setCell(3, 1, visibleCell);
		board.setCell(4, 5, hiddenCell);
		board.setCell(4, 1, visibleCell);
		board.setCell(5, 5, hiddenCell);
		board.setCell(5, 1, visibleCell);
		board.setCell(6, 4, hiddenCell);
		board.setCell(6, 1, visibleCell);
		board.setCell(7, 4, hiddenCell);
		board.setCell(7, 1, visibleCell);
		board.setCell(8, 4, hiddenCell);
		board.setCell(8, 1, visibleCell);
		board.setCell(9, 4, hiddenCell);
		board.setCell(9, 1, visibleCell);
		board.setCell(10, 4, hiddenCell);
		board.setCell(10, 1, visibleCell);
		board.setCell(11, 4, hiddenCell);
		board.setCell(11, 1, visibleCell);

		initBoard(sprites, board, 2, 10000, 4500, 0, 1, 2, 8, 45, 44, 207, 278, 1, 1, 28, 0x2000 | 0x0012 | (game.screenHeight < 140 ? 1024 : 512) | 0x00020000, flipStacks, dealStacks, spawnPoints, 2, 1000, -200, -5, -25, 15, 0);

		for (int i = 2; i <= 11; i++)
		{
			int spriteStack = i - 2 + 49;

			// The last stack uses sprite stack 48 in place of 58.
			if (i == 11)
			{
				spriteStack = 48;
			}

			addCell(i, true, 0, 1, spriteStack, 0, 0, -1, 0);
		}
		
		addCell(1, true, 0, 0, 42, -1, 0, 0, 0);
		
		ready = true;
		startPhase = 1;
	}

	public int clearResetPieceStates(boolean newGame)
	{
		scorePending = false;

		for (int i = 0; i < 12; i++)
		{
			for (int j = 0; j < countInRow(i); j++)
			{
				CellInfo info = cellAt(i, j);

				// Mode 0 folds the suits into two values and mode 1 into one; any other mode keeps
				// the suits as dealt.
				switch (stateFlags[0])
				{
				case 0:
					if (info.suit == 2 || info.suit == 3)
					{
						info.suit = 3;
					}
					else
					{
						info.suit = 4;
					}

					break;
				case 1:
					info.suit = 3;
					break;
				}
			}
		}

		// The mode returned here is the one that decided the recoloring above.
		return stateFlags[0];
	}

	public int selectDefaultAction()
	{
		return scoreMove(0, 0);
	}

	public int checkCompletedRows()
	{
		// All 104 cards in row 0 means the game is won.
		if (countInRow(0) == 104)
		{
			return 0x10;
		}

		for (int i = 2; i <= 11; i++)
		{
			if (countInRow(i) >= 13)
			{
				boolean flag = true;

				// the top 13 cards must form a face-up descending run of one suit
				for (int j = countInRow(i) - 2; j >= countInRow(i) - 13; j--)
				{
					if (cellAt(i, j + 1).rank == (cellAt(i, j).rank - 1) && cellAt(i, j + 1).suit == cellAt(i, j).suit)
					{
						if (!cellAt(i, j).isFaceDown())
						{
							continue;
						}
					}

					flag = false;

					break;
				}

				if (flag)
				{
					boolean flag1 = countInRow(i) > 13 && cellAt(i, countInRow(i) - 14).isFaceDown();

					moveCost3(i, 0, 13, 17, (int) ((int) ((game.screenHeight << 14) / 1000 * 19660L >> 14) * 27306L >> 14), 0);
	
					if (flag1)
					{
						moveCost3(i, i, 1, 1, 16384, 0);
					}

					scorePending = true;
					return 0;
				}
			}
		}

		if (scorePending)
		{
			scorePending = false;

			int score = countInRow(0) / 13;
			StringBuffer buffer = new StringBuffer(127);

			game.texts.appendText(buffer, 0, 52);
			buffer.append(score);
			game.texts.appendText(buffer, 0, 53);
			showMessage(buffer.toString());
		}

		return 0;
	}

	public int tryPlacePiece(int stackIndex, int containerIndex)
	{
		if (containerIndex < 0)
		{
			return 132;
		}

		if (stackIndex == 0)
		{
			return 132;
		}

		if (stackIndex == 1)
		{
			if (isFull(1))
			{
				return 132;
			}

			// A deal needs every one of the ten stacks to be non-empty, and a message is shown
			// when one is not.
			for (int i = 2; i < 12; i++)
			{
				if (isFull(i))
				{
					showMessage(game.texts.getText(0, 47));
					return 128;
				}
			}

			// Each deal places one card on each of the ten stacks.
			for (int i = 2; i < 12; i++)
			{
				moveCost3(1, i, 1, 1, (int) ((int) ((game.screenHeight << 14) / 1000 * 19660L >> 14) * 27306L >> 14), 0);
			}

			return 68;
		}

		if (isFull(stackIndex))
		{
			return 132;
		}

		return 32;
	}

	public int tryMoveSequence(int stackIndex, int depth, int destinationStack)
	{
		if (stackIndex <= 1)
		{
			return 132;
		}

		CellInfo info = cellAt(stackIndex, depth);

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

		for (int i = depth + 1; i < countInRow(stackIndex); i++)
		{
			if (cellAt(stackIndex, i - 1).rank != cellAt(stackIndex, i).rank + 1)
			{
				return 132;
			}

			// Moving runs must keep one suit all the way down.
			if (cellAt(stackIndex, i - 1).suit != cellAt(stackIndex, i).suit)
			{
				return 132;
			}
		}

		if (!isFull(destinationStack) && (cellAt(stackIndex, depth).rank != cellBelow(destinationStack).rank - 1))
		{
			return 128;
		}

		moveStack(stackIndex, depth, destinationStack);

		if (!isFull(stackIndex) && cellBelow(stackIndex).isFaceDown())
		{
			moveCost3(stackIndex, stackIndex, 1, 1, 16384, 0);
		}

		return 68;
	}

	public int rejectMove(int direction, int limit)
	{
		return 128;
	}

	public int tryPlaceTile(int amount, int flags, int mode, int direction)
	{
		return handleDrop(1, -1, amount, flags, mode, direction);
	}

	public boolean canMoveTo(int stackIndex, int depth, boolean destinationEmpty)
	{
		if (stackIndex == 0)
		{
			return false;
		}

		if (stackIndex == 1 && isFull(1))
		{
			return false;
		}

		if (isFull(stackIndex) && depth < 0 && destinationEmpty)
		{
			return false;
		}

		return true;
	}

	public long computeScore(ItemStack stack, int stackIndex, int depth)
	{
		int i = 0;
		int j = 0;

		if (stackIndex == 1)
		{
			// Scores every tenth stock position other than 0, one for each deal of ten.
			if (!(depth == 0 || depth % 10 != 0))
			{
				i = bonusScore;
			}
		}
		else if (stackIndex != 0)
		{
			if (stack.getItem(depth).faceUp)
			{
				j = tileScore;
			}
			else
			{
				j = tileScore >> 1;
			}
		}

		// bonus score in the high word, tile score in the low word
		return ((long) i << 32) + j;
	}

	public void processPieces()
	{
		// Visits every cell of the row named by startPhase.
		for (int i = 0; i < countInRow(startPhase); i++)
		{
			checkPiece(cellAt(startPhase, i));
		}
	}

	public void applyStageFlags()
	{
		if (debugMode)
		{
			game.award(916);
		}

		if (debugMode && stateFlags[0] == 2)
		{
			game.award(917);
		}

		if (debugMode && (game.completedGames & 0x0002) == 0)
		{
			game.completedGames |= 0x0002;
		}

		// Marks the variant for the mode that was played: mode 0 sets bit 1, mode 1 sets bit 2,
		// mode 2 sets bit 3.
		if (debugMode && (game.completedVariants & 1 << (1 + stateFlags[0])) == 0)
		{
			game.completedVariants |= 1 << (1 + stateFlags[0]);
		}
	}

	public void resetPieces()
	{
	}
}
