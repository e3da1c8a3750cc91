/**
 * Runs a one-deck game in which pile 0 is a stock of three hidden cards and piles 1–7 form the
 * tableau. The constructor deals, places the piles in one row and configures them. dropCards
 * enforces building, tapCard deals the stock, and progress counts cards in completed same-suit
 * King-to-Ace piles, so getStatus reports 16 only at 52. Counter 0 collects empty-pile counts at
 * stock deals and feeds the achievement check in checkResults.
 */
final class Scorpion extends CardGame
{
	public Scorpion( gs60sol4 p_Game )
	{
		super( p_Game );
		int[] fanSteps = {
			66, 131, 150, 999999
		};
		int[] spacingXSteps = {
			0, 140, 999999
		};
		int[] spacingYSteps = {
			0, 99999999
		};
		TableLayout spritelist = new TableLayout( 8 );

		// Pile 0 uses flag 64 and the tableau 66 (64 plus 2); piles sit 1000 units apart.
		spritelist.pileLayouts[0] = new PileLayout( 64, 0, 0 );
		spritelist.pileLayouts[1] = new PileLayout( 66, 1000, 0 );
		spritelist.pileLayouts[2] = new PileLayout( 66, 2000, 0 );
		spritelist.pileLayouts[3] = new PileLayout( 66, 3000, 0 );
		spritelist.pileLayouts[4] = new PileLayout( 66, 4000, 0 );
		spritelist.pileLayouts[5] = new PileLayout( 66, 5000, 0 );
		spritelist.pileLayouts[6] = new PileLayout( 66, 6000, 0 );
		spritelist.pileLayouts[7] = new PileLayout( 66, 7000, 0 );
		Board board = new Board( 8, 1, 1 );
		Card hiddenCard = new Card( (byte)0, (byte)0, false );
		Card shownCard = new Card( (byte)0, (byte)0, true );

		// Pile 0 gets hiddenCard with 3, piles 1–4 get hiddenCard with 3 then shownCard with 4,
		// and piles 5–7 get shownCard with 7: 3 + 4×7 + 3×7 = 52, the total progress must reach.
		board.add( 0, 3, hiddenCard );

		for( int j = 1; j <= 7; j++ )
			if( j <= 4 )
			{
				board.add( j, 3, hiddenCard );
				board.add( j, 4, shownCard );
			}
			else
				board.add( j, 7, shownCard );

		initLayout(
			spritelist, board, 1, 8000, 2500, 0, 1, 8, 14, 63, 62, 500, 547,
			0, 0, 31,
			0x2012 | ( p_Game.screenHeight < 140 ? 1024 : 512 ),
			spacingXSteps, spacingYSteps, fanSteps, 1, 1000,
			-200, -5, -25, 30, 0 );

		// The mirrored arrangement is applied right after layout, before the piles are configured.
		if( p_Game.mirrorLayout )
			relayout();

		stockIndex = 0;
		for( int k = 1; k <= 7; k++ )
			configurePile( k, true, 0, 1, ( k - 1 ) + 49, 0, 0, -1, 0 );

		configurePile( 0, true, 0, 1, 48, 0, 0, -1, 0 );

		ready = true;
		deckPile = 0;
	}

	// Counts the cards lying in complete King-to-Ace runs of one suit.
	public final int progress()
	{
		int inRuns = 0;
		for( int j = 1; j <= 7; j++ )
			if( cardCount( j ) == 13 )
			{
				// A pile scores only with exactly 13 cards, a face-up King at index 0, and each
				// next card of the same suit one rank lower; one wrong suit or rank leaves n below
				// 13 and adds nothing.
				int rank = cardAt( j, 0 ).rank;
				if( rank == 13 && cardAt( j, 0 ).faceUp )
				{
					int suit = cardAt( j, 0 ).suit;
					int n;
					for( n = 1; n < 13 && cardAt( j, n ).suit == suit; n++ )
					{
						rank--;
						if( cardAt( j, n ).rank != rank )
							break;
					}

					if( n == 13 )
						inRuns += 13;
				}
			}

		return inRuns;
	}

	public final int startPlay( boolean restored )
	{
		// A restored game keeps its counter; only a fresh start resets counter 0.
		if( !restored )
			setCounter( 0, 0 );
		return 0;
	}

