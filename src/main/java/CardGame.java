/**
 * The running card game: the base of the sixteen games. It holds the deck and the piles, deals,
 * moves and animates cards, takes the player's keys and pointer, keeps score, time and undo, and
 * saves the deal. Each game supplies its rules through the hooks below.
 *
 * Hook results: 132 not applicable, 128 refused, 64 moved, 32 picked up, +2 a card scored or
 * left the table, +4 stock action (68), +8 the game is now lost (72). The status hook returns 0,
 * 8 (lost) or 16 (won); other bits may ride along (TriPeaks reports a win as 82), so the base
 * tests the bits. A move is any result without bit 128 that has 64, 4 or 2 set (PokerSquares
 * returns 2 alone when a card completes a row and a column at once).
 */
abstract class CardGame
{
	public gs60sol4 game;
	public TableLayout tableLayout;
	public Board dealTemplate;
	public Board table;
	public byte[] options;
	public int stockIndex;
	public int deckPile;
	public int dealPile;
	public boolean ready;
	public boolean won;
	public boolean gameOver;
	public boolean movedHome;
	public int fanStep;
	public int narrowFanStep;
	public int gameIndex;
	public int titleIndex;
	public int rulesIndex;
	public int backCode;
	public int flags;
	public int cardWidth;
	public int cardHeight;
	public int spacingX;
	public int spacingY;
	public int centerX;
	public int centerY;
	public boolean largeScreen;
	public boolean animating;
	public boolean holding;
	public boolean allLanded;
	public int clock;
	public int moveCount;
	public int undoCount;
	public boolean onOpen;
	public int dealNumber;
	public int cursorTarget;
	public boolean isAnimating;
	public boolean canInput;
	public boolean messageAfterLanding;
	public boolean heldByKeys;
	public boolean keypadMode;
	public int totalCost;
	public int costRate;
	public int multiplier;
	public Position heldFrom;
	public int dragX;
	public int dragY;
	public int grabX;
	public int grabY;

	// A card position not drawn yet (Card resets drawnX/drawnY to this).
	private static final int NOWHERE = 99999;
	// Size of the fixed part of a game's save record; the variant bytes and three tables follow.
	private static final int HEADER = 61;
	// Drawing passes of Pile.paintChain: empty places, resting cards, cards waiting for their
	// flight, then flying and held cards on top.
	private static final int[] PASSES = { 0, 1, 5, 4 };
	// Time between two cards of the opening deal, in ms.
	private static final int DEAL_STEP = 35;

	private int decks;
	private int layoutWidth;
	private int layoutHeight;
	private int labelColumns;
	private int labelLines;
	private int cursorStart;
	private int timeUnit;
	private int timeCost;
	private int points;
	private int stockPoints;
	private char[] pileKeys;

	// The opening deal, the table written by save, the table before the last move, and a
	// scratch copy taken before each hook call.
	private SaveState initial;
	private SaveState current;
	private SaveState undoState;
	private SaveState scratch;

	private long clockBase;
	private long lastClock;
	private int timePlayed;

	private boolean statusDirty;
	private boolean autoPlayDirty;
	// A move reported the game lost (result bit 8); the next status check ends it.
	private boolean lostByMove;
	private boolean dealPending;
	private boolean dealing;

	private int cursor;
	private boolean cursorVisible;
	private int pressPile;
	private int pressIndex;
	private int pressX;
	private int pressY;

	public CardGame( gs60sol4 p_Game )
	{
		game = p_Game;
		heldFrom = new Position();
		options = new byte[0];
		cursorTarget = -1;
		cursor = -1;
		pressPile = -1;
		multiplier = 1;
		// clock counts from 1, so a card's flightStart of 0 always means "not flying".
		clockBase = game.time() - 1;
		lastClock = game.time();
		tick();
	}

	// ---- hooks every game implements ----

	/** Start of play (restored = a saved game was read back); returns the variant row. */
	public abstract int startPlay( boolean p_Restored );
	/** Progress count; the score is this times the game's points. */
	public abstract int progress();
	/** 0 play on, 8 lost, 16 won. */
	public abstract int getStatus();
	/** A tap or select on card idx of pile (idx -1 for an empty pile). */
	public abstract int tapCard( int p_Pile, int p_Index );
	/** Cards idx..top of pile dropped on another pile. */
	public abstract int dropCards( int p_Pile, int p_Index, int p_Target );
	/** Double tap: send the card home. */
	public abstract int sendHome( int p_Pile, int p_Index );
	/** Cursor cost from pile to pile in direction (dx,dy); 0 = not that way, lower is nearer. */
	public abstract int getDistance( int p_From, int p_To, int p_Dx, int p_Dy );
	/** Whether the cursor may rest on the pile (idx -1) or card; strict when picking a source. */
	public abstract boolean canFocus( int p_Pile, int p_Source, boolean p_Strict );
	/** Offset from card idx to the next one: (dx << 32) + dy in Q14 of card plus gap. */
	public abstract long fanOffset( Pile p_Stack, int p_Pile, int p_Index );
	/** Game over: reads won and awards the achievements. */
	public abstract void checkResults();
	/** Lays the piles out again after the mirrored-layout option changed. */
	public abstract void relayout();

	// ---- optional hooks ----

	/**
	 * The deal: returns how many cards pile dealPile already holds when it still wants one, after
	 * moving dealPile to the next such pile; -1 when every pile is complete. The deck pile is
	 * skipped. The caller advances dealPile after each card, so the piles are served in turn.
	 */
	public int findNextIndex()
	{
		int visited = 0;
		do
		{
			if( dealPile >= dealTemplate.stackCount )
				dealPile = 0;
			int n = cardCount( dealPile );
			if( n < dealTemplate.stacks[dealPile].items.size() && dealPile != deckPile )
				return n;
			dealPile++;
			visited++;
		}
		while( visited < dealTemplate.stackCount );
		return -1;
	}

	/** Relabels the table after a restore, an undo or a language change. */
	public void refreshDisplay() {}

	/** Called once the deal is on the table, before play. */
	public void afterDeal() {}

	// ---- setup ----

