import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.junit.Test;

/**
 * The menus a player reaches from the main menu: statistics, achievements, the points shop,
 * customising and the collection, a numbered deal, the global options and the language kept for
 * the next start, help, rules, about and the exit dialog; and the text they read, in all four
 * languages.
 */
public class MenusTest {

    /**
     * The board counts as shown only once no other screen is waiting to replace it.
     */
    private static final Phone.Check BOARD = a -> a.activeScreen == a.boardScreen && a.pendingScreen == null;

    @Test
    public void statisticsRecordWinsLossesStreaksTimeAndBestScoresUntilReset() throws Exception {
        gs60sol4 app = mainMenu();
        gameMenu(app);
        choose(app, 10, -1);
        Phone.until(app, BOARD, 0, "the board");
        // Playing a full second first means the first win adds at least one second to the total
        // time.
        Phone.until(app, a -> a.cardGame.getTime() >= 1000, 0, "a second of play");
        // Won for the first time: the game-over message, the achievements, the best scores.
        int[] first = finish(app, true, 300);
        // This win's score is marked "(new)" in the best scores shown right after the game.
        key(app, 1, 61);
        assertTrue(Phone.body(app), Phone.body(app).contains("1.   " + first[0] + " (new)"));
        key(app, 1, 55);
        go(app, 18, -1, 18);
        choose(app, 10, -1);
        Phone.until(app, BOARD, 0, "the second deal");
        int[] second = finish(app, true, 500);
        key(app, 1, 61);
        key(app, 1, 55);
        go(app, 18, -1, 18);
        choose(app, 10, -1);
        Phone.until(app, BOARD, 0, "the third deal");
        // Lost: the board opens the in-game menu, and a new game records the loss.
        finish(app, false, 0);
        Phone.until(app, Phone.screen(8), 0, "the in-game menu");
        // Starting a new game from there records the lost game, so it counts as played.
        choose(app, 71, -1);
        Phone.until(app, BOARD, 0, "the fourth deal");
        int[] fourth = finish(app, true, 400);
        key(app, 1, 61);
        key(app, 1, 55);
        // Only the variant that was played has its four games counted; the other 22 stay at 0.
        int variant = app.selectedStatsIndex();
        for (int i = 0; i < 23; i++) {
            assertEquals("variant " + i, i == variant ? 4 : 0, app.variantStats[i].played);
        }

        go(app, 58, -1, 58);
        // Only the three wins add time. The format pads the seconds, so 65 s reads "1:05".
        int secs = first[1] + second[1] + fourth[1];
        String summary = Phone.body(app);
        // Won, won, lost, won: 3 of 4 is 75%, the current streak is 1 and the best is 2.
        for (String line : new String[] {"Total time: " + secs / 60 + ":" + (secs % 60 < 10 ? "0" : "") + secs % 60,
                "Win rate: 75%", "Games won: 3", "Games played: 4", "Current streak: 1", "Best streak: 2"}) {
            assertTrue(summary, summary.contains(line));
        }
        key(app, 2, 55);
        go(app, 61, -1, 61);
        String best = Phone.body(app);
        // The bonuses 500, 400 and 300 put the second, fourth and first games in that order. Rows
        // four and five come from none of these games.
        int[] rows = {second[0], fourth[0], first[0], 5, 4};
        for (int i = 0; i < 5; i++) {
            assertTrue(best, best.contains((i + 1) + ".   " + rows[i]));
        }
        // Reached from the statistics, no row is marked new.
        assertFalse(best, best.contains("(new)"));

        // Reset from the game menu's statistics: the summary starts again from nothing.
        key(app, 2, 55);
        go(app, 18, -1, 18);
        go(app, 54, -1, 54);
        go(app, 56, -1, 56);
        // Confirms the reset and returns to the game menu's statistics.
        key(app, 1, 57);
        key(app, 1, 54);
        go(app, 58, -1, 58);
        summary = Phone.body(app);
        for (String line : new String[] {"Total time: -", "Win rate: -", "Games won: 0", "Games played: 0",
                "Current streak: 0", "Best streak: 0"}) {
            assertTrue(summary, summary.contains(line));
        }
    }

