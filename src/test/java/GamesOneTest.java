import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.IntSupplier;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Klondike, Double Klondike, Yukon, Russian Solitaire, Spider, Spiderette, Scorpion and Chinese
 * Discipline: each is started the way the program starts a game (the carousel, the game's menu,
 * a chosen deal number), dealt, played through the board's key, pointer and cursor entry points,
 * and won from a table laid out one move short of the end.
 */
public class GamesOneTest {

    private static final String RANKS = "A23456789TJQK";
    // Suits 1-4 are the foundation symbols '$%^&': hearts, spades, clubs, diamonds.
    private static final String SUITS = "HSCD";

    /**
     * One app serves every test, so wins and achievement counts pile up across them; counts are
     * checked as > 0 or against a value read before the win.
     */
    private static gs60sol4 app;

    @BeforeClass
    public static void reachTheMainMenu() throws Exception {
        app = Phone.startAtMainMenu();
        act(() -> {
            // A returning player: no first-time messages on the board. Keypad mode on (number
            // keys pick piles), cards do not go home by themselves.
            app.tutorialDone = true;
            app.introShownMask = -1;
            app.menus.handleInput(0, 7, 1);
            app.menus.handleInput(0, 8, 0);
        });
    }

    // ---- Klondike ----

    @Test
    public void klondikeIsDealtPlayedAndWon() throws Exception {
        CardGame g = deal(0, 0, 1001);
        // Pairs read (down, up): piles 0-3 empty, pile 4 a stock of 24 face down, piles 5 and 6
        // empty, piles 7-13 with 0 to 6 down and one up; 24 + 28 = 52.
        assertEquals(spec(0, 0, 0, 0, 0, 0, 0, 0, 24, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 1, 3, 1, 4, 1, 5, 1, 6, 1), faces(g));
        assertEquals('~', g.tableLayout.pileLayouts[4].symbol);

        table(g, 7, "Jd 5H", 8, "9c 6S", 9, "6D", 10, "AS");
        assertEquals(64, move('1', '2'));
        assertEquals("9c 6S 5H", cards(g, 8));
        assertEquals("the card left behind turns up", "JD", cards(g, 7));
        assertEquals("red on red", 128, move('2', '3'));
        assertEquals("9c 6S 5H", cards(g, 8));
        assertEquals("a second select on the pile sends the ace home", 66, move('4', '4'));
        assertEquals("AS", cards(g, 1));
        // 30 points for the ace home; the clock takes 5 a second, so adding 5 per whole second
        // back leaves 30.
        assertEquals(30, ui(() -> g.getScore() + 5 * (g.getTime() / 1000)));

        table(g, 0, run('H', 13), 1, run('S', 13), 2, run('C', 13), 3, run('D', 12), 7, "KD");
        assertEquals("the foundation key finds the diamonds", 66, move('1', '9'));
        // 52 cards * 30 = 1560.
        assertWon(g, 52 * 30, 914, 0);
        // achievementCounts is indexed from 914: achievement 915 is index 1.
        assertTrue("few redeals", app.achievementCounts[915 - 914] > 0);
        assertEquals(1, app.variantsWonMask & 1);
    }

