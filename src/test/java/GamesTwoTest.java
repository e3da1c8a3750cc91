import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;



import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FreeCell, Canfield, Four Seasons, Kings in the Corners, TriPeaks, Golf, Pyramid and Poker
 * Squares: each game is created as the game menu creates it, dealt from a fixed deal number and
 * played through the board's select path (the cursor on a pile, then select: a tap, a pick-up,
 * a drop, or a second select on the held pile to send its card home). Tables are rigged by
 * setting the piles; cards are written rank + suit ("Ts" ten of suit 1, "*" face down).
 */
public class GamesTwoTest {

    private static gs60sol4 app;

    @BeforeClass
    public static void startOnTheMainMenu() throws Exception {
        app = Phone.startAtMainMenu();
        // The options menu's automatic moves home would change the rigged tables.
        app.menus.handleInput(0, 8, 0);
    }

    // ---- driving the program ----

    private static Object on(final Phone.Job job) throws Exception {
        return Phone.onDisplay(app, job);
    }

    private static CardGame g() {
        return app.cardGame;
    }

    /** Game n (0..15) as the game picker starts it (MSF 162 -> action n + 10), with a variant. */
    private static void open(final int game, final int variant, int deal) throws Exception {
        on(() -> {
            app.menus.handleCommand(6);
            return null;
        });
        Phone.until(app, Phone.screen(6), 0, "the main menu");
        on(() -> {
            app.menus.handleInput(game, game + 10, 0);
            if (variant >= 0) app.menus.handleInput(0, 9, variant);
            return null;
        });
        deal(deal);
    }

    /** From the game's menu, a new game with this deal number (MSF 10 -> 70 -> 17, number typed in). */
    private static void deal(final int number) throws Exception {
        on(() -> {
            app.menus.handleCommand(18);
            return null;
        });
        Phone.until(app, Phone.screen(18), 0, "the game menu");
        on(() -> {
            g().newGame(number, true, app.gameInProgress);
            app.menus.handleCommand(17);
            return null;
        });
        Phone.until(app, a -> a.activeScreen == a.boardScreen && a.pendingScreen == null && a.transition == 0, 0, "the board");
        // The first start of a game shows its hint boxes.
        closeMessages();
        on(() -> {
            g().reset();
            return null;
        });
    }

    /** The score change of the last select (read in the same frame, before the clock moves). */
    private static int gained;

    /** Cursor on the pile, then select (what key 5 / OK does): returns the hook's result. */
    private static int select(final int pile) throws Exception {
        return (Integer) on(() -> {
            int before = g().getScore();
            g().setCursorShown(true);
            g().setCursor(pile);
            int result = g().handleKey(4);
            gained = g().getScore() - before;
            return result;
        });
    }

    /** Picks up at one pile and drops on another; returns the drop's result. */
    private static int drag(int from, int to) throws Exception {
        assertEquals("pick up " + from, 32, select(from));
        return select(to);
    }

    private static void waitOver(String what) throws Exception {
        Phone.until(app, a -> a.cardGame.gameOver, 0, what);
    }

    /** OK (each press handled before the next) until the board's message boxes are closed. */
    private static void closeMessages() throws Exception {
        long end = System.currentTimeMillis() + 20000L;
        // Also waits until the board takes input again, not only until the list is empty.
        while (app.messageBoxes.size() != 0 || !g().canInput) {
            assertTrue("message boxes left open", System.currentTimeMillis() < end);
            on(() -> {
                app.dispatchCommand(1);
                return null;
            });
            Thread.sleep(150L);
        }
    }

    private static int score() throws Exception {
        return (Integer) on(() -> g().getScore());
    }

    // ---- cards and piles ----

    private static final String RANKS = "A23456789TJQK";

