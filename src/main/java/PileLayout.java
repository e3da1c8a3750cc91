final class PileLayout
{
	public int x;
	public int y;
	public char ch;
	public boolean flag8Clear;
	public boolean flag1Set;
	public boolean flag2Set;
	public boolean flag4Clear;
	public boolean flag16Clear;
	public boolean bold;
	public boolean hasDirection;
	public boolean flag256Set;
	public boolean flag512Set;
	public int direction;
	public int line;
	public int col;
	public int alignment;
	public boolean enabled;
	public int spacing;
	public int padX;
	public int padY;
	public int maxWidth;
	public int offsetX;
	public int offsetY;

	public PileLayout( int p_Flags, int p_X, int p_Y )
	{
		// Values below 0x2badbaba are thousandths and get stored as 14-bit fixed point.
		x = p_X < 0x2badbaba ? ( p_X << 14 ) / 1000 : p_X;
		y = p_Y < 0x2badbaba ? ( p_Y << 14 ) / 1000 : p_Y;
		flag1Set = ( p_Flags & 1 ) != 0;
		flag2Set = ( p_Flags & 2 ) != 0;
		flag4Clear = ( p_Flags & 4 ) == 0;
		flag8Clear = ( p_Flags & 8 ) == 0;
		flag16Clear = ( p_Flags & 16 ) == 0;
		bold = ( p_Flags & 32 ) != 0;
		hasDirection = ( p_Flags & 192 ) != 0;
		flag256Set = ( p_Flags & 256 ) != 0;
		flag512Set = ( p_Flags & 512 ) != 0;
		direction = 0;
		// When both 128 and 64 are set, 64 is checked last and wins, giving direction 1.
		if( ( p_Flags & 128 ) != 0 )
			direction = -1;
		if( ( p_Flags & 64 ) != 0 )
			direction = 1;
		ch = ' ';
		alignment = 0;
		line = 0;
		col = 0;
		enabled = false;
		offsetX = 0;
		offsetY = 0;
		spacing = 0;
		padX = 0;
		padY = 0;
		// A maxWidth of -1 leaves the width unlimited by default.
		maxWidth = -1;
	}

	public final void setPosition( int p_X, int p_Y )
	{
		x = p_X < 0x2badbaba ? ( p_X << 14 ) / 1000 : p_X;
		y = p_Y < 0x2badbaba ? ( p_Y << 14 ) / 1000 : p_Y;
	}
}
