import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sound, images and font: the sound option drives the player, the card and table images load in
 * the sizes the board asks for, the font measures and draws, and the run-length and PNG formats
 * decode to the right image. Sound is heard through a stand-in audio device that Java Sound finds
 * through the MIDlet threads' class loader; it can be unplugged.
 */
public class MediaTest {

    private static final int MARK = 0x123456;
    private static gs60sol4 app;

    @BeforeClass
    public static void start() throws Exception {
        // Java Sound looks up mixer providers as services, so this writes a service list naming
        // Device under a directory that the loader below can see.
        File services = new File("target/audio-device");
        File list = new File(services, "META-INF/services/" + MixerProvider.class.getName());
        list.getParentFile().mkdirs();
        Files.write(list.toPath(), Device.class.getName().getBytes("UTF-8"));
        // Threads take their creator's context class loader, so this must be set before
        // Phone.start for the MIDlet threads to find Device.
        Thread.currentThread().setContextClassLoader(
            new URLClassLoader(new URL[] {services.toURI().toURL()}, MediaTest.class.getClassLoader()));
        app = Phone.start();
        Phone.until(app, Phone.screen(67), 1, "the language menu");
        Phone.press(app, 1);
        Phone.until(app, Phone.screen(44), 0, "the sound menu");
    }

    @Test
    public void soundAndMusicFollowTheSoundOption() throws Exception {
        // No audio device: with sound on the player tries, fails quietly, and the menus go on.
        Device.plugged = false;
        command(44);
        choose(0, 6);
        assertTrue(app.soundPlayer.isActive());
        // Device.asked counts mixer queries even while unplugged, so this waits for an attempt
        // rather than for a clip.
        Phone.until(app, a -> Device.asked > 0, 0, "a sound to be tried");
        command(44);
        // Turns sound off again so the next step starts from the off state.
        choose(1, 6);

        // Sound off (44), with a device: the select sound and the menu music stay silent.
        Device.plugged = true;
        command(44);
        choose(1, 6);
        assertFalse(app.soundPlayer.isActive());
        // Gives a wrongly started sound time to show up before checking that none did.
        Thread.sleep(400L);
        assertEquals(0, count(false) + count(true));

        // Sound on (47, the options menu): the select sound plays, and the music loops on the main menu.
        command(47);
        choose(0, 84);
        assertTrue(app.soundPlayer.isActive());
        Phone.until(app, a -> count(false) >= 1, 0, "the select sound");
        command(6);
        Phone.until(app, a -> count(true) == 1, 0, "the menu music");

        // A game stops the music.
        deal();
        Phone.until(app, a -> count(true) == 0, 0, "the music to stop");
    }

