/**
 * No-op hooks. A subclass overrides only the events it needs.
 */
class Callbacks {

    public gs60sol4 host;

    private Callbacks() {}
    public boolean enabled;

    public Callbacks(gs60sol4 p) {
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