    @Test
    public void achievementsAddTheirPointsOnceOrEachTimeAndShowInTheirList() throws Exception {
        gs60sol4 app = mainMenu();
        run(app, () -> {
            // 915: 25 points, once; 914: 10 points, each time; 941: 50 points after 25 wins, each time.
            app.registerAchievement(915);
            app.registerAchievement(915);
            app.registerAchievement(914);
            app.registerAchievement(914);
            for (int i = 0; i < 24; i++) {
                app.registerAchievement(941);
            }
        });
        // 915 pays once (25). 914 pays each time (2 × 10). After 24 of its 25 wins, 941 has paid
        // nothing yet.
        assertEquals(25 + 2 * 10, app.totalReward);
        // Counts are kept by id minus 914, so 915 is 1, 914 is 0 and 941 is 27.
        assertEquals(1, app.achievementCounts[1]);
        assertEquals(2, app.achievementCounts[0]);
        assertEquals(0, app.achievementCounts[27]);
        // The 25th registration completes 941 and adds its 50.
        run(app, () -> app.registerAchievement(941));
        assertEquals(25 + 2 * 10 + 50, app.totalReward);
        assertEquals(1, app.achievementCounts[27]);

        go(app, 163, -1, 163);
        go(app, 157, -1, 157);
        // One row per achievement, ids 914 to 945: 32 rows.
        assertEquals(32, items(app).size());
        // A row's label is the name, a colon and the points.
        assertEquals("Few Redeals:25", items(app).get(1).label);
        assertEquals(6, items(app).get(1).icon);
        // The completed row's icon differs from an untouched one's.
        assertEquals(5, items(app).get(2).icon);
        go(app, 164, 1, 164);
        // An achievement paid once shows no progress line.
        assertTrue(Phone.body(app), Phone.body(app).contains("Points: 25") && Phone.body(app).contains("Completed: 1"));
        assertFalse(Phone.body(app), Phone.body(app).contains("Progress"));
        key(app, 2, 157);
        go(app, 164, 27, 164);
        // Completing 941 starts its progress again from 0.
        assertTrue(Phone.body(app), Phone.body(app).contains("Completed: 1") && Phone.body(app).endsWith("Current Progress:0/25"));
    }

    @Test
    public void theShopSellsAnItemForItsPriceAndRefusesWithoutEnoughPoints() throws Exception {
        gs60sol4 app = mainMenu();
        go(app, 168, -1, 168);
        go(app, 167, -1, 167);
        // The first card back is owned from the start, so it is not for sale.
        assertEquals(Arrays.asList("Crimson", "Forest", "Midnight"), labels(app));
        // Option 13 opens Crimson's details.
        go(app, 169, 13, 169);
        assertEquals("A deep red card back.", Phone.body(app));
        // With 0 points the purchase is refused, and nothing is spent or unlocked.
        key(app, 1, 172);
        assertEquals(0, app.totalReward);
        assertFalse(app.isTrophyUnlocked(5002));
        key(app, 2, 167);

        // Exactly the price, bought after stepping left from Forest's details to Crimson's.
        run(app, () -> app.totalReward = 100);
        go(app, 169, 19, 169);
        pressUntil(app, a -> "A deep red card back.".equals(text(a)), 12, "Crimson's details");
        key(app, 1, 171);
        assertEquals(0, app.totalReward);
        assertTrue(app.isTrophyUnlocked(5002));
        // "Use it now, in every game?" Yes.
        key(app, 1, 244);
        key(app, 1, 181);
        // Answering yes gives the new card back to all 16 games.
        for (int i = 0; i < 16; i++) {
            assertEquals(5002, app.levelMaxA[i]);
        }
        key(app, 2, 167);
        // A bought item leaves the shop.
        assertEquals(Arrays.asList("Forest", "Midnight"), labels(app));
    }

