/**
 * Shows a paged text box that lives in game.messageBoxes and is removed from index 0 of that list
 * when dismissed or timed out. The first paint call sizes the box from the screen, measures how
 * the text breaks into pages (recording each page start in pageOffsets) and picks the text style.
 * Later paints apply scroll requests, then draw the frame, the current page and the page
 * indicators. handleKey only records scroll requests in scrollUp and scrollDown, which the next
 * paint consumes, and it ignores keys until paint has set startTime.
 */
final class MessageBox
{
	private gs60sol4 game;
	private String text;
	/**
	 * When true, keys never dismiss the box, though paging still works.
	 */
	private boolean locked;
	/**
	 * Auto-close delay measured against game.time(); zero turns the close in paint off.
	 */
	private long timeout;
	private int textStyle;
	private GlyphFont font;
	// Time at which the menu was first painted.
	public long startTime;
	public int result;
	private boolean scrollUp;
	private boolean scrollDown;
	// Text offset at which each page starts; a negative entry ends the list.
	private int[] pageOffsets;
	/**
	 * Sum of game.wrapCount over all pages in the last measurePages run; a nonzero total makes
	 * paint widen the box and measure again.
	 */
	private int overflowTotal;
	/**
	 * Sum of game.lineCount over all pages; more than 3 selects style 20, otherwise 17.
	 */
	private int lineTotal;
	private int pageCount;
	/**
	 * Current page index, -1 until the first paint, which uses the negative value as its cue to
	 * lay out.
	 */
	private int page;
	/**
	 * Set once the text needs more than one page; layoutPage then takes 6 more pixels off the text
	 * width.
	 */
	private boolean scrollable;
	private int scrollBarY;
	private int scrollBarHeight;
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	private int textColor;
	private int highlightColor;
	private int shadowColor;
	private int backgroundColor;
	private int altTextColor;
	private int altBorderColor;
	private int scrollTrackColor;
	private int scrollBarColor;
	private int options;

	public MessageBox( gs60sol4 p_Parent, String p_Text, int p_Style, boolean p_Locked, long p_Timeout )
	{
		pageOffsets = new int[128];
		game = p_Parent;
		text = p_Text;
		result = 0;
		locked = p_Locked;
		timeout = p_Timeout;
		startTime = 0;
		pageOffsets[0] = 0;
		page = -1;
		scrollUp = false;
		scrollDown = false;
		// Placeholder style; the first paint picks 17 or 20 from the line count.
		textStyle = 0x2badbaba;
		options = 0;
		textColor = 0x00ffffff;
		highlightColor = 8501478;
		shadowColor = 1656171;
		backgroundColor = 1184274;
		altBorderColor = 11842740;
		altTextColor = 0x00ffffff;
		scrollBarColor = 0x00ffffff;
		scrollTrackColor = 11842740;
		font = game.font;
	}

	public final int handleKey( int p_Key )
	{
		// Keys pressed before the first paint, or within 100 time units after it, do nothing and
		// return 0.
		if( startTime != 0 && game.time() - startTime >= 100 )
		{
			game.messagesChanged = true;
			// 53 becomes 1, 56 becomes 11 and then 1 at the later check, and 50 becomes 10, so 53
			// and 56 act as key 1 and 50 as key 10.
			if( p_Key == 53 )
				p_Key = 1;

			if( p_Key == 56 )
				p_Key = 11;

			if( p_Key == 50 )
				p_Key = 10;

			if( p_Key == 11 )
				p_Key = 1;
			// Key 10 always requests a page back, and paint ignores it on page 0; keys 1 and 4
			// page forward while pages remain and on the last page fall through to dismissal.
			if( p_Key == 10 )
				scrollUp = true;
			else if( page < pageCount - 1 && ( p_Key == 1 || p_Key == 4 ) )
				scrollDown = true;
			else if( !locked && ( p_Key == 1 || p_Key == 2 || p_Key == 4 || p_Key == 3 ) )
			{
				game.messagesChanged = true;
				game.messageBoxes.removeElementAt( 0 );
				if( ( p_Key == 2 || p_Key == 3 ) && game.messageBoxes.size() != 0 )
					game.messageBoxes.firstElement();
				return 1;
			}
		}
		return 0;
	}

	private void layoutPage( int p_Page, boolean p_Draw, boolean p_Measure )
	{
		// Text width is the box minus 3 pixels per side, e.g. boxWidth 224 gives 218, or 212 when
		// scrollable.
		int var_Width;
		var_Width = boxWidth - 6;
		if( scrollable )
			var_Width -= 6;
		game.wrapPending = true;
		// The end offset of page p_Page is stored as the start of the next page. Style 17 starts
		// text at mid-width, so it is drawn centred. When measuring, -1 is passed in place of the
		// start offset.
		pageOffsets[p_Page + 1] = game.layoutText( p_Draw, text, 0 + boxX + 3 + ( textStyle == 17 ? var_Width >> 1 : 0 ), 0 + boxY + 3, var_Width, boxHeight - 6, 0, 0, 4, 0, textStyle, p_Measure ? -1 : pageOffsets[p_Page] );
	}