	/**
	 * Stores the game's layout and settings. Steps tables list screen-height thresholds ending
	 * with a large sentinel; the number of thresholds the screen reaches picks the value.
	 */
	public final void initLayout( TableLayout p_Layout, Board p_Board, int p_Decks, int p_Width, int p_Height, int p_LabelColumns, int p_LabelLines,
		int p_GameIndex, int p_Title, int p_RulesNext, int p_Rules, int p_TextFirst, int p_TextLast, int p_Options, int p_OptionsShown, int p_Back, int p_Flags,
		int[] p_SpacingX, int[] p_SpacingY, int[] p_Fan, int p_Cursor, int p_TimeUnit, int p_Unused, int p_TimeCost, int p_UndoCost, int p_Points, int p_StockPoints )
	{
		tableLayout = p_Layout;
		dealTemplate = p_Board;
		decks = p_Decks;
		layoutWidth = p_Width;
		layoutHeight = p_Height;
		labelColumns = p_LabelColumns;
		labelLines = p_LabelLines;
		gameIndex = p_GameIndex;
		titleIndex = p_Title;
		rulesIndex = p_Rules;
		backCode = p_Back;
		flags = p_Flags;
		// Flag 0x200 selects the large-screen card set.
		largeScreen = ( flags & 0x200 ) != 0;
		options = new byte[p_Options];
		spacingX = steps( p_SpacingX );
		spacingY = steps( p_SpacingY );
		// Larger screens show the rank corner in a smaller share of the card.
		fanStep = p_Fan == null ? 4096 : 5740 - 820 * ( steps( p_Fan ) + 1 );
		narrowFanStep = 2464;
		cursorStart = p_Cursor;
		timeUnit = p_TimeUnit;
		timeCost = p_TimeCost;
		// costRate holds the undo cost with the sign flipped: -25 becomes 25.
		costRate = -p_UndoCost;
		points = p_Points;
		stockPoints = p_StockPoints;
		// The playing table gets the template's pile and counter counts.
		table = new Board( dealTemplate.stackCount, dealTemplate.counterCount, decks );
		pileKeys = new char[dealTemplate.stackCount];
	}

	private int steps( int[] p_Table )
	{
		if( p_Table == null )
			return 0;
		int n = 0;
		while( n < p_Table.length && p_Table[n] <= game.screenHeight )
			n++;
		// Thresholds count when they are <= screenHeight. The table {0, 140, 999999} gives 0 below
		// height 140 and 1 from 140 up. A height below the first threshold also gives 0.
		return n > 0 ? n - 1 : 0;
	}

	/**
	 * Sets the keypad key of a pile and where its label goes: column and line of the label
	 * margin, horizontal (-1 left, 0 centre, 1 right) and vertical (-1 above, 0 middle, 1 below)
	 * alignment, and an offset in thousandths of a pile step.
	 */
	public final void configurePile( int p_Pile, boolean p_On, int p_Column, int p_Line, int p_Key, int p_HAlign, int p_LabelDx, int p_VAlign, int p_LabelDy )
	{
		PileLayout pileLayout = tableLayout.pileLayouts[p_Pile];
		pileLayout.labelShown = p_On;
		pileLayout.labelColumn = p_Column;
		pileLayout.labelLine = p_Line;
		pileLayout.labelHAlign = p_HAlign;
		pileLayout.labelDx = p_LabelDx;
		pileLayout.labelVAlign = p_VAlign;
		pileLayout.labelDy = p_LabelDy;
		// A negative key wraps to a large char: -999 becomes 64537, which matches no key.
		pileKeys[p_Pile] = (char)p_Key;
	}

	/** The symbol drawn in the pile's empty place ('$%^&' suits, '~' no limit, digits, ranks). */
	public final void setPileLabel( int p_Pile, char p_Char )
	{
		tableLayout.pileLayouts[p_Pile].symbol = p_Char;
	}

	// ---- piles and cards ----

	public final Card topCard( int p_Pile )
	{
		Pile stack = table.stacks[p_Pile];
		return stack.getItem( stack.items.size() - 1 );
	}

	public final Card cardAt( int p_Pile, int p_Index )
	{
		return table.stacks[p_Pile].getItem( p_Index );
	}

	public final int cardCount( int p_Pile )
	{
		return table.stacks[p_Pile].items.size();
	}

	public final boolean isEmpty( int p_Pile )
	{
		return table.stacks[p_Pile].isEmpty();
	}

	public final boolean isTopCard( int p_Pile, int p_Index )
	{
		// On an empty pile, index -1 counts as the top.
		return p_Index == cardCount( p_Pile ) - 1;
	}

	public final int countRange( int p_From, int p_To )
	{
		int n = 0;
		for( int i = p_From; i <= p_To; i++ )
			n += cardCount( i );
		return n;
	}

	/**
	 * 16 when every pile from..to holds a full suit that starts with rank p_Rank, else 0.
	 */
	public final int completeRange( int p_From, int p_To, int p_Rank )
	{
		for( int i = p_From; i <= p_To; i++ )
			if( cardCount( i ) != 13 || cardAt( i, 0 ).rank != p_Rank )
				return 0;
		return 16;
	}

	/**
	 * Moves the top p_Count cards of p_From onto p_To now, face up, and sends them flying from
	 * where they were drawn; p_Delay ms later when asked. With p_From == p_To the top card turns
	 * face up in place. The flight time follows the distance (gs60sol4.drawPileCard), so
	 * p_Speed and the kind of move in p_Flags change nothing here.
	 */
	public final void animateMove( int p_From, int p_To, int p_Count, int p_Flags, int p_Speed, int p_Delay )
	{
		tick();
		int start = clock + p_Delay;
		if( p_From == p_To )
		{
			// With p_From == p_To, only the top card is launched and turned.
			int top = cardCount( p_From ) - 1;
			launch( p_From, top, start );
			cardAt( p_From, top ).faceUp = true;
			return;
		}
		// transferTail keeps the order of first..top on the target.
		int first = cardCount( p_From ) - p_Count;
		for( int i = first; i < first + p_Count; i++ )
			launch( p_From, i, start );
		Pile target = table.stacks[p_To];
		int base = target.items.size();
		// The cards are launched before the transfer, so a card never drawn starts from its place
		// in the source pile.
		table.stacks[p_From].transferTail( first, target );
		for( int i = base; i < target.items.size(); i++ )
			target.getItem( i ).faceUp = true;
	}