    @Test
    public void anOwnedCardBackIsShownInTheCollectionAndDealtInTheGameItIsGivenTo() throws Exception {
        gs60sol4 app = mainMenu();
        // Owning item 13 adds Crimson to the collection, beside the card back owned from the
        // start.
        run(app, () -> app.unlockTrophy(13));
        go(app, 163, -1, 163);
        go(app, 184, -1, 184);
        go(app, 185, -1, 185);
        assertEquals(Arrays.asList("Classic Blue", "Crimson"), labels(app));
        go(app, 179, 13, 179);
        assertEquals("A deep red card back.", Phone.body(app));
        key(app, 2, 185);
        key(app, 2, 184);
        key(app, 2, 163);

        go(app, 180, -1, 180);
        go(app, 181, -1, 181);
        assertEquals("Spider", items(app).get(1).label);
        chooseRow(app, 1);
        Phone.until(app, Phone.screen(185), 0, "the owned card backs");
        // Giving Crimson to Spider (row 1) changes only Spider. Klondike (index 0) keeps its card
        // back.
        go(app, 188, 13, 181);
        assertEquals(5001, app.levelMaxA[0]);
        assertEquals(5002, app.levelMaxA[1]);

        key(app, 2, 180);
        key(app, 2, 163);
        key(app, 2, 6);
        go(app, 7, -1, 7);
        // Steps the carousel until Spider is selected.
        press(app, 11);
        Phone.until(app, a -> a.selectedGame == 1 && Phone.screen(7).holds(a), 0, "Spider on the carousel");
        key(app, 1, 18);
        choose(app, 10, -1);
        Phone.until(app, BOARD, 0, "the Spider board");
        assertEquals(2, app.cardBackIndex);
    }

    @Test
    public void aNumberedDealStartsTheGameWithThatNumber() throws Exception {
        gs60sol4 app = mainMenu();
        gameMenu(app);
        go(app, 12, -1, 12);
        // Done with nothing typed asks for a number above 0 again.
        tap(app, 354, 219);
        Phone.until(app, Phone.screen(13), 0, "the deal number prompt");
        key(app, 1, 12);
        String typed = "";
        for (char digit : "4711".toCharArray()) {
            typed += digit;
            // The digit row of the keyboard on the 400x240 screen: keys 39 px apart from x 5, y 84 to 120.
            tap(app, digit == '0' ? 374 : 23 + 39 * (digit - '1'), 102);
            final String expected = typed;
            // Each digit must appear before the next tap.
            Phone.until(app, a -> expected.equals(keyboardText(a)), 0, "the keyboard to show " + expected);
        }
        // Done, now with 4711 typed.
        tap(app, 354, 219);
        Phone.until(app, BOARD, 0, "the board");
        assertEquals(4711, app.cardGame.dealNumber);
    }

    @Test
    public void theLanguageAndOptionsChosenInSettingsApplyAndAreKeptForTheNextStart() throws Exception {
        gs60sol4 app = mainMenu();
        go(app, 163, -1, 163);
        go(app, 84, -1, 84);
        go(app, 66, -1, 66);
        // Row 2 of the language menu is Deutsch; the menu's labels are now German.
        go(app, 84, 2, 84);
        assertEquals("Anordnung", items(app).get(0).label);
        go(app, 317, -1, 317);
        go(app, 84, 0, 84);
        go(app, 50, -1, 50);
        go(app, 84, 0, 84);
        go(app, 51, -1, 51);
        go(app, 84, 0, 84);
        go(app, 47, -1, 47);
        go(app, 84, 1, 84);
        // After these toggles, the mirrored layout, the keypad and auto play are off and the sound
        // is on.
        assertFalse(app.mirrorLayout || app.keypadEnabled || app.autoPlay);
        assertTrue(app.soundPlayer.isActive());
        key(app, 2, 163);
        key(app, 2, 6);
        assertEquals("Spielen", items(app).get(0).label);
        // A game's Hints option on: the exit still saves.
        gameMenu(app);
        go(app, 24, -1, 24);
        go(app, 320, -1, 320);
        go(app, 321, 1, 24);
        // Each game has one bit in the hint mask; game index 3, for example, is bit value 8.
        int hints = 1 << app.cardGame.gameIndex;
        key(app, 2, 18);
        go(app, 6, -1, 6);

        go(app, 83, -1, 83);
        // Ok is pressed on the exit dialog until the program has saved and closed its menus.
        Phone.until(app, a -> a.menus == null, 1, "the exit, after saving");
        gs60sol4 next = Phone.restart();
        // The next start goes straight to the sound menu, in German.
        key(next, 1, 44);
        assertTrue("the sound is on as it was left", next.soundPlayer.isActive());
        assertEquals("Ein", items(next).get(0).label);
        assertEquals(0, ((MenuList) next.activeScreen)._activeItem);
        press(next, 1);
        Phone.until(next, Phone.screen(6), 0, "the main menu");
        assertEquals("Spielen", items(next).get(0).label);
        assertFalse(next.mirrorLayout || next.keypadEnabled || next.autoPlay);
        assertTrue(next.soundPlayer.isActive());
        // This game's hint bit survives the restart.
        assertEquals(hints, next.hintMask & hints);
    }

