// This class acts as a temporary screen for entering text
// with an on-screen keyboard.
final class KeyboardScreen extends Screen
{

	private CommandScreen listener;

	private MenuItem textItem;
	private StringBuffer text;
	private int style = 216;
	private int backCode;

	private int actionCode;
	private int mode;
	private int cursorPos;
	private int maxLength;

	private String allowedChars;
	private char separator;
	private long deadline;
	private int limit;
	private boolean cursorBlink;
	private int textX;
	private int textWidth;

	private boolean upperCase;
	private boolean symbolPage;
	private boolean nextUpperCase;
	private boolean nextSymbolPage;
	private int pointerX;
	private int pointerY;
	private boolean pointerDown;
	private boolean tapped;
	private boolean pendingCommit;
	private boolean pendingBackspace;

	private int originX;
	private int originY;
	private int keyWidth;
	private int keyHeight;
	private int fontHeight;
	private int orientation;

	// Only the label, the starting text and the allowed characters are
	// taken from the arguments; the other settings are fixed.
	public KeyboardScreen(gs60sol4 host,
						  CommandScreen listener,
						  String label,
						  String text,
						  int backCode,
						  int cursorPos,
						  int actionCode,
						  int mode,
						  int maxLength,
						  String allowedChars,
						  char separator,
						  int flags)
	{

		super(host);
		this.listener = listener;

		this.textItem = new MenuItem
			(null, label, 0, 0, 0,
			 style | 0x1000);

		this.text = new StringBuffer(6);
		this.text.append(text);

		this.backCode = 18;
		this.cursorPos = 0;
		this.actionCode = 13;

		this.mode = 2;
		this.maxLength = 6;
		this.allowedChars = allowedChars;
		this.separator = ';';

		this.deadline = host.time() - 1000 - 200 - 1;
		this.cursorBlink = false;
		this.limit = Integer.MAX_VALUE;

		enabled = true;
		this.textWidth = 0;
		this.upperCase = false;
		this.symbolPage = (style & 0x10) != 0;
		this.nextSymbolPage = this.symbolPage;
		this.nextUpperCase = false;
		this.pointerDown = false;
		this.tapped = false;
		this.pendingBackspace = false;
		this.pendingCommit = false;
		// Orientation starts as 1 on a portrait screen and 0 otherwise; the values 2 and 3 are
		// never set here.
		this.orientation = (host.screenWidth < host.screenHeight) ? 1 : 0;
	}


	public void keyPressed(int command)
	{
		// The keyboard does not consume keyboard events.
	}

	public void onKey(int command)
	{
		// Back and clear delete the last character if there is any
		// text.  With an empty text box the back code is passed on
		// to the listener instead.

		this.cursorBlink = false;

		// Command 12 becomes a backspace only while there is text; with empty text it matches
		// neither branch and is ignored.
		if (command == 12 && text.length() > 0)
			command = 2;

		if (command == 2 || command == 3)
		{
			if (this.text.length() > 0)
			{
				this.text.deleteCharAt(text.length() - 1);
				// Setting the deadline 1201 ms in the past marks it as already expired; the
				// constructor uses the same value.
				this.deadline = host.time() - 1000 - 200 - 1;
			}
			else
			{
				// A backCode of 0 turns Back on an empty box into a no-op; paint shows "Clr " in
				// that case for the same reason.
				if (backCode == 0)
					return;

				this.listener.backPressed = true;
				this.listener.handleCommand(backCode);
			}
		}
		else if (command == 1 ||
				 command == 4)
		{
			// Hand the text to the listener and then send it
			// the actionCode.

			listener.receiveText(this.listener.command, this.text);
			listener.handleCommand(this.actionCode);
			// The text and action code go to the listener first; the select sound is queued only
			// after that.
			host.soundPlayer.play(host.soundSelect, 50, 0L);
		}
	}