	/**
	 * Moves cards idx..top of p_From onto p_To as they are (a drop); they fly from where they
	 * were last drawn.
	 */
	public final void moveCards( int p_From, int p_Index, int p_To )
	{
		tick();
		// Launching before the transfer keeps start points on the source pile.
		for( int i = p_Index; i < cardCount( p_From ); i++ )
			launch( p_From, i, clock );
		table.stacks[p_From].transferTail( p_Index, table.stacks[p_To] );
	}

	/** The coming move is made by hand: it is no automatic move. */
	public final void markHandMove()
	{
		movedHome = false;
	}

	/**
	 * Default cursor cost: from pile to pile in direction (dx,dy), measured between the first
	 * cards, or the top cards of piles p_PileA and p_PileB. Cards straight ahead cost their
	 * distance along the direction plus 1000 per unit across it; behind costs 1000 more (the
	 * cursor wraps last).
	 */
	public final int defaultDistance( int p_PileA, int p_PileB, int p_From, int p_To, int p_Dx, int p_Dy )
	{
		// Piles p_PileA and p_PileB fan, so their top card stands for them; other piles use their
		// first card.
		int fromIndex = ( p_From == p_PileA || p_From == p_PileB ) && !isEmpty( p_From ) ? cardCount( p_From ) - 1 : 0;
		int toIndex = ( p_To == p_PileA || p_To == p_PileB ) && !isEmpty( p_To ) ? cardCount( p_To ) - 1 : 0;
		int dx = cardX( p_To, toIndex ) - cardX( p_From, fromIndex );
		int dy = cardY( p_To, toIndex ) - cardY( p_From, fromIndex );
		int along, across;
		if( p_Dx != 0 )
		{
			along = p_Dx < 0 ? -dx : dx;
			across = dy < 0 ? -dy : dy;
		}
		else
		{
			along = p_Dy < 0 ? -dy : dy;
			across = dx < 0 ? -dx : dx;
		}
		// A pile level with or behind the cursor costs 1000 more. Moving right, a pile 200 px to
		// the right costs 201; moving left to it costs 801. A pile 1000 px or more behind with
		// little offset across can come out at 0 or below, and handleKey then skips it.
		if( along <= 0 )
			along += 1000;
		return along + across * 1000 + 1;
	}

	/** Board x in px of card idx of a pile (idx == count is the place of the next card). */
	public final int cardX( int p_Pile, int p_Index )
	{
		// position packs x in the high word and y in the low word.
		return (int)( position( p_Pile, p_Index ) >> 32 );
	}

	public final int cardY( int p_Pile, int p_Index )
	{
		return (int)position( p_Pile, p_Index );
	}

	private long position( int p_Pile, int p_Index )
	{
		return table.stacks[p_Pile].cardPosition( this, p_Pile, tableLayout.pileLayouts[p_Pile], p_Index );
	}

	/** Per-deal counters, saved with the table. */
	public final int getCounter( int p_Index )
	{
		return table.counters[p_Index];
	}

	public final void setCounter( int p_Index, int p_Value )
	{
		// Counters are bytes, so values above 127 wrap.
		table.counters[p_Index] = (byte)p_Value;
	}

	public final boolean sameSuit( Card p_A, Card p_B )
	{
		return p_A.suit == p_B.suit;
	}

	public final boolean sameColor( Card p_A, Card p_B )
	{
		return p_A.isRed() == p_B.isRed();
	}

	/** The pile labelled with the suit's symbol ('$' for suit 1 ... '&' for suit 4). */
	public final int foundationFor( byte p_Suit )
	{
		// Suit must be 1..4, and some pile must carry that symbol, or the search runs off the
		// layouts.
		char symbol = "$%^&".charAt( p_Suit - 1 );
		int i = 0;
		while( tableLayout.pileLayouts[i].symbol != symbol )
			i++;
		return i;
	}

	public final void revealCard( Card p_Card )
	{
		p_Card.faceUp = true;
	}

	public final void hideCard( Card p_Card )
	{
		p_Card.faceUp = false;
	}

	/** Turns every card of the pile face up (1) or face down (0). */
	public final void setPileFaceUp( int p_Pile, int p_FaceUp )
	{
		for( int i = 0; i < cardCount( p_Pile ); i++ )
			cardAt( p_Pile, i ).faceUp = p_FaceUp != 0;
	}

	/** Queues a message box after the board's open boxes (the top one, index 0, shows first). */
	public final void showMessage( String p_Text )
	{
		game.messageBoxes.addElement( new MessageBox( game, p_Text, 0, false, 0L ) );
		game.messagesChanged = true;
		// A message from a move waits until the cards have landed.
		messageAfterLanding = animating;
	}

	// ---- score, time, state ----

	/**
	 * Progress times the game's points, plus the undo costs, plus the time cost per time unit,
	 * plus the stock bonus for a won game.
	 */
	public final int getScore()
	{
		// Canfield example: 20 progress, one undo (-25) and 95.9 s played give 20*30 - 25 - 5*95 =
		// 100. Time counts in whole units only.
		int score = progress() * points + totalCost + timeCost * ( timePlayed / timeUnit );
		if( won && stockIndex >= 0 )
			score += stockPoints * cardCount( stockIndex );
		return score;
	}

	/** Time played in ms. */
	public final int getTime()
	{
		return timePlayed;
	}

	/** A game has been played and is not over. */
	public final boolean isActive()
	{
		return moveCount > 0 && !gameOver;
	}

	/** The per-game hint toggle. */
	public final boolean hintsOn()
	{
		// Bit gameIndex of hintMask holds the toggle.
		return ( game.hintMask >> gameIndex & 1 ) != 0;
	}

	/** The deal or an automatic move is still under way. */
	public final boolean isBusy()
	{
		// This reads as dealing || (autoPlayDirty && autoPlayOn()).
		return dealing || autoPlayDirty && autoPlayOn();
	}

	/** Settles the table: held cards go back, the deal and every flight end now. */
	public final void reset()
	{
		// Held cards go back before the flights land, so they do not start new flights after
		// landAll.
		releaseHeld( false );
		landAll();
	}

	/** Brings won and locked up to date from the status hook. */
	public final void refresh( boolean p_Check )
	{
		if( p_Check && ready && !gameOver )
			checkStatus();
	}

	/** Adds the time played since the last frame to the clock (gaps over 250 ms are pauses). */
	public final void update()
	{
		long now = game.time();
		long elapsed = now - lastClock;
		lastClock = now;
		// Gaps of over 250 ms, a clock going backwards, the deal and a finished game add no time.
		if( elapsed > 0 && elapsed <= 250 && !gameOver && !dealing )
			timePlayed += (int)elapsed;
	}

