/**
 * Holds the host game and an enabled flag that starts false; its key, pointer, paint, start and
 * stop handlers do nothing.
 */
class Screen {

    public gs60sol4 host;

    private Screen() {}
    public boolean enabled;

    public Screen(gs60sol4 game) {
        host = game;
        enabled = false;
    }

    public void onKey(int key) {

    }

    public void onPointer(int action) {

    }

    public void onPaint() {

    }

    public void onStart(int reason) {

    }

    public void onStop(int reason) {

    }
}
