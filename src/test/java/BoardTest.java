import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;


import org.junit.Test;

/**
 * The board: a Klondike deal reached through the menus as a player reaches it (main menu, game
 * carousel, game menu, "Choose Deal"), shown by BoardScreen, played with keys and the pointer,
 * undone, paused in the in-game menu, won, saved and continued; and, for all 16 games, the pile
 * layout on the 240x400 phone and the deal's rules (same number, same deal; saved bytes read back).
 */
public class BoardTest {

    /**
     * The cards and piles asserted below, such as the 6 of diamonds on pile 12, hold for this deal
     * number only.
     */
    private static final int DEAL = 1234;

    @Test
    public void theBoardShowsItsMessagesAndTakesAKeyATapAndADrag() throws Exception {
        gs60sol4 app = klondike(DEAL);
        assertTrue(app.cardGame instanceof Klondike);
        assertEquals(DEAL, app.cardGame.dealNumber);
        // The first board shows two welcome boxes, then the hint; play waits for them.
        assertEquals(1, app.messageBoxes.size());
        assertEquals(1, top(app).result);
        assertFalse(app.cardGame.canInput);
        closeBox(app, 1);
        assertEquals(1, top(app).result);
        closeBox(app, 1);
        assertEquals(2, top(app).result);
        closeBox(app, 2);
        assertEquals(0, app.messageBoxes.size());
        assertTrue(app.cardGame.canInput);
        settle(app);
        assertLanded(app);

        // Keys: select shows the cursor on the stock; down, left to the 6 of diamonds, select
        // picks it up, right to the 7 of clubs, select drops it there.
        assertCard(app, 12, 6, 4);
        assertCard(app, 13, 7, 3);
        // Key codes here are 1 select, 11 down, 12 left and 13 right.
        for (int key : new int[] {1, 11, 12, 1, 13, 1}) {
            Phone.press(app, key);
        }
        settle(app);
        assertCard(app, 13, 6, 4);
        assertEquals(1, app.cardGame.moveCount);
        // A tap on the stock turns three cards.
        tap(app, 4);
        settle(app);
        assertEquals(21, app.cardGame.cardCount(4));
        assertEquals(2, app.cardGame.moveCount);
        // A drag: the 5 of spades turned up under the 6 goes onto it.
        assertCard(app, 12, 5, 2);
        drag(app, 12, app.cardGame.cardCount(12) - 1, 13);
        settle(app);
        assertCard(app, 13, 5, 2);
        assertEquals(3, app.cardGame.moveCount);
        assertLanded(app);
    }

    @Test
    public void undoTakesBackTheLastMoveOnlyAndRefusedMovesChangeNothing() throws Exception {
        gs60sol4 app = klondike(DEAL);
        closeBoxes(app);
        byte[] dealt = table(app);
        // Nothing to undo yet (the hint was closed with Back: the right soft key is undo).
        Phone.press(app, 4);
        settle(app);
        assertArrayEquals(dealt, table(app));
        assertEquals(0, app.cardGame.undoCount);
        // The 6 of spades may not go on the 7 of clubs, nor where no pile is: it flies back.
        drag(app, 7, 0, 13);
        settle(app);
        // This point, 5 px from the right edge at mid-height, must lie outside every pile for the
        // test to cover a drop on nothing.
        drag(app, 7, 0, app.screenWidth - 5, app.screenHeight / 2);
        settle(app);
        assertArrayEquals(dealt, table(app));
        assertEquals(0, app.cardGame.moveCount);
        // Two moves: three cards turned from the stock (the two aces then go home by
        // themselves), the 6 of diamonds onto the 7 of clubs; undo takes back the second.
        tap(app, 4);
        settle(app);
        // Foundations 0 and 1 together hold the two aces, whichever pile each one went to.
        assertEquals(2, app.cardGame.cardCount(0) + app.cardGame.cardCount(1));
        byte[] turned = table(app);
        drag(app, 12, app.cardGame.cardCount(12) - 1, 13);
        settle(app);
        assertEquals(2, app.cardGame.moveCount);
        Phone.press(app, 4);
        settle(app);
        assertArrayEquals(turned, table(app));
        assertEquals(1, app.cardGame.undoCount);
    }