    /**
     * Sets piles: pairs of pile number and cards, bottom first. The piles are emptied, then each
     * card is taken from wherever it lies, so the table never holds a card twice.
     */
    private static void rig(Object... given) throws Exception {
        // Cleared and given piles are emptied in one job; the "-" entries of a clear add no card.
        final Object[] piles = new Object[cleared.length + given.length];
        System.arraycopy(cleared, 0, piles, 0, cleared.length);
        System.arraycopy(given, 0, piles, cleared.length, given.length);
        // A clear applies to the next rig only.
        cleared = new Object[0];
        on(() -> {
            Board table = g().table;
            for (int i = 0; i < piles.length; i += 2) table.stacks[(Integer) piles[i]].clear();
            for (int i = 0; i < piles.length; i += 2) {
                for (String c : ((String) piles[i + 1]).split(" ")) {
                    if (c.length() < 2) continue;
                    // Two characters mean face up, a trailing "*" face down; suit from "shdc" is
                    // 1-4: "9h*" is rank 9, suit 2, face down.
                    Card card = new Card((byte) (RANKS.indexOf(c.charAt(0)) + 1), (byte) ("shdc".indexOf(c.charAt(1)) + 1), c.length() == 2);
                    for (int p = 0; p < table.stackCount; p++) {
                        for (int k = 0; k < table.stacks[p].items.size(); k++) {
                            Card o = table.stacks[p].getItem(k);
                            // k is stepped back so the card shifted into place k is checked too;
                            // this also clears the pile being filled, so a card named twice ends
                            // only at its last place.
                            if (o.rank == card.rank && o.suit == card.suit) table.stacks[p].items.removeElementAt(k--);
                        }
                    }
                    table.stacks[(Integer) piles[i]].items.addElement(card);
                }
            }
            return null;
        });
    }

    /** One card on each pile from the first on ("-" leaves a pile empty). */
    private static void spread(int first, String cards) throws Exception {
        rig(pairs(first, cards));
    }

    /** Pile number and cards for each pile from the first, as rig takes them. */
    private static Object[] pairs(int first, String cards) {
        String[] each = cards.split(" ");
        Object[] piles = new Object[each.length * 2];
        for (int i = 0; i < each.length; i++) {
            piles[2 * i] = first + i;
            piles[2 * i + 1] = each[i];
        }
        return piles;
    }

    /** n cards of a suit in rank order from a rank (0 = Ace), King wrapping to Ace. */
    private static String run(char suit, int from, int n) {
        StringBuilder s = new StringBuilder();
        // r % 13 wraps: run('s', 4, 13) gives 5s to Ks, then As to 4s.
        for (int r = from; r < from + n; r++) s.append(RANKS.charAt(r % 13)).append(suit).append(' ');
        return s.toString();
    }

    /** Piles emptied by clear, left to the next rig. */
    private static Object[] cleared = new Object[0];

    /**
     * Empties piles in the same frame as the next rig, so that the status check, which may still
     * be due from the last move, never sees a half-set table and ends the game.
     */
    private static void clear(int from, int to) {
        // "- ".repeat(n).trim() gives n dashes: clear(0, 15) names piles 0 to 15.
        cleared = pairs(from, "- ".repeat(to - from + 1).trim());
    }

    private static int size(final int pile) throws Exception {
        return (Integer) on(() -> g().cardCount(pile));
    }

