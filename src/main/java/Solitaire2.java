final class Solitaire2 extends BaseScreen
{
	public Solitaire2( gs60sol4 p_Game )
	{
		super( p_Game );
		int[] sizeSteps = {
			66, 131, 150, 999999
		};
		int[] heightSteps = {
			0, 140, 999999
		};
		int[] rangeSteps = {
			0, 99999999
		};
		SpriteList spritelist = new SpriteList( 8 );

		// Piles are spaced 1000 thousandths apart, which is 1.0 unit each after conversion.
		spritelist.items[0] = new DrawParams( 64, 0, 0 );
		spritelist.items[1] = new DrawParams( 66, 1000, 0 );
		spritelist.items[2] = new DrawParams( 66, 2000, 0 );
		spritelist.items[3] = new DrawParams( 66, 3000, 0 );
		spritelist.items[4] = new DrawParams( 66, 4000, 0 );
		spritelist.items[5] = new DrawParams( 66, 5000, 0 );
		spritelist.items[6] = new DrawParams( 66, 6000, 0 );
		spritelist.items[7] = new DrawParams( 66, 7000, 0 );
		Board2 board = new Board2( 8, 1, 1 );
		CellInfo hiddenCard = new CellInfo( (byte)0, (byte)0, false );
		CellInfo shownCard = new CellInfo( (byte)0, (byte)0, true );

		// The deal is 3 hidden cards on pile 0, 3 hidden and 4 shown on piles 1 to 4, and 7 shown
		// on piles 5 to 7, which is 52 cards in all.
		board.setCards( 0, 3, hiddenCard );

		for( int j = 1; j <= 7; j++ )
			if( j <= 4 )
			{
				board.setCards( j, 3, hiddenCard );
				board.setCards( j, 4, shownCard );
			}
			else
				board.setCards( j, 7, shownCard );

		init(
			spritelist, board, 1, 8000, 2500, 0, 1, 8, 14, 63, 62, 500, 547,
			0, 0, 31,
			0x2012 | ( p_Game.height < 140 ? 1024 : 512 ),
			heightSteps, rangeSteps, sizeSteps, 1, 1000,
			-200, -5, -25, 30, 0 );

		if( p_Game.mirrorLayout )
			dealCards();

		moveCount = 0;
		for( int k = 1; k <= 7; k++ )
			setupPile( k, true, 0, 1, ( k - 1 ) + 49, 0, 0, -1, 0 );

		setupPile( 0, true, 0, 1, 48, 0, 0, -1, 0 );

		initialized = true;
		cursor = 0;
	}

	// Counts the cards lying in complete King-to-Ace runs of one suit.
	public final int countSequences()
	{
		int i = 0;
		for( int j = 1; j <= 7; j++ )
			if( pileSize( j ) == 13 )
			{
				int k = cardAt( j, 0 ).rank;
				if( k == 13 && cardAt( j, 0 ).faceUp )
				{
					int l = cardAt( j, 0 ).suit;
					int i1;
					for( i1 = 1; i1 < 13 && cardAt( j, i1 ).suit == l; i1++ )
					{
						k--;
						if( cardAt( j, i1 ).rank != k )
							break;
					}

					if( i1 == 13 )
						i += 13;
				}
			}

		return i;
	}

	public final int refill( boolean flag )
	{
		if( !flag )
			setPileCounter( 0, 0 );
		return 0;
	}

	public final int bonus()
	{
		// The bonus needs all 52 cards in runs, which means four complete piles.
		return countSequences() != 52 ? 0 : 16;
	}

	public final int tryAutoMove( int col, int card )
	{
		if( col == 0 )
		{
			if( isEmpty( 0 ) )
			{
				return 132;
			}
			for( int i = 0; i < 3; i++ )
				moveCards( 0, i + 1, 1, 1, (int)( ( (long)( ( ( game.height << 14 ) / 1000 ) * 19660L ) ) >> 14 ), 0 );

			int k = pileCounter( 0 );
			// The pile 0 counter grows by one for each empty pile at the time of the deal.
			for( int j = 1; j <= 7; j++ )
				if( isEmpty( j ) )
					++k;

			setPileCounter( 0, k );
			return 68;
		}
		if( isEmpty( col ) )
		{
			return 132;
		}
		return 32;
	}

	public final int canStack( int col, int card, int target )
	{
		if( col <= 0 )
		{
			return 132;
		}
		if( cardAt( col, card ).isLocked() )
		{
			return 132;
		}
		if( target == 0 )
		{
			return 128;
		}
		// A King may move only onto an empty pile.
		if( cardAt( col, card ).rank == 13 )
		{
			if( isEmpty( target ) )
			{
				moveStack( col, card, target );
				if( !isEmpty( col ) )
				{
					// After a move, the card left on top of the source pile is moved in place with
					// a factor of 16384, which is 1.0.
					moveCards( col, col, 1, 1, 16384, 0 );
				}
				return 64;
			} else
			{
				return 128;
			}
		}
		if( isEmpty( target ) )
		{
			return 128;
		}
		if( !isCompatible( cardAt( col, card ), topCard( target ) ) )
		{
			return 128;
		}
		// Any other card needs a compatible target whose top card is exactly one rank higher.
		if( ( 1 + cardAt( col, card ).rank ) == topCard( target ).rank )
		{
			moveStack( col, card, target );
			if( !isEmpty( col ) )
			{
				moveCards( col, col, 1, 1, 16384, 0 );
			}
			return 64;
		} else
		{
			return 128;
		}
	}

	public final int rejectMove( int card, int col )
	{
		return 132;
	}

	public final int moveCardTo( int col, int card, int fromCol, int fromCard )
	{
		return performMove( -1, -1, col, card, fromCol, fromCard );
	}

	public final boolean canSelect( int col, int card, boolean flag )
	{
		if( card < 0 )
		{
			if( flag && isEmpty( col ) )
				return false;
		} else
		if( col == 0 )
			return false;

		return true;
	}

	public final long getBonus( Move move, int col, int card )
	{
		long l = 0L + ( col <= 0 || col > 7 ? 0 : columnPoints );
		return l;
	}

	public final void checkWin()
	{
		if( won )
			game.reportEvent( 928 );
		// Event 929 is reported once the pile 0 counter reaches 3.
		if( pileCounter( 0 ) >= 3 )
			game.reportEvent( 929 );
		if( won )
		{
			if( ( game.statFlags & 0x80 ) == 0 )
				game.statFlags |= 0x80;
		}
		if( won )
		{
			if( ( game.savedStatFlags & 0x80 ) == 0 )
				game.savedStatFlags |= 0x80;
		}
	}

	public final void dealCards()
	{
		if( game.mirrorLayout )
		{
			// In the mirrored layout pile 0 sits at the far right and piles 1 to 7 shift one place
			// left.
			sprites.items[0].setPosition( 7000, 0 );
			for( int i = 1; i < 8; i++ )
				sprites.items[i].setPosition( 0 + ( i - 1 ) * 1000, 0 );

		} else
		{
			for( int j = 0; j < 8; j++ )
				sprites.items[j].setPosition( 0 + j * 1000, 0 );
		}
	}
}
