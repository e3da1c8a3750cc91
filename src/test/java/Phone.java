import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

/**
 * Test helper: starts the MIDlet the way the program joins itself, through MicroEmulator's
 * headless launcher, and drives it with the command codes MainCanvas sends. Record stores are
 * files under user.home (target/phone-home in the build), so a second start reads what the
 * first one saved.
 */
final class Phone {

    interface Check {
        boolean holds(gs60sol4 app);
    }

    interface Job {
        Object run() throws Exception;
    }

    /** The descriptor the MIDlet starts with. */
    static String jad = "src/main/resources/gs60sol4.jad";

    /** A first start: the phone's record stores are wiped before the MIDlet starts. */
    static gs60sol4 start() throws Exception {
        // Without this, a start would read the stores the last test saved.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        return restart();
    }

    /** A first start in English with the sound off, up to the main menu. */
    static gs60sol4 startAtMainMenu() throws Exception {
        gs60sol4 app = start();
        until(app, screen(67), 1, "the language menu");
        press(app, 1);
        until(app, screen(44), 0, "the sound menu");
        press(app, 1);
        until(app, screen(6), 0, "the main menu");
        return app;
    }

    /** Starts the MIDlet again, keeping what earlier starts saved. */
    static gs60sol4 restart() throws Exception {
        // Cleared, so the wait below sees only the newly started MIDlet.
        gs60sol4.instance = null;
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
            "--resizableDevice", "240", "400", "--propertiesjad", jad, "gs60sol4"});
        long end = System.currentTimeMillis() + 20000L;
        // Ready only once the new instance has shown a screen.
        while (gs60sol4.instance == null || gs60sol4.instance.activeScreen == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not show a screen");
            }
            Thread.sleep(20L);
        }
        return gs60sol4.instance;
    }

    /** Sends a command on the display thread, as a key press would, and lets a few frames pass. */
    static void press(final gs60sol4 app, final int command) throws Exception {
        Display.getDisplay(app).callSerially(new Runnable() {
            public void run() {
                app.dispatchCommand(command);
            }
        });
        Thread.sleep(150L);
    }

    /**
     * Runs the job on the display thread, as the program's own events run, waits for it and
     * returns its result; what it throws is thrown here.
     */
    static Object onDisplay(gs60sol4 app, final Job job) throws Exception {
        // Slot 0 holds the job's result, slot 1 what it threw.
        final Object[] out = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(app).callSerially(new Runnable() {
            public void run() {
                try {
                    out[0] = job.run();
                } catch (Throwable t) {
                    out[1] = t;
                }
                done.countDown();
            }
        });
        // Fails after 20 seconds if the display thread never runs the job.
        if (!done.await(20L, TimeUnit.SECONDS)) {
            throw new AssertionError("the display thread did not run the job");
        }
        if (out[1] instanceof Exception) {
            throw (Exception) out[1];
        }
        if (out[1] != null) {
            throw (Error) out[1];
        }
        return out[0];
    }

    /** Waits until the check holds, pressing the command (if not 0) while it doesn't. */
    static void until(gs60sol4 app, Check check, int command, String what) throws Exception {
        long end = System.currentTimeMillis() + 20000L;
        while (!check.holds(app)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // A command of 0 only waits.
            if (command != 0) {
                press(app, command);
            } else {
                Thread.sleep(20L);
            }
        }
    }

    /** Picks the item with this command in the menu shown, as the cursor keys and select do. */
    static void choose(gs60sol4 app, int command) throws Exception {
        MenuList menu = (MenuList) app.activeScreen;
        int index = -1;
        // With several matching items, the last one is picked.
        for (int i = 0; i < menu.items.size(); i++) {
            if (((MenuItem) menu.items.elementAt(i)).command == command) {
                index = i;
            }
        }
        if (index < 0) {
            throw new AssertionError("no menu item " + command);
        }
        // Moves only downward and gives up after 30 presses.
        for (int k = 0; menu._activeItem != index; k++) {
            if (k >= 30) {
                throw new AssertionError("the menu cursor does not move");
            }
            press(app, 11);
        }
        press(app, 1);
    }

    /** The text of the dialog on screen. */
    static String body(gs60sol4 app) throws Exception {
        java.lang.reflect.Field body = Dialog.class.getDeclaredField("bodyText");
        body.setAccessible(true);
        return (String) body.get(app.activeScreen);
    }

    /** The menu screen with this command id is shown and settled. */
    static Check screen(final int id) {
        return new Check() {
            public boolean holds(gs60sol4 app) {
                // The command must match, no screen may be waiting and no transition may be
                // running.
                return app.menus.command == id && app.pendingScreen == null && app.transition == 0;
            }
        };
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain or missing file, so only directories recurse.
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                delete(children[i]);
            }
        }
        file.delete();
    }
}