	/**
	 * This lays out every page without drawing. It stops when layoutText returns a negative offset,
	 * leaving pageCount as the number of pages. The offset table has 128 slots, so at most 127
	 * pages fit.
	 */
	private void measurePages()
	{
		// Totals restart because paint can call this up to three times at different widths, and
		// page breaks depend on width.
		overflowTotal = 0;
		pageCount = 0;
		lineTotal = 0;
		do
		{
			// The post-increment makes layoutPage(0) write pageOffsets[1], and the loop test then
			// reads that just-written end offset.
			layoutPage( pageCount++, false, false );
			overflowTotal += game.wrapCount;
			lineTotal += game.lineCount;
		}
		while( pageOffsets[pageCount] >= 0 );
	}

	public final void paint()
	{
		game.messagesChanged = false;
		font.selectClosestSlot( backgroundColor, textColor, 0 );
		// page is negative only on the first call, so sizing and measuring run once per box.
		if( page < 0 )
		{
			startTime = game.time();  // Set menu start time.
			game.transition = 4;
			page = 0;
			scrollable = false;
			// Default margins are a thirtieth of the width and a sixteenth of the height; a
			// 240×320 screen gives boxX 8, boxWidth 224, boxY 20, boxHeight 280.
			boxX = game.screenWidth / 30;
			boxY = game.screenHeight / 16;
			boxWidth = game.screenWidth - 2 * ( game.screenWidth / 30 );
			boxHeight = game.screenHeight - 2 * ( game.screenHeight / 16 );
			measurePages();
			// If the layout reported wraps, the side margins shrink to 3 pixels and pages are
			// measured again at the wider width.
			if( overflowTotal > 0 )
			{
				boxX = 3;
				boxWidth = game.screenWidth - 6;
				measurePages();
			}
			// With several pages the indicators take width, so measurement runs again at the
			// narrower width.
			if( pageCount > 1 )
			{
				scrollable = true;
				scrollBarY = boxY + 2;
				scrollBarHeight = boxHeight - 4;
				measurePages();
			}
			else
			{
				// A measuring pass leaves the text height in pageOffsets[1]; the box shrinks to it
				// plus 6 and is centred, e.g. height 40 on a 320 screen gives boxHeight 46 and
				// boxY 137.
				layoutPage( 0, false, true );
				boxHeight = pageOffsets[0 + 1] + 6;
				boxY = game.screenHeight - boxHeight >> 1;
			}
			// Measurement above ran with the initial style value; the style used for drawing is
			// only chosen here, from lineTotal.
			if( textStyle == 0x2badbaba )
				textStyle = lineTotal > 3 ? 20 : 17;
		}
		else
		{
			// Requests are clamped to 0..pageCount-1 and cleared, so each accepted key moves at
			// most one page.
			if( scrollUp )
			{
				if( page > 0 )
					page--;
				scrollUp = false;
			}
			if( scrollDown )
			{
				if( page < pageCount - 1 )
					page++;
				scrollDown = false;
			}
		}
		if( game.time() - startTime >= 0 )
		{
			int var_x;
			var_x = 0 + boxX;
			int var_y = 0 + boxY;
			// Order matters: a two-pixel black shadow down-right, then the background, then
			// two-pixel highlight strips on top and left and shadowColor strips on bottom and
			// right.
			game.setColor( 0 );
			for( int var_n = 0; var_n < 2; var_n++ )
			{
				game.fillRectRot( var_x + boxWidth + var_n, var_y + 1 + var_n, 1, boxHeight );
				game.fillRectRot( var_x + 1 + var_n, var_y + boxHeight + var_n, boxWidth, 1 );
			}
			game.setColor( backgroundColor );
			game.fillRectRot( var_x, var_y, boxWidth, boxHeight );
			game.setColor( highlightColor );
			for( int var_n = 0; var_n < 2; var_n++ )
			{
				game.fillRectRot( var_x + var_n, var_y + var_n, boxWidth - ( var_n << 1 ), 1 );
				game.fillRectRot( var_x + var_n, var_y + var_n, 1, boxHeight - ( var_n << 1 ) );
			}
			game.setColor( shadowColor );
			for( int var_n = 0; var_n < 2; var_n++ )
			{
				game.fillRectRot( var_x + 1 + var_n, var_y + boxHeight - 1 - var_n, boxWidth - 1 - ( var_n << 1 ), 1 );
				game.fillRectRot( var_x + boxWidth - 1 - var_n, var_y + 1 + var_n, 1, boxHeight - 1 - ( var_n << 1 ) );
			}
			font.selectClosestSlot( backgroundColor, textColor, 0 );
			layoutPage( page, true, false );
			// scrollBarY and scrollBarHeight are only set for multi-page text.
			game.drawScrollIndicators( pageCount, page, 1, 0 + ( game.screenWidth >> 1 ), 0 + scrollBarY, scrollBarHeight, scrollBarColor, 0 );
			// On timeout element 0 is removed, but this frame's drawing has already finished.
			if( timeout != 0 && game.time() - startTime > timeout )
			{
				game.messagesChanged = true;
				game.messageBoxes.removeElementAt( 0 );
			}
		}
		game.addRect( 0, 0, game.screenWidth, game.screenHeight, 1, 24 );
	}
}