    @Test
    public void klondikeDrawsAndRedealsByItsVariant() throws Exception {
        // Variant rows: draw 3 unlimited, draw 3 with 2 redeals, draw 1 with none, draw 1 with 1.
        int[] draw = { 3, 3, 1, 1 };
        int[] redeals = { 3, 2, 0, 1 };
        String labels = "~201";
        for (int mode = 0; mode < 4; mode++) {
            CardGame g = deal(0, mode, 1002);
            assertEquals(labels.charAt(mode), g.tableLayout.pileLayouts[4].symbol);
            table(g, 4, "Ah 2h 3h 4h");
            assertEquals(68, key('0'));
            settle();
            assertEquals("drawn in variant " + mode, draw[mode], g.cardCount(5));
            int done = 0;
            // The cap of 20 taps ends the unlimited variant's loop; done stops at 3, the count
            // expected of it.
            for (int taps = 0; taps < 20 && done < 3; taps++) {
                boolean redeal = g.isEmpty(4);
                int result = key('0');
                settle();
                // A tap on the empty stock that is not answered with 68 means no redeal is left.
                if (redeal && result != 68) {
                    break;
                }
                if (redeal) {
                    done++;
                    assertEquals("the waste goes back in order, face down", "Ah 2h 3h 4h", cards(g, 4));
                }
            }
            assertEquals("redeals in variant " + mode, redeals[mode], done);
            // The label counts the redeals left, so '2' and '1' end as '0'; '~' never changes.
            assertEquals(mode == 0 ? '~' : '0', g.tableLayout.pileLayouts[4].symbol);
        }

        // The variant changed in the in-game options before the first move: the deal keeps its
        // unlimited passes, still shown as '~'.
        deal(0, 0, 1002);
        Phone.press(app, 3);
        Phone.until(app, Phone.screen(8), 0, "the in-game menu");
        Phone.choose(app, 24);
        Phone.until(app, Phone.screen(24), 0, "the options");
        Phone.choose(app, 40);
        Phone.until(app, Phone.screen(40), 0, "the variants");
        Phone.choose(app, 14);
        Phone.until(app, Phone.screen(24), 0, "the options");
        Phone.press(app, 2);
        Phone.until(app, Phone.screen(8), 0, "the in-game menu");
        Phone.choose(app, 17);
        Phone.until(app, a -> a.activeScreen == a.boardScreen && a.pendingScreen == null && a.transition == 0, 0, "the board");
        CardGame g = app.cardGame;
        table(g, 4, "Ah");
        assertEquals(68, key('0'));
        settle();
        // With one card in the stock, the first tap draws it and the second finds the stock empty
        // and redeals.
        assertEquals("a redeal", 68, key('0'));
        settle();
        assertEquals('~', g.tableLayout.pileLayouts[4].symbol);
    }

    // ---- Double Klondike ----

    @Test
    public void doubleKlondikeIsDealtPlayedAndWon() throws Exception {
        CardGame g = deal(13, -1, 1003);
        // Piles 0-7 empty, pile 8 a stock of 59 face down, pile 9 empty, piles 10-18 with 0 to 8
        // down and one up: 59 + 36 + 9 = 104.
        assertEquals(spec(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 59, 0, 0, 0,
            0, 1, 1, 1, 2, 1, 3, 1, 4, 1, 5, 1, 6, 1, 7, 1, 8, 1), faces(g));

        table(g, 0, "AH", 9, "3C 7D", 10, "AH", 11, "6S", 12, "5C");
        assertEquals("the second ace of a suit takes the second foundation", 66, move('1', '1'));
        assertEquals("AH", cards(g, 4));
        assertEquals("black on black", 128, move('3', '2'));
        assertEquals("6S", cards(g, 11));
        // The stock is dealt again, without limit, from a waste of more than one card.
        assertEquals(68, key('0'));
        settle();
        // The waste "3C 7D" comes back face down with its top card first: bottom-first it reads
        // "7d 3c".
        assertEquals("7d 3c", cards(g, 8));
        assertEquals(0, g.cardCount(9));

        table(g, 0, run('H', 13), 1, run('S', 13), 2, run('C', 13), 3, run('D', 13), 4, run('H', 13),
            5, run('S', 13), 6, run('C', 13), 7, run('D', 12), 18, "KD");
        assertEquals(66, move('9', '9'));
        assertWon(g, 104 * 30, 937, 13);
    }

    // ---- Yukon and Russian Solitaire ----

    @Test
    public void yukonBuildsInAlternateColoursAndIsWon() throws Exception {
        CardGame g = deal(8, -1, 1004);
        assertEquals(yukonDeal(), faces(g));

        table(g, 5, "4c 9H 2S", 6, "TS", 7, "5S", 8, "6S");
        assertEquals("any face-up card goes with the cards on it", 64, move('2', '3'));
        assertEquals("TS 9H 2S", cards(g, 6));
        assertEquals("4C", cards(g, 5));
        assertEquals("black on black", 128, move('4', '5'));

        table(g, 0, run('H', 13), 1, run('S', 13), 2, run('C', 13), 3, run('D', 12), 4, "KD");
        assertEquals(66, move('1', '1'));
        assertWon(g, 52 * 30, 930, 8);
    }

