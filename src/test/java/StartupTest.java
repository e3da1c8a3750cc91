import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The first start: logo splashes, the language menu, the sound menu and the main menu; the
 * choices made there are kept for the next start.
 */
public class StartupTest {

    @Test
    public void firstStartReachesTheMainMenuAndTheNextStartKeepsTheChoices() throws Exception {
        gs60sol4 app = Phone.start();
        // Ok is pressed through the logo splashes until the language menu shows.
        Phone.until(app, Phone.screen(67), 1, "the language menu");
        // Rows: English, Français, Deutsch, Español.
        Phone.press(app, 11);
        Phone.press(app, 1);
        Phone.until(app, Phone.screen(44), 0, "the sound menu");
        // The cursor starts on "No"; the row above is "Yes".
        Phone.press(app, 10);
        Phone.press(app, 1);
        Phone.until(app, Phone.screen(6), 0, "the main menu");
        assertTrue(app.activeScreen instanceof MenuList);
        // The shipped descriptor turns More Games and the debug entries off.
        assertEquals(6, ((MenuList) app.activeScreen).items.size());
        // Text 1059 is the main menu's title, here in French.
        assertEquals("Menu principal", app.strings.getText(0, 1059));
        assertTrue(app.soundPlayer.isActive());

        // Exit through the main menu's exit dialog, which saves on the way out.
        app.menus.handleCommand(83);
        Phone.until(app, Phone.screen(83), 0, "the exit dialog");
        // Ok on the exit dialog until the program has saved and closed its menus.
        Phone.until(app, new Phone.Check() {
            public boolean holds(gs60sol4 a) {
                return a.menus == null;
            }
        }, 1, "the exit, after saving");

        gs60sol4 next = Phone.restart();
        // The saved language skips the language menu, so the sound menu comes first.
        Phone.until(next, Phone.screen(44), 1, "the sound menu, the language menu skipped");
        assertEquals("Menu principal", next.strings.getText(0, 1059));
    }
}