	/** Closes the game's open message boxes. */
	public final void closeMessages()
	{
		while( game.messageBoxes != null && game.messageBoxes.size() != 0 )
		{
			game.messagesChanged = true;
			game.messageBoxes.removeElementAt( 0 );
		}
	}

	// ---- deals and saves ----

	/**
	 * Reads this game's record in the save buffer. When it holds a resumable game, that game is
	 * restored and true returned; otherwise a new deal is made. The variant bytes are kept either
	 * way.
	 */
	public final boolean start( byte[] p_Data, int p_Offset )
	{
		buildDeck();
		initial = new SaveState( game, table );
		current = new SaveState( game, table );
		undoState = new SaveState( game, table );
		scratch = new SaveState( game, table );
		boolean restored = false;
		// save always writes 1 here, so a zeroed buffer leads to a new deal.
		if( p_Data[p_Offset] == 1 )
		{
			for( int i = 0; i < options.length; i++ )
				options[i] = p_Data[p_Offset + HEADER + i];
			int offset = p_Offset + HEADER + options.length;
			// The read order must match save's write order: current, initial, undo.
			offset = current.readFrom( p_Data, offset );
			offset = initial.readFrom( p_Data, offset );
			undoState.readFrom( p_Data, offset );
			if( current.valid )
			{
				current.restoreTo( table );
				// Header layout: byte 0 version, 1 deal, 5 time, 9 moves, 13 undos, 17 score
				// adjustment, 21 won/locked bits. Nothing here uses bytes 22..60.
				dealNumber = readInt( p_Data, p_Offset + 1 );
				timePlayed = readInt( p_Data, p_Offset + 5 );
				moveCount = readInt( p_Data, p_Offset + 9 );
				undoCount = readInt( p_Data, p_Offset + 13 );
				totalCost = readInt( p_Data, p_Offset + 17 );
				won = ( p_Data[p_Offset + 21] & 1 ) != 0;
				gameOver = ( p_Data[p_Offset + 21] & 2 ) != 0;
				// startPlay(true) lets the game keep the counters read with the table.
				game.selectStats( gameIndex, startPlay( true ) );
				refreshDisplay();
				statusDirty = true;
				restored = true;
			}
		}
		if( !restored )
			newDeal( 0, true );
		ready = true;
		return restored;
	}

	/**
	 * Writes this game's record: a header (version, deal number, time, moves, undos, score
	 * adjustment, won/locked), the variant bytes, then the table now (its valid byte says
	 * resumable), the opening deal and the table before the last move.
	 */
	public final void save( byte[] p_Data, int p_Offset, boolean p_Resumable )
	{
		p_Data[p_Offset] = 1;
		writeInt( p_Data, p_Offset + 1, dealNumber );
		writeInt( p_Data, p_Offset + 5, timePlayed );
		writeInt( p_Data, p_Offset + 9, moveCount );
		writeInt( p_Data, p_Offset + 13, undoCount );
		writeInt( p_Data, p_Offset + 17, totalCost );
		p_Data[p_Offset + 21] = (byte)( ( won ? 1 : 0 ) | ( gameOver ? 2 : 0 ) );
		for( int i = 0; i < options.length; i++ )
			p_Data[p_Offset + HEADER + i] = options[i];
		current.storeFrom( table );
		// The valid byte of this table decides whether start resumes.
		current.valid = p_Resumable;
		int offset = current.writeTo( p_Data, p_Offset + HEADER + options.length );
		offset = initial.writeTo( p_Data, offset );
		undoState.writeTo( p_Data, offset );
	}

	/** Stores the game in gs60sol4's save buffer, resumable unless it is over. */
	public final void save()
	{
		save( game.gameSaves, game.gameSaveOffset, !gameOver );
	}

	/** Stores the game as not resumable (the next start deals anew). */
	public final void clearSave()
	{
		save( game.gameSaves, game.gameSaveOffset, false );
	}

	/**
	 * Starts deal number p_Deal (0 = a random one). A game left unfinished counts as lost when
	 * p_Abandoned.
	 */
	public final void newGame( int p_Deal, boolean p_Animate, boolean p_Abandoned )
	{
		if( p_Abandoned && isActive() )
			game.selectedStats.recordLoss();
		closeMessages();
		newDeal( p_Deal, p_Animate );
	}

	/** Plays the same deal again from the start. */
	public final void resetGame()
	{
		releaseHeld( false );
		closeMessages();
		initial.restoreTo( table );
		clearCounts();
		game.selectStats( gameIndex, startPlay( false ) );
		dealPending = true;
		statusDirty = true;
	}

	private void newDeal( int p_Deal, boolean p_Animate )
	{
		releaseHeld( false );
		// Masking clears the sign bit so the remainder is never negative; random deals range from
		// 1 to 999999.
		dealNumber = p_Deal != 0 ? p_Deal : 1 + (int)( ( game.time() & 0x7fffffffL ) % 999999L );
		buildDeck();
		Pile deck = table.stacks[deckPile];
		int seed = dealNumber;
		// This is a Fisher-Yates shuffle driven by a linear congruential step that wraps mod 2^32.
		// buildDeck lays the cards out in a fixed order, so one deal number always gives the same
		// deal.
		for( int i = deck.items.size() - 1; i > 0; i-- )
		{
			seed = seed * 1664525 + 1013904223;
			// Bits 8..31 of the seed are used, not its weak low bits.
			int j = ( ( seed >>> 8 ) & 0xffffff ) % ( i + 1 );
			Object card = deck.items.elementAt( i );
			deck.items.setElementAt( deck.items.elementAt( j ), i );
			deck.items.setElementAt( card, j );
		}
		// Each card goes from the top of the deck to the pile findNextIndex names, with the
		// face the template gives that place.
		dealPile = 0;
		int n;
		while( !deck.isEmpty() && ( n = findNextIndex() ) >= 0 )
		{
			int last = deck.items.size() - 1;
			Card card = deck.getItem( last );
			// Each card takes the face of the template card at the same place.
			card.faceUp = dealTemplate.stacks[dealPile].getItem( n ).faceUp;
			deck.transferTail( last, table.stacks[dealPile] );
			// Advancing after each card serves the piles in turn.
			dealPile++;
		}
		Pile rest = dealTemplate.stacks[deckPile];
		// Cards left on the deck copy the template's faces from the bottom up. Any beyond the
		// template stay face down.
		for( int i = 0; i < rest.items.size() && i < deck.items.size(); i++ )
			deck.getItem( i ).faceUp = rest.getItem( i ).faceUp;
		for( int i = 0; i < table.counterCount; i++ )
			table.counters[i] = dealTemplate.counters[i];
		table.extra = 0;
		table.flag = 0;
		afterDeal();
		clearCounts();
		game.selectStats( gameIndex, startPlay( false ) );
		// initial is stored after afterDeal and startPlay, so resetGame replays their changes too.
		initial.storeFrom( table );
		initial.valid = true;
		dealPending = p_Animate;
		statusDirty = true;
	}

