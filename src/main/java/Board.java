/**
 * A table of piles: the deal template a game builds in its constructor (how many cards of which
 * face go to each pile) and, in the same shape, the live table of a running game. SaveState keeps
 * it as bytes for the save and for undo.
 */
final class Board
{
	public int stackCount;
	public Pile[] stacks;
	public int counterCount;
	public byte[] counters;
	public byte extra;
	public byte flag;

	public Board( int p_Stacks, int p_Extras, int p_Decks )
	{
		stackCount = p_Stacks;
		stacks = new Pile[stackCount];
		for( int i = 0; i < stackCount; i++ )
			stacks[i] = new Pile();
		counterCount = p_Extras;
		counters = new byte[counterCount];
		extra = 0;
		flag = 0;
	}

	/**
	 * Adds p_Count copies of p_Card to pile p_Pile.
	 */
	public final void add( int p_Pile, int p_Count, Card p_Card )
	{
		stacks[p_Pile].addCopies( p_Count, p_Card );
	}

	public final void setCounter( int p_Index, int p_Value )
	{
		counters[p_Index] = (byte)p_Value;
	}

	/**
	 * The byte size of copyTo's output: a count byte per pile, a byte per card, the counters, then
	 * extra and flag.
	 */
	public final int countCells()
	{
		int n = stackCount + counterCount + 2;
		for( int i = 0; i < stackCount; i++ )
			n += stacks[i].items.size();
		return n;
	}

	/**
	 * Writes the table in the layout SaveState.restoreTo reads back.
	 */
	public final void copyTo( byte[] p_Data )
	{
		int offset = 0;
		for( int i = 0; i < stackCount; i++ )
		{
			int n = stacks[i].items.size();
			p_Data[offset++] = (byte)n;
			for( int j = 0; j < n; j++ )
				p_Data[offset++] = stacks[i].getItem( j ).pack();
		}
		for( int i = 0; i < counterCount; i++ )
			p_Data[offset++] = counters[i];
		p_Data[offset++] = extra;
		p_Data[offset] = flag;
	}
}