    @Test
    public void theInGameMenuResumesTheGameAndShowsTheRulesOnTheBoard() throws Exception {
        gs60sol4 app = klondike(DEAL);
        closeBoxes(app);
        tap(app, 4);
        settle(app);
        byte[] played = table(app);
        // Key 3 opens the in-game menu (screen 8); its item 17 resumes the game.
        Phone.press(app, 3);
        Phone.until(app, Phone.screen(8), 0, "the in-game menu");
        Phone.choose(app, 17);
        onBoard(app);
        assertArrayEquals(played, table(app));
        tap(app, 4);
        settle(app);
        assertEquals(2, app.cardGame.moveCount);
        // Help, Rules: the heading box, then the rules, over the board.
        Phone.press(app, 3);
        Phone.until(app, Phone.screen(8), 0, "the in-game menu");
        Phone.choose(app, 324);
        Phone.until(app, Phone.screen(324), 0, "the help menu");
        Phone.choose(app, 20);
        onBoard(app);
        // Unlike the welcome boxes, the heading box and the rules box are both queued at once.
        assertEquals(2, app.messageBoxes.size());
        assertEquals(app.strings.getText(0, 107), text(top(app)));
        closeBox(app, 1);
        assertEquals(1, app.messageBoxes.size());
        closeBox(app, 1);
        assertEquals(0, app.messageBoxes.size());
        tap(app, 4);
        settle(app);
        assertEquals(3, app.cardGame.moveCount);
    }

    @Test
    public void aLongHideOnTheBoardOpensTheInGameMenuAndOnAMenuOnlyMovesTheClock() throws Exception {
        gs60sol4 app = klondike(DEAL);
        closeBoxes(app);
        tap(app, 4);
        settle(app);
        byte[] played = table(app);
        long offset = clockOffset(app);
        // A 1000 ms hide leaves the board shown and the clock offset unchanged. A 2600 ms hide
        // opens the menu and adds at least 2500 ms, which leaves 100 ms of slack.
        hide(app, 1000L);
        settle(app);
        assertTrue(app.activeScreen == app.boardScreen && app.pendingScreen == null);
        assertEquals(offset, clockOffset(app));
        hide(app, 2600L);
        Phone.until(app, Phone.screen(8), 0, "the in-game menu");
        assertTrue(clockOffset(app) >= offset + 2500L);
        offset = clockOffset(app);
        // On the in-game menu a long hide moves the offset again, and the menu stays.
        hide(app, 2600L);
        Phone.until(app, Phone.screen(8), 0, "the in-game menu again");
        assertTrue(clockOffset(app) >= offset + 2500L);
        Phone.choose(app, 17);
        onBoard(app);
        assertArrayEquals(played, table(app));
    }

    @Test
    public void aWonGamePlaysTheWinAnimationAndCountsInTheStatistics() throws Exception {
        final gs60sol4 app = klondike(DEAL);
        closeBoxes(app);
        // Every card home but the king of diamonds, which lies on the first tableau pile.
        run(app, new Runnable() {
            public void run() {
                CardGame game = app.cardGame;
                for (int p = 0; p < game.table.stackCount; p++) {
                    game.table.stacks[p].clear();
                }
                for (byte kind = 1; kind <= 4; kind++) {
                    for (byte level = 1; level <= 13; level++) {
                        // Kind 4 is diamonds, so the king of diamonds waits on pile 7 while the
                        // other 51 cards lie on their foundations.
                        int pile = kind == 4 && level == 13 ? 7 : game.foundationFor(kind);
                        game.table.stacks[pile].items.addElement(new Card(level, kind, true));
                    }
                }
            }
        });
        VariantStats stats = app.selectedStats;
        int played = stats.played;
        int won = stats.won;
        // Pile 3 must be foundationFor(4), where the other diamonds were put; this move wins the
        // game.
        drag(app, 7, 0, 3);
        Phone.until(app, new Phone.Check() {
            public boolean holds(gs60sol4 a) {
                // The sound is named just after the flag is set, on the paint thread.
                return a.boardScreen.victoryPlayed && a.victorySound != null;
            }
        }, 0, "the win animation");
        assertTrue(app.cardGame.won && app.cardGame.gameOver);
        assertTrue(app.victorySound.startsWith("/victory"));
        settle(app);
        // The statistics are checked only once the game-over dialog (screen 166) is shown.
        Phone.press(app, 1);
        Phone.until(app, Phone.screen(166), 0, "the game-over dialog");
        assertEquals(played + 1, stats.played);
        assertEquals(won + 1, stats.won);
    }

