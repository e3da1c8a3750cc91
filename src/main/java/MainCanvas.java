import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas the MIDlet shows. It hands each paint to the active screen and turns the
 * phone's pointer, key and visibility events into the MIDlet's own calls.
 */
final class MainCanvas extends Canvas {

    private final gs60sol4 app;

    MainCanvas(gs60sol4 app) {
        this.app = app;
    }

    protected final void paint(Graphics g) {
        // In MIDP this Graphics object is only valid during this paint call, so app.graphics must
        // not be drawn on outside it.
        app.graphics = g;
        // Every frame repaints the whole screen, so the dirty rectangle is all of it.
        app.clipX = 0;
        app.clipY = 0;
        app.clipWidth = app.screenWidth;
        app.clipHeight = app.screenHeight;
        // When checkQuit returns true nothing is painted this frame.
        if (app.checkQuit()) {
            return;
        }
        app.processScreenChange(true);
        // The transition counter drops once per frame and stops at 0.
        if (app.transition > 0) {
            app.transition--;
        }
        gs60sol4.paintOn(app, app.activeScreen);
    }

    protected final void pointerPressed(int x, int y) {
        gs60sol4.onPointerDown(app, x, y);
    }

    protected final void pointerDragged(int x, int y) {
        gs60sol4.onPointerMove(app, x, y);
    }

    protected final void pointerReleased(int x, int y) {
        gs60sol4.onPointerUp(app, x, y);
    }

    /**
     * Digit, '*' and '#' keys pass through raw; soft keys, clear, fire and the arrows become the
     * command codes the screens read: 1 select, 2 back, 3/4 left/right soft key, 10-13 up, down,
     * left, right.
     */
    protected final void keyPressed(int keyCode) {
        int command = 0;
        // Raw codes are 48-57, 42 and 35, so they never clash with the command codes 1-13.
        if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            command = keyCode;
        } else if (keyCode == -6) {
            command = 3;
        } else if (keyCode == -7) {
            command = 4;
        } else if (keyCode == -8 || keyCode == 8) {
            command = 2;
        } else {
            int action = 0;
            // getGameAction throws for codes that are not valid keys; action then stays 0 and
            // matches no case.
            try {
                action = getGameAction(keyCode);
            } catch (Exception e) {
            }
            switch (action) {
                case FIRE:
                    command = 1;
                    break;
                case UP:
                    command = 10;
                    break;
                case DOWN:
                    command = 11;
                    break;
                case LEFT:
                    command = 12;
                    break;
                case RIGHT:
                    command = 13;
                    break;
                default:
                    break;
            }
        }
        // Keys with no mapping dispatch nothing.
        if (command != 0) {
            app.dispatchCommand(command);
        }
    }

    protected final void hideNotify() {
        app.pauseStart = System.currentTimeMillis();
    }

    protected final void showNotify() {
        // The timeout check must run before pauseStart is cleared, or the pause length would be
        // lost.
        gs60sol4.checkPauseTimeout(app);
        app.pauseStart = 0L;
    }
}
