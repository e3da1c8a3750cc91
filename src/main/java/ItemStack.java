import java.util.Vector;

final class ItemStack
{
	public int limit;
	public Vector items;
	
	private int pendingShift;
	public int mode;

	public final void addCopies(int count, final CellInfo template)
	{
		while (count-- > 0)
		{
			final CellInfo card = new CellInfo(template.pack());
			items.addElement(card);
		}
	}

	public final void paintChain(final gs60sol4 host, final int slot, final DrawParams draw, final int baseX, final int baseY, final int animMode, final boolean flip, final boolean invert)
	{
		if (!draw.showBorder && !host.state.active) return;
		// The shift from the previous pass is applied only on a mode 0 pass, and then limit is
		// capped at maxLimit.
		if (animMode == 0 && pendingShift != 0) { limit += pendingShift; pendingShift = 0; }
		if (limit > host.maxLimit) limit = host.maxLimit;
		int ax = 0, ay = 0;
		// Positions are in 1/1000 steps and are scaled by a Q14 factor with +8192 rounding. With
		// ax=0 this gives 0.
		int originX = (ax * (host.state.scaleX + host.state.padX) + 8192) >> 14;
		int originY = (ay * (host.state.scaleY + host.state.padY) + 8192) >> 14;
		final boolean dragging = host.state.isDragging() && host.state.dragIndex == slot;
		// When dragging several items from this slot, nothing is drawn here.
		if (dragging && host.state.dragCount > 1) return;

		// slot glyph under the pile
		if ((isEmpty() || (dragging && items.size() == 1) ||
			(host.state.active && (getItem(0).isInRange(host.state) || getItem(0).isBehind(host.state))) ||
			(host.state.highlighted && host.state.focus.index == slot)) &&
			(draw.centered || (mode == 1 && !invert && (!host.state.highlighted || host.state.focus.index != slot))))
		{
			if (animMode == 0)
				host.drawGlyph(baseX + originX, baseY + originY, draw.character, invert || mode != 1);
		}
		if (isEmpty()) return;
		if (animMode == 0) return;

		int n = items.size();
		int passes = -1;
		if (dragging)
		{
			// Items being dragged off are dropped from the end. Over their own slot, the last one
			// is marked as the pass.
			if (host.state.hoverIndex != host.state.dragIndex) n -= host.state.dragCount;
			else passes = n - 1;
		}

		int i = flip ? n - 1 : 0;
		final int end = flip ? -1 : n;
		while (i != end)
		{
			final CellInfo card = getItemAt(i);
			CellInfo nextCard = null;

			int nx2, ny2;
			if (i != n - 1)
			{
				nextCard = getItemAt(i + 1);
				final long span = host.state.computeMoveSpan(this, slot, i);
				ax += (int)(span >> 32);
				ay += (int) span;
				nx2 = (ax * (host.state.scaleX + host.state.padX) + 8192) >> 14;
				ny2 = (ay * (host.state.scaleY + host.state.padY) + 8192) >> 14;
			}
			else
			{
				// last card: may also rescale the spacing so the pile fits the view
				nx2 = originX + 1000; ny2 = originY;
				int bottom = host.viewBottom - host.state.scaleY;
				final int bottomY = baseY + ((ay * (host.state.scaleY + host.state.padY) + 8192) >> 14) + host.layout.margin;
				if (bottomY > bottom && !host.scrolling && host.autoScroll)
				{
					host.adjustView();
					bottom = host.viewBottom - host.state.scaleY;
				}
				if (animMode == 4 && bottomY != bottom && bottomY != baseY)
				{
					if (bottomY > bottom)
					{
						pendingShift = -host.scrollStep;
						// This is the Q14 ratio of the available height to the used height, times
						// limit, so the spacing shrinks until the pile fits. The shrink is capped
						// to scrollStep per frame.
						final int targetLimit = (int) ((long) (int) (((long) (bottom - baseY << 14) << 14) / (bottomY - baseY << 14)) * limit >> 14);
						if (limit + pendingShift < targetLimit)
							pendingShift = targetLimit - limit;
					}
					else if (limit != host.maxLimit)
					{
						// This grows the spacing back toward maxLimit by at most scrollStep, but
						// never past the fitting ratio.
						pendingShift = host.scrollStep;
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
			if (host.state.hasHint && slot == host.state.focus.index)
			{
				if (i >= host.state.hiddenStart)
				{
					sh = host.state.startX - host.state.insetX; rx = sh;
					sw = host.state.startY - host.state.insetY - host.offsetAdjust; ry = sw;
					if (animMode == 1 || animMode == 2) hidden = true;
					if (animMode == 4) effectMode = 2;
				}
				else
				{
					if (animMode == 3 || animMode == 4 || animMode == 5) hidden = true;
					if (i == host.state.hiddenStart - 1) sw = 1000;
				}
			}

			if (ax > -1000)
			{
				if (i == passes - 1) nx2 = originX + 1000;

				int shi = 0;
				if (host.state.active && i < n - 1)
				{
					if (getItemAt(i + 1).rangeStart > 0)
						if (getItemAt(i + 1).rangeStart > host.state.minShift) shi = 1000;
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

				if (draw.noShadow || card.active)
				{
					if (i != passes && !hidden)
						host.drawChain(card, baseX + originX + rx, baseY + originY + ry, nextCard, baseX + nx2 + sh + shi, baseY + ny2 + sw,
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

	public final long computeSpan(final BaseScreen screen, final int slot, final DrawParams draw, final int count)
	{
		int x = 0, y = 0;
		for (int i = 0; i < count; i++)
		{
			final long span = screen.computeMoveSpan(this, slot, i);
			x += (int)(span >> 32);
			y += (int) span;
		}
		x = (x * (screen.scaleX + screen.padX) + 8192) >> 14;
		y = (y * (screen.scaleY + screen.padY) + 8192) >> 14;
		// The drawing origin and the summed offset are packed into one long, with x in the high 32
		// bits and y in the low 32 bits.
		return ((long)(draw.x + x) << 32) + (draw.y + y);
	}

	public final void clear()
	{
		pendingShift = 0;
		items.removeAllElements();
	}

	public ItemStack()
	{
		items = new Vector();
		limit = 16384;
		mode = 0;
		clear();
	}

	public final boolean isEmpty() { return items.size() == 0; }
	public final CellInfo getItem(final int i) { return (CellInfo) items.elementAt(i); }
	public final CellInfo getItemAt(final int i) { return (CellInfo) items.elementAt(i); }
	/**
	 * Moves every item from index threshold onward into dest, keeping their order.
	 */
	public final void transferTail(final int threshold, ItemStack dest) { while (items.size() > threshold) { final CellInfo card = (CellInfo) items.elementAt(threshold); items.removeElementAt(threshold); dest.items.addElement(card); } }
}