    @Test
    public void cardAndTableImagesLoadInTheSizesTheBoardAsksFor() throws Exception {
        deal();
        int w = app.cardGame.cardWidth;
        int h = app.cardGame.cardHeight;
        Image back = app.cardBackImages[0];
        assertSize(w, h, back);
        // The dark back: the same pixels, each colour scaled by 7045/16384, see-through ones kept.
        int[] light = pixels(back);
        int[] dark = pixels(app.cardBackImages[1]);
        for (int i = 0; i < light.length; i++) {
            int c = light[i];
            // Pixels with zero alpha are kept as they are; each channel becomes c * 7045 >> 14,
            // e.g. 255 * 7045 = 1796475, and 1796475 >> 14 = 109.
            int scaled = (c >>> 24 == 0) ? c : 0xFF000000 | ((c >> 16 & 255) * 7045 >> 14) << 16
                | ((c >> 8 & 255) * 7045 >> 14) << 8 | (c & 255) * 7045 >> 14;
            assertEquals("dark back pixel " + i, Integer.toHexString(scaled), Integer.toHexString(dark[i]));
        }
        // Each of the 13 sizes: back, dark back, and the 4 suit sheets of 13 faces (and dark faces).
        for (int j = 0; j < 13; j++) {
            // cardSizes packs the width into bits 7 to 13 and the height into bits 0 to 6, so each
            // is at most 127.
            int sw = app.cardSizes[j] >> 7 & 127;
            int sh = app.cardSizes[j] & 127;
            onDisplay(() -> app.loadCardSet(sw, sh));
            assertSize(sw, sh, app.cardBackImages[0]);
            assertSize(sw, sh, app.cardBackImages[1]);
            for (int i = 0; i < 4; i++) {
                assertSize(13 * sw, sh, app.cardFaceImages[i]);
                assertSize(13 * sw, sh, app.cardDarkImages[i]);
            }
        }
        // Goes back to the board's own card size so later steps see the dealt set.
        onDisplay(() -> app.loadCardSet(w, h));

        // The table, built in bands by paintBoard, has the size its header gives: drawn one pixel
        // up and left, it ends at width-2 and height-2, showing the rows of the whole image decoded
        // at once (colours within the rounding of paintBoard's unshifted hue pass).
        byte[] d = app.tableData;
        // Byte 1 is the width; 0 there means a big-endian 16-bit width follows in bytes 2 and 3,
        // e.g. 0, 1, 44 gives 300.
        int tw = d[1] & 255;
        int p = 2;
        if (tw == 0) {
            tw = (d[2] & 255) << 8 | d[3] & 255;
            p = 4;
        }
        // The height uses the same rule, starting just after the width.
        int th = d[p] & 255;
        if (th == 0) {
            th = (d[p + 1] & 255) << 8 | d[p + 2] & 255;
        }
        assertTrue(app.boardView.isLoaded() && tw <= 400 && th <= 240);
        int[] table = paint(400, 240, () -> app.boardView.draw(app, -1, -1));
        if (tw < 400) {
            // Drawn at x = -1, image column x lands on screen column x - 1, so screen column tw -
            // 1 is the first one left untouched.
            assertEquals(MARK, table[tw - 1]);
        }
        if (th < 240) {
            assertEquals(MARK, table[(th - 1) * 400]);
        }
        ImageBuilder whole = new ImageBuilder();
        whole.setSize(tw, th);
        BitReader reader = new BitReader();
        reader.setData(d);
        whole.decode(reader, 0, 0, 0, 0, 0);
        int[] expected = pixels(whole.toImage(false));
        int worst = 0;
        for (int y = 0; y < th - 1; y++) {
            for (int x = 0; x < tw - 1; x++) {
                int a = table[y * 400 + x];
                // Offset by one in both directions to undo the (-1, -1) drawing position.
                int b = expected[(y + 1) * tw + x + 1];
                for (int shift = 0; shift < 24; shift += 8) {
                    // Shifts 0, 8 and 16 compare blue, green and red; paint has already cleared
                    // alpha.
                    worst = Math.max(worst, Math.abs((a >> shift & 255) - (b >> shift & 255)));
                }
            }
        }
        assertTrue("colour off by " + worst, worst <= 2);
    }

    @Test
    public void theFontMeasuresAndDrawsText() throws Exception {
        GlyphFont font = app.largeFont;
        // A character outside the font falls back to a blank glyph, without an exception.
        String text = "Soli\u4e2dtaire";
        int width = font.stringWidth(text);
        assertTrue(font.height > 0 && font.stringWidth("S") > 0 && width >= font.stringWidth("Solitaire"));

        // Level text drawn at (10, 20) fills its measured box to the far end, and no more.
        int[] level = paint(400, 240, () -> {
            font.selectClosestSlot(1184274, 16777215, 0);
            font.drawText(text, 0, text.length(), 10, 20);
        });
        // The rightmost drawn column must fall within the last three columns of the measured
        // width.
        assertTrue(assertInside(level, 10, 20, width, font.height)[0] >= 10 + width - 3);

        // Text turned a quarter (slot direction 1) runs downwards from (200, 20), left of x = 200.
        int[] turned = paint(400, 240, () -> {
            font.selectClosestSlot(3947580, 16777215, 1);
            font.drawText(text, 0, text.length(), 200, 20);
        });
        // The box spans columns 200 - height to 200, and its far row must reach at least 20 +
        // width - 3.
        assertTrue(assertInside(turned, 200 - font.height, 20, font.height + 1, width)[1] >= 20 + width - 3);
    }

