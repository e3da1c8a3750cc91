/**
 * No-op hooks. A subclass overrides only the events it needs.
 */
class Screen {

    public gs60sol4 host;

    private Screen() {}
    public boolean enabled;

    public Screen(gs60sol4 p) {
        host = p;
        enabled = false;
    }

    public void onKey(int key) {

    }

    public void onUpdate(int z) {

    }

    public void onReset() {

    }

    public void onStart(int key) {

    }

    public void onStop(int firstTime) {

    }
}
