import java.util.Vector;

/**
 * An ordered stack of cards. fanScale is a Q14 factor on the vertical fan spacing, where 16384 is
 * 1.0.
 */
final class Pile
{
	public int fanScale;
	public Vector items;
	
	/**
	 * A fanScale change computed on pass 4 and held until the next pass 0 applies it.
	 */
	private int pendingShift;
	public int mode;

	/**
	 * Each copy is rebuilt from template.pack(), so the new cards are separate objects. A count of
	 * 0 or less adds nothing.
	 */
	public final void addCopies(int count, final Card template)
	{
		while (count-- > 0)
		{
			final Card card = new Card(template.pack());
			items.addElement(card);
		}
	}

	/**
	 * Pass 0 draws only the empty-slot symbol, and the other passes draw the cards. flip walks
	 * from the last card to the first.
	 */
	public final void paintChain(final gs60sol4 host, final int slot, final PileLayout layout, final int baseX, final int baseY, final int drawPass, final boolean flip, final boolean invert)
	{
		if (!layout.shown && !host.cardGame.animating) return;
		// The shift from the previous pass is applied only on a mode 0 pass, and then fanScale is
		// capped at fixedOne (1.0 in Q14).
		if (drawPass == 0 && pendingShift != 0) { fanScale += pendingShift; pendingShift = 0; }
		if (fanScale > host.fixedOne) fanScale = host.fixedOne;
		int ax = 0, ay = 0;
		// Positions are in 1/1000 steps and are scaled by a Q14 factor with +8192 rounding. With
		// ax=0 this gives 0.
		int originX = (ax * (host.cardGame.cardWidth + host.cardGame.spacingX) + 8192) >> 14;
		int originY = (ay * (host.cardGame.cardHeight + host.cardGame.spacingY) + 8192) >> 14;

		// slot glyph under the pile
		if ((isEmpty() ||
			(host.cardGame.animating && (getItem(0).isFlying(host.cardGame) || getItem(0).isWaiting(host.cardGame))) ||
			(host.cardGame.holding && host.cardGame.heldFrom.pile == slot)) &&
			(layout.showsEmptyPlace || (mode == 1 && !invert && (!host.cardGame.holding || host.cardGame.heldFrom.pile != slot))))
		{
			if (drawPass == 0)
				host.drawCellSymbol(baseX + originX, baseY + originY, layout.symbol, invert || mode != 1);
		}
		if (isEmpty()) return;
		if (drawPass == 0) return;

		int n = items.size();

		int i = flip ? n - 1 : 0;
		final int end = flip ? -1 : n;
		while (i != end)
		{
			final Card card = getItemAt(i);
			Card nextCard = null;

			int nextX, nextY;
			if (i != n - 1)
			{
				nextCard = getItemAt(i + 1);
				final long span = host.cardGame.fanOffset(this, slot, i);
				// fanOffset packs the x step in the high 32 bits and the y step in the low 32
				// bits, both in 1/1000 units.
				ax += (int)(span >> 32);
				// The vertical fan is shrunk by fanScale, so a long pile fits the view.
				ay += (int) ((long) (int) span * fanScale >> 14);
				nextX = (ax * (host.cardGame.cardWidth + host.cardGame.spacingX) + 8192) >> 14;
				nextY = (ay * (host.cardGame.cardHeight + host.cardGame.spacingY) + 8192) >> 14;
			}
			else
			{
				// last card: may also rescale the spacing so the pile fits the view
				nextX = originX + 1000; nextY = originY;
				// bottom is the lowest top edge a card can have inside the board area.
				final int bottom = host.boardScreen.boardAreaHeight - host.cardGame.cardHeight;
				final int bottomY = baseY + ((ay * (host.cardGame.cardHeight + host.cardGame.spacingY) + 8192) >> 14) + host.boardScreen.boardTop;
				if (drawPass == 4 && bottomY != bottom && bottomY != baseY)
				{
					if (bottomY > bottom)
					{
						pendingShift = -host.baseStep;
						// This is the Q14 ratio of the available height to the used height, times
						// fanScale, so the spacing shrinks until the pile fits. The shrink is capped
						// to baseStep per frame.
						final int targetLimit = (int) ((long) (int) (((long) (bottom - baseY << 14) << 14) / (bottomY - baseY << 14)) * fanScale >> 14);
						// For example, 300 px free, 400 px used and fanScale 16384 give a
						// targetLimit of 12288, or 0.75. The shrink stops at targetLimit instead
						// of passing it.
						if (fanScale + pendingShift < targetLimit)
							pendingShift = targetLimit - fanScale;
					}
					else if (fanScale != host.fixedOne)
					{
						// This grows the spacing back toward fixedOne by at most baseStep, but
						// never past the fitting ratio.
						pendingShift = host.baseStep;
						final int targetLimit = (int) ((long) (int) (((long) (bottom - baseY << 14) << 14) / (bottomY - baseY << 14)) * fanScale >> 14);
						if (fanScale + pendingShift > targetLimit)
							pendingShift = targetLimit - fanScale;
					}
				}
			}

			int shiftX = 0, shiftY = 0;
			int nextShiftY = 0, nextShiftX = 0;
			boolean hidden = false;
			int cardPass = drawPass;
			// Held cards (from heldFrom.index up) are drawn moved by (dragX-grabX, dragY-grabY).
			if (host.cardGame.holding && slot == host.cardGame.heldFrom.pile)
			{
				if (i >= host.cardGame.heldFrom.index)
				{
					nextShiftX = host.cardGame.dragX - host.cardGame.grabX; shiftX = nextShiftX;
					nextShiftY = host.cardGame.dragY - host.cardGame.grabY; shiftY = nextShiftY;
					if (drawPass == 1 || drawPass == 2) hidden = true;
					if (drawPass == 4) cardPass = 2;
				}
				else
				{
					if (drawPass == 3 || drawPass == 4 || drawPass == 5) hidden = true;
					if (i == host.cardGame.heldFrom.index - 1) nextShiftY = 1000;
				}
			}

			// Cards whose summed x offset is a full card width or more to the left are not drawn,
			// but they still advance the position.
			if (ax > -1000)
			{
				int nextWaitShift = 0;
				// The next card still waits for its flight, so this one is drawn whole.
				if (host.cardGame.animating && i < n - 1)
				{
					if (getItemAt(i + 1).flightStart > 0)
						if (getItemAt(i + 1).flightStart > host.cardGame.clock) nextWaitShift = 1000;
				}

				// force face-down cards face up
				int forcedFaceUp = 0;
				if (card.isFaceDown() && layout.revealsFaceDown)
				{
					forcedFaceUp = 1;
					// The card is set face up just for this draw and restored below, so a stored
					// face-down card stays face down.
					card.faceUp = true;
				}

				if (layout.showsFaceDown || card.faceUp)
				{
					if (!hidden)
						host.drawPileCard(card, baseX + originX + shiftX, baseY + originY + shiftY, nextCard, baseX + nextX + nextShiftX + nextWaitShift, baseY + nextY + nextShiftY,
							!invert && mode == 2, cardPass);
				}

				if (forcedFaceUp != 0) card.faceUp = false;
			}
			originX = nextX;
			originY = nextY;
			i += flip ? -1 : 1;
		}
		return;
	}