	/** All 52 x decks cards, face down and in order, on the deck pile. */
	private void buildDeck()
	{
		for( int i = 0; i < table.stackCount; i++ )
			table.stacks[i].clear();
		for( int d = 0; d < decks; d++ )
			for( int kind = 1; kind <= 4; kind++ )
				for( int level = 1; level <= 13; level++ )
					table.stacks[deckPile].items.addElement( new Card( (byte)level, (byte)kind, false ) );
	}

	private void clearCounts()
	{
		moveCount = 0;
		undoCount = 0;
		totalCost = 0;
		timePlayed = 0;
		won = false;
		gameOver = false;
		lostByMove = false;
		// No undo reaches back past a new or restarted deal.
		undoState.valid = false;
		heldByKeys = false;
		landAll();
	}

	private static int readInt( byte[] p_Data, int p_Offset )
	{
		// This reads big-endian, matching writeInt: bytes 00 00 01 2C give 300.
		return ( p_Data[p_Offset] & 255 ) << 24 | ( p_Data[p_Offset + 1] & 255 ) << 16 | ( p_Data[p_Offset + 2] & 255 ) << 8 | p_Data[p_Offset + 3] & 255;
	}

	private static void writeInt( byte[] p_Data, int p_Offset, int p_Value )
	{
		p_Data[p_Offset] = (byte)( p_Value >> 24 );
		p_Data[p_Offset + 1] = (byte)( p_Value >> 16 );
		p_Data[p_Offset + 2] = (byte)( p_Value >> 8 );
		p_Data[p_Offset + 3] = (byte)p_Value;
	}

	// ---- animation ----

	private void tick()
	{
		clock = (int)( game.time() - clockBase );
	}

	/**
	 * Card idx of a pile starts a flight at p_Start from where it was last drawn (or from its
	 * place, when it has not been drawn yet), keeping its face as it was.
	 */
	private void launch( int p_Pile, int p_Index, int p_Start )
	{
		Card card = cardAt( p_Pile, p_Index );
		int x = card.drawnX;
		int y = card.drawnY;
		// drawnX and drawnY are reset together, so checking x is enough.
		if( x == NOWHERE )
		{
			x = cardX( p_Pile, p_Index );
			y = cardY( p_Pile, p_Index );
		}
		fly( card, x, y, p_Start );
	}

	private void fly( Card p_Card, int p_X, int p_Y, int p_Start )
	{
		p_Card.wasFaceUp = p_Card.faceUp;
		p_Card.fromX = p_X;
		p_Card.fromY = p_Y;
		// With flightTime 2^30 - 1, flightStart + flightTime in isFlying stays within int range
		// while the clock is below 2^30 ms, about 12 days.
		p_Card.flightStart = p_Start;
		// gs60sol4 works the duration out from the distance on the first frame.
		p_Card.flightTime = 1073741823;
		animating = true;
	}

	/** The opening deal flies in from the deck pile, card after card in turn. */
	private void launchDeal()
	{
		dealPending = false;
		tick();
		int x = cardX( deckPile, 0 );
		int y = cardY( deckPile, 0 );
		int k = 0;
		boolean more = true;
		for( int i = 0; more; i++ )
		{
			more = false;
			for( int p = 0; p < table.stackCount; p++ )
			{
				// Round i sends the i-th card of every pile, so the deal builds up layer by layer
				// across the piles.
				if( p == deckPile || i >= cardCount( p ) )
					continue;
				Card card = cardAt( p, i );
				// Card m of the deal starts 1 + m * 35 ms from now; the tenth starts 316 ms later.
				// The +1 keeps every start after the current tick.
				fly( card, x, y, clock + 1 + k++ * DEAL_STEP );
				// Dealt cards fly face down and turn on landing.
				card.wasFaceUp = false;
				more = true;
			}
		}
		// dealing stays false when no card was launched.
		dealing = animating;
	}

	// ---- the board screen ----

	/** Draws the table: empty places, resting cards, cards waiting, then flying and held cards. */
	public final void render()
	{
		tick();
		update();
		if( dealPending )
			launchDeal();
		allLanded = true;
		for( int k = 0; k < PASSES.length; k++ )
			for( int p = 0; p < table.stackCount; p++ )
			{
				PileLayout pileLayout = tableLayout.pileLayouts[p];
				table.stacks[p].paintChain( game, p, pileLayout, pileLayout.x, pileLayout.y, PASSES[k], false, false );
			}
		if( animating && allLanded )
		{
			animating = false;
			dealing = false;
		}
		if( gameOver )
			return;
		if( keypadMode )
		{
			// The strip holds 13 glyphs of equal width.
			int w = game.hudDigits.getWidth() / 13;
			int h = game.hudDigits.getHeight();
			for( int p = 0; p < table.stackCount; p++ )
			{
				PileLayout pileLayout = tableLayout.pileLayouts[p];
				if( !pileLayout.labelShown )
					continue;
				// The /hud_numbers strip holds 0-9, '*', '#' and '-'.
				int glyph = pileKeys[p] == '*' ? 10 : pileKeys[p] == '#' ? 11 : pileKeys[p] - '0';
				int x = pileLayout.labelX + game.boardScreen.boardLeft;
				int y = pileLayout.labelY + game.boardScreen.boardTop;
				// Shifting the source left by glyph widths puts the wanted glyph inside the clip.
				game.drawImageClipped( game.hudDigits, x, y, w, h, x - glyph * w, y );
			}
		}
		if( cursorVisible && cursor >= 0 )
		{
			int index = cardCount( cursor ) - 1;
			if( index < 0 )
				index = 0;
			int frameHeight = game.arrowImage.getHeight() / 3;
			// centerX and centerY are Q14 fractions of the card size.
			int x = cardX( cursor, index ) + ( centerX * cardWidth >> 14 ) - ( game.arrowImage.getWidth() >> 1 );
			int y = cardY( cursor, index ) + ( centerY * cardHeight >> 14 ) - frameHeight;
			game.drawArrowImage( heldByKeys ? 1 : 0, x, y );
		}
	}