	public void onPaint()
	{
		final int gradientLight     = 0x4E4E4E;
		final int borderLit         = 0x737373;
		final int white             = 0xFFFFFF;
		final int borderDark        = 0x000000;

		final int gradientDark      = 0x1B1B1B;
		
		// Paint the keyboard screen.

		int textBoxHeight;
		int i, gap;

		switch (orientation) {
			case 0:
				host.fillGradientRows(0, 0, host.screenWidth, host.screenHeight, gradientLight, gradientDark);
				break;
			case 1:
				host.fillGradientColumns(0, 0, host.screenWidth, host.screenHeight, gradientDark, gradientLight);
				break;
			case 2:
				host.fillGradientRows(0, 0, host.screenWidth, host.screenHeight, gradientDark, gradientLight);
				break;
			default:
				host.fillGradientColumns(0, 0, host.screenWidth, host.screenHeight, gradientLight, gradientDark);
				break;
		}
		host.largeFont.selectClosestSlot(0x3C3C3C, white, orientation);
		host.setColor(white);
		int w = rotatedWidth(host.screenWidth, host.screenHeight);
		int h = rotatedHeight(host.screenWidth, host.screenHeight);

		fontHeight = host.font.height;
		textBoxHeight = 6 + fontHeight;
		// Ten key slots fill the width, with 3 pixels kept back; the remainder is split to centre
		// the rows. For example, w = 240 gives keyWidth = 23 and originX = 5.
		keyWidth = (w - 3) / 10;
		originX = (w - (keyWidth * 10)) >> 1;
		keyHeight = keyWidth + 1;
		// Shrink the keys until there is room for the label and text rows
		do
		{
			// The first pass tries keyHeight equal to keyWidth; each pass makes the keys one pixel
			// shorter until each of the three gaps above the keys is at least 5 pixels.
			--keyHeight;
			originY = h - (keyHeight * 4);
			// The space above the four key rows holds the label, the text box and three equal
			// gaps. For example, h = 200, keyHeight = 30 and a font height of 12 give originY = 80
			// and gap = (80 - 12 - 18) / 3 = 16.
			gap = (originY - fontHeight - textBoxHeight) / 3;
			if (gap < 5)
				continue;
			break;
		}
		while (true);
		host.drawText(textItem.description, mapX(w >> 1, gap, 0, 0), mapY(w >> 1, gap, 0, 0), 0x11 /*Anchor_CENTER_TOP*/);

		int textBoxY = fontHeight + (gap << 1);
		int cursorWidth = 1;
		String str = text.toString();
		int strX = 0;
		int strY = 2 + cursorWidth;
		int strLength = str.length() + 1;
		int strOffset = -1;
		int measuredWidth;
		// Drop leading characters until the rest fits in the box
		do
			textWidth = measuredWidth = host.measureSpan(str, ++strOffset, --strLength);
		while (textWidth > w - 6);
		// The text box is never narrower than a quarter of the screen width, even when the text is
		// empty.
		if (textWidth < w >> 2)
			textWidth = w >> 2;
		textX = (w - textWidth) >> 1;
		host.drawAlignedText(str, strOffset, strLength, mapX(strX + textX, textBoxY + strY, 0, 0), mapY(strX + textX, textBoxY + strY, 0, 0), 0x14 /*Anchor_LEFT_TOP*/);

		// cursorBlink flips on every paint, so with repaints every 100 ms the cursor shows on
		// every other frame.
		if (cursorBlink)
			host.fillRectRot(mapX(strX + textX + measuredWidth, textBoxY + strY, cursorWidth, fontHeight), mapY(strX + textX + measuredWidth, textBoxY + strY, cursorWidth, fontHeight), rotatedWidth(cursorWidth, fontHeight), rotatedHeight(cursorWidth, fontHeight));
		cursorBlink = !cursorBlink;

		drawBorder(mapX(textX - 3 - 2, textBoxY, textWidth - 1 + 12, textBoxHeight), mapY(textX - 3 - 2, textBoxY, textWidth - 1 + 12, textBoxHeight), rotatedWidth(textWidth - 1 + 12, textBoxHeight), rotatedHeight(textWidth - 1 + 12, textBoxHeight), 2, borderDark, borderLit);

		i = 0;
		if (symbolPage)
		{
			drawKey(0, i, 1, "1", TAP_TEXT);
			drawKey(2, i, 1, "2", TAP_TEXT);
			drawKey(4, i, 1, "3", TAP_TEXT);
			drawKey(6, i, 1, "4", TAP_TEXT);
			drawKey(8, i, 1, "5", TAP_TEXT);
			drawKey(10, i, 1, "6", TAP_TEXT);
			drawKey(12, i, 1, "7", TAP_TEXT);
			drawKey(14, i, 1, "8", TAP_TEXT);
			drawKey(16, i, 1, "9", TAP_TEXT);
			drawKey(18, i, 1, "0", TAP_TEXT);

			drawKey(4, ++i, 1, "@", TAP_TEXT);
			drawKey(6, i, 1, "&", TAP_TEXT);
			drawKey(8, i, 1, "%", TAP_TEXT);
			drawKey(10, i, 1, "?", TAP_TEXT);
			drawKey(12, i, 1, ".", TAP_TEXT);
			drawKey(14, i, 1, "=", TAP_TEXT);

			drawKey(5, ++i, 1, "_", TAP_TEXT);
			drawKey(7, i, 1, ":", TAP_TEXT);
			drawKey(9, i, 1, "/", TAP_TEXT);
			drawKey(11, i, 1, "-", TAP_TEXT);
			drawKey(13, i, 1, "+", TAP_TEXT);

			drawKey(4, ++i, 2, "ABC", (TAP_SHIFT));
			if (text.length() > 0 || backCode == 0)
				drawKey(12, i, 2, "Clr ", TAP_DELETE);
			else
				drawKey(12, i, 2, "Back", TAP_DELETE);
			drawKey(16, i, 2, "Done", TAP_COMMIT);
		}
		else
		{
			drawKey(0, i, 1, (upperCase ? "Q" : "q"), (TAP_TEXT));
			drawKey(2, i, 1, (upperCase ? "W" : "w"), (TAP_TEXT));
			drawKey(4, i, 1, (upperCase ? "E" : "e"), (TAP_TEXT));
			drawKey(6, i, 1, (upperCase ? "R" : "r"), (TAP_TEXT));
			drawKey(8, i, 1, (upperCase ? "T" : "t"), (TAP_TEXT));
			drawKey(10, i, 1, (upperCase ? "Y" : "y"), (TAP_TEXT));
			drawKey(12, i, 1, (upperCase ? "U" : "u"), (TAP_TEXT));
			drawKey(14, i, 1, (upperCase ? "I" : "i"), (TAP_TEXT));
			drawKey(16, i, 1, (upperCase ? "O" : "o"), (TAP_TEXT));
			drawKey(18, i, 1, (upperCase ? "P" : "p"), (TAP_TEXT));

			drawKey(1, ++i, 1, (upperCase ? "A" : "a"), (TAP_TEXT));
			drawKey(3, i, 1, (upperCase ? "S" : "s"), (TAP_TEXT));
			drawKey(5, i, 1, (upperCase ? "D" : "d"), (TAP_TEXT));
			drawKey(7, i, 1, (upperCase ? "F" : "f"), (TAP_TEXT));
			drawKey(9, i, 1, (upperCase ? "G" : "g"), (TAP_TEXT));
			drawKey(11, i, 1, (upperCase ? "H" : "h"), (TAP_TEXT));
			drawKey(13, i, 1, (upperCase ? "J" : "j"), (TAP_TEXT));
			drawKey(15, i, 1, (upperCase ? "K" : "k"), (TAP_TEXT));
			drawKey(17, i, 1, (upperCase ? "L" : "l"), (TAP_TEXT));

			drawKey(3, ++i, 1, (upperCase ? "Z" : "z"), (TAP_TEXT));
			drawKey(5, i, 1, (upperCase ? "X" : "x"), (TAP_TEXT));
			drawKey(7, i, 1, (upperCase ? "C" : "c"), (TAP_TEXT));
			drawKey(9, i, 1, (upperCase ? "V" : "v"), (TAP_TEXT));
			drawKey(11, i, 1, (upperCase ? "B" : "b"), (TAP_TEXT));
			drawKey(13, i, 1, (upperCase ? "N" : "n"), (TAP_TEXT));
			drawKey(15, i, 1, (upperCase ? "M" : "m"), (TAP_TEXT));

			drawKey(0, ++i, 2, "aA", TAP_UPCASE);
			drawKey(4, i, 2, "@123", (TAP_SHIFT));
			drawKey(8, i, 2, "Space", TAP_SPACE);
			if (text.length() > 0 || backCode == 0)
				drawKey(12, i, 2, "Clr ", TAP_DELETE);
			else
				drawKey(12, i, 2, "Back", TAP_DELETE);

			drawKey(16, i, 2, "Done", TAP_COMMIT);
		}

		// Shift and case changes take effect only here, after every key has been drawn, so all
		// keys in one frame use the same page and case.
		upperCase = nextUpperCase;
		symbolPage = nextSymbolPage;

		// If we have a deferred command (from pressing a button that
		// may end up switching screens) then do it now.

		if (pendingBackspace)
		{
			pendingBackspace = false;
			onKey(2);
		}
		if (pendingCommit)
		{
			pendingCommit = false;
			onKey(1);
		}

		// A tap is consumed by one paint even if no key was hit, so a tap outside the keys does
		// nothing.
		tapped = false;
		host.scheduleFrame(100L, true);
	}