    @Test
    public void russianSolitaireBuildsInSuitAndCreditsItsOwnWin() throws Exception {
        CardGame g = deal(12, -1, 1005);
        assertEquals(yukonDeal(), faces(g));

        table(g, 5, "4c 5S", 6, "6S", 7, "5H", 8, "6C");
        assertEquals(64, move('2', '3'));
        assertEquals("6S 5S", cards(g, 6));
        assertEquals("red on black", 128, move('4', '5'));
        assertEquals("6C", cards(g, 8));

        // Read before this win, so the check below holds however many Yukon wins earlier tests
        // left (index 930 - 914 = 16).
        int yukonWins = app.achievementCounts[930 - 914];
        int yukonFlag = app.gamesWonMask & 1 << 8;
        table(g, 0, run('H', 13), 1, run('S', 13), 2, run('C', 13), 3, run('D', 12), 4, "KD");
        assertEquals(66, move('1', '1'));
        assertWon(g, 52 * 30, 936, 12);
        assertEquals("not a Yukon win", yukonWins, app.achievementCounts[930 - 914]);
        assertEquals(yukonFlag, app.gamesWonMask & 1 << 8);
    }

    // ---- Spider and Spiderette ----

    @Test
    public void spiderDealsOneTwoOrFourSuitsAndIsWon() throws Exception {
        // Variant rows: two suits, one suit, four suits.
        String[] suits = { "0 0 0 52 52", "0 0 0 104 0", "0 26 26 26 26" };
        for (int mode = 0; mode < 3; mode++) {
            CardGame g = deal(1, mode, 1006);
            // Pile 1 is a stock of 50; piles 2-5 hold 5 down and 1 up, piles 6-11 hold 4 down and
            // 1 up: 50 + 24 + 30 = 104.
            assertEquals(spec(0, 0, 50, 0, 5, 1, 5, 1, 5, 1, 5, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1), faces(g));
            int[] n = new int[5];
            for (int p = 0; p < 12; p++) {
                for (int i = 0; i < g.cardCount(p); i++) {
                    n[g.cardAt(p, i).suit]++;
                }
            }
            assertEquals(suits[mode], n[0] + " " + n[1] + " " + n[2] + " " + n[3] + " " + n[4]);
        }
        CardGame g = app.cardGame;

        table(g, 1, "Ah", 2, "4s 7H 6H", 3, "8S", 4, "5C 4H", 5, "6D", 6, "2C", 7, "2C", 8, "2C", 9, "2C", 10, "2C");
        assertEquals("a run of one suit onto any suit", 68, move('1', '2'));
        assertEquals("8S 7H 6H", cards(g, 3));
        assertEquals("4S", cards(g, 2));
        assertEquals("a run of two suits", 128, move('3', '4'));
        assertEquals("5C 4H", cards(g, 4));
        assertEquals("no deal while a column is empty", 128, key('*'));
        assertEquals(1, app.messageBoxes.size());
        act(() -> g.closeMessages());

        // Seven full spade runs on pile 0 stand for the seven suits already off; the hearts run is
        // the eighth: 8 * 13 = 104.
        String off = "";
        for (int i = 0; i < 7; i++) {
            off += run('S', 13) + " ";
        }
        table(g, 0, off, 2, kingDown('H'), 3, "AH");
        assertEquals(68, move('2', '1'));
        // 104 * 15 = 1560 points.
        assertWon(g, 104 * 15, 916, 1);
        // g is the loop's last deal, mode 2, the four-suit variant, which is what earns
        // achievement 917.
        assertTrue("four suits", app.achievementCounts[917 - 914] > 0);
        assertEquals(1 << 3, app.variantsWonMask & 1 << 3);
    }

    @Test
    public void spideretteIsDealtPlayedAndWon() throws Exception {
        CardGame g = deal(14, -1, 1007);
        // Pile 1 is a stock of 24, piles 2-8 the Klondike layout of 0 to 6 down and one up: 24 +
        // 28 = 52.
        assertEquals(spec(0, 0, 24, 0, 0, 1, 1, 1, 2, 1, 3, 1, 4, 1, 5, 1, 6, 1), faces(g));

        table(g, 1, "Ac 2c 3c", 2, "9H 8H", 3, "TC", 4, "6S 5H", 5, "7D", 6, "3D", 7, "3D", 8, "3D");
        assertEquals(68, move('1', '2'));
        assertEquals("TC 9H 8H", cards(g, 3));
        assertEquals("a run of two suits", 128, move('3', '4'));
        assertEquals("6S 5H", cards(g, 4));
        assertEquals("no deal while a column is empty", 128, key('0'));
        table(g, 1, "Ac 2c 3c", 2, "KH", 3, "TC", 4, "6S", 5, "7D", 6, "3D", 7, "3D", 8, "3D");
        assertEquals(68, key('0'));
        settle();
        // The last three cards of the stock go to the first three columns.
        assertEquals("KH 3C", cards(g, 2));
        assertEquals("TC 2C", cards(g, 3));
        assertEquals("6S AC", cards(g, 4));
        assertEquals("7D", cards(g, 5));

        table(g, 0, run('S', 13) + " " + run('C', 13) + " " + run('D', 13), 2, kingDown('H'), 3, "AH");
        assertEquals(68, move('2', '1'));
        assertWon(g, 52 * 15, 938, 14);
    }