	/** One frame of play: automatic moves, then the end-of-game check. */
	public final void step()
	{
		tick();
		// The keypad mode is recomputed every frame; flag 0x4000 forces it on.
		keypadMode = ( flags & 0x4000 ) != 0 || game.keypadEnabled;
		// Automatic moves and the status check wait until all cards have landed.
		if( !ready || gameOver || animating )
			return;
		if( autoPlayDirty )
		{
			autoPlayDirty = false;
			// At most one automatic move is made per frame; the next waits for its cards to land.
			if( autoPlayOn() && autoPlay() )
				return;
		}
		if( statusDirty )
			checkStatus();
	}

	private boolean autoPlayOn()
	{
		// Flag 0x2000 turns automatic moves off for the game.
		return game.autoPlay && ( flags & 0x2000 ) == 0;
	}

	/**
	 * Sends one top card home through the double-tap hook. Only an automatic move that scored
	 * (pending set, bit 2) is kept; any other move it made (a free cell) is taken back.
	 */
	private boolean autoPlay()
	{
		for( int p = 0; p < table.stackCount; p++ )
		{
			if( isEmpty( p ) )
				continue;
			// Kept automatic moves never touch undoState, so one undo also takes back the cards
			// auto-played since the last hand move.
			scratch.storeFrom( table );
			movedHome = false;
			int result = sendHome( p, cardCount( p ) - 1 );
			if( ( result & 128 ) != 0 )
				continue;
			if( ( result & 2 ) != 0 && movedHome )
			{
				autoPlayDirty = true;
				statusDirty = true;
				return true;
			}
			// 70 is 64 | 4 | 2: any other move is put back.
			if( ( result & 70 ) != 0 )
				scratch.restoreTo( table );
		}
		movedHome = false;
		return false;
	}

	private void checkStatus()
	{
		statusDirty = false;
		int status = getStatus();
		// A status hook that moved cards (Spider sends a finished run home) is asked again once
		// they have landed.
		if( animating )
			statusDirty = true;
		if( lostByMove )
			status |= 8;
		if( ( status & 16 ) != 0 )
			won = true;
		// 24 is lost (8) or won (16).
		if( ( status & 24 ) != 0 )
		{
			gameOver = true;
			releaseHeld( false );
			cursorVisible = false;
			game.updateAchievements();
		}
	}

	/** No card is in flight: the player may move. */
	public final boolean canMoveNow()
	{
		return !animating;
	}

	/** The opening deal is still flying in. */
	public final boolean isDealing()
	{
		return dealing && animating;
	}

	/** Lands every flying card now. */
	public final void landAll()
	{
		for( int p = 0; p < table.stackCount; p++ )
			for( int i = 0; i < cardCount( p ); i++ )
				cardAt( p, i ).flightStart = 0;
		animating = false;
		dealing = false;
		dealPending = false;
	}

	/** Ends the opening deal now. */
	public final void endDeal( boolean p_Animate )
	{
		landAll();
	}

	/** p_Closed message boxes were closed: the status may have changed. */
	public final void messagesClosed( int p_Closed )
	{
		if( p_Closed != 0 )
			statusDirty = true;
	}

	/** Keys: 0-3 move the cursor left, right, up, down; 4 selects at the cursor; 5 lets go. */
	public final int handleKey( int p_Direction )
	{
		tick();
		if( gameOver )
			return 0;
		if( p_Direction == 5 )
		{
			releaseHeld( true );
			return 0;
		}
		if( cursor < 0 || !cursorVisible )
		{
			cursorVisible = true;
			// The first key press only shows the cursor; the strict placement is tried first.
			if( cursor < 0 && !placeCursor( false ) )
				placeCursor( true );
			return 0;
		}
		if( p_Direction == 4 )
			return select( cursor );
		int dx = p_Direction == 0 ? -1 : p_Direction == 1 ? 1 : 0;
		int dy = p_Direction == 2 ? -1 : p_Direction == 3 ? 1 : 0;
		int best = -1;
		int bestCost = 0;
		for( int p = 0; p < table.stackCount; p++ )
		{
			if( p == cursor || !canFocus( p, heldByKeys ? heldFrom.pile : -1, !heldByKeys ) )
				continue;
			int cost = getDistance( cursor, p, dx, dy );
			// The lowest positive cost wins; on a tie the lower pile index stays.
			if( cost > 0 && ( best < 0 || cost < bestCost ) )
			{
				best = p;
				bestCost = cost;
			}
		}
		if( best >= 0 )
			setCursor( best );
		return 0;
	}

	/** A number key: the pile with that key label is selected (held cards go there). */
	public final int handleDigit( int p_Key )
	{
		tick();
		if( gameOver )
			return 0;
		int result = 0;
		boolean held = heldByKeys;
		int row = heldFrom.pile;
		int column = heldFrom.index;
		for( int p = 0; p < table.stackCount; p++ )
		{
			if( pileKeys[p] != p_Key || !canFocus( p, held ? row : -1, !held ) )
				continue;
			if( held && !heldByKeys )
			{
				// A refused drop let the cards go: they are taken up again for the next pile.
				holding = true;
				heldByKeys = true;
				heldFrom.setPosition( row, column );
			}
			setCursor( p );
			cursorVisible = true;
			result = select( p );
			// Several piles may share a key (the foundations): the next one is tried while the
			// drop is refused.
			if( !held || ( result & 128 ) == 0 )
				break;
		}
		return result;
	}

	/** The cursor goes to the next pile it may rest on. */
	public final void nextPile()
	{
		cursorVisible = true;
		int n = table.stackCount;
		for( int k = 1; k <= n; k++ )
		{
			// Adding n keeps the index non-negative; with cursor -1, k = 1 gives pile 0.
			int p = ( cursor + k + n ) % n;
			if( canFocus( p, heldByKeys ? heldFrom.pile : -1, !heldByKeys ) )
			{
				setCursor( p );
				return;
			}
		}
	}