	private void drawBorder(int x, int y, int w, int h, int thickness, int topLeftColor, int bottomRightColor) {
		for (int i = 0; i < 2; ++i) {
			host.setColor(topLeftColor);
			host.fillRectRot(x, y + i, w - i, 1);
			host.fillRectRot(x + i, y, 1, h - i - 1);
			host.setColor(bottomRightColor);
			host.fillRectRot(x + i, y + h - i - 1, w - i - 1, 1);
			host.fillRectRot(x + w - i - 1, y + i, 1, h - i);
		}
	}

	private void drawKey(int column, int row, int span, String label, int action)
	{
		final int white          = 0xFFFFFF;
		final int borderLit      = 0x737373;
		final int borderDark     = 0x000000;
		// Column positions are in half-key units, so odd column values shift a row by half a key; span
		// is the width in whole keys.
		int keyX = originX + ((column * keyWidth) >> 1);
		int keyW = (span * keyWidth) - 3;
		int keyY = originY + (row * keyHeight);
		int keyH = keyHeight - 3;
		int x = mapX(keyX, keyY, keyW, keyH);
		int y = mapY(keyX, keyY, keyW, keyH);
		int w = rotatedWidth(keyW, keyH);
		int h = rotatedHeight(keyW, keyH);

		// The hit test compares the pointer with the mapped, rotated screen rectangle, so it
		// matches what was drawn in any orientation.
		boolean pressed = ((pointerDown || tapped) &&
						   pointerX >= x && pointerX < (x + w) &&
						   pointerY >= y && pointerY < (y + h));

		drawBorder(x, y, w, h, 2, pressed ? borderLit : borderDark, pressed ? borderDark : borderLit);

		int labelX = keyX + (keyW >> 1);
		int labelY = keyY + ((keyHeight - fontHeight) >> 1);
		host.drawText(label, mapX(labelX, labelY, 0, 0), mapY(labelX, labelY, 0, 0), 0x11 /*Anchor_CENTER_TOP*/);

		// If a key is tapped then we take action right away based on
		// what key was tapped, and then we immediately unpress it.

		if (pressed) {	
			host.setColor(white);
			if (tapped) {
				tapped = false;
				if ((action & TAP_SPACE) != 0) {
					// Space is rewritten into an ordinary text key so that it goes through the
					// same length, separator and allowedChars checks.
					label = " ";
					action = TAP_TEXT;
				}
				// The tap stays allowed only while the text is shorter than maxLength (fixed at
				// 6), the separator character is refused, and the character is added only if
				// allowedChars contains it; an empty allowedChars therefore blocks every key.
				if (this.text.length() < this.maxLength &&
					(action & TAP_TEXT) != 0) {
					char ch = label.charAt(0);
					if (this.text.length() < this.maxLength &&
						ch != this.separator) {
						for (int i = this.allowedChars.length() - 1; i >= 0; --i) {
							if (ch == this.allowedChars.charAt(i)) {
								this.text.append(ch);
								break;
							}
						}
					}
				}
				if ((action & TAP_SHIFT) != 0)
					nextSymbolPage = !nextSymbolPage;
				if ((action & TAP_UPCASE) != 0)
					nextUpperCase = !nextUpperCase;

				// Commit and delete are treated slightly differently.
				// We simulate the matching command.  However, since the
				// listener may switch screens, we defer the actual call
				// until the end of onPaint().
				if ((action & TAP_COMMIT) != 0)
					pendingCommit = true;
				if ((action & TAP_DELETE) != 0)
					pendingBackspace = true;
			}
		}
	}

