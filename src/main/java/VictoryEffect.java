import java.util.Random;

/**
 * The win animation drawn over the finished board: cards are thrown up from the foot of the
 * screen one after another and fall back down, turning over as they go. BoardScreen creates
 * it when the game is won, calls update() once a frame after the board is drawn and drops it
 * when the screen hides.
 */
final class VictoryEffect {

    private gs60sol4 host;
    private Random random = new Random();
    private Card[] cards = new Card[8];
    // Screen positions and speeds in 16.16 fixed point, speeds per millisecond
    private int[] cardX = new int[8];
    private int[] cardY = new int[8];
    private int[] speedX = new int[8];
    private int[] speedY = new int[8];
    // Turn angle, 16384 units per full turn (gs60sol4.sineValue), and its speed per millisecond
    private int[] angle = new int[8];
    private int[] spin = new int[8];
    private int launched;
    private long lastTime;
    private long nextLaunch;

    public VictoryEffect(gs60sol4 host) {
        this.host = host;
        lastTime = host.time();
        nextLaunch = lastTime;
    }

    /**
     * A card rises about three quarters of the screen height in one second before it falls; a
     * card that has fallen below the screen is thrown again as the next card of the deck.
     */
    private void launch(int slot) {
        // Random.nextInt throws on a bound below 1, hence the floor when the card is as wide as
        // the screen.
        int width = host.screenWidth - host.cardGame.cardWidth;
        if (width < 1) {
            width = 1;
        }
        // Aces to kings, one suit after the other
        cards[slot] = new Card((byte) (launched / 4 % 13 + 1), (byte) (launched % 4 + 1), true);
        // Cards 0-3 are the four aces, 4-7 the four twos, and so on; from card 52 the ranks begin
        // again at ace.
        launched++;
        cardX[slot] = random.nextInt(width) << 16;
        cardY[slot] = host.screenHeight << 16;
        // Up to two steps of a quarter screen width per second, either way. A 240-wide screen
        // gives 3932 per ms a step, about 120 px/s at the most.
        speedX[slot] = ((host.screenWidth << 16) / 4000) * (random.nextInt(5) - 2);
        speedY[slot] = -((3 * host.screenHeight << 16) / 2000);
        angle[slot] = 0;
        // 4 to 19 units per millisecond: one full turn takes between about 0.9 and 4.1 seconds.
        spin[slot] = random.nextInt(16) + 4;
    }

    public final void update() {
        long now = host.time();
        int elapsed = (int) (now - lastTime);
        lastTime = now;
        if (elapsed < 0) {
            elapsed = 0;
        }
        // A late frame moves the cards by at most 100 ms; a clock that went back moves nothing.
        if (elapsed > 100) {
            elapsed = 100;
        }
        // A new card every 200 ms, into the first free slot
        if (now >= nextLaunch) {
            // Set even when all eight slots are busy, so the next try comes 200 ms later.
            nextLaunch = now + 200L;
            for (int i = 0; i < 8; i++) {
                if (cards[i] == null) {
                    launch(i);
                    break;
                }
            }
        }
        // With the launch speed, a card reaches its top after 1000 ms at 0.75 of the screen
        // height. A 400 px screen gives 39 per ms² after truncation.
        int gravity = (3 * host.screenHeight << 16) / 2000000;
        for (int i = 0; i < 8; i++) {
            if (cards[i] == null) {
                continue;
            }
            cardX[i] += speedX[i] * elapsed;
            speedY[i] += gravity * elapsed;
            cardY[i] += speedY[i] * elapsed;
            angle[i] += spin[i] * elapsed;
            // A card is thrown from exactly screenHeight, so only falling cards are dropped.
            if (speedY[i] > 0 && cardY[i] >> 16 > host.screenHeight) {
                cards[i] = null;
                continue;
            }
            // drawCard adds the board offset, so it is taken off the screen position first
            host.drawCard(cards[i], (cardX[i] >> 16) - host.boardScreen.boardLeft, (cardY[i] >> 16) - host.boardScreen.boardTop, angle[i] & 16383, false);
        }
    }
}