	public final int getStatus()
	{
		return progress() != 52 ? 0 : 16;
	}

	public final int tapCard( int col, int card )
	{
		if( col == 0 )
		{
			if( isEmpty( 0 ) )
			{
				return 132;
			}
			// A non-empty stock moves cards to piles 1–3; the last value is screenHeight in 14-bit
			// thousandths times 19660/16384, e.g. 320 gives 5242, then 6290.
			for( int i = 0; i < 3; i++ )
				animateMove( 0, i + 1, 1, 1, (int)( ( ( ( game.screenHeight << 14 ) / 1000 ) * 19660L ) >> 14 ), 0 );

			// Each deal adds the number of empty tableau piles to counter 0, e.g. two empty piles
			// add 2.
			int emptySeen = getCounter( 0 );
			for( int j = 1; j <= 7; j++ )
				if( isEmpty( j ) )
					++emptySeen;

			setCounter( 0, emptySeen );
			return 68;
		}
		if( isEmpty( col ) )
		{
			return 132;
		}
		return 32;
	}

	public final int dropCards( int col, int card, int target )
	{
		// The stock is never a source and face-down cards never move; both return 132, while
		// refused targets return 128.
		if( col <= 0 )
		{
			return 132;
		}
		if( cardAt( col, card ).isFaceDown() )
		{
			return 132;
		}
		if( target == 0 )
		{
			return 128;
		}
		// A King goes only to an empty pile; any other card needs a non-empty target whose top
		// card has the same suit and rank one higher, e.g. a 6 onto a 7.
		if( cardAt( col, card ).rank == 13 )
		{
			if( isEmpty( target ) )
			{
				moveCards( col, card, target );
				if( !isEmpty( col ) )
				{
					// When cards remain behind, animateMove runs on the source pile itself.
					animateMove( col, col, 1, 1, 16384, 0 );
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
		if( !sameSuit( cardAt( col, card ), topCard( target ) ) )
		{
			return 128;
		}
		if( ( 1 + cardAt( col, card ).rank ) == topCard( target ).rank )
		{
			moveCards( col, card, target );
			if( !isEmpty( col ) )
			{
				animateMove( col, col, 1, 1, 16384, 0 );
			}
			return 64;
		} else
		{
			return 128;
		}
	}

	public final int sendHome( int col, int card )
	{
		// Every request is refused with 132.
		return 132;
	}

	public final int getDistance( int from, int to, int dx, int dy )
	{
		return defaultDistance( -1, -1, from, to, dx, dy );
	}

	public final boolean canFocus( int col, int source, boolean strict )
	{
		// With no source, strict mode refuses empty piles; with a source, the stock can't be a
		// target.
		if( source < 0 )
		{
			if( strict && isEmpty( col ) )
				return false;
		} else
		if( col == 0 )
			return false;

		return true;
	}

	public final long fanOffset( Pile stack, int col, int card )
	{
		// Only tableau piles 1–7 get fanStep; the stock and other indices get 0.
		return 0L + ( col <= 0 || col > 7 ? 0 : fanStep );
	}

	public final void checkResults()
	{
		if( won )
			game.registerAchievement( 928 );
		// Achievement 929 needs counter 0 to reach 3, summed over all stock deals.
		if( getCounter( 0 ) >= 3 )
			game.registerAchievement( 929 );
		if( won )
		{
			if( ( game.gamesWonMask & 0x80 ) == 0 )
				game.gamesWonMask |= 0x80;
		}
		if( won )
		{
			if( ( game.variantsWonMask & 0x80 ) == 0 )
				game.variantsWonMask |= 0x80;
		}
	}

	public final void relayout()
	{
		// Mirrored: the stock goes to 7000 and the tableau to 0–6000; otherwise the stock is at 0
		// and the tableau at 1000–7000.
		if( game.mirrorLayout )
		{
			tableLayout.pileLayouts[0].setPosition( 7000, 0 );
			for( int i = 1; i < 8; i++ )
				tableLayout.pileLayouts[i].setPosition( 0 + ( i - 1 ) * 1000, 0 );

		} else
		{
			for( int j = 0; j < 8; j++ )
				tableLayout.pileLayouts[j].setPosition( 0 + j * 1000, 0 );
		}
	}
}
