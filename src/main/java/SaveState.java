final class SaveState
{
	private short checksum;
	private short size;

	private byte[] data;

	public boolean valid;

	public SaveState(final gs60sol4 host, final Board board)
	{
		if (board == null) return;

		size = (short) board.countCells();

		// The buffer holds countCells bytes. restoreTo reads a count byte per stack followed by
		// that many item bytes, then the counters, extra and flag.
		data = new byte[board.countCells()];
		board.copyTo(data);

		if (data == null) return;
		updateChecksum();
		valid = false;
	}

	public final int writeTo(final byte[] target, int offset)
	{
		try
		{
			for (int i = 0; i < size; i++)
				target[offset++] = data[i];
			// One valid byte follows the data, so each record takes size+1 bytes.
			target[offset++] = (byte)(valid ? 1 : 0);
		}
		catch (final Exception ex) {}
		return offset;
	}

	public final int readFrom(final byte[] source, int offset)
	{
		try
		{
			for (int i = 0; i < size; i++)
				data[i] = source[offset++];
			valid = source[offset++] != 0;
		}
		catch (final Exception ex) {}
		// The checksum is recomputed even after a partial read, and it wraps in the short.
		updateChecksum();
		return offset;
	}

	public final void storeFrom(final Board board)
	{
		board.copyTo(data);
		updateChecksum();
	}

	public final void restoreTo(final Board board)
	{
		int offset = 0;
		for (int i = 0; i < board.stackCount; i++)
		{
			// Counts are signed bytes, so a value of 128 or more reads as negative and adds no
			// items.
			int n = data[offset++];
			board.stacks[i].clear();
			for (int j = 0; j < n; j++)
			{
				Card card = new Card(data[offset++]);
				board.stacks[i].addCopies(1, card);
			}
		}

		for (int i = 0; i < board.counterCount; i++)
			board.counters[i] = data[offset++];
		board.extra = data[offset++];
		board.flag = data[offset];
	}

	private void updateChecksum()
	{
		checksum = 0;
		for (int i = 0; i < size; i++)
			checksum += (i + 1) * data[i];
	}
}