	/**
	 * Returns the packed position of card index count, which is the sum of the first count fan
	 * offsets, scaled as in paintChain. A count of 0 gives the layout origin. pendingShift is not
	 * applied here.
	 */
	public final long cardPosition(final CardGame game, final int slot, final PileLayout layout, final int count)
	{
		int x = 0, y = 0;
		for (int i = 0; i < count; i++)
		{
			final long span = game.fanOffset(this, slot, i);
			x += (int)(span >> 32);
			y += (int) ((long) (int) span * fanScale >> 14);
		}
		x = (x * (game.cardWidth + game.spacingX) + 8192) >> 14;
		y = (y * (game.cardHeight + game.spacingY) + 8192) >> 14;
		// The drawing origin and the summed offset are packed into one long, with x in the high 32
		// bits and y in the low 32 bits.
		return ((long)(layout.x + x) << 32) + ((layout.y + y) & 0xFFFFFFFFL);
	}

	public final void clear()
	{
		pendingShift = 0;
		items.removeAllElements();
	}

	public Pile()
	{
		items = new Vector();
		// 16384 is 1.0 in Q14, so a new pile fans at full spacing.
		fanScale = 16384;
		mode = 0;
		clear();
	}

	public final boolean isEmpty() { return items.size() == 0; }
	public final Card getItem(final int i) { return (Card) items.elementAt(i); }
	public final Card getItemAt(final int i) { return (Card) items.elementAt(i); }
	/**
	 * Moves every item from index threshold onward into dest, keeping their order.
	 */
	public final void transferTail(final int threshold, Pile dest) { while (items.size() > threshold) { final Card card = (Card) items.elementAt(threshold); items.removeElementAt(threshold); dest.items.addElement(card); } }
}