    @Test
    public void aGameInProgressIsSavedOnExitAndContinuedOnTheNextStart() throws Exception {
        gs60sol4 app = klondike(DEAL);
        closeBoxes(app);
        drag(app, 12, app.cardGame.cardCount(12) - 1, 13);
        settle(app);
        byte[] played = table(app);
        // Leave through the in-game menu and the main menu's exit.
        Phone.press(app, 3);
        Phone.until(app, Phone.screen(8), 0, "the in-game menu");
        Phone.choose(app, 325);
        Phone.until(app, Phone.screen(325), 0, "the leave dialog");
        // Key 1 on the leave dialog goes to the main menu (screen 6), whose item 83 exits.
        pressUntil(app, 1, 6, 325);
        Phone.choose(app, 83);
        Phone.until(app, Phone.screen(83), 0, "the exit dialog");
        Phone.until(app, new Phone.Check() {
            public boolean holds(gs60sol4 a) {
                return a.menus == null;
            }
        }, 1, "the exit");

        // The second start goes from the logos straight to screen 44, without passing screen 67 as
        // the first start did.
        app = Phone.restart();
        pressUntil(app, 1, 44, 1, 2, 3);
        pressUntil(app, 1, 6, 44);
        Phone.choose(app, 7);
        // Item 9 continues the saved game rather than dealing a new one.
        pressUntil(app, 1, 18, 7);
        Phone.choose(app, 9);
        onBoard(app);
        closeBoxes(app);
        assertEquals(DEAL, app.cardGame.dealNumber);
        // The one move made before the exit was saved along with the table.
        assertEquals(1, app.cardGame.moveCount);
        assertArrayEquals(played, table(app));
    }

    @Test
    public void pokerSquaresKeepsItsBarAfterTheIntroTime() throws Exception {
        final gs60sol4 app = mainMenu();
        run(app, new Runnable() {
            public void run() {
                app.selectedGame = 15;
                app.menus.handleCommand(7);
                app.menus.handleCommand(162);
                app.menus.handleCommand(10);
            }
        });
        onBoard(app);
        closeBoxes(app);
        // The bar of a board that fits above it stays after the first 6.5 s: its menu corner opens the in-game menu.
        Thread.sleep(7000L);
        // Down and then up on the bottom-left corner of the landscape UI.
        pointer(app, 0, 10, app.screenHeight - 8);
        pointer(app, 2, 10, app.screenHeight - 8);
        Phone.until(app, Phone.screen(8), 0, "the in-game menu");
    }

