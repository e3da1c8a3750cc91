import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound player (gs60sol4's `soundPlayer`): one short effect at a time plus the looping menu music,
 * played through MMAPI only while sound is on (music only while music is on too). play() only
 * queues; the players are started and polled by tick(), the 50 ms poll of the worker thread.
 * Sound names carry no extension: EXTENSION and TYPE are added here. No exception escapes.
 */
final class SoundPlayer implements PlayerListener {

    private static final String EXTENSION = ".wav";
    private static final String TYPE = "audio/x-wav";
    // An effect whose player reports no end (no audio device, unknown duration) counts as over
    // after this many ms, so isIdle() cannot stay false for ever.
    private static final long EFFECT_LIMIT = 3000L;

    private boolean active;
    private boolean musicOn = true;
    private boolean halted;

    private String queuedName;
    private int queuedLevel;
    private long queuedTime;

    private volatile Player effect;
    private volatile boolean effectDone = true;
    private long effectStart;

    private String musicName;
    private Player music;
    private boolean musicTried;

    /**
     * host is not kept. active starts false, so effects are dropped until setActive(true).
     */
    SoundPlayer(gs60sol4 host) {
    }

    /** Queues effect `name` at volume `level` (0-100), to start `delay` ms from now. */
    public synchronized void play(String name, int level, long delay) {
        if (!active || halted || name == null) {
            return;
        }
        // There is a single queue slot: a later call replaces an effect that has not started.
        queuedName = name;
        queuedLevel = level;
        // A delay of 0 makes the effect due on the next tick.
        queuedTime = System.currentTimeMillis() + delay;
    }

    /** Loops music `name`; asking again for the music already playing changes nothing. */
    public synchronized void play(String name) {
        // Not gated by active, only the name is recorded; tick starts it once sound and music are
        // both on.
        if (halted || name == null || name.equals(musicName)) {
            return;
        }
        // Closing the old music clears musicTried, so the next tick opens the new name.
        closeMusic();
        musicName = name;
    }

    /** Stops the music and forgets it, so it does not come back until play(String) is called. */
    public synchronized void stop() {
        closeMusic();
        musicName = null;
    }

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized void setActive(boolean on) {
        // musicName is kept, so the music returns on a tick after sound is turned back on.
        active = on;
        if (!on) {
            queuedName = null;
            closeEffect();
            closeMusic();
        }
    }

    public synchronized void setMusicOn(boolean on) {
        musicOn = on;
        if (!on) {
            closeMusic();
        }
    }

    /** True when no effect is queued or playing. */
    public synchronized boolean isIdle() {
        return queuedName == null && (effect == null || effectDone
                || System.currentTimeMillis() - effectStart > EFFECT_LIMIT);
    }

    /** Stops for good (exit): nothing is queued or started any more. */
    public synchronized void halt() {
        // Open players are not closed here; reset() frees them.
        halted = true;
        queuedName = null;
        musicName = null;
    }

    /** Stops and frees both players (pause and exit). The music, if still wanted, restarts on a later tick. */
    public synchronized void reset() {
        queuedName = null;
        closeEffect();
        closeMusic();
    }

    /** The worker thread's 50 ms tick: frees a finished effect, starts a due one, starts the music. */
    public synchronized void tick() {
        if (halted) {
            return;
        }
        // Frees a finished effect even when nothing new is queued.
        if (effect != null && effectDone) {
            closeEffect();
        }
        if (queuedName != null && System.currentTimeMillis() >= queuedTime) {
            String name = queuedName;
            // Cleared before opening, so a failed open is not retried on every tick.
            queuedName = null;
            // A due effect cuts off one still playing.
            closeEffect();
            effectDone = false;
            // Set before open, so the time spent in realize and prefetch counts toward
            // EFFECT_LIMIT.
            effectStart = System.currentTimeMillis();
            effect = open(name, queuedLevel, false);
            if (effect == null) {
                effectDone = true;
            }
        }
        // One attempt per music name; a failed open waits until closeMusic clears musicTried.
        if (musicName != null && active && musicOn && !musicTried) {
            musicTried = true;
            music = open(musicName, 100, true);
        }
    }

    /** Marks the effect over when its player ends, stops, fails or closes. */
    public void playerUpdate(Player player, String event, Object data) {
        if (player == effect && (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.STOPPED.equals(event)
                || PlayerListener.ERROR.equals(event) || PlayerListener.CLOSED.equals(event))) {
            effectDone = true;
        }
    }

    private Player open(String name, int level, boolean loop) {
        Player player = null;
        try {
            InputStream in = getClass().getResourceAsStream(name + EXTENSION);
            if (in == null) {
                return null;
            }
            player = Manager.createPlayer(in, TYPE);
            if (player == null) {
                return null;
            }
            // The listener is added before start, so the end of even a short effect reaches
            // playerUpdate.
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(level);
            }
            if (loop) {
                // A loop count of -1 repeats until the player is stopped.
                player.setLoopCount(-1);
            }
            player.start();
            return player;
        } catch (Throwable t) {
            close(player);
            return null;
        }
    }

    private void closeEffect() {
        Player player = effect;
        // Cleared before close(), so this player's CLOSED event no longer matches effect.
        effect = null;
        effectDone = true;
        close(player);
    }

    private void closeMusic() {
        Player player = music;
        music = null;
        musicTried = false;
        close(player);
    }

    private static void close(Player player) {
        if (player == null) {
            return;
        }
        try {
            // stop and close are tried separately, so a failing stop still lets close run.
            player.stop();
        } catch (Throwable t) {
        }
        try {
            player.close();
        } catch (Throwable t) {
        }
    }
}