    // ---- Scorpion ----

    @Test
    public void scorpionIsDealtPlayedByPointerAndWon() throws Exception {
        CardGame g = deal(7, -1, 1008);
        // Pile 0 holds three face down, piles 1-4 three down and four up, piles 5-7 seven up: 3 +
        // 28 + 21 = 52.
        assertEquals(spec(3, 0, 3, 4, 3, 4, 3, 4, 3, 4, 0, 7, 0, 7, 0, 7), faces(g));

        table(g, 1, "3d 7H 2C", 2, "8H", 3, "8D", 4, "7S", 5, "KC", 6, "QC");
        drag(g, 1, 1, 2);
        assertEquals("any face-up card with the cards on it, in suit", "8H 7H 2C", cards(g, 2));
        assertEquals("3D", cards(g, 1));
        assertEquals("not in suit", 128, move('4', '3'));
        assertEquals("a king only on an empty column", 128, move('5', '6'));

        table(g, 0, "2s 3s 4s", 1, "3D", 2, "8H 7H 2C", 3, "8D");
        assertEquals(68, key('0'));
        settle();
        // Top card first: 4S to pile 1, 3S to pile 2, 2S to pile 3.
        assertEquals("3D 4S", cards(g, 1));
        assertEquals("8H 7H 2C 3S", cards(g, 2));
        assertEquals("8D 2S", cards(g, 3));
        assertEquals("four empty columns counted", 4, g.getCounter(0));

        // Three suits lie complete from King to Ace; the AD dropped on the 2D completes the
        // fourth.
        table(g, 1, kingDown('H') + " AH", 2, kingDown('S') + " AS", 3, kingDown('C') + " AC", 4, kingDown('D'), 5, "AD");
        assertEquals(64, move('5', '4'));
        assertWon(g, 52 * 30, 928, 7);
        // The stock was dealt earlier in this test with four empty columns.
        assertTrue("the stock dealt with three or more empty columns", app.achievementCounts[929 - 914] > 0);
    }

    // ---- Chinese Discipline ----

    @Test
    public void chineseDisciplineIsDealtPlayedByCursorAndWon() throws Exception {
        CardGame g = deal(5, -1, 1009);
        // A stock of 3 on pile 4, seven up on piles 5-7, then 3+4, 4+3, 5+2, 6+1 on piles 8-11: 3
        // + 21 + 28 = 52.
        assertEquals(spec(0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 7, 0, 7, 0, 7, 3, 4, 4, 3, 5, 2, 6, 1), faces(g));

        table(g, 8, "3d 9S 4H", 9, "TH", 10, "9C", 11, "TS");
        assertEquals(32, select(8));
        assertEquals("any face-up card with the cards on it, alternate colours", 64, select(9));
        assertEquals("TH 9S 4H", cards(g, 9));
        assertEquals("3D", cards(g, 8));
        assertEquals(32, select(10));
        assertEquals("black on black", 128, select(11));

        table(g, 4, "2h 3h 4h", 5, "KS", 8, "QD", 9, "JC", 10, "TH");
        assertEquals(68, key('0'));
        settle();
        // Top card first: 4H to pile 5, 3H to pile 6, 2H to pile 7; pile 11 is the column left
        // empty.
        assertEquals("KS 4H", cards(g, 5));
        assertEquals("3H", cards(g, 6));
        assertEquals("2H", cards(g, 7));
        assertEquals("one column left empty", 1, g.getCounter(0));

        table(g, 0, run('H', 13), 1, run('S', 13), 2, run('C', 13), 3, run('D', 12), 5, "KD");
        assertEquals(32, select(5));
        assertEquals("a second select on the pile sends the king home", 66, select(5));
        assertWon(g, 52 * 30, 924, 5);
    }

    // ---- the program's paths ----