	/**
	 * A select (key or tap) on a pile. With cards held it drops them there (on their own pile
	 * it sends the top card home); otherwise it taps the top card, or card p_Index for a tap.
	 */
	private int select( int p_Pile )
	{
		return select( p_Pile, cardCount( p_Pile ) - 1 );
	}

	private int select( int p_Pile, int p_Index )
	{
		if( heldByKeys )
		{
			int from = heldFrom.pile;
			int first = heldFrom.index;
			if( p_Pile == from )
			{
				releaseHeld( true );
				beforeHook();
				return afterHook( sendHome( from, cardCount( from ) - 1 ) );
			}
			// The cards are let go before the hook runs; a refused drop sends them flying back
			// below.
			releaseHeld( false );
			int result = 132;
			// Keys pick the longest run; when it may not go, shorter runs are tried.
			for( int i = first; i < cardCount( from ); i++ )
			{
				beforeHook();
				result = afterHook( dropCards( from, i, p_Pile ) );
				if( ( result & 128 ) == 0 )
					break;
			}
			if( ( result & 128 ) != 0 )
				for( int i = first; i < cardCount( from ); i++ )
					launch( from, i, clock );
			return result;
		}
		beforeHook();
		int result = afterHook( tapCard( p_Pile, p_Index ) );
		// Picked up (32 and no move): the cards stay in hand for the next select.
		if( ( result & 230 ) == 32 )
			hold( p_Pile, p_Index < 0 ? 0 : p_Index, true );
		return result;
	}

	private void beforeHook()
	{
		tick();
		scratch.storeFrom( table );
		movedHome = false;
	}

	private int afterHook( int p_Result )
	{
		// Only a move that is not refused and has bit 64, 4 or 2 counts. The snapshot objects are
		// swapped, not copied.
		if( ( p_Result & 128 ) == 0 && ( p_Result & 70 ) != 0 )
		{
			// The table before the move becomes the undo step.
			SaveState before = scratch;
			scratch = undoState;
			undoState = before;
			undoState.valid = true;
			if( ( p_Result & 8 ) != 0 )
				lostByMove = true;
			moveCount++;
			statusDirty = true;
			autoPlayDirty = true;
		}
		return p_Result;
	}

	/**
	 * Holds cards idx..top of a pile. Held by keys (or a tap), they are drawn over the cursor
	 * pile; held by the pointer, they follow it.
	 */
	private void hold( int p_Pile, int p_Index, boolean p_ByKeys )
	{
		if( p_ByKeys )
			// With the cursor shown, keys pick the whole run of face-up cards the cursor may
			// take; a tap keeps the card tapped.
			while( p_Index > 0 && cardAt( p_Pile, p_Index - 1 ).faceUp && canFocus( p_Pile, p_Pile, true ) && cursorVisible )
				p_Index--;
		holding = true;
		heldByKeys = p_ByKeys;
		heldFrom.setPosition( p_Pile, p_Index );
		dragX = dragY = grabX = grabY = 0;
		if( p_ByKeys )
			aimHeld();
	}

	private void aimHeld()
	{
		grabX = cardX( heldFrom.pile, heldFrom.index );
		grabY = cardY( heldFrom.pile, heldFrom.index );
		if( cursor == heldFrom.pile || cursor < 0 )
		{
			dragX = grabX;
			// Held on its own pile, the card is lifted by an eighth of a card height.
			dragY = grabY - ( cardHeight >> 3 );
		}
		else
		{
			int n = cardCount( cursor );
			// Index n is the place where the next card of the cursor pile would go.
			dragX = cardX( cursor, n );
			dragY = cardY( cursor, n );
		}
	}

	/** Held cards are let go; with p_Animate they fly back from where they were drawn. */
	private void releaseHeld( boolean p_Animate )
	{
		if( !holding )
			return;
		if( p_Animate )
			for( int i = heldFrom.index; i < cardCount( heldFrom.pile ); i++ )
				launch( heldFrom.pile, i, clock );
		holding = false;
		heldByKeys = false;
		dragX = dragY = grabX = grabY = 0;
	}

	/** Puts the cursor on the first pile it may rest on (strict unless p_Relaxed). */
	public final boolean placeCursor( boolean p_Relaxed )
	{
		if( cursorStart >= 0 && cursorStart < table.stackCount && canFocus( cursorStart, -1, !p_Relaxed ) )
		{
			cursor = cursorStart;
			return true;
		}
		for( int p = 0; p < table.stackCount; p++ )
			if( canFocus( p, -1, !p_Relaxed ) )
			{
				cursor = p;
				return true;
			}
		return false;
	}

	/** Shows or hides the cursor. */
	public final void setCursorShown( boolean p_On )
	{
		cursorVisible = p_On;
	}

	/** The cursor goes back to its start pile. */
	public final void resetCursor()
	{
		releaseHeld( false );
		cursor = -1;
		if( !placeCursor( false ) )
			placeCursor( true );
	}

	/** The board is left: held cards and the pointer press are dropped. */
	public final void clearPending()
	{
		releaseHeld( false );
		pressPile = -1;
	}

	/** Cards picked up by keys go back. */
	public final void returnHeld()
	{
		releaseHeld( true );
	}

	/** Takes back the last move; 1 when there was one. */
	public final int undoMove()
	{
		if( !undoState.valid )
			return 0;
		releaseHeld( false );
		landAll();
		undoState.restoreTo( table );
		undoState.valid = false;
		won = false;
		gameOver = false;
		lostByMove = false;
		statusDirty = true;
		// The cards just taken back must not go home again by themselves.
		autoPlayDirty = false;
		return 1;
	}

	/** After a move: the cursor goes to the pile the game proposes. */
	public final void aimCursor()
	{
		if( cursorTarget >= 0 )
			setCursor( cursorTarget );
		else if( heldByKeys )
			aimHeld();
	}

	/** After an undo: nothing is held any more. */
	public final void clearBoard()
	{
		releaseHeld( false );
		pressPile = -1;
	}

	public final int getPileCount()
	{
		return table.stackCount;
	}

	/** After an undo: the fans of piles 0..n-1 start over and the game relabels. */
	public final void resetFans( int p_Piles )
	{
		for( int p = 0; p < p_Piles; p++ )
			table.stacks[p].fanScale = game.fixedOne;
		refreshDisplay();
	}