    @Test
    public void helpTopicsAboutRulesAndTheExitDialogLeadBackToTheirMenus() throws Exception {
        gs60sol4 app = mainMenu();
        go(app, 21, -1, 21);
        assertEquals(12, items(app).size());
        // Topic option 120 shows text 121.
        go(app, 22, 120, 22);
        assertEquals(app.strings.getText(0, 121), Phone.body(app));
        key(app, 2, 21);
        key(app, 2, 6);

        go(app, 23, -1, 23);
        // Name, version and vendor from the descriptor.
        assertTrue(Phone.body(app), Phone.body(app).startsWith("Solitaire Collection\\Version 1.0.0\\Solitaire Collection Authors\\\\"));
        key(app, 2, 6);

        go(app, 83, -1, 83);
        // Back from the exit dialog returns to the main menu without exiting.
        key(app, 2, 6);

        gameMenu(app);
        go(app, 20, -1, 20);
        int rules = app.cardGame.rulesIndex;
        assertTrue(Phone.body(app), Phone.body(app).startsWith("Klondike"));
        // A game's rules are two consecutive texts, starting at its rulesIndex.
        assertEquals(app.strings.getText(0, rules) + app.strings.getText(0, rules + 1), Phone.body(app));
        key(app, 2, 18);
    }