    @Test
    public void everyGameLaysItsPilesOutInsideTheScreen() throws Exception {
        final gs60sol4 app = mainMenu();
        StringBuilder outside = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            // Back to the main menu, then its Play item's commands: the carousel turned to game
            // i, the game chosen, New Game.
            run(app, new Runnable() {
                public void run() {
                    app.menus.handleCommand(6);
                }
            });
            Phone.until(app, Phone.screen(6), 0, "the main menu");
            final short item = (short) i;
            final boolean[] shown = new boolean[40];
            run(app, new Runnable() {
                public void run() {
                    app.selectedGame = item;
                    app.menus.handleCommand(7);
                    app.menus.handleCommand(162);
                    // Piles laid beside or below the table on purpose, and piles drawn only while
                    // cards fly to them, are left out.
                    for (int p = 0; p < app.cardGame.tableLayout.count; p++) {
                        PileLayout draw = app.cardGame.tableLayout.pileLayouts[p];
                        shown[p] = draw.shown && draw.x != 732805820 && draw.y != 732805821;
                    }
                    app.menus.handleCommand(10);
                }
            });
            onBoard(app);
            // A key lands the deal at once.
            Phone.press(app, 1);
            settle(app);
            CardGame game = app.cardGame;
            int x0 = app.boardScreen.boardLeft;
            int y0 = app.boardScreen.boardTop;
            for (int p = 0; p < game.table.stackCount; p++) {
                // An empty pile is checked at the place of its first card.
                int last = Math.max(0, game.cardCount(p) - 1);
                // Only the first card's top-left corner and the last card's bottom-right corner
                // are checked.
                if (shown[p] && (x0 + game.cardX(p, 0) < 0 || y0 + game.cardY(p, 0) < 0
                        || x0 + game.cardX(p, last) + game.cardWidth > app.screenWidth
                        || y0 + game.cardY(p, last) + game.cardHeight > app.screenHeight)) {
                    outside.append(" game ").append(game.gameIndex).append(" pile ").append(p);
                }
            }
        }
        // Every pile outside the screen is listed, so one failure names them all.
        assertEquals("", outside.toString());
    }

    @Test
    public void everyDealFollowsFromItsNumberAndItsSavedBytesReadBack() throws Exception {
        final gs60sol4 app = mainMenu();
        for (int i = 0; i < 16; i++) {
            final int game = i;
            final byte[][] deals = new byte[3][];
            final SaveState[] states = new SaveState[3];
            // The game as the carousel creates it, dealt by number (as "Choose Deal" does) three
            // times: 4321, 4321 again, then 4322.
            run(app, new Runnable() {
                public void run() {
                    for (int k = 0; k < 3; k++) {
                        app.menus.handleInput(game, game + 10, 0);
                        // Deals 0 and 1 use number 4321; deal 2 uses 4322.
                        app.cardGame.newGame(k < 2 ? 4321 : 4322, false, false);
                        deals[k] = new byte[app.cardGame.table.countCells()];
                        app.cardGame.table.copyTo(deals[k]);
                        states[k] = new SaveState(app, app.cardGame.table);
                    }
                }
            });
            String name = "game " + (game + 1);
            // The same number must give the same bytes, and the next number a different deal.
            assertArrayEquals(name, deals[0], deals[1]);
            assertFalse(name, Arrays.equals(deals[0], deals[2]));
            // Deal 4322 through SaveState's bytes, read back over deal 4321's.
            states[2].valid = true;
            // The buffer is one byte longer than the table's cells, and writeTo must report
            // writing exactly that many.
            byte[] bytes = new byte[deals[2].length + 1];
            assertEquals(bytes.length, states[2].writeTo(bytes, 0));
            // The bytes are read over the state of deal 4321, so matching deal 4322 afterwards
            // shows they replaced it.
            states[0].readFrom(bytes, 0);
            assertTrue(states[0].valid);
            Board board = app.cardGame.table;
            // An empty board with the live table's pile and counter counts, so nothing of the
            // dealt table can reach the comparison.
            Board copy = new Board(board.stackCount, board.counterCount, 1);
            states[0].restoreTo(copy);
            byte[] back = new byte[copy.countCells()];
            copy.copyTo(back);
            assertArrayEquals(name, deals[2], back);
        }
    }

    // ---- getting there ----

    private static gs60sol4 mainMenu() throws Exception {
        gs60sol4 app = Phone.start();
        // The logos, then English and no sound.
        pressUntil(app, 1, 67, 1, 2, 3);
        pressUntil(app, 1, 44, 67);
        pressUntil(app, 1, 6, 44);
        return app;
    }

    /** A Klondike deal chosen by number, as the game menu's "Choose Deal" keyboard sends it. */
    private static gs60sol4 klondike(final int deal) throws Exception {
        final gs60sol4 app = mainMenu();
        Phone.choose(app, 7);
        pressUntil(app, 1, 18, 7);
        Phone.choose(app, 12);
        Phone.until(app, Phone.screen(12), 0, "the deal keyboard");
        run(app, new Runnable() {
            public void run() {
                app.menus.receiveText(12, new StringBuffer(String.valueOf(deal)));
                app.menus.handleCommand(13);
            }
        });
        onBoard(app);
        return app;
    }

    /** Presses the key while one of the screens `from` is shown, until screen `to` is. */
    private static void pressUntil(gs60sol4 app, int key, int to, int... from) throws Exception {
        // Each wait gives up after 20 s with an assertion failure.
        long end = System.currentTimeMillis() + 20000L;
        while (!Phone.screen(to).holds(app)) {
            assertTrue("timed out waiting for screen " + to, System.currentTimeMillis() < end);
            boolean shown = false;
            for (int id : from) {
                shown |= Phone.screen(id).holds(app);
            }
            // Keys go only to the listed screens; on any other screen, such as during a
            // transition, the loop just waits 20 ms.
            if (shown) {
                Phone.press(app, key);
            } else {
                Thread.sleep(20L);
            }
        }
    }

    private static void onBoard(gs60sol4 app) throws Exception {
        Phone.until(app, new Phone.Check() {
            public boolean holds(gs60sol4 a) {
                // pendingScreen null and transition 0 mean the board is fully in, not still
                // sliding in.
                return a.activeScreen != null && a.activeScreen == a.boardScreen && a.pendingScreen == null && a.transition == 0;
            }
        }, 0, "the board");
    }

    private static MessageBox top(gs60sol4 app) {
        return (MessageBox) app.messageBoxes.firstElement();
    }

    private static String text(MessageBox box) throws Exception {
        // The field is looked up by the name "text" at run time, so renaming it in MessageBox
        // fails only when the test runs.
        java.lang.reflect.Field text = MessageBox.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(box);
    }

    /**
     * Closes the top message box with the key (paging on through a long text), once it has been
     * shown long enough to take keys.
     */
    private static void closeBox(gs60sol4 app, int key) throws Exception {
        final MessageBox box = top(app);
        Phone.until(app, new Phone.Check() {
            public boolean holds(gs60sol4 a) {
                // A startTime of 0 means the box has not been drawn yet, and it takes keys only
                // after its first 100 ms.
                return box.startTime != 0 && a.time() - box.startTime >= 100;
            }
        }, 0, "the message box");
        // More than 30 presses without the box closing counts as a stuck box.
        for (int k = 0; app.messageBoxes.contains(box); k++) {
            assertTrue("the message box stays open", k < 30);
            Phone.press(app, key);
        }
    }

    /** Lands the deal with a key, then closes the welcome boxes with OK and the hint with Back. */
    private static void closeBoxes(gs60sol4 app) throws Exception {
        if (app.cardGame.isDealing()) {
            Phone.press(app, 1);
        }
        while (app.messageBoxes.size() != 0) {
            closeBox(app, top(app).result == 2 ? 2 : 1);
        }
        settle(app);
    }

    /** Waits until no card flies and no automatic move is due. */
    private static void settle(gs60sol4 app) throws Exception {
        Phone.Check quiet = new Phone.Check() {
            public boolean holds(gs60sol4 a) {
                return a.cardGame.canMoveNow() && !a.cardGame.isBusy();
            }
        };
        Phone.until(app, quiet, 0, "the cards to land");
        // Checked twice 100 ms apart, because an automatic move, such as an ace going home by
        // itself, can start just after the cards have landed.
        Thread.sleep(100L);
        Phone.until(app, quiet, 0, "the cards to land");
    }

    // ---- looking at the table ----

    private static byte[] table(final gs60sol4 app) throws Exception {
        // A one-element array carries the bytes out of the anonymous Runnable.
        final byte[][] bytes = new byte[1][];
        run(app, new Runnable() {
            public void run() {
                bytes[0] = new byte[app.cardGame.table.countCells()];
                app.cardGame.table.copyTo(bytes[0]);
            }
        });
        return bytes[0];
    }

    private static void assertCard(gs60sol4 app, int pile, int level, int kind) {
        // level is the rank and kind is the suit; these tests use kind 2 for spades, 3 for clubs
        // and 4 for diamonds.
        Card card = app.cardGame.topCard(pile);
        assertEquals(level, card.rank);
        assertEquals(kind, card.suit);
    }

    /** Every card of the table was last drawn at its place. */
    private static void assertLanded(final gs60sol4 app) throws Exception {
        final StringBuilder off = new StringBuilder();
        run(app, new Runnable() {
            public void run() {
                CardGame game = app.cardGame;
                for (int p = 0; p < game.table.stackCount; p++) {
                    for (int i = 0; i < game.cardCount(p); i++) {
                        Card card = game.cardAt(p, i);
                        if (card.drawnX != game.cardX(p, i) || card.drawnY != game.cardY(p, i)) {
                            off.append(" ").append(p).append('/').append(i);
                        }
                    }
                }
            }
        });
        assertEquals("", off.toString());
    }

    // ---- the display thread and the pointer ----

    private static void run(gs60sol4 app, final Runnable task) throws Exception {
        // Callers read values set by the task right after this returns, as table() does, so
        // onDisplay must finish the job before returning.
        Phone.onDisplay(app, new Phone.Job() {
            public Object run() {
                task.run();
                return null;
            }
        });
    }

    private static long clockOffset(gs60sol4 app) throws Exception {
        // The field is looked up by the name "timeOffset" at run time, as MessageBox's text is
        // above.
        java.lang.reflect.Field offset = gs60sol4.class.getDeclaredField("timeOffset");
        offset.setAccessible(true);
        return offset.getLong(app);
    }

    /** The phone hides the canvas for this long, then shows it again. */
    private static void hide(final gs60sol4 app, long millis) throws Exception {
        run(app, new Runnable() {
            public void run() {
                app.mainCanvas.hideNotify();
            }
        });
        Thread.sleep(millis);
        run(app, new Runnable() {
            public void run() {
                app.mainCanvas.showNotify();
            }
        });
    }

    /** A pointer event at a point of the (landscape) UI, sent in the phone's portrait coordinates. */
    private static void pointer(final gs60sol4 app, final int action, int x, int y) throws Exception {
        // The UI is the phone's portrait screen turned on its side: UI point (10, screenHeight -
        // 8) is device point (8, 10).
        final int deviceX = app.screenHeight - y;
        final int deviceY = x;
        run(app, new Runnable() {
            public void run() {
                if (action == 0) {
                    gs60sol4.onPointerDown(app, deviceX, deviceY);
                } else if (action == 1) {
                    gs60sol4.onPointerMove(app, deviceX, deviceY);
                } else {
                    gs60sol4.onPointerUp(app, deviceX, deviceY);
                }
            }
        });
        // A 40 ms pause follows every event, so a drag of six events takes 240 ms.
        Thread.sleep(40L);
    }

    private static int centreX(gs60sol4 app, int pile, int index) {
        return app.boardScreen.boardLeft + app.cardGame.cardX(pile, index) + app.cardGame.cardWidth / 2;
    }

    private static int centreY(gs60sol4 app, int pile, int index) {
        return app.boardScreen.boardTop + app.cardGame.cardY(pile, index) + app.cardGame.cardHeight / 2;
    }

    private static void tap(gs60sol4 app, int pile) throws Exception {
        // The centre of the top card, or of the first-card place on an empty pile.
        int top = Math.max(0, app.cardGame.cardCount(pile) - 1);
        pointer(app, 0, centreX(app, pile, top), centreY(app, pile, top));
        pointer(app, 2, centreX(app, pile, top), centreY(app, pile, top));
    }

    /** Drags card index of a pile (and the cards on it) to the next place of another pile. */
    private static void drag(gs60sol4 app, int pile, int index, int to) throws Exception {
        // Index n is one past the top card: the place the dragged card would take.
        int n = app.cardGame.cardCount(to);
        drag(app, pile, index, centreX(app, to, n), centreY(app, to, n));
    }

    private static void drag(gs60sol4 app, int pile, int index, int x1, int y1) throws Exception {
        int x0 = centreX(app, pile, index);
        int y0 = centreY(app, pile, index);
        pointer(app, 0, x0, y0);
        // Four moves, the last one at the target itself; with the down and up events that makes
        // six events.
        for (int k = 1; k <= 4; k++) {
            pointer(app, 1, x0 + (x1 - x0) * k / 4, y0 + (y1 - y0) * k / 4);
        }
        pointer(app, 2, x1, y1);
    }
}