    /**
     * From the board (or a menu) to the main menu, the carousel, game n's menu, the variant row
     * (action 9) when asked, then a chosen deal number through the deal-number keyboard's commands.
     */
    private static CardGame deal(final int game, final int variant, final int number) throws Exception {
        act(() -> app.menus.handleCommand(6));
        Phone.until(app, Phone.screen(6), 0, "the main menu");
        act(() -> app.menus.handleCommand(7));
        Phone.until(app, Phone.screen(7), 0, "the carousel");
        act(() -> {
            app.selectedGame = (short) game;
            app.menus.handleCommand(162);
        });
        Phone.until(app, Phone.screen(18), 0, "the game's menu");
        act(() -> {
            // A negative variant leaves the game's variant as it stands.
            if (variant >= 0) {
                app.menus.handleInput(0, 9, variant);
            }
            app.menus.receiveText(12, new StringBuffer("" + number));
            app.menus.handleCommand(13);
            // A game of this kind left unfinished: the player confirms dealing anew.
            if (app.menus.command == 69) {
                app.menus.handleCommand(70);
            }
        });
        Phone.until(app, a -> a.activeScreen == a.boardScreen && a.pendingScreen == null && a.transition == 0, 0, "the board");
        // The deal's cards are in flight at first; faces() and table() need them landed.
        settle();
        assertEquals(number, app.cardGame.dealNumber);
        return app.cardGame;
    }

    /** A number key on the board: the pile with that key label is selected. */
    private static int key(final char k) throws Exception {
        return ui(() -> app.cardGame.handleDigit(k));
    }

    /** Picks the cards of one pile by its key and lets them go on another's. */
    private static int move(char from, char to) throws Exception {
        // 32 on the pick-up; the drop's result goes to the caller (128 where it is refused, 66
        // where a card goes home).
        assertEquals("picked up", 32, key(from));
        int result = key(to);
        settle();
        return result;
    }

    /** The cursor is put on the pile and the select key pressed. */
    private static int select(final int pile) throws Exception {
        int result = ui(() -> {
            app.cardGame.setCursor(pile);
            app.cardGame.setCursorShown(true);
            return app.cardGame.handleKey(4);
        });
        settle();
        return result;
    }

    /**
     * Presses on card idx of a pile, drags it onto the top card of another pile and lets go. The
     * board is drawn turned a quarter (orientation 3) on the upright phone, so the phone's
     * coordinates of a board point (x, y) are (screenHeight - y, x).
     */
    private static void drag(final CardGame g, final int pile, final int idx, final int to) throws Exception {
        // The coordinate swap below holds only for orientation 3.
        assertEquals(3, app.orientation);
        final int x = app.boardScreen.boardLeft + g.cardX(pile, idx) + g.cardWidth / 2;
        // Two pixels below the card's top edge, inside its visible strip even when cards lie on
        // it.
        final int y = app.boardScreen.boardTop + g.cardY(pile, idx) + 2;
        final int tx = app.boardScreen.boardLeft + g.cardX(to, g.cardCount(to) - 1) + g.cardWidth / 2;
        // The drop point is the centre of the target pile's top card, so that pile must hold a
        // card.
        final int ty = app.boardScreen.boardTop + g.cardY(to, g.cardCount(to) - 1) + g.cardHeight / 2;
        final int h = app.screenHeight;
        act(() -> {
            // Example: with screenHeight 320, board point (100, 40) is pressed at (280, 100).
            gs60sol4.onPointerDown(app, h - y, x);
            gs60sol4.onPointerMove(app, h - (y + ty) / 2, (x + tx) / 2);
            gs60sol4.onPointerMove(app, h - ty, tx);
            gs60sol4.onPointerUp(app, h - ty, tx);
        });
        settle();
    }

    private static void assertWon(CardGame g, int points, int achievement, int gameBit) throws Exception {
        // The game locks just before its results are recorded on the display thread.
        Phone.until(app, a -> a.cardGame.gameOver && (a.gamesWonMask & 1 << gameBit) != 0, 0, "the end of the game");
        assertTrue(g.won);
        // The clock stops at the end; it costs 5 points a second.
        assertEquals(points, ui(() -> g.getScore() + 5 * (g.getTime() / 1000)));
        assertTrue("achievement " + achievement, app.achievementCounts[achievement - 914] > 0);
        assertEquals(1 << gameBit, app.gamesWonMask & 1 << gameBit);
    }

    // ---- the table ----