    @Test
    public void everyTextTheProgramReadsIsThereInAllFourLanguages() throws Exception {
        gs60sol4 app = mainMenu();
        Set<Integer> ids = new TreeSet<Integer>();
        // Catches the literal ids read from table 0: getText(0, n), textLength(0, n) and
        // appendText(x, 0, n).
        Pattern literal = Pattern.compile(
            "(?:getText|textLength)\\(\\s*0\\s*,\\s*(\\d+)\\s*\\)|appendText\\([^,()]+,\\s*0\\s*,\\s*(\\d+)\\s*\\)");
        // Only the files directly in src/main/java are read.
        for (File source : new File("src/main/java").listFiles()) {
            Matcher m = literal.matcher(new String(Files.readAllBytes(source.toPath()), "UTF-8"));
            while (m.find()) {
                ids.add(Integer.valueOf(m.group(1) != null ? m.group(1) : m.group(2)));
            }
        }
        // Checks that the pattern still matches the sources.
        assertTrue(ids.toString(), ids.size() > 100);
        // Read by computed ids: game names, the intro, help topics, achievements and their descriptions.
        int[][] ranges = {{7, 22}, {105, 106}, {116, 139}, {914, 977}};
        for (int[] range : ranges) {
            for (int id = range[0]; id <= range[1]; id++) {
                ids.add(id);
            }
        }
        // Each game's title and rules, built as the carousel builds it, and each variant's name.
        run(app, () -> {
            for (int game = 0; game < 16; game++) {
                // Selecting each game the way the carousel does fills in its title and rules ids.
                app.menus.handleInput(game, game + 10, 0);
                ids.add(app.cardGame.titleIndex);
                ids.add(app.cardGame.rulesIndex);
                ids.add(app.cardGame.rulesIndex + 1);
            }
        });
        for (int i = 0; i < 23; i++) {
            ids.add(app.variantStats[i].nameTextId);
            // A negative id means the variant has no name of its own.
            if (app.variantStats[i].variantTextId >= 0) {
                ids.add(app.variantStats[i].variantTextId);
            }
        }

        // The shop's entry count is the sum of both counts.
        int entries = app.textNumbers[0] + app.textNumbers[1];
        List<String> english = null;
        for (final String language : new String[] {"eng", "spa", "fra", "ger"}) {
            run(app, () -> app.strings.setLanguage(language));
            for (int id : ids) {
                assertNotEquals(language + " text " + id, "", app.strings.getText(0, id));
            }
            assertNotEquals(language + " more games", "", app.strings.getText(1, 2));
            // Translated: names and descriptions. Not translated: the achievements' points, target
            // and repeat flag, the shop's counts, prices, thumbnails, item codes and tables.
            List<String> numbers = new ArrayList<String>();
            for (int id = 914; id <= 945; id++) {
                // Each achievement text starts with its points, target and repeat flag, e.g.
                // "25;1;0;".
                Matcher rule = Pattern.compile("^\\d+;\\d+;[01];").matcher(app.strings.getText(0, id));
                assertTrue(language + " achievement " + id, rule.find());
                numbers.add(rule.group());
            }
            numbers.add(app.strings.getText(2, 0));
            // Each shop entry has six texts from 1. Two are translated (e, e + 1) and four are not
            // (e + 2 to e + 5). With 3 entries, e is 1, 7 and 13.
            for (int e = 1; e < entries * 6; e += 6) {
                assertNotEquals(language + " shop " + e, "", app.strings.getText(2, e));
                assertNotEquals(language + " shop " + (e + 1), "", app.strings.getText(2, e + 1));
                for (int k = 2; k <= 5; k++) {
                    numbers.add(app.strings.getText(2, e + k));
                }
            }
            // English is read first and becomes the reference for the other three languages.
            if (english == null) {
                english = numbers;
            }
            assertEquals(language, english, numbers);
        }
    }

    // ---- driving the menus ----

    /** A first start in English with the sound off, up to the main menu. */
    private static gs60sol4 mainMenu() throws Exception {
        gs60sol4 app = Phone.start();
        // Ok through the splashes until the language menu; its first row is English.
        key(app, 1, 67);
        press(app, 1);
        Phone.until(app, Phone.screen(44), 0, "the sound menu");
        // The sound menu's cursor starts on "No", so ok leaves the sound off.
        press(app, 1);
        Phone.until(app, Phone.screen(6), 0, "the main menu");
        return app;
    }

    /** Play, then the first game on the carousel (Klondike): its game menu. */
    private static void gameMenu(gs60sol4 app) throws Exception {
        go(app, 7, -1, 7);
        key(app, 1, 18);
    }

    /**
     * Ends the game on the board with this score bonus, as the board hands a finished game to the
     * menus (68 when won, the in-game menu when lost). Returns its score and seconds.
     */
    private static int[] finish(final gs60sol4 app, final boolean won, final int bonus) throws Exception {
        final int[] result = new int[2];
        run(app, () -> {
            CardGame game = app.cardGame;
            // The score read below includes this bonus.
            game.totalCost = bonus;
            game.won = won;
            game.gameOver = true;
            result[0] = game.getScore();
            result[1] = game.getTime() / 1000;
            app.menus.handleCommand(won ? 68 : 8);
        });
        return result;
    }

