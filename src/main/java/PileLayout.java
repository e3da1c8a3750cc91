/**
 * Holds where a pile sits on the table and how it is shown, decoded once from a flag word and two
 * coordinates; label fields start zeroed.
 */
final class PileLayout
{
	public int x;
	public int y;
	public char symbol;
	public boolean shown;
	public boolean flag1Set;
	public boolean flag2Set;
	public boolean showsFaceDown;
	public boolean showsEmptyPlace;
	public boolean revealsFaceDown;
	public boolean hasDirection;
	public boolean flag256Set;
	public boolean flag512Set;
	public int direction;
	public int labelLine;
	public int labelColumn;
	public int labelHAlign;
	public boolean labelShown;
	public int labelDx;
	public int padX;
	public int labelDy;
	public int labelVAlign;
	public int labelX;
	public int labelY;

	public PileLayout( int p_Flags, int p_X, int p_Y )
	{
		// Values below 0x2badbaba are thousandths and get stored as 14-bit fixed point.
		x = p_X < 0x2badbaba ? ( p_X << 14 ) / 1000 : p_X;
		// For x and y alike, 1000 becomes (1000 << 14) / 1000 = 16384, and 2500 becomes 40960.
		y = p_Y < 0x2badbaba ? ( p_Y << 14 ) / 1000 : p_Y;
		// Bits 4, 8 and 16 are inverted: a set bit turns showsFaceDown, shown and showsEmptyPlace
		// off.
		flag1Set = ( p_Flags & 1 ) != 0;
		flag2Set = ( p_Flags & 2 ) != 0;
		showsFaceDown = ( p_Flags & 4 ) == 0;
		shown = ( p_Flags & 8 ) == 0;
		showsEmptyPlace = ( p_Flags & 16 ) == 0;
		revealsFaceDown = ( p_Flags & 32 ) != 0;
		// Bits 64 and 128 both mark a direction; 64 is tested last, so with both set direction
		// ends as 1. Flags 66 give flag2Set and direction 1.
		hasDirection = ( p_Flags & 192 ) != 0;
		flag256Set = ( p_Flags & 256 ) != 0;
		flag512Set = ( p_Flags & 512 ) != 0;
		direction = 0;
		if( ( p_Flags & 128 ) != 0 )
			direction = -1;
		if( ( p_Flags & 64 ) != 0 )
			direction = 1;
		symbol = ' ';
		labelHAlign = 0;
		labelLine = 0;
		labelColumn = 0;
		labelShown = false;
		labelX = 0;
		labelY = 0;
		labelDx = 0;
		padX = 0;
		labelDy = 0;
		// A labelVAlign of -1 puts the label above by default.
		labelVAlign = -1;
	}

	/**
	 * Uses the constructor's conversion, so positions from relayout land in the same units.
	 */
	public final void setPosition( int p_X, int p_Y )
	{
		x = p_X < 0x2badbaba ? ( p_X << 14 ) / 1000 : p_X;
		y = p_Y < 0x2badbaba ? ( p_Y << 14 ) / 1000 : p_Y;
	}
}