    @Test
    public void theRunLengthAndPngFormatsDecodeToTheRightImage() throws Exception {
        BitReader reader = new BitReader();
        reader.setData(new byte[] {(byte) 0xA5, 0x0F});
        // 0xA5 is 10100101: reading 0 bits gives 0 without moving, 4 bits give 1010, and the next
        // 8 take 0101 from 0xA5 and 0000 from 0x0F, giving 0x50 at position 12.
        assertEquals(0, reader.readBits(0));
        assertEquals(0xA, reader.readBits(4));
        assertEquals(0x50, reader.readBits(8));
        assertEquals(12, reader.getPosition());

        // Version 1; width 3 (as 0 then 16 bits); height 2; 3 colours of 4-bit channels; run and
        // literal lengths of 2 bits; pixels of 2 bits. Row 0: a run of 2 of colour 1, a literal
        // colour 2. Row 1: literals 0, 1, 2.
        byte[] record = bits("00000001 00000000 0000000000000011 00000010 00000011 0100"
            + " 1111 0000 0000  0000 1111 0000  0001 0010 0011  010 010"
            + " 1 10 01  0 01 10   0 11 00 01 10");
        // Each 4-bit channel is shifted up 4 bits: colour 0 is F,0,0, giving 0xF00000; colour 2 is
        // 1,2,3, giving 0x102030.
        int r = 0xFFF00000;
        int g = 0xFF00F000;
        int c = 0xFF102030;

        PngBuilder png = new PngBuilder();
        reader.setData(record);
        png.decode(reader, false);
        // The record is 52 header bits, 36 colour bits and 25 pixel bits, 113 in all.
        assertEquals(113, reader.getPosition());
        Image image = Image.createImage(png.data, 0, png.length);
        assertSize(3, 2, image);
        assertPixels(new int[] {g, g, c, r, g, c}, pixels(image));
        PngBuilder turned = new PngBuilder();
        // Direction 1 is a clockwise quarter turn: each new row is an old column read from bottom
        // to top, so the new first row is r, g.
        turned.rotateFrom(png, 1);
        image = Image.createImage(turned.data, 0, turned.length);
        assertSize(2, 3, image);
        assertPixels(new int[] {r, g, g, g, c, c}, pixels(image));

        ImageBuilder builder = new ImageBuilder();
        builder.setSize(3, 2);
        reader.setData(record);
        builder.decode(reader, 0, 0, 0, 0, 0);
        assertEquals(113, reader.getPosition());
        assertEquals(3, builder.colorCount);
        assertEquals(0x102030, builder.getColor(2));
        assertPixels(new int[] {g, g, c, r, g, c}, pixels(builder.toImage(false)));
        // A band one row down, as ImageStrip decodes the table.
        builder.setSize(3, 1);
        reader.setData(record);
        // An origin of y = -1 makes image row 0 take record row 1.
        builder.decode(reader, 0, -1, 0, 0, 0);
        assertPixels(new int[] {r, g, c}, pixels(builder.toImage(false)));
    }

    // ---- driving the MIDlet

    private static void onDisplay(Runnable action) throws Exception {
        Phone.onDisplay(app, () -> {
            action.run();
            return null;
        });
    }

    private static void command(int id) throws Exception {
        onDisplay(() -> app.menus.handleCommand(id));
        Phone.until(app, Phone.screen(id), 0, "menu " + id);
    }

    /** Moves the menu cursor to a row and selects it, then waits for the next menu. */
    private static void choose(int row, int next) throws Exception {
        Phone.until(app, a -> ((MenuList) a.activeScreen)._activeItem == row, 11, "row " + row);
        Phone.press(app, 1);
        Phone.until(app, Phone.screen(next), 0, "menu " + next);
    }

    /** Starts a game from the main menu with the game menu's new-game row, unless one is showing. */
    private static void deal() throws Exception {
        if (app.boardScreen != null && app.activeScreen == app.boardScreen) {
            return;
        }
        command(6);
        onDisplay(() -> app.menus.handleCommand(162));
        Phone.until(app, Phone.screen(18), 0, "the game menu");
        Vector<?> items = ((MenuList) app.activeScreen).items;
        int row = 0;
        // If no row carries command 10, elementAt throws once the end is passed.
        while (((MenuItem) items.elementAt(row)).command != 10) {
            row++;
        }
        // Copied into a variable that is never reassigned so that the lambda can capture it.
        int newGame = row;
        Phone.until(app, a -> ((MenuList) a.activeScreen)._activeItem == newGame, 11, "the new-game row");
        Phone.press(app, 1);
        Phone.until(app, a -> a.activeScreen == a.boardScreen && a.pendingScreen == null
            && a.cardBackImages[0] != null && a.boardView.isLoaded(), 0, "a dealt board");
    }

    /** Paints into a w x h image filled with MARK, the app drawing unrotated into it. */
    private static int[] paint(int w, int h, Runnable drawing) throws Exception {
        Image image = Image.createImage(w, h);
        onDisplay(() -> {
            Graphics screen = app.graphics;
            int orientation = app.orientation;
            Graphics g = image.getGraphics();
            g.setColor(MARK);
            g.fillRect(0, 0, w, h);
            app.graphics = g;
            app.orientation = 0;
            // Restored in finally so that a failed drawing does not leave the app painting into
            // this image or in the wrong orientation.
            try {
                drawing.run();
            } finally {
                app.graphics = screen;
                app.orientation = orientation;
            }
        });
        int[] argb = pixels(image);
        for (int i = 0; i < argb.length; i++) {
            // Alpha is cleared so that untouched pixels compare equal to MARK, which has no alpha
            // bits.
            argb[i] &= 0xFFFFFF;
        }
        return argb;
    }