    /**
     * Lays out a new table: pile number, then its cards bottom first ("5H" face up, "5h" face
     * down); the piles not named are empty. It holds no more cards than the game's decks.
     */
    private static void table(final CardGame g, final Object... piles) throws Exception {
        // Cards still in flight would land on the new table.
        settle();
        act(() -> {
            for (int p = 0; p < g.table.stackCount; p++) {
                g.table.stacks[p].items.removeAllElements();
            }
            for (int k = 0; k < piles.length; k += 2) {
                Vector v = g.table.stacks[(Integer) piles[k]].items;
                // Runs of spaces are split once; an empty string gives one empty token, skipped
                // below, so the pile stays empty.
                for (String c : ((String) piles[k + 1]).trim().split(" +")) {
                    if (c.length() > 0) {
                        // Rank is RANKS index + 1 and suit SUITS index + 1; the case of the suit
                        // letter gives the face: "Tc" is rank 10, suit 3, face down.
                        v.addElement(new Card((byte) (RANKS.indexOf(c.charAt(0)) + 1),
                            (byte) (SUITS.indexOf(Character.toUpperCase(c.charAt(1))) + 1), Character.isUpperCase(c.charAt(1))));
                    }
                }
            }
        });
    }

    private static String cards(CardGame g, int pile) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < g.cardCount(pile); i++) {
            Card c = g.cardAt(pile, i);
            char suit = SUITS.charAt(c.suit - 1);
            s.append(i > 0 ? " " : "").append(RANKS.charAt(c.rank - 1)).append(c.faceUp ? suit : Character.toLowerCase(suit));
        }
        return s.toString();
    }

    /** Ace up to rank n of one suit, face up. */
    private static String run(char suit, int n) {
        StringBuilder s = new StringBuilder();
        for (int r = 0; r < n; r++) {
            s.append(r > 0 ? " " : "").append(RANKS.charAt(r)).append(suit);
        }
        return s.toString();
    }

    /** King down to 2 of one suit, face up. */
    private static String kingDown(char suit) {
        StringBuilder s = new StringBuilder();
        for (int r = 12; r > 0; r--) {
            s.append(r < 12 ? " " : "").append(RANKS.charAt(r)).append(suit);
        }
        return s.toString();
    }

    /** Faces of every pile ('d' down, 'u' up), piles joined by '/'. */
    private static String faces(CardGame g) {
        StringBuilder s = new StringBuilder();
        for (int p = 0; p < g.table.stackCount; p++) {
            for (int i = 0; i < g.cardCount(p); i++) {
                s.append(g.cardAt(p, i).faceUp ? 'u' : 'd');
            }
            s.append('/');
        }
        return s.toString();
    }

    /** The faces() of piles given as (face-down count, face-up count) pairs. */
    private static String spec(int... downUp) {
        StringBuilder s = new StringBuilder();
        for (int k = 0; k < downUp.length; k += 2) {
            for (int i = 0; i < downUp[k] + downUp[k + 1]; i++) {
                // Example: spec(1, 2) gives "duu/".
                s.append(i < downUp[k] ? 'd' : 'u');
            }
            s.append('/');
        }
        return s.toString();
    }

    /** Foundations 0-3 empty, pile 4 one card up, piles 5-10 i down and 5 up, the deck pile empty. */
    private static String yukonDeal() {
        // One card on pile 4, and 1 + (1 + ... + 6) + 6 * 5 = 52 on piles 4-10.
        return spec(0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 5, 2, 5, 3, 5, 4, 5, 5, 5, 6, 5, 0, 0);
    }

    // ---- threads ----

    private static void act(final Runnable action) throws Exception {
        ui(() -> {
            action.run();
            return 0;
        });
    }

    /** Runs on the display thread, as a key or a pointer event would, and returns the result. */
    private static int ui(final IntSupplier action) throws Exception {
        return ((Integer) Phone.onDisplay(app, () -> action.getAsInt())).intValue();
    }

    /**
     * Lets the board's frames run (automatic moves, the end-of-game check) until no card has been
     * in flight for two looks; cards still flying land at once, as a key pressed meanwhile makes them.
     */
    private static void settle() throws Exception {
        // Twenty seconds at most before the test fails.
        long end = System.currentTimeMillis() + 20000L;
        for (int calm = 0; calm < 2; ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the cards did not land");
            }
            Thread.sleep(40L);
            // One look with cards in flight starts the count of calm looks over at zero.
            calm = app.cardGame.canMoveNow() ? calm + 1 : 0;
            if (calm == 0) {
                act(() -> app.cardGame.landAll());
            }
        }
    }
}