    /** The cards of a pile, bottom first, as rig writes them. */
    private static String show(final int pile) throws Exception {
        return (String) on(() -> {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < g().cardCount(pile); i++) {
                Card c = g().cardAt(pile, i);
                s.append(i == 0 ? "" : " ").append(RANKS.charAt(c.rank - 1)).append("shdc".charAt(c.suit - 1)).append(c.faceUp ? "" : "*");
            }
            return s.toString();
        });
    }

    /** Every pile's size and faces, runs of face-down (d) and face-up (u) cards: "12d1u 0 7u". */
    private static String table() throws Exception {
        return (String) on(() -> {
            StringBuilder s = new StringBuilder();
            for (int p = 0; p < g().getPileCount(); p++) {
                int n = g().cardCount(p);
                if (p > 0) s.append(' ');
                if (n == 0) s.append('0');
                // Runs of one face are counted: 12 down then 1 up give "12d1u".
                for (int i = 0; i < n;) {
                    boolean up = g().cardAt(p, i).faceUp;
                    int j = i;
                    while (j < n && g().cardAt(p, j).faceUp == up) j++;
                    s.append(j - i).append(up ? 'u' : 'd');
                    i = j;
                }
            }
            return s.toString();
        });
    }

    private static void assertWon(int levelBit) throws Exception {
        // The game locks just before its results are recorded on the display thread.
        Phone.until(app, a -> (a.gamesWonMask & levelBit) != 0, 0, "level flag");
        assertTrue("won", g().won);
        assertTrue("locked", g().gameOver);
        assertTrue("level flag", (app.gamesWonMask & levelBit) != 0);
    }

    // ---- the games ----

    @Test
    public void freeCellMovesRunsByFreeSpaceSendsCardsHomeAndIsWon() throws Exception {
        open(2, -1, 101);
        // Piles 0-7 empty, columns 8-15 with 7, 7, 7, 7, 6, 6, 6, 6 face up (52), pile 16 empty.
        assertEquals("0 0 0 0 0 0 0 0 7u 7u 7u 7u 6u 6u 6u 6u 0", table());

        clear(0, 15);
        // Cells 4-6 hold cards, so 7 is the only free cell, and every column 8-15 holds a card.
        rig(4, "2d", 5, "2c", 6, "As", 8, "Kd Qs Jh Ts", 9, "Kh", 10, "9d", 11, "8c", 12, "5d", 13, "4c", 14, "3h", 15, "7h");
        // A run of three with one free cell and no empty column is refused.
        assertEquals(128, drag(8, 9));
        assertEquals("Kd Qs Jh Ts", show(8));
        // The ace goes home from its free cell (select twice): a foundation card, 30 points.
        assertEquals(32, select(6));
        assertEquals(66, select(6));
        assertEquals(30, gained);
        assertEquals("As", show(0));
        // With two free cells the run moves.
        assertEquals(64, drag(8, 9));
        assertEquals("Kh Qs Jh Ts", show(9));

        clear(4, 15);
        rig(0, run('s', 0, 13), 1, run('h', 0, 13), 2, run('d', 0, 13), 3, run('c', 0, 12), 8, "Kc");
        assertEquals(32, select(8));
        assertEquals(66, select(8));
        waitOver("the FreeCell win");
        assertWon(1 << 2);
    }

    @Test
    public void canfieldRefillsATableauPileFromTheReserveAndIsWon() throws Exception {
        open(10, -1, 102);
        // 1 + 34 + 13 + 4 = 52: the base card on pile 0, a stock of 34 on pile 4, 12 down and 1 up
        // on pile 7, one card on each of piles 8-11.
        assertEquals("1u 0 0 0 34d 0 0 12d1u 1u 1u 1u 1u", table());

        rig(0, "5s", 7, "9h* 3d", 8, "6s", 9, "4h", 10, "5d", 11, "Kc");
        // The tableau card goes home; its empty pile takes the reserve's top card and the last
        // reserve card is turned face up.
        assertEquals(66, drag(8, 0));
        assertEquals(30, gained);
        assertEquals("5s 6s", show(0));
        assertEquals("3d", show(8));
        assertEquals("9h", show(7));
        // Same colours do not build.
        assertEquals(128, drag(9, 10));

        // Foundations from the base rank up, King wrapping to Ace; the last card goes home from
        // the waste (select twice).
        clear(4, 11);
        // Each run starts at 5 and wraps past King, 13 cards; clubs stop at 3, so the 4c is the
        // last card.
        rig(0, run('s', 4, 13), 1, run('h', 4, 13), 2, run('d', 4, 13), 3, run('c', 4, 12), 5, "4c");
        assertEquals(32, select(5));
        assertEquals(66, select(5));
        waitOver("the Canfield win");
        assertWon(1 << 10);
    }

    @Test
    public void fourSeasonsBuildsDownInAnySuitAndIsWon() throws Exception {
        open(11, -1, 103);
        // 1 + 45 + 1 + 5 = 52: the base card, a stock of 45 on pile 4, and one card up on each of
        // piles 5-10.
        assertEquals("1u 0 0 0 45d 1u 1u 1u 1u 1u 1u", table());

        rig(0, "Ts", 5, "Js", 6, "7s", 7, "8h", 9, "Jd", 10, "5c");
        assertEquals(64, drag(6, 7));
        assertEquals("8h 7s", show(7));
        assertEquals(128, drag(9, 10));
        assertEquals(66, drag(5, 0));
        assertEquals(30, gained);
        // The stock deals one card to the waste.
        int stock = size(4);
        assertEquals(68, select(4));
        assertEquals(stock - 1, size(4));
        assertEquals(1, size(5));

        clear(4, 10);
        // Runs from Ten wrap round to 9; the 9c is the last card.
        rig(0, run('s', 9, 13), 1, run('h', 9, 13), 2, run('d', 9, 13), 3, run('c', 9, 12), 6, "9c");
        assertEquals(32, select(6));
        assertEquals(66, select(6));
        waitOver("the Four Seasons win");
        assertWon(1 << 11);
    }

    @Test
    public void kingsInTheCornersPutsCourtsInTheirSlotsPairsTensAndIsWonOrLost() throws Exception {
        open(6, -1, 104);
        // A stock of 51 face down under one card up on pile 16; piles 0-15 and 17-18 start empty.
        assertEquals("0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 51d1u 0 0", table());

        // A King goes only to a corner (8-11); elsewhere it is refused with a message.
        rig(16, "2s* Qs* Kd");
        assertEquals(128, select(0));
        assertEquals(1, app.messageBoxes.size());
        closeMessages();
        assertEquals(66, select(8));
        assertEquals(130, gained);
        assertEquals("2s* Qs", show(16));

        // The last empty place filled while a court is left in the stock: the sum-to-10 phase.
        spread(0, "Jh Js Jd Jc Qh Qs Qd Qc Kd Ks Kh 5c Th 6s 5h -");
        rig(16, "2s* Kc* 4h");
        assertEquals(64, select(15));
        assertEquals(64, select(12));
        // 6 + 5 = 11: refused.
        assertEquals(132, drag(13, 14));
        // 4 + 6 = 10: both go to the discards on pile 17.
        assertEquals(64, drag(15, 13));
        assertEquals(64, drag(11, 14));
        assertEquals("Th 6s 4h 5h 5c", show(17));
        // The stock turns its next card and ends the phase; the King fills the last corner.
        assertEquals(64, select(16));
        assertEquals(66, select(11));
        waitOver("the Kings in the Corners win");
        assertWon(1 << 6);

        // The field full with no 10 and no pair to 10 while a court is left: lost.
        deal(114);
        // No 10 shows and no two of 9, 7, 7, 7 add to 10, while the Js is still in the stock.
        spread(0, "9s Jh Jd Jc Qh Qs Qd Qc Kd Ks Kh Kc 7s 7h 7d -");
        rig(16, "Js* 7c");
        assertEquals(72, select(15));
        waitOver("the Kings in the Corners loss");
        assertFalse(g().won);
    }

    @Test
    public void triPeaksPlaysRanksNextToTheWasteUncoversCardsAndIsWonWithStatus82() throws Exception {
        open(4, -1, 105);
        // Piles 0-17 one card down each, 18-27 one up, a stock of 23 on pile 28, the waste on pile
        // 29: 52.
        assertEquals("1d 1d 1d 1d 1d 1d 1d 1d 1d 1d 1d 1d 1d 1d 1d 1d 1d 1d 1u 1u 1u 1u 1u 1u 1u 1u 1u 1u 23d 1u", table());

        rig(29, "5s", 18, "6h", 19, "7d", 20, "2c", 9, "Kc*");
        // 6h is one rank from the waste's 5s; the 2c is not.
        assertEquals(66, select(18));
        assertEquals(30, gained);
        assertEquals(128, select(20));
        // Pile 9 lies under piles 18 and 19: it is turned face up once both are gone.
        assertEquals("Kc*", show(9));
        assertEquals(66, select(19));
        assertEquals("Kc", show(9));
        int stock = size(28);
        assertEquals(64, select(28));
        assertEquals(stock - 1, size(28));

        // The peaks cleared: status 82 counts as won; the two stock cards add 10 points each.
        clear(1, 27);
        rig(0, "6s", 28, "3s* 4s*", 29, "5h");
        assertEquals(66, select(0));
        waitOver("the TriPeaks win");
        assertWon(1 << 4);
        assertTrue((app.variantsWonMask & 1 << 4) != 0);
        assertEquals(28 * 30 + 2 * 10, score());

        // The stock used up with no card next to the waste: lost.
        deal(106);
        clear(3, 27);
        // After the 2s is turned, no 9c or Queen is next to it, and the stock is empty.
        rig(0, "Qs", 1, "Qh", 2, "Qd", 18, "9c", 28, "2s*", 29, "9h");
        assertEquals(64, select(28));
        waitOver("the TriPeaks loss");
        assertFalse(g().won);
    }

    @Test
    public void golfWrapsKingAndAceUnlessStrictAndIsWonOrLost() throws Exception {
        open(9, 0, 107);
        // Seven columns of 5 up, a stock of 16 on pile 7, one waste card on pile 8: 52.
        assertEquals("5u 5u 5u 5u 5u 5u 5u 16d 1u", table());
        // On the Ks, Ah plays by wrapping, then Kh on the Ah.
        rig(8, "Ks", 0, "Ah", 1, "Kh", 2, "5c");
        assertEquals(128, select(2));
        assertEquals(66, select(0));
        assertEquals(30, gained);
        assertEquals(66, select(1));

        // Strict: nothing plays on a King, and only a 2 on an Ace.
        open(9, 1, 108);
        spread(0, "Ah Qd Kh 2d - - -");
        rig(8, "Ks");
        assertEquals(128, select(0));
        assertEquals(128, select(1));
        rig(8, "Ac");
        assertEquals(128, select(2));
        assertEquals(66, select(3));
        // A King from the stock with a Queen showing: lost.
        rig(7, "Kd*", 2, "");
        assertEquals(64, select(7));
        waitOver("the strict Golf loss");
        assertFalse(g().won);

        deal(109);
        spread(0, "2d - - - - - -");
        rig(7, "3s*", 8, "Ac");
        assertEquals(66, select(0));
        waitOver("the strict Golf win");
        assertWon(1 << 9);
        assertTrue((app.variantsWonMask & 1 << 10) != 0);
        // 35 * 30 + 10 = 1060: the one stock card left adds 10.
        assertEquals(35 * 30 + 10, score());
    }

    @Test
    public void pyramidDiscardsPairsOf13AndKingsAndIsWonOrLost() throws Exception {
        open(3, -1, 110);
        // Piles 0-27 one card up each, a stock of 24 on pile 28, piles 29-32 empty.
        assertEquals("1u 1u 1u 1u 1u 1u 1u 1u 1u 1u 1u 1u 1u 1u 1u 1u 1u 1u 1u 1u 1u 1u 1u 1u 1u 1u 1u 1u 24d 0 0 0 0", table());

        // 6 + 7 = 13 pairs, the King goes alone, 5 + 9 = 14 is refused.
        spread(21, "6s 7h Kd 5c 9h 7c");
        rig(29, "6d 3s");
        assertEquals(66, drag(21, 22));
        // 110 points for the pair.
        assertEquals(2 * 55, gained);
        assertEquals(66, select(23));
        assertEquals(132, drag(24, 25));
        // Only the top card of a deal cell plays: 3 + 7 is no pair, though the 6 below would be.
        assertEquals(132, drag(29, 26));
        assertEquals("6d 3s", show(29));
        int stock = size(28);
        assertEquals(64, select(28));
        assertEquals(stock - 3, size(28));

        clear(1, 31);
        // Q + A = 12 + 1 = 13.
        rig(0, "Qs", 29, "Ah");
        assertEquals(66, drag(29, 0));
        waitOver("the Pyramid win");
        assertWon(1 << 3);
        // 28 * 55 = 1540.
        assertEquals(28 * 55, score());

        deal(111);
        clear(1, 31);
        // No Ace among the three stock cards, so the Qs never leaves.
        rig(0, "Qs", 28, "2c* 3c* 4c*");
        assertEquals(64, select(28));
        waitOver("the Pyramid loss");
        assertFalse(g().won);
    }

    @Test
    public void pokerSquaresScoresRowsAndColumnsAndIsWonAt2000() throws Exception {
        open(15, -1, 112);
        assertEquals("0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 24d1u 27d", table());

        // Rows 0-3 royal flushes, columns 0-3 four of a kind, column 4 four Aces, row 4 two
        // pairs: 655 hand points, 10 score points each. The stock is dealt in grid order.
        String[] grid = "Ts Js Qs Ks As Th Jh Qh Kh Ah Td Jd Qd Kd Ad Tc Jc Qc Kc Ac 2s 2h 3s 3h 4s".split(" ");
        StringBuilder stock = new StringBuilder();
        // Built from grid[24] down, so grid[0] ends on top and is the only card face up.
        for (int i = 24; i >= 0; i--) stock.append(grid[i]).append(i == 0 ? " " : "* ");
        rig(25, stock.toString());
        // 64 for placing Ts on an empty cell; a second select on the filled cell gets 132.
        assertEquals(64, select(0));
        assertEquals(132, select(0));
        // Cells 1-23 are filled in grid order; their results are not checked.
        for (int i = 1; i < 24; i++) select(i);
        // The last card completes row 4 and column 4 at once: 2 alone, and it is a move.
        int moves = g().moveCount;
        assertEquals(2, select(24));
        assertEquals(moves + 1, g().moveCount);
        assertEquals(6550, score());
        closeMessages();
        waitOver("the Poker Squares win");
        assertWon(1 << 15);

        // A grid with no hand is lost.
        deal(113);
        spread(0, "As Ah Ad Ac Ts 2h 2d 2c 3s Qh 3h 3c 4s 4d 3d 4c 5s 5h 5d 5c 2s 4h 6d 8c -");
        rig(25, "Kh");
        assertEquals(64, select(24));
        waitOver("the Poker Squares loss");
        assertFalse(g().won);
        assertEquals(0, score());
    }
}
