import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The descriptor's entries, with a descriptor that turns them on (src/test/resources/debug.jad):
 * the main menu's More Games and debug entries, the About text's build stamp, and "Delete Save
 * File" clearing what the last exit saved.
 */
public class DescriptorTest {

    @Test
    public void moreGamesAndTheDebugEntriesDoTheirJobs() throws Exception {
        // The descriptor path is set before the start, so the main menu is built with its entries;
        // the count of nine rests on it.
        Phone.jad = "src/test/resources/debug.jad";
        gs60sol4 app = Phone.startAtMainMenu();
        assertEquals(9, ((MenuList) app.activeScreen).items.size());
        Phone.choose(app, 318);
        Phone.until(app, Phone.screen(314), 0, "the More Games text");
        assertEquals(app.strings.getText(1, 2), Phone.body(app));
        Phone.until(app, Phone.screen(6), 2, "the main menu");
        Phone.choose(app, 23);
        Phone.until(app, Phone.screen(23), 0, "the About text");
        assertTrue(Phone.body(app), Phone.body(app).contains("May  6 2010"));
        Phone.until(app, Phone.screen(6), 2, "the main menu");
        Phone.choose(app, 315);
        Phone.until(app, a -> a.totalReward == 100 && Phone.screen(6).holds(a), 0, "100 points");

        // The exit saves the points and the language; Delete Save File drops them.
        Phone.choose(app, 83);
        Phone.until(app, Phone.screen(83), 0, "the exit dialog");
        Phone.until(app, a -> a.menus == null, 1, "the exit");
        // The restart reads what the exit saved, so the language menu is skipped and the 100
        // points come back.
        app = Phone.restart();
        Phone.until(app, Phone.screen(44), 1, "the sound menu, the language menu skipped");
        assertEquals(100, app.totalReward);
        Phone.press(app, 1);
        Phone.until(app, Phone.screen(6), 0, "the main menu");
        Phone.choose(app, 304);
        Phone.until(app, a -> a.menus == null, 0, "the exit");
        // After Delete Save File, the restart is a first start again: the language menu, and no
        // points.
        app = Phone.restart();
        Phone.until(app, Phone.screen(67), 1, "the language menu of a first start");
        assertEquals(0, app.totalReward);
    }
}