    /** Moves the menu cursor to the row leading to command (with this option, unless -1) and selects it. */
    private static void choose(gs60sol4 app, int command, int option) throws Exception {
        List<MenuItem> items = items(app);
        int row = 0;
        // The first matching row is chosen. An option of -1 matches any option.
        while (row < items.size() && !(items.get(row).command == command && (option < 0 || items.get(row).option == option))) {
            row++;
        }
        assertTrue("menu " + app.menus.command + " has no row for " + command, row < items.size());
        chooseRow(app, row);
    }

    private static void chooseRow(gs60sol4 app, final int target) throws Exception {
        List<MenuItem> items = items(app);
        int active = ((MenuList) app.activeScreen)._activeItem;
        // Steps down, wrapping at the end. With 10 rows, active row 8 and target 1, down is 3: 3 ×
        // 2 ≤ 10, so key 11 (down) is used; otherwise key 10 (up) is the shorter way.
        int down = (target - active + items.size()) % items.size();
        pressUntil(app, a -> ((MenuList) a.activeScreen)._activeItem == target, down * 2 <= items.size() ? 11 : 10,
            "row " + target);
        press(app, 1);
    }

    private static void go(gs60sol4 app, int command, int option, int screen) throws Exception {
        choose(app, command, option);
        Phone.until(app, Phone.screen(screen), 0, "screen " + screen);
    }

    /** Presses the key (1 ok, 2 back) until the screen shows. */
    private static void key(gs60sol4 app, int key, int screen) throws Exception {
        pressUntil(app, Phone.screen(screen), key, "screen " + screen);
    }

    /**
     * Presses the key until the check holds, only while no screen change is under way, so a press
     * never lands on the screen that the previous one opened.
     */
    private static void pressUntil(gs60sol4 app, Phone.Check check, int key, String what) throws Exception {
        // Fails after 20 seconds without the check holding.
        long end = System.currentTimeMillis() + 20000L;
        while (!check.holds(app)) {
            assertTrue("timed out waiting for " + what + " on screen " + app.menus.command,
                System.currentTimeMillis() < end);
            if (app.pendingScreen == null && app.transition == 0) {
                press(app, key);
            } else {
                Thread.sleep(20L);
            }
        }
    }

    /** A key press, as the canvas sends it, done before this returns. */
    private static void press(final gs60sol4 app, final int key) throws Exception {
        run(app, () -> app.dispatchCommand(key));
    }

    /** A tap at a point of the 400x240 logical screen, which the 240x400 device shows turned. */
    private static void tap(final gs60sol4 app, final int x, final int y) throws Exception {
        // A quarter turn: the logical y, counted from the far side, becomes the device x, and the
        // logical x becomes the device y. Other orientations pass the point as it is.
        final int deviceX = app.orientation == 3 ? app.screenHeight - y : x;
        final int deviceY = app.orientation == 3 ? x : y;
        run(app, () -> {
            gs60sol4.onPointerDown(app, deviceX, deviceY);
            gs60sol4.onPointerUp(app, deviceX, deviceY);
        });
    }

    /** Runs on the display thread, as the program's own events do, and waits for it. */
    private static void run(gs60sol4 app, final Runnable task) throws Exception {
        Phone.onDisplay(app, () -> {
            task.run();
            return null;
        });
        // Lets a few frames pass so the effects of the task can settle.
        Thread.sleep(150L);
    }

    @SuppressWarnings("unchecked")
    private static List<MenuItem> items(gs60sol4 app) {
        // A copy, so later menu changes don't alter the list being read.
        return new ArrayList<MenuItem>(((MenuList) app.activeScreen).items);
    }

    private static List<String> labels(gs60sol4 app) {
        List<String> labels = new ArrayList<String>();
        for (MenuItem item : items(app)) {
            labels.add(item.label);
        }
        return labels;
    }

    private static String text(gs60sol4 app) {
        try {
            // Null unless a dialog is shown, so a check on the text fails until one is.
            return app.activeScreen instanceof Dialog ? Phone.body(app) : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String keyboardText(gs60sol4 app) {
        try {
            // Reads the keyboard's private text field by reflection.
            return app.activeScreen instanceof KeyboardScreen
                ? field(KeyboardScreen.class, "text").get(app.activeScreen).toString() : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
