final class RepaintLoop
implements Runnable {
    /**
     * Loops until game.stopRepaintLoop; repaints once the due time has passed and the game is not paused
     * and has a canvas.
     */
    public final void run() {
        long now;
        while (!this.game.stopRepaintLoop) {
            now = gs60sol4.gameOf(this.game).time();
            long remaining = this.game.nextFrameTime - now;
            if (remaining < 1L && !this.game.paused && this.game.mainCanvas != null) {
                // Repaint time is set under the clock lock so readers see it together with the
                // clock.
                synchronized (gs60sol4.gameOf(this.game)) {
                    gs60sol4.setLastTimestamp(this.game, gs60sol4.gameOf(this.game).time());
                    // Pushing nextFrameTime far ahead stops further repaints until someone schedules
                    // one.
                    this.game.nextFrameTime = now + Long.MAX_VALUE;
                    this.game.mainCanvas.repaint();
                    continue;
                }
            }
            // The two clamps make every wait exactly 15 ms, whatever the remaining time.
            if (remaining > 15L) {
                remaining = 15L;
            }
            if (remaining < 15L) {
                remaining = 15L;
            }
            try {
                Thread.currentThread();
                Thread.sleep(remaining);
                continue;
            } catch (Exception e) {
                continue;
            }
        }
    }

    private final gs60sol4 game;

    RepaintLoop(gs60sol4 game) {
        this.game = game;
    }
}