	public void onPointer(int code)
	{
		// Receive a pointer event and record it so that the
		// keyboard can be updated at some later point.
		pointerX = host.pointerX;
		pointerY = host.pointerY;
		// Code 2 ends a press: it counts as a tap only if the host still reports the pointer as
		// pressed, and the key is drawn as released afterwards.
		if (code == 2) {
			if (host.tapping) {
				tapped = true;
			}
			pointerDown = false;
		} else {
			if (host.tapping) {
				pointerDown = true;
			} else {
				pointerDown = false;
			}
		}
	}

	// Rotate the keyboard according to the orientation
	private int rotatedWidth(int w, int h) {
		switch (orientation) {
			case 0:
			case 2:
				return w;
			default:
				return h;
		}
	}
	private int rotatedHeight(int w, int h) {
		switch (orientation) {
			case 0:
			case 2:
				return h;
			default:
				return w;
		}
	}
	/**
	 * These map a w x h rectangle from keyboard coordinates to screen coordinates. Orientation 2
	 * mirrors both axes, 1 and 3 swap them, and any unknown value is treated as 0.
	 */
	private int mapX(int x, int y, int w, int h) {
		switch (orientation) {
			case 0:
			default:
				return x;
			case 1:
				return host.screenWidth - y - h;
			case 2:
				return host.screenWidth - x - w;
			case 3:
				return y;
		}
	}
	private int mapY(int x, int y, int w, int h) {
		switch (orientation) {
			case 0:
			default:
				return y;
			case 1:
				return x;
			case 2:
				return host.screenHeight - y - h;
			case 3:
				return host.screenHeight - x - w;
		}
	}

	// Key actions while tapping
	//   TAP_TEXT   - pressing the key puts its corresponding character
	//   TAP_SHIFT  - pressing the key switches to symbol page
	//   TAP_UPCASE - pressing the key switches case
	//   TAP_DELETE - pressing the key does a backspace
	//   TAP_COMMIT - pressing the key exits keyboard input mode
	//   TAP_SPACE  - pressing the key inserts a single space
	private static final int TAP_TEXT   = 1;
	private static final int TAP_SHIFT  = 8;
	private static final int TAP_UPCASE = 4;
	private static final int TAP_DELETE = 32;
	private static final int TAP_COMMIT = 16;
	private static final int TAP_SPACE  = 2;

}
