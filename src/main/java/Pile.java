import java.util.Vector;

final class Pile
{
	public int limit;
	public Vector items;
	
	private int pendingShift;
	public int mode;

	public final void addCopies(int count, final Card template)
	{
		while (count-- > 0)
		{
			final Card card = new Card(template.pack());
			items.addElement(card);
		}
	}

	public final void paintChain(final gs60sol4 host, final int slot, final PileLayout draw, final int baseX, final int baseY, final int animMode, final boolean flip, final boolean invert)
	{
		if (!draw.flag8Clear && !host.gameState.animating) return;
		// The shift from the previous pass is applied only on a mode 0 pass, and then limit is
		// capped at fixedOne (1.0 in Q14).
		if (animMode == 0 && pendingShift != 0) { limit += pendingShift; pendingShift = 0; }
		if (limit > host.fixedOne) limit = host.fixedOne;
		int ax = 0, ay = 0;
		// Positions are in 1/1000 steps and are scaled by a Q14 factor with +8192 rounding. With
		// ax=0 this gives 0.
		int originX = (ax * (host.gameState.cardWidth + host.gameState.spacingX) + 8192) >> 14;
		int originY = (ay * (host.gameState.cardHeight + host.gameState.spacingY) + 8192) >> 14;

		// slot glyph under the pile
		if ((isEmpty() ||
			(host.gameState.animating && (getItem(0).isInRange(host.gameState) || getItem(0).isBehind(host.gameState))) ||
			(host.gameState.moving && host.gameState.focus.row == slot)) &&
			(draw.flag16Clear || (mode == 1 && !invert && (!host.gameState.moving || host.gameState.focus.row != slot))))
		{
			if (animMode == 0)
				host.drawCellSymbol(baseX + originX, baseY + originY, draw.ch, invert || mode != 1);
		}
		if (isEmpty()) return;
		if (animMode == 0) return;

		int n = items.size();

		int i = flip ? n - 1 : 0;
		final int end = flip ? -1 : n;
		while (i != end)
		{
			final Card card = getItemAt(i);
			Card nextCard = null;

			int nx2, ny2;
			if (i != n - 1)
			{
				nextCard = getItemAt(i + 1);
				final long span = host.gameState.computeMoveSpan(this, slot, i);
				ax += (int)(span >> 32);
				// The vertical fan is shrunk by limit, so a long pile fits the view.
				ay += (int) ((long) (int) span * limit >> 14);
				nx2 = (ax * (host.gameState.cardWidth + host.gameState.spacingX) + 8192) >> 14;
				ny2 = (ay * (host.gameState.cardHeight + host.gameState.spacingY) + 8192) >> 14;
			}
			else
			{
				// last card: may also rescale the spacing so the pile fits the view
				nx2 = originX + 1000; ny2 = originY;
				final int bottom = host.boardState.maxFontHeight - host.gameState.cardHeight;
				final int bottomY = baseY + ((ay * (host.gameState.cardHeight + host.gameState.spacingY) + 8192) >> 14) + host.boardState.handY;
				if (animMode == 4 && bottomY != bottom && bottomY != baseY)
				{
					if (bottomY > bottom)
					{
						pendingShift = -host.baseStep;
						// This is the Q14 ratio of the available height to the used height, times
						// limit, so the spacing shrinks until the pile fits. The shrink is capped
						// to baseStep per frame.
						final int targetLimit = (int) ((long) (int) (((long) (bottom - baseY << 14) << 14) / (bottomY - baseY << 14)) * limit >> 14);
						if (limit + pendingShift < targetLimit)
							pendingShift = targetLimit - limit;
					}
					else if (limit != host.fixedOne)
					{
						// This grows the spacing back toward fixedOne by at most baseStep, but
						// never past the fitting ratio.
						pendingShift = host.baseStep;
						final int targetLimit = (int) ((long) (int) (((long) (bottom - baseY << 14) << 14) / (bottomY - baseY << 14)) * limit >> 14);
						if (limit + pendingShift > targetLimit)
							pendingShift = targetLimit - limit;
					}
				}
			}

			int rx = 0, ry = 0;
			int sw = 0, sh = 0;
			boolean hidden = false;
			int effectMode = animMode;
			// Held cards (from focus.column up) are drawn moved by (startX-insetX, startY-insetY).
			if (host.gameState.moving && slot == host.gameState.focus.row)
			{
				if (i >= host.gameState.focus.column)
				{
					sh = host.gameState.startX - host.gameState.insetX; rx = sh;
					sw = host.gameState.startY - host.gameState.insetY; ry = sw;
					if (animMode == 1 || animMode == 2) hidden = true;
					if (animMode == 4) effectMode = 2;
				}
				else
				{
					if (animMode == 3 || animMode == 4 || animMode == 5) hidden = true;
					if (i == host.gameState.focus.column - 1) sw = 1000;
				}
			}

			if (ax > -1000)
			{
				int shi = 0;
				// The next card still waits for its flight, so this one is drawn whole.
				if (host.gameState.animating && i < n - 1)
				{
					if (getItemAt(i + 1).rangeStart > 0)
						if (getItemAt(i + 1).rangeStart > host.gameState.moveStart) shi = 1000;
				}

				// force visibility for inactive cells
				int base = 0;
				if (card.isInactive() && draw.bold)
				{
					base = 1;
					// The item is set active just for this draw and restored below, so a stored
					// inactive item stays inactive.
					card.active = true;
				}

				if (draw.flag4Clear || card.active)
				{
					if (!hidden)
						host.handleCardDrag(card, baseX + originX + rx, baseY + originY + ry, nextCard, baseX + nx2 + sh + shi, baseY + ny2 + sw,
							!invert && mode == 2, effectMode);
				}

				if (base != 0) card.active = false;
			}
			originX = nx2;
			originY = ny2;
			i += flip ? -1 : 1;
		}
		return;
	}

	public final long computeSpan(final CardGame screen, final int slot, final PileLayout draw, final int count)
	{
		int x = 0, y = 0;
		for (int i = 0; i < count; i++)
		{
			final long span = screen.computeMoveSpan(this, slot, i);
			x += (int)(span >> 32);
			y += (int) ((long) (int) span * limit >> 14);
		}
		x = (x * (screen.cardWidth + screen.spacingX) + 8192) >> 14;
		y = (y * (screen.cardHeight + screen.spacingY) + 8192) >> 14;
		// The drawing origin and the summed offset are packed into one long, with x in the high 32
		// bits and y in the low 32 bits.
		return ((long)(draw.x + x) << 32) + ((draw.y + y) & 0xFFFFFFFFL);
	}

	public final void clear()
	{
		pendingShift = 0;
		items.removeAllElements();
	}

	public Pile()
	{
		items = new Vector();
		limit = 16384;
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