    // ---- checks

    private static int[] pixels(Image image) {
        int[] argb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return argb;
    }

    private static void assertSize(int w, int h, Image image) {
        assertEquals(w + "x" + h, image.getWidth() + "x" + image.getHeight());
    }

    private static void assertPixels(int[] expected, int[] actual) {
        assertEquals(expected.length, actual.length);
        for (int i = 0; i < expected.length; i++) {
            assertEquals("pixel " + i, Integer.toHexString(expected[i]), Integer.toHexString(actual[i]));
        }
    }

    /** Checks all drawing lies inside the box (x, y, w, h) of a 400-wide picture; returns the drawn box's far corner. */
    private static int[] assertInside(int[] picture, int x, int y, int w, int h) {
        // Both stay at -1 when nothing was drawn.
        int[] far = {-1, -1};
        for (int i = 0; i < picture.length; i++) {
            if (picture[i] != MARK) {
                // This assumes the picture is 400 pixels wide.
                int px = i % 400;
                int py = i / 400;
                assertTrue("pixel " + px + "," + py, px >= x && px < x + w && py >= y && py < y + h);
                far[0] = Math.max(far[0], px);
                far[1] = Math.max(far[1], py);
            }
        }
        return far;
    }

    private static byte[] bits(String text) {
        String s = text.replace(" ", "");
        byte[] data = new byte[(s.length() + 7) / 8];
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '1') {
                // Bits are taken most significant first: character 0 sets 0x80 of byte 0.
                data[i >> 3] |= 0x80 >> (i & 7);
            }
        }
        return data;
    }

    /** Clips started and not closed, looping (music) or not (effects, counted even when closed). */
    private static int count(boolean looping) {
        int n = 0;
        synchronized (Device.clips) {
            for (Sound s : Device.clips) {
                // Effects stay counted after they close, because they are short; music counts only
                // while its clip is still open.
                if (s.started && s.looping == looping && (!looping || !s.closed)) {
                    n++;
                }
            }
        }
        return n;
    }

    // ---- the stand-in audio device

    /** A mixer provider offering one mixer that hands out logging clips while plugged. */
    public static class Device extends MixerProvider {
        static volatile boolean plugged;
        static volatile int asked;
        static final Vector<Sound> clips = new Vector<Sound>();
        static final Mixer.Info INFO = new Mixer.Info("stand-in", "test", "", "1") { };

        public Mixer.Info[] getMixerInfo() {
            return new Mixer.Info[] {INFO};
        }

        public Mixer getMixer(Mixer.Info info) {
            // Each call returns a new mixer proxy, all of them sharing Device's static clip list.
            return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {Mixer.class}, new Sound(true));
        }
    }

    static final class Sound implements InvocationHandler {
        final boolean mixer;
        volatile boolean looping;
        volatile boolean started;
        volatile boolean closed;

        Sound(boolean mixer) {
            this.mixer = mixer;
        }

        public Object invoke(Object self, Method method, Object[] args) {
            String name = method.getName();
            if (mixer && name.equals("isLineSupported")) {
                Device.asked++;
                // Clip lines are offered only while plugged, so while unplugged the player finds
                // no clip to open.
                return Device.plugged && ((Line.Info) args[0]).getLineClass() == Clip.class;
            } else if (mixer && name.equals("getMaxLines")) {
                return AudioSystem.NOT_SPECIFIED;
            } else if (mixer && name.equals("getLine")) {
                Sound clip = new Sound(false);
                Device.clips.add(clip);
                return Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class<?>[] {Clip.class}, clip);
            } else if (name.equals("getMixerInfo")) {
                return Device.INFO;
            } else if (name.equals("equals")) {
                // Proxies are equal only to themselves; hashCode falls through to the default 0.
                return self == args[0];
            } else if (name.equals("loop")) {
                // Any count other than LOOP_CONTINUOUSLY counts as a one-shot effect.
                looping = (Integer) args[0] == Clip.LOOP_CONTINUOUSLY;
            } else if (name.equals("start")) {
                started = true;
            } else if (name.equals("close")) {
                closed = true;
            }
            Class<?> type = method.getReturnType();
            // Primitive return types get zero or false, because returning null for them throws
            // when the proxy unboxes it; other types get null.
            return type == boolean.class ? Boolean.FALSE : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L
                : type == float.class ? (Object) 0f : null;
        }
    }
}