	/** The cursor pile. */
	public final int getCursor()
	{
		return cursor;
	}

	public final void setCursor( int p_Pile )
	{
		cursor = p_Pile;
		if( heldByKeys )
			aimHeld();
	}

	/** The table fills the screen's width before its height. */
	public final boolean isBoardWide()
	{
		// Cross-multiplying compares aspect ratios without division. A 300 by 200 table on a 240
		// by 320 screen gives 96000 > 48000, so it is wide.
		return getTableWidth( 0 ) * game.screenHeight > getTableHeight( 0 ) * game.screenWidth;
	}

	/** Width of the table in px, with room for the label columns p_Label px wide. */
	public final int getTableWidth( int p_Label )
	{
		// layoutWidth counts thousandths of a card plus gap. With 7000, cardWidth 40 and spacingX
		// 1, this gives 287 px before labels.
		return layoutWidth * ( cardWidth + spacingX ) / 1000 + labelColumns * ( 3 + p_Label );
	}

	public final int getTableHeight( int p_Label )
	{
		return layoutHeight * ( cardHeight + spacingY ) / 1000 + labelLines * ( 3 + p_Label );
	}

	/**
	 * Pointer: 0 down, 1 drag, 2 up. A press and release without moving is a tap (select at
	 * that card, a second tap on the held pile sends it home); moving a face-up card drags it
	 * with the cards on it, and letting go drops them on the pile below.
	 */
	public final void handlePointer( int p_Action )
	{
		tick();
		int x = game.pointerX - game.boardScreen.boardLeft;
		int y = game.pointerY - game.boardScreen.boardTop;
		if( p_Action == 0 )
		{
			cursorVisible = false;
			pressPile = -1;
			if( gameOver || !canInput )
				return;
			long hit = cardUnder( x, y );
			pressPile = (int)( hit >> 32 );
			pressIndex = (int)hit;
			pressX = x;
			pressY = y;
			return;
		}
		if( p_Action == 1 )
		{
			// A drag picks the cards up on the first move event, and only face-up cards the pile
			// lets go.
			if( ( !holding || heldByKeys ) && !game.tapping && pressPile >= 0 && pressIndex >= 0 && cardAt( pressPile, pressIndex ).faceUp && canFocus( pressPile, pressPile, false ) )
			{
				releaseHeld( true );
				hold( pressPile, pressIndex, false );
				grabX = pressX;
				grabY = pressY;
			}
			if( holding && !heldByKeys )
			{
				dragX = x;
				dragY = y;
			}
			return;
		}
		if( gameOver )
		{
			if( game.tapping )
				game.dispatchCommand( 1 );
			return;
		}
		int result = 0;
		if( holding && !heldByKeys )
		{
			int from = heldFrom.pile;
			int first = heldFrom.index;
			int target = dropTarget( x, y, from );
			releaseHeld( false );
			result = 132;
			if( target >= 0 )
			{
				beforeHook();
				result = afterHook( dropCards( from, first, target ) );
			}
			if( ( result & 128 ) != 0 )
				for( int i = first; i < cardCount( from ); i++ )
					launch( from, i, clock );
		}
		else if( game.tapping && pressPile >= 0 )
		{
			long hit = cardUnder( x, y );
			if( (int)( hit >> 32 ) == pressPile )
				result = select( pressPile, heldByKeys ? cardCount( pressPile ) - 1 : pressIndex );
		}
		else if( game.tapping )
			releaseHeld( true );
		pressPile = -1;
		if( ( result & 64 ) != 0 )
			aimCursor();
		feedback( result );
	}

	/** The same sounds the board screen plays for a key's result. */
	private void feedback( int p_Result )
	{
		String sound = null;
		// 18 is won (16) or a card scored (2).
		if( ( p_Result & 18 ) != 0 )
			sound = game.soundHome;
		else if( ( p_Result & 64 ) != 0 )
			sound = game.soundGood;
		else if( ( p_Result & 128 ) != 0 )
			sound = game.soundBad;
		else if( ( p_Result & 32 ) != 0 )
			sound = game.soundCard;
		if( sound != null )
			game.soundPlayer.play( sound, 50, 0L );
	}

	/**
	 * The pile and card under board point (x,y), packed as (pile << 32) + card; the card is -1
	 * on an empty pile, and the pile -1 when nothing is there. The last drawn card wins.
	 */
	private long cardUnder( int p_X, int p_Y )
	{
		for( int p = table.stackCount - 1; p >= 0; p-- )
		{
			int n = cardCount( p );
			// An empty pile is tested once, at its first place, and reports card -1.
			for( int i = n - 1; i >= ( n == 0 ? -1 : 0 ); i-- )
			{
				int index = i < 0 ? 0 : i;
				int cx = cardX( p, index );
				int cy = cardY( p, index );
				if( p_X >= cx && p_Y >= cy && p_X < cx + cardWidth && p_Y < cy + cardHeight )
					return ( (long)p << 32 ) + ( i & 0xffffffffL );
			}
		}
		// This gives pile -1 in the high word and card 0.
		return -1L << 32;
	}

	/**
	 * The pile the dragged cards are let go on: the pile under the pointer, else the one whose
	 * top place the first dragged card overlaps most.
	 */
	private int dropTarget( int p_X, int p_Y, int p_From )
	{
		int pile = (int)( cardUnder( p_X, p_Y ) >> 32 );
		if( pile >= 0 && pile != p_From )
			return pile;
		// This is where the first dragged card is drawn now.
		int left = cardX( p_From, heldFrom.index ) + dragX - grabX;
		int top = cardY( p_From, heldFrom.index ) + dragY - grabY;
		int best = -1;
		int bestArea = 0;
		for( int p = 0; p < table.stackCount; p++ )
		{
			if( p == p_From )
				continue;
			int n = cardCount( p ) > 0 ? cardCount( p ) - 1 : 0;
			// w and h are the overlap of two card rectangles; any non-positive value means they do
			// not touch.
			int w = cardWidth - ( left > cardX( p, n ) ? left - cardX( p, n ) : cardX( p, n ) - left );
			int h = cardHeight - ( top > cardY( p, n ) ? top - cardY( p, n ) : cardY( p, n ) - top );
			if( w > 0 && h > 0 && w * h > bestArea )
			{
				best = p;
				bestArea = w * h;
			}
		}
		return best;
	}
}
