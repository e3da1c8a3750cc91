/*
 * Runs a touch-driven card game as a MIDlet. startApp builds the sine table, strings, screen
 * layout, fonts, variant statistics and saved state, starts a game-loop thread and a repaint
 * thread, and passes command 1 to the menu factory. All drawing goes through rotation-aware
 * helpers that map a logical 400 by 240 screen (from the fixed 240 by 400 base size) onto the
 * canvas by orientation. During onPaint, screens register touch rects with addRect, and
 * handlePointer tests those rects on the next touch. Screen switches are queued in pendingScreen
 * and applied by processScreenChange, with overlayScreen, when set, taking input instead of
 * activeScreen. Settings, statistics, achievements, trophies and the 4727-byte per-game save
 * buffer share record 1 of the global.sav record store, which loadGlobals and saveGlobals read and
 * write in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class gs60sol4 extends MIDlet {
    // First quadrant of a sine wave in 1.14 fixed point, 128 steps
    private short[] sineTable = new short[129];
    /**
     * Number of touch rects registered in the current frame. The rect arrays below are parallel,
     * and only entries below this count are live; paintScreen zeroes it and addRect grows it, up
     * to the 32 slots.
     */
    public int rectCount;
    private int[] rectX = new int[32];
    private int[] rectY = new int[32];
    private int[] rectW = new int[32];
    private int[] rectH = new int[32];
    /**
     * Command passed to dispatchCommand when the matching rect is tapped and released.
     */
    private int[] rectCommand = new int[32];
    /**
     * The top byte is the layer that handlePointer scans (0 to 8). In the low bits, 16 dispatches
     * on release of a tap, 8 swallows any action while a tap is still possible, and 1, 4 and 2
     * swallow down, move and up actions.
     */
    private int[] rectFlags = new int[32];
    /**
     * Lookup table for crc32, filled on its first call; crcReady records that the table is built.
     */
    private int[] crcTable = new int[256];
    private boolean crcReady;
    public boolean destroyed;
    /**
     * Set to this in startApp, so every this.game.x access in this class reaches the same object's
     * field.
     */
    private gs60sol4 game;
    /**
     * Static handle to the running MIDlet, also set in startApp.
     */
    static gs60sol4 instance;
    /**
     * Screen queued by setScreen; processScreenChange makes it active and clears this field.
     */
    public Screen pendingScreen;
    public Screen activeScreen;
    /**
     * When non-null, takes key and pointer input in place of activeScreen and is stopped and
     * started along with it around a long pause.
     */
    private Screen overlayScreen;
    private boolean idle;
    /**
     * Time of the last frame scheduling; scheduleFrame subtracts the time spent since then from
     * the requested delay.
     */
    private long lastTimestamp;
    public boolean frameWait;
    /**
     * Set by quit. checkQuit then shuts the app down, and meanwhile scheduleFrame uses a 10 ms
     * delay.
     */
    private boolean quitRequested;
    private boolean cleaned;
    private boolean started;
    /**
     * Input is dispatched only while this is 0. processScreenChange sets it to 2 on a screen
     * switch, and checkPauseTimeout sets it to 4 after a long pause.
     */
    public int transition;
    public boolean paused;
    public boolean dragging;
    /**
     * Touch-down point in logical coordinates; tap detection and swipe direction are measured from
     * it.
     */
    private int touchX;
    private int touchY;
    /**
     * Drag reference point, set at touch-down. The game carousel moves anchorY by one button
     * height each time it steps to another game.
     */
    public int anchorX;
    public int anchorY;
    /**
     * Latest pointer position in logical coordinates, updated on every move and on release.
     */
    public int pointerX;
    public int pointerY;
    private long touchTime;
    /**
     * True from touch-down until the pointer strays 14 px or more from touchX/touchY on either
     * axis; only a release while this is still true counts as a tap.
     */
    public boolean tapping;
    /**
     * Swipe direction per axis (-1, 0 or 1), worked out on release by onPointerUp.
     */
    public int swipeX;
    public int swipeY;
    /**
     * Triangle wave running from 0 to 400 and back over 800 ms. scheduleFrame recomputes it, and
     * it serves as the lerpColor weight for pulsing arrows.
     */
    private int pulsePhase;
    /**
     * Logical screen size after rotation. startApp first reads the canvas size, then replaces it
     * with the base size, swapped for orientations 1 and 3.
     */
    public int screenWidth;
    public int screenHeight;
    public int halfHeight;
    public int halfWidth;
    /**
     * Fixed design size of 240 by 400, set in startApp; it decides the orientation and the logical
     * screen size.
     */
    private int baseWidth;
    private int baseHeight;
    /**
     * Quarter-turn rotation applied by every *Rot helper, by drawImageAt and drawImageClipped, and
     * by the pointer handlers. 0 draws straight, 2 turns a half turn, and 1 and 3 swap the axes.
     */
    public int orientation;
    /**
     * Soft-key arrows are drawn only while this is 0 and hasMenuBar is set.
     */
    public int softKeyMode;
    public boolean hasMenuBar;
    /**
     * Outputs of the last layoutText call: lines that had to break inside a word, lines laid out
     * in total, the end x and the y of the last drawn segment, and the width of its final
     * character.
     */
    public int wrapCount;
    public int lineCount;
    public int textX;
    public int lastLineY;
    public int lastCharWidth;
    public int fontHeight;
    private int textBudget;
    /**
     * When set, a paged layoutText call also stops before a line whose bottom would fall below the
     * box; every layoutText return clears it.
     */
    public boolean wrapPending;
    public MenuScreenFactory menus;
    public TextBank strings = new TextBank();
    public boolean soundEnabled;
    /**
     * Emptied and dropped in destroyApp.
     */
    public Vector messageBoxes = new Vector();
    public boolean messagesChanged;
    public SoundPlayer soundPlayer;
    private Thread repaintLoopThread = null;
    /**
     * Time at which the next frame is due, set by scheduleFrame.
     */
    long nextFrameTime;
    /**
     * Set by destroyApp before it joins the repaint thread.
     */
    boolean stopRepaintLoop = false;
    MainCanvas mainCanvas;
    Graphics graphics;
    private boolean exiting;
    /**
     * Sum of long pauses; time() subtracts it so that game time does not jump after a resume.
     */
    private long timeOffset;
    /**
     * Wall-clock start of a pause, where 0 means no pause is being timed; checkPauseTimeout acts
     * once the pause is more than 2500 ms old.
     */
    public long pauseStart;
    private Thread gameLoopThread = null;
    boolean stopGameLoop = false;
    int backgroundTask = 0;
    /**
     * Font used by every text measure and draw helper; layoutText and the text helpers read its
     * direction to rotate coordinates.
     */
    GlyphFont font;
    public byte[] saveData;
    public BitReader bitReader = new BitReader();
    /**
     * startApp sets this to 0, and the drawing code here reads slot 0 of each layout array.
     */
    public int activeSlot;
    /**
     * Five layout presets. The slot arrays hold the title-bar rect and the box arrays hold the
     * content rect beneath it; a slotY of -999 puts the title off screen.
     */
    private int[] slotX = new int[5];
    private int[] slotY = new int[5];
    private int[] slotW = new int[5];
    private int[] slotH = new int[5];
    int[] boxX = new int[5];
    int[] boxY = new int[5];
    int[] boxWidth = new int[5];
    int[] boxHeight = new int[5];
    /**
     * Supplies boardLeft and boardTop, the offset added to every card and cell position when
     * drawing.
     */
    public BoardScreen boardScreen;
    public CardGame cardGame;
    /**
     * Whether the current deal counts as started. A game that is in progress and not over is saved
     * as resumable, and only such a game, once over, gets a win or loss recorded by closeGame.
     */
    public boolean gameInProgress;
    boolean[] unlockedFlags = new boolean[17];
    Image bgImage;
    private Image glareImage;
    Image litIcon;
    Image dimIcon;
    Image splashImage;
    private Image menuFrame;
    private Image textFrame;
    private Image helpImage;
    private Image helpImage2;
    private Image reportImage;
    private Image glareOverlay;
    Image[] buttonImages = new Image[3];
    /**
     * Read position for parseNextNumber; loadAchievements resets it for each achievement.
     */
    private int parseIndex;
    /**
     * One bit per game index (16 bits). updateAchievements counts the bits and clears the mask
     * once all of them are set.
     */
    public int gamesWonMask;
    /**
     * One bit per VariantStats entry (23 bits), counted by updateAchievements.
     */
    public int variantsWonMask;
    /**
     * Reward points added by registerAchievement; the reward screen prints this value.
     */
    public int pendingReward;
    public int totalReward;
    public int sessionReward;
    /**
     * Number of times each of the 32 achievements was completed, persisted in the global record.
     */
    public int[] achievementCounts;
    private int[] completionsTotal;
    public int[] rewards;
    /**
     * Per-achievement step counter; registerAchievement compares it to targets, and it is
     * persisted.
     */
    public byte[] progress;
    public byte[] targets;
    private byte[] repeatableFlags;
    /**
     * 1 for achievements completed during this run. They are listed on the reward screen, and the
     * array is not part of the save.
     */
    public byte[] earned;
    public String[] achievementText = new String[32];
    private Image trophyImage;
    private Image thumbsImage;
    /**
     * Two groups of 256 unlock bits each, packed into 8 ints: group 0 for ids 5000 and up, group 1
     * for ids 4000 to 4999.
     */
    private int[][] trophyBits;
    short[] scoreHigh;
    short[] scoreLow;
    short[] timeHigh;
    short[] timeLow;
    /**
     * Two numbers that parseLevelNumbers reads from text 0 of string bundle 2; the first seeds
     * roundIndex and the second seeds roundCount.
     */
    int[] textNumbers;
    /**
     * Stored inverted in the global record, so a fresh state reads as true.
     */
    public boolean mirrorLayout;
    public String rankChars;
    private Image[] previewImages;
    private Image verticalArrows;
    /**
     * Milliseconds gathered toward the next 150 ms bob step of the carousel arrows; arrowOffset is
     * the bob position and arrowAngle, in degrees, its phase.
     */
    private int tickCounter;
    private int arrowOffset;
    private int arrowAngle;
    /**
     * Pixels the carousel labels have scrolled. drawSlider adds to it each frame, and slideIndex
     * catches up with selectedGame once it passes a button height.
     */
    public int slideOffset;
    /**
     * -1 when the last carousel drag moved down, 1 otherwise; it sets which way the labels scroll.
     */
    public int slideDirection;
    /**
     * Game whose label the carousel shows; it trails selectedGame while a slide is running.
     */
    public int slideIndex;
    public int dragDelta;
    public GlyphFont largeFont;
    public GlyphFont smallFont;
    /**
     * 23 entries built in initGame. selectStats relies on the entries of one group following one
     * another.
     */
    public VariantStats[] variantStats;
    public VariantStats selectedStats;
    /**
     * Carousel button rect, recomputed every drawCarousel frame and read by handlePointer to map a
     * touch to a row.
     */
    private int buttonX;
    private int buttonY;
    private int buttonW;
    private int buttonH;
    /**
     * Game chosen in the carousel, 0 to 15, wrapping in both directions; persisted in the global
     * record.
     */
    public short selectedGame;
    public boolean soundOn;
    /**
     * Per-game save bytes. cardGame.save writes into this array at gameSaveOffset, and the whole
     * array is stored inside the global record.
     */
    public byte[] gameSaves;
    public int gameSaveOffset;
    boolean tutorialDone;
    public String soundCard;
    public String soundBad;
    public String soundGood;
    public String soundUndo;
    public String soundHome;
    public String soundSpare;
    public String soundBack;
    public String soundSelect;
    public String victorySound;
    public int savedHeight;
    public boolean layoutDirty;
    public boolean tapEnabled;
    public int focusIndex;
    public boolean heavyLoaded;
    public byte resultNoteStage;
    /**
     * Index 0 holds the normal back and index 1 the dark back built by loadCardSet. The face
     * arrays hold one strip per suit, with one card per rank.
     */
    public Image[] cardBackImages;
    public Image[] cardFaceImages;
    public Image[] cardDarkImages;
    public Image arrowImage;
    public Image[] tutorialArrows;
    /**
     * One bit per game index. When the current game's bit is set, commitState and closeGame call
     * closeMessages before saving.
     */
    public int hintMask;
    /**
     * Sum of the clamped frame times that paintBoard counts.
     */
    private int frameAccum;
    private int lastFrameTime;
    /**
     * Encoded table image that paintBoard decodes into boardView.
     */
    public byte[] tableData;
    /**
     * Hue shift in degrees passed to adjustColor when the table is rebuilt; paintBoard sets it to
     * 0 before each rebuild.
     */
    public int boardHueShift;
    public int prevBoardIndex;
    public int boardIndex;
    /**
     * Last gameOver value seen by paintBoard; a change forces the table image to be rebuilt.
     */
    private boolean wasGameOver;
    private int animStep;
    public ImageStrip boardView;
    /**
     * backColor after adjustColor, recomputed on each table rebuild.
     */
    private int backPaint;
    public int boardX;
    public int boardY;
    public Image handIcon;
    public Image hudDigits;
    public Image hudFrame;
    public Image okImage;
    public Image pieceImageC;
    public Image digitSheet;
    public Image heartIcon;
    public Image spadeIcon;
    public Image clubIcon;
    public Image diamondIcon;
    public int reserveA;
    public int reserveB;
    public int reserveC;
    public int reserveD;
    public int reserveE;
    public int backColor;
    public int lightFillColor;
    public int darkFillColor;
    public int lightBorderColor;
    public int darkBorderColor;
    /**
     * Recoloured versions of the four cell colours, recomputed on each table rebuild and used by
     * drawCellSymbol.
     */
    private int lightFillPaint;
    private int darkFillPaint;
    private int lightBorderPaint;
    private int darkBorderPaint;
    /**
     * Persisted per-game values. With no saved record, levelMinA, levelMinB, levelMaxA and
     * levelMaxB default to 1, 7, 5001 and 4001.
     */
    public short[] levelScores;
    public short[] levelSpare;
    public short[] levelMinA;
    public short[] levelMinB;
    public short[] levelMaxA;
    public short[] levelMaxB;
    /**
     * Selects which card-back file loadCardSet decodes.
     */
    public int cardBackIndex;
    public boolean keypadEnabled;
    public int introShownMask;
    public int reserveQ;
    public boolean autoPlay;
    /**
     * Set once loadGlobals has run; destroyApp writes the global record only when this is set.
     */
    public boolean stateLoaded;
    public int languageAction;
    public int languageRow;
    /**
     * 13 packed card sizes: bits 0 to 6 hold the height, bits 7 to 13 the width, and a nonzero
     * value from bit 18 up marks the size as usable in hasDataFor.
     */
    public int[] cardSizes;
    /**
     * initGame sets every entry to -1.
     */
    public int[] cardSizeStatus;
    /**
     * When false, drawCellSymbol skips cells that lie outside the clip rect.
     */
    public boolean fullRedraw;
    /**
     * Dirty rect tested by drawCellSymbol; clearClip zeroes it.
     */
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;
    /**
     * 1.0 in the 1.14 fixed point used by sineValue and the card animation.
     */
    public int fixedOne;
    public int baseStep;
    /**
     * Time of the previous drawMenuFrame call, used for its frame delta.
     */
    private long lastTickTime;
    private int roundCount;
    private int roundIndex;

    /**
     * Allocates the fixed-size arrays. Everything that needs the display, resources or the record
     * store waits for startApp.
     */
    public gs60sol4() {
        for (int i = 0; i < 32; i++) {
            // Each achievement text starts empty until loadAchievements fills it.
            this.achievementText[i] = new String();
        }

        this.trophyBits = new int[2][8];
        this.scoreHigh = new short[5];
        this.scoreLow = new short[3];
        this.timeHigh = new short[5];
        this.timeLow = new short[3];
        this.textNumbers = new int[2];
        this.previewImages = new Image[16];
        this.largeFont = new GlyphFont();
        this.smallFont = new GlyphFont();
        // 4727 is also the exact byte count that loadGlobals reads and saveGlobals writes, so the
        // three must change together.
        this.gameSaves = new byte[4727];
        this.cardBackImages = new Image[2];
        this.cardFaceImages = new Image[4];
        this.cardDarkImages = new Image[4];
        this.tutorialArrows = new Image[4];
        this.boardView = new ImageStrip();
        this.levelScores = new short[16];
        this.levelSpare = new short[16];
        this.levelMinA = new short[16];
        this.levelMinB = new short[16];
        this.levelMaxA = new short[16];
        this.levelMaxB = new short[16];
        this.cardSizes = new int[13];
        this.cardSizeStatus = new int[13];
    }

    /**
     * Registers a touch target for this frame. The flags argument is ignored and every rect gets
     * flags 24, which is layer 0 with bits 8 and 16 set. Only 32 rects fit; rectCount is cleared
     * in paintScreen.
     */
    public final void addRect(int x, int y, int w, int h, int command, int flags) {
        // The slot index is rectCount itself, so rects keep their registration order, and
        // handlePointer checks earlier ones first within a layer.
        this.rectX[this.rectCount] = x;
        this.rectY[this.rectCount] = y;
        this.rectW[this.rectCount] = w;
        this.rectH[this.rectCount] = h;
        this.rectCommand[this.rectCount] = command;
        this.rectFlags[this.rectCount] = 24;
        this.rectCount++;
    }

    /**
     * Stamps lastTimestamp with the current game time and moves nextFrameTime by Long.MAX_VALUE;
     * scheduleFrame overwrites nextFrameTime right after calling this.
     */
    private void resetTimer() {
        this.nextFrameTime = this.game.time() + Long.MAX_VALUE;
        this.lastTimestamp = this.game.time();
    }

    /**
     * Works out when the next frame is due: the requested delay (at least 16 ms) minus the time
     * already passed since lastTimestamp, but not less than 5 ms. Example: delay 33 with 20 ms
     * gone gives now + 13; with 40 ms gone it gives now + 5.
     */
    public final void scheduleFrame(long delay, boolean flag) {
        if (delay < 16L) {
            delay = 16L;
        }

        // While quitting, the delay becomes 10 ms, below the usual 16 ms floor.
        if (this.quitRequested) {
            delay = 10L;
        }

        this.frameWait = true;
        long now = this.time();
        long remaining = delay - (now - this.lastTimestamp);
        // lastTimestamp is re-stamped only after remaining is computed, so the next call measures
        // from this scheduling.
        this.resetTimer();
        if (remaining < 5L) {
            remaining = 5L;
        }

        this.nextFrameTime = now + remaining;
        // Folds time mod 800 into a triangle wave: 650 becomes 150, and 300 stays 300.
        this.pulsePhase = (int)((this.game.time() & 2147483647L) % 800L);
        if (this.pulsePhase >= 400) {
            this.pulsePhase = 800 - this.pulsePhase;
        }

    }

    /**
     * The first call does all the setup. Later calls, when the platform resumes the MIDlet, only
     * apply any pending screen change.
     */
    public void startApp() {
        Thread.yield();
        if (!this.started) {
            this.started = true;
            // game and instance are set first because the setup below goes through this.game.
            this.game = this;
            instance = this;
            this.idle = false;
            this.cleaned = false;
            this.paused = false;
            this.hasMenuBar = true;
            this.focusIndex = -1;
            this.baseWidth = 240;
            this.baseHeight = 400;
            // Entry i is sin(i/128 of a quarter turn) times 16384, so entry 64 is 11585 (about
            // 0.7071) and entry 128 is exactly 16384; sineValue reads this table.
            this.sineTable[0] = 0;
            this.sineTable[1] = 201;
            this.sineTable[2] = 402;
            this.sineTable[3] = 603;
            this.sineTable[4] = 804;
            this.sineTable[5] = 1005;
            this.sineTable[6] = 1205;
            this.sineTable[7] = 1406;
            this.sineTable[8] = 1606;
            this.sineTable[9] = 1806;
            this.sineTable[10] = 2006;
            this.sineTable[11] = 2205;
            this.sineTable[12] = 2404;
            this.sineTable[13] = 2603;
            this.sineTable[14] = 2801;
            this.sineTable[15] = 2999;
            this.sineTable[16] = 3196;
            this.sineTable[17] = 3393;
            this.sineTable[18] = 3590;
            this.sineTable[19] = 3786;
            this.sineTable[20] = 3981;
            this.sineTable[21] = 4176;
            this.sineTable[22] = 4370;
            this.sineTable[23] = 4563;
            this.sineTable[24] = 4756;
            this.sineTable[25] = 4948;
            this.sineTable[26] = 5139;
            this.sineTable[27] = 5330;
            this.sineTable[28] = 5520;
            this.sineTable[29] = 5708;
            this.sineTable[30] = 5897;
            this.sineTable[31] = 6084;
            this.sineTable[32] = 6270;
            this.sineTable[33] = 6455;
            this.sineTable[34] = 6639;
            this.sineTable[35] = 6823;
            this.sineTable[36] = 7005;
            this.sineTable[37] = 7186;
            this.sineTable[38] = 7366;
            this.sineTable[39] = 7545;
            this.sineTable[40] = 7723;
            this.sineTable[41] = 7900;
            this.sineTable[42] = 8076;
            this.sineTable[43] = 8250;
            this.sineTable[44] = 8423;
            this.sineTable[45] = 8595;
            this.sineTable[46] = 8765;
            this.sineTable[47] = 8935;
            this.sineTable[48] = 9102;
            this.sineTable[49] = 9269;
            this.sineTable[50] = 9434;
            this.sineTable[51] = 9598;
            this.sineTable[52] = 9760;
            this.sineTable[53] = 9921;
            this.sineTable[54] = 10080;
            this.sineTable[55] = 10238;
            this.sineTable[56] = 10394;
            this.sineTable[57] = 10549;
            this.sineTable[58] = 10702;
            this.sineTable[59] = 10853;
            this.sineTable[60] = 11003;
            this.sineTable[61] = 11151;
            this.sineTable[62] = 11297;
            this.sineTable[63] = 11442;
            this.sineTable[64] = 11585;
            this.sineTable[65] = 11727;
            this.sineTable[66] = 11866;
            this.sineTable[67] = 12004;
            this.sineTable[68] = 12140;
            this.sineTable[69] = 12274;
            this.sineTable[70] = 12406;
            this.sineTable[71] = 12537;
            this.sineTable[72] = 12665;
            this.sineTable[73] = 12792;
            this.sineTable[74] = 12916;
            this.sineTable[75] = 13039;
            this.sineTable[76] = 13160;
            this.sineTable[77] = 13279;
            this.sineTable[78] = 13395;
            this.sineTable[79] = 13510;
            this.sineTable[80] = 13623;
            this.sineTable[81] = 13733;
            this.sineTable[82] = 13842;
            this.sineTable[83] = 13949;
            this.sineTable[84] = 14053;
            this.sineTable[85] = 14155;
            this.sineTable[86] = 14256;
            this.sineTable[87] = 14354;
            this.sineTable[88] = 14449;
            this.sineTable[89] = 14543;
            this.sineTable[90] = 14635;
            this.sineTable[91] = 14724;
            this.sineTable[92] = 14811;
            this.sineTable[93] = 14896;
            this.sineTable[94] = 14978;
            this.sineTable[95] = 15059;
            this.sineTable[96] = 15137;
            this.sineTable[97] = 15213;
            this.sineTable[98] = 15286;
            this.sineTable[99] = 15357;
            this.sineTable[100] = 15426;
            this.sineTable[101] = 15493;
            this.sineTable[102] = 15557;
            this.sineTable[103] = 15619;
            this.sineTable[104] = 15679;
            this.sineTable[105] = 15736;
            this.sineTable[106] = 15791;
            this.sineTable[107] = 15843;
            this.sineTable[108] = 15893;
            this.sineTable[109] = 15941;
            this.sineTable[110] = 15986;
            this.sineTable[111] = 16029;
            this.sineTable[112] = 16069;
            this.sineTable[113] = 16107;
            this.sineTable[114] = 16143;
            this.sineTable[115] = 16176;
            this.sineTable[116] = 16207;
            this.sineTable[117] = 16235;
            this.sineTable[118] = 16261;
            this.sineTable[119] = 16284;
            this.sineTable[120] = 16305;
            this.sineTable[121] = 16324;
            this.sineTable[122] = 16340;
            this.sineTable[123] = 16353;
            this.sineTable[124] = 16364;
            this.sineTable[125] = 16373;
            this.sineTable[126] = 16379;
            this.sineTable[127] = 16383;
            this.sineTable[128] = 16384;
            // Strings must be ready before initGame, which loads string bundles and reads texts
            // from them.
            this.strings.init(this);
            this.game.strings.setLanguage("eng");
            // The canvas switches to full screen before its size is read.
            this.mainCanvas = new MainCanvas(this);
            this.mainCanvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(this.mainCanvas);
            this.screenWidth = this.mainCanvas.getWidth();
            this.screenHeight = this.mainCanvas.getHeight();
            this.halfHeight = this.screenHeight >> 1;
            this.halfWidth = this.screenWidth >> 1;
            // The game loop runs at thread priority 3 and the repaint loop at 4; the null checks
            // create each thread only once.
            if (this.gameLoopThread == null) {
                this.gameLoopThread = new Thread(new GameLoop(this));
                this.gameLoopThread.setPriority(3);
                this.gameLoopThread.start();
            }

            if (this.repaintLoopThread == null) {
                this.nextFrameTime = this.game.time() + Long.MAX_VALUE;
                this.repaintLoopThread = new Thread(new RepaintLoop(this));
                this.repaintLoopThread.setPriority(4);
                this.repaintLoopThread.start();
            }

            this.soundPlayer = new SoundPlayer(this);
            this.menus = new MenuScreenFactory(this);
            // Images loaded by path in this class try the .png first and then a .jpg of the same
            // name; a failed load leaves the field null.
            if (this.hasMenuBar) {
                try {
                    this.menus.softKeyImage = Image.createImage("/menu_sb.png");
                } catch (Exception e) {
                }

                if (this.menus.softKeyImage == null) {
                    String path = "/menu_sb.png";

                    try {
                        this.menus.softKeyImage = Image.createImage(path.substring(0, path.length() - 4) + ".jpg");
                    } catch (Exception e) {
                    }
                }

                // getHeight throws if neither file loaded, which aborts startApp, so one of the
                // two soft-key files must exist.
                this.menus.softKeyImage.getHeight();
            }

            // With the fixed 240 by 400 base, width is not greater than height, so orientation
            // becomes 3. The logical screen below is then 400 wide and 240 high, drawn a quarter
            // turn onto the portrait canvas.
            if (this.baseWidth > this.baseHeight) {
                this.orientation = 0;
            } else {
                this.orientation = 3;
            }

            if (this.orientation != 0 && this.orientation != 2) {
                this.game.screenHeight = this.game.baseWidth;
                this.game.screenWidth = this.game.baseHeight;
            } else {
                this.game.screenHeight = this.game.baseHeight;
                this.game.screenWidth = this.game.baseWidth;
            }

            // halfWidth and halfHeight are recomputed because the screen size has just changed.
            this.halfWidth = this.game.screenWidth >> 1;
            this.halfHeight = this.game.screenHeight >> 1;
            this.activeSlot = 0;
            // Slot 0 is a 160 by 19 title bar centred across the width at y 10, since the height
            // terms cancel to (41 - 21) >> 1. Its 206-wide content box runs from y 32 to 41 px
            // above the bottom. At 400 by 240 the title is at x 120 and the box at x 97 with
            // height 177.
            this.slotX[0] = this.game.screenWidth - 160 >> 1;
            this.slotY[0] = this.game.screenHeight - (this.game.screenHeight - 41) - 21 >> 1;
            this.slotW[0] = 160;
            this.slotH[0] = 19;
            this.boxX[0] = this.game.screenWidth - 206 >> 1;
            this.boxY[0] = (this.game.screenHeight - (this.game.screenHeight - 41) - 21 >> 1) + 22;
            this.boxWidth[0] = 206;
            this.boxHeight[0] = this.game.screenHeight - 41 - 22;
            // Slot 1 hides the title at y -999 and lets the box start at y 10 with height
            // screenHeight - 41.
            this.slotX[1] = this.game.screenWidth - 160 - 21 >> 1;
            this.slotY[1] = -999;
            this.slotW[1] = 160;
            this.slotH[1] = 19;
            this.boxX[1] = this.game.screenWidth - 206 >> 1;
            this.boxY[1] = this.game.screenHeight - (this.game.screenHeight - 41) - 21 >> 1;
            this.boxWidth[1] = 206;
            this.boxHeight[1] = this.game.screenHeight - 41;
            // Slot 2 is narrower: a 130-wide title and a 202-wide box.
            this.slotX[2] = this.game.screenWidth - 130 >> 1;
            this.slotY[2] = this.game.screenHeight - (this.game.screenHeight - 41) - 21 >> 1;
            this.slotW[2] = 130;
            this.slotH[2] = 19;
            this.boxX[2] = this.game.screenWidth - 202 >> 1;
            this.boxY[2] = (this.game.screenHeight - (this.game.screenHeight - 41) - 21 >> 1) + 22;
            this.boxWidth[2] = 202;
            this.boxHeight[2] = this.game.screenHeight - 41 - 22;
            this.slotX[3] = this.game.screenWidth - 160 >> 1;
            this.slotY[3] = this.game.screenHeight - (this.game.screenHeight - 41) - 21 >> 1;
            this.slotW[3] = 160;
            this.slotH[3] = 19;
            this.boxX[3] = this.game.screenWidth - 206 >> 1;
            this.boxY[3] = (this.game.screenHeight - (this.game.screenHeight - 41) - 21 >> 1) + 22;
            this.boxWidth[3] = 206;
            this.boxHeight[3] = this.game.screenHeight - 41 - 22;
            // Slot 4 moves the title down 9 px to y 19 and keeps slot 0's box.
            this.slotX[4] = this.game.screenWidth - 160 >> 1;
            this.slotY[4] = (this.game.screenHeight - (this.game.screenHeight - 41) - 21 >> 1) + 9;
            this.slotW[4] = 160;
            this.slotH[4] = 19;
            this.boxX[4] = this.game.screenWidth - 206 >> 1;
            this.boxY[4] = (this.game.screenHeight - (this.game.screenHeight - 41) - 21 >> 1) + 22;
            this.boxWidth[4] = 206;
            this.boxHeight[4] = this.game.screenHeight - 41 - 22;
            this.activeSlot = 0;
            this.slotX[0] = this.game.screenWidth - 160 >> 1;
            this.slotY[0] = this.game.screenHeight - (this.game.screenHeight - 41) - 21 >> 1;
            this.slotW[0] = 160;
            this.slotH[0] = 19;
            this.boxX[0] = this.game.screenWidth - 206 >> 1;
            this.boxY[0] = (this.game.screenHeight - (this.game.screenHeight - 41) - 21 >> 1) + 22;
            this.boxWidth[0] = 206;
            this.boxHeight[0] = this.game.screenHeight - 41 - 22;
            this.slotX[1] = this.game.screenWidth - 160 - 21 >> 1;
            this.slotY[1] = -999;
            this.slotW[1] = 160;
            this.slotH[1] = 19;
            this.boxX[1] = this.game.screenWidth - 206 >> 1;
            this.boxY[1] = this.game.screenHeight - (this.game.screenHeight - 41) - 21 >> 1;
            this.boxWidth[1] = 206;
            this.boxHeight[1] = this.game.screenHeight - 41;
            this.slotX[2] = this.game.screenWidth - 130 >> 1;
            this.slotY[2] = this.game.screenHeight - (this.game.screenHeight - 41) - 21 >> 1;
            this.slotW[2] = 130;
            this.slotH[2] = 19;
            this.boxX[2] = this.game.screenWidth - 202 >> 1;
            this.boxY[2] = (this.game.screenHeight - (this.game.screenHeight - 41) - 21 >> 1) + 22;
            this.boxWidth[2] = 202;
            this.boxHeight[2] = this.game.screenHeight - 41 - 22;
            this.slotX[3] = this.game.screenWidth - 160 >> 1;
            this.slotY[3] = this.game.screenHeight - (this.game.screenHeight - 41) - 21 >> 1;
            this.slotW[3] = 160;
            this.slotH[3] = 19;
            this.boxX[3] = this.game.screenWidth - 206 >> 1;
            this.boxY[3] = (this.game.screenHeight - (this.game.screenHeight - 41) - 21 >> 1) + 22;
            this.boxWidth[3] = 206;
            this.boxHeight[3] = this.game.screenHeight - 41 - 22;
            this.slotX[4] = this.game.screenWidth - 160 >> 1;
            this.slotY[4] = (this.game.screenHeight - (this.game.screenHeight - 41) - 21 >> 1) + 9;
            this.slotW[4] = 160;
            this.slotH[4] = 19;
            this.boxX[4] = this.game.screenWidth - 206 >> 1;
            this.boxY[4] = (this.game.screenHeight - (this.game.screenHeight - 41) - 21 >> 1) + 22;
            this.boxWidth[4] = 206;
            this.boxHeight[4] = this.game.screenHeight - 41 - 22;
            // initGame needs the layout above and the menu factory, whose tempBuffer
            // parseLevelNumbers fills while strings load.
            this.initGame();
            // pauseStart 0 keeps checkPauseTimeout idle until a pause is recorded.
            this.pauseStart = 0L;
            this.menus.handleCommand(1);
        }

        // Runs on every startApp with resetTimer true, so a queued screen becomes active and an
        // immediate frame is scheduled.
        this.processScreenChange(true);
    }

    /**
     * Tears down in stages: stop flags and sound, then screens, then saving, then images and
     * tables, and last the joins of both threads. Each stage has its own catch, so a failure in
     * one still lets the later stages run.
     */
    public void destroyApp(boolean unconditional) {
        this.destroyed = true;

        try {
            this.stopRepaintLoop = true;
            this.stopGameLoop = true;
            this.game.soundPlayer.halt();
            this.game.soundPlayer.reset();

            try {
                Thread.sleep(250L);
            } catch (Exception e) {
            }

            this.game.soundPlayer.reset();
            if (this.activeScreen != null) {
                // destroyApp passes 2 to onStop, processScreenChange passes 1 and
                // checkPauseTimeout passes 0, so a screen can tell the three cases apart.
                this.activeScreen.onStop(2);
                this.activeScreen = null;
            }

            if (this.overlayScreen != null) {
                this.overlayScreen.onStop(2);
                this.overlayScreen = null;
            }

            if (this.messageBoxes != null) {
                this.messageBoxes.removeAllElements();
                this.messageBoxes = null;
            }
        } catch (Exception e) {
        }

        try {
            // cleaned prevents a second save. closeGame records the result and writes the card
            // game into gameSaves, and saveGlobals then stores that buffer, but only when
            // loadGlobals has run.
            if (!this.cleaned) {
                this.closeGame();
                if (this.stateLoaded) {
                    this.saveGlobals();
                    this.stateLoaded = false;
                }
            }

            this.cleaned = true;
            this.menus = null;

            try {
                // References are dropped so the fonts, images, tables and statistics can be
                // collected.
                this.largeFont.release();
                this.smallFont.release();
                this.releaseScreenImages();
                this.tableData = null;
                this.boardView.clear();
                this.handIcon = null;
                this.menuFrame = null;
                this.textFrame = null;

                for (int i = 0; i < 4; i++) {
                    this.tutorialArrows[i] = null;
                }

                this.helpImage = null;
                this.helpImage2 = null;
                this.reportImage = null;
                this.okImage = null;
                this.glareOverlay = null;

                for (int i = 0; i < 3; i++) {
                    this.buttonImages[i] = null;
                }

                this.trophyImage = null;
                this.releaseBoardImages();
                this.victorySound = null;
                if (this.boardScreen != null) {
                    this.boardScreen = null;
                }

                this.variantStats = null;
                this.progress = null;
                this.achievementCounts = null;
                this.completionsTotal = null;
                this.rewards = null;
                this.targets = null;
                this.repeatableFlags = null;
                this.earned = null;

                for (int i = 0; i < 32; i++) {
                    this.achievementText[i] = null;
                }

                for (int i = 0; i < 16; i++) {
                    this.previewImages[i] = null;
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }

        // join blocks until each thread has ended; both stop flags were already set at the start
        // of this method.
        if (this.repaintLoopThread != null) {
            this.stopRepaintLoop = true;

            try {
                this.repaintLoopThread.join();
            } catch (Exception e) {
            }

            this.repaintLoopThread = null;
        }

        if (this.gameLoopThread != null) {
            this.stopGameLoop = true;

            try {
                this.gameLoopThread.join();
            } catch (Exception e) {
            }

            this.gameLoopThread = null;
        }

    }

    /**
     * Nothing is done here; pause handling in this class happens in checkPauseTimeout.
     */
    public void pauseApp() {
    }

    /**
     * Fills one-pixel rows whose colour runs from `from` on row 0 toward `to`. lerpColor gets the
     * arguments swapped because it returns its first colour at t = max. Example: with height 4,
     * black to white gives rows at 0, 1/4, 2/4 and 3/4 of white, so the last row stops one step
     * short of `to`.
     */
    public final void fillGradientRows(int x, int y, int width, int height, int from, int to) {
        for (int row = 0; row < height; ++row) {
            this.game.setColor(lerpColor(to, from, row, height));
            this.game.fillRectRot(0, row + 0, width, 1);
        }

    }

    /**
     * Same blend as fillGradientRows, but in one-pixel columns across the width.
     */
    public final void fillGradientColumns(int x, int y, int width, int height, int from, int to) {
        for (int col = 0; col < width; ++col) {
            this.game.setColor(lerpColor(to, from, col, width));
            this.game.fillRectRot(col + 0, 0, 1, height);
        }

    }

    /**
     * Stretches a framed image to width by height. The corners are copied once, and the middle
     * band of the source (srcWidth - 2 cornerW wide, srcHeight - 2 cornerH high) is repeated along
     * the edges and centre, with the last tile cut to what is left. Example: a 30 px source with
     * 10 px corners stretched to 75 px gives a 55 px middle of five 10 px tiles and one 5 px tile.
     */
    public final void drawNineSlice(Image image, int x, int y, int width, int height, int srcWidth, int srcHeight, int cornerW, int cornerH) {
        // With both corner sizes zero, the image is drawn once at its own size.
        if (cornerW == 0 && cornerH == 0) {
            this.game.drawImageAt(image, x, y);
            return;
        }

        // cornerW 0 tiles only vertically: a top cap, repeated middle rows and a bottom cap, each
        // the full source width.
        if (cornerW == 0) {
            this.game.drawImageClipped(image, x, y, srcWidth, cornerH, x, y);
            int midHeight = srcHeight - cornerH * 2;
            int rest = height - cornerH * 2;
            int tile = 0;

            while (rest > 0) {
                int part = rest < midHeight ? rest : midHeight;
                // The image origin sits at y + tile * midHeight, so the first row drawn, at y +
                // cornerH + tile * midHeight, is source row cornerH, the start of the middle band.
                this.game.drawImageClipped(image, x, y + cornerH + tile * midHeight, srcWidth, part, x, y + tile * midHeight);
                rest -= midHeight;
                tile++;
            }

            this.game.drawImageClipped(image, x, y + height - cornerH, srcWidth, cornerH, x, y + height - srcHeight);
            return;
        }

        // cornerH 0 is the horizontal counterpart: a left cap, a tiled middle and a right cap.
        if (cornerH == 0) {
            this.game.drawImageClipped(image, x, y, cornerW, srcHeight, x, y);
            int midWidth = srcWidth - cornerW * 2;
            int rest = width - cornerW * 2;
            int tile = 0;

            while (rest > 0) {
                int part = rest < midWidth ? rest : midWidth;
                this.game.drawImageClipped(image, x + cornerW + tile * midWidth, y, part, srcHeight, x + tile * midWidth, y);
                rest -= midWidth;
                tile++;
            }

            this.game.drawImageClipped(image, x + width - cornerW, y, cornerW, srcHeight, x + width - srcWidth, y);
            return;
        }

        int midWidth = srcWidth - cornerW * 2;
        int midHeight = srcHeight - cornerH * 2;
        // For the right and bottom corners the image origin is placed at x + width - srcWidth or y
        // + height - srcHeight, so the clip window shows the source's far corner.
        this.game.drawImageClipped(image, x, y, cornerW, cornerH, x, y);
        this.game.drawImageClipped(image, x + width - cornerW, y, cornerW, cornerH, x + width - srcWidth, y);
        this.game.drawImageClipped(image, x, y + height - cornerH, cornerW, cornerH, x, y + height - srcHeight);
        this.game.drawImageClipped(image, x + width - cornerW, y + height - cornerH, cornerW, cornerH, x + width - srcWidth, y + height - srcHeight);
        int edgeX = x + cornerW;
        // Top and bottom edges, stepping across one middle tile at a time with the source origin
        // kept one corner width to the left.
        for (int rest = width - cornerW * 2; rest > 0; rest -= midWidth) {
            int part = rest < midWidth ? rest : midWidth;
            this.game.drawImageClipped(image, edgeX, y, part, cornerH, edgeX - cornerW, y);
            this.game.drawImageClipped(image, edgeX, y + height - cornerH, part, cornerH, edgeX - cornerW, y + height - srcHeight);
            edgeX += midWidth;
        }

        // Left and right edges, stepping down one middle tile at a time.
        int edgeY = y + cornerH;
        for (int rest = height - cornerH * 2; rest > 0; rest -= midHeight) {
            int part = rest < midHeight ? rest : midHeight;
            this.game.drawImageClipped(image, x, edgeY, cornerW, part, x, edgeY - cornerH);
            this.game.drawImageClipped(image, x + width - cornerW, edgeY, cornerW, part, x + width - srcWidth, edgeY - cornerH);
            edgeY += midHeight;
        }

        // Centre cells, row by row, each cut at the right and bottom edges.
        int cellY = y + cornerH;
        for (int restH = height - cornerH * 2; restH > 0; restH -= midHeight) {
            int cellX = x + cornerW;
            for (int restW = width - cornerW * 2; restW > 0; restW -= midWidth) {
                int partW = restW < midWidth ? restW : midWidth;
                int partH = restH < midHeight ? restH : midHeight;
                this.game.drawImageClipped(image, cellX, cellY, partW, partH, cellX - cornerW, cellY - cornerH);
                cellX += midWidth;
            }

            cellY += midHeight;
        }
    }

    /**
     * Turns a logical text position into the font's own frame before drawing: directions 1 and 3
     * are quarter turns, and 2 mirrors both axes against the screen size. With draw false, nothing
     * is drawn.
     */
    private void drawTextSegment(boolean draw, String text, int start, int length, int x, int y, int align) {
        if (y >= this.textBudget) {
            this.textBudget = Integer.MAX_VALUE;
        }

        switch (this.font.getDirection()) {
            case 1: {
                int oldY = y;
                y = x;
                x = this.game.screenWidth - oldY;
                break;
            }
            case 2:
                y = this.game.screenHeight - y;
                x = this.game.screenWidth - x;
                break;
            case 3: {
                int oldY = y;
                y = this.game.screenHeight - x;
                x = oldY;
                break;
            }
            default:
                break;
        }

        if (draw) {
            this.drawAlignedText(text, start, length, x, y, align);
        }

    }

    // Word-wraps text into the box; with start < 0 it only measures and returns the used height
    public final int layoutText(boolean draw, String text, int x, int y, int width, int height, int scrollY, int lineSpacing, int paragraphSpacing, int spare, int align, int start) {
        // Rotates the box into the font's frame; for quarter turns, width and height swap.
        int direction;
        switch (direction = this.font.getDirection()) {
            case 1: {
                int oldWidth = width;
                width = height;
                height = oldWidth;
                int oldY = y;
                y = this.game.screenWidth - x;
                x = oldY;
                break;
            }
            case 2:
                y = this.game.screenHeight - y;
                x = this.game.screenWidth - x;
                break;
            case 3: {
                int oldWidth = width;
                width = height;
                height = oldWidth;
                int oldY = y;
                y = x;
                x = this.game.screenHeight - oldY;
                break;
            }
            default:
                break;
        }

        // The output fields are reset on every call; they describe where the last segment ended,
        // so callers can place text after it.
        this.wrapCount = 0;
        this.lineCount = 0;
        // start < 0 lays out the whole text and returns its height. start >= 0 is paged mode: it
        // begins at that character and returns where the next page begins.
        int wordEnd = start < 0 ? 0 : start;
        int lineStart = start < 0 ? 0 : start;
        // scrollY moves every line up, which lets drawMenuItemText slide a page out of view a
        // pixel at a time.
        int lineY = y - scrollY;
        this.textBudget += lineY;
        this.textX = x;
        this.lastLineY = lineY;
        this.lastCharWidth = 0;
        boolean wordFits = false;
        boolean rightPart = false;
        int length = 0;
        if (text != null) {
            length = text.length();
        }

        this.fontHeight = this.font.height;
        int lineStep = this.fontHeight + lineSpacing;
        // The clip covers the box's vertical band so scrolled lines are cut at its top and bottom;
        // rotated fonts draw without this clip.
        if (text != null && length != 0 && height > 0) {
            this.setClipRect(0, y, this.screenWidth, height);
            if (direction != 0) {
                this.resetClip();
            }

            // pos runs one past the end, where a virtual space closes the last word. A space ends
            // a word, a backslash forces a line break, and '}' ends the left part of a line whose
            // right part is drawn right-aligned.
            for (int pos = start < 0 ? 0 : start; pos <= length; pos++) {
                char c;
                if (pos == length) {
                    c = ' ';
                } else {
                    c = text.charAt(pos);
                }

                if (c == ' ' || c == '\\' || c == '}') {
                    // The width from the line start to this separator decides whether the word
                    // that just ended still fits.
                    int segWidth = this.measureRange(text, lineStart, pos - lineStart);
                    // A fitting word at a plain space only notes that the line holds at least one
                    // whole word; nothing is drawn yet.
                    if (segWidth <= width && pos != length && c != '\\' && c != '}') {
                        wordFits = true;
                    } else {
                        int segStart = lineStart;
                        boolean lineBreak = false;
                        boolean rightAlign = false;
                        int segLength;
                        // The word overflows, so pos steps back and this separator is read again
                        // against the next line.
                        if (pos != length && c != '\\' && c != '}' || segWidth > width) {
                            pos--;
                            // No whole word fits on this line. The cut shrinks one character at a
                            // time until the text fits, then moves back to just after the last
                            // character that is not a letter or digit. Example: 'very-longword'
                            // that fits only up to 'very-lo' breaks after the hyphen, leaving
                            // 'longword' for the next line.
                            if (!wordFits) {
                                int cut;
                                for (cut = pos; this.measureRange(text, lineStart, cut - lineStart) > width; cut--) {
                                }

                                for (int k = cut - 1; k > lineStart; k--) {
                                    if ((text.charAt(k) < '0' || text.charAt(k) > '9')
                                            && (text.charAt(k) < 'A' || text.charAt(k) > 'Z')
                                            && (text.charAt(k) < 'a' || text.charAt(k) > 'z')) {
                                        cut = k + 1;
                                        break;
                                    }
                                }

                                segLength = cut - lineStart;
                                lineStart = cut;
                                this.wrapCount++;
                            } else {
                                segLength = wordEnd - lineStart;
                                lineStart = wordEnd + 1;
                            }
                        } else {
                            segLength = pos - lineStart;
                            lineStart = pos + 1;
                            if (c == '\\') {
                                lineBreak = true;
                            }

                            if (c == '}') {
                                rightAlign = true;
                            }
                        }

                        // rightPart means the previous line ended with a '}' whose right text did
                        // not fit there, so this segment is drawn against the right edge with
                        // anchor 24.
                        if (segLength > 0) {
                            if (rightPart) {
                                this.drawTextSegment(draw, text, segStart, segLength, x + width - 1, lineY, 24);
                            } else {
                                this.drawTextSegment(draw, text, segStart, segLength, x, lineY, align);
                            }

                            this.lastLineY = lineY;
                            int advance;
                            if (rightPart) {
                                advance = width - 1;
                            } else {
                                advance = this.measureRange(text, segStart, segLength);
                            }

                            this.textX = x + advance;
                            // lastCharWidth is the width of the segment's final character.
                            this.lastCharWidth = this.measureRange(text, segStart + segLength - 1, 1);
                        }

                        this.lineCount++;
                        // After a '}', the right part runs to the next backslash and shares the
                        // line only if both parts plus 3 px fit. Example: width 150 with a 60 px
                        // left part and an 80 px right part gives 143 < 150, so 'Score}120' stays
                        // on one line; otherwise rightPart carries the right part to the next
                        // line.
                        if (rightAlign) {
                            int saved = pos;
                            for (; pos < length && text.charAt(pos) != '\\'; pos++) {
                            }

                            if (this.measureRange(text, lineStart, pos - lineStart) + segWidth + 3 < width) {
                                this.drawTextSegment(draw, text, lineStart, pos - lineStart, x + width - 1, lineY, 24);
                                rightAlign = false;
                                if (pos < length) {
                                    lineBreak = true;
                                }

                                lineStart = pos + 1;
                            } else {
                                pos = saved;
                            }
                        }

                        lineY += lineStep;
                        rightPart = rightAlign;
                        // Each further backslash directly after a break adds paragraphSpacing and
                        // is skipped.
                        if (lineBreak) {
                            while (pos + 1 < length && text.charAt(pos + 1) == '\\') {
                                pos++;
                                lineStart++;
                                lineY += paragraphSpacing;
                            }
                        }

                        // Paged mode stops at the end of the text, when the next line starts at or
                        // below the box bottom, or, with wrapPending set, when the next line would
                        // not fit whole.
                        if (start >= 0 && (pos == length || lineY >= y + height || lineY + this.fontHeight > y + height && this.wrapPending)) {
                            this.resetClip();
                            this.wrapPending = false;
                            if (pos != length) {
                                this.lastLineY = -100;
                            }

                            // A line that ran past the bottom is returned as the next page's start
                            // so it shows again; -1 means the text ended on this page.
                            if (lineY > y + height) {
                                return segStart;
                            }

                            if (pos == length) {
                                return -1;
                            }

                            return lineStart;
                        }

                        wordFits = false;
                    }

                    // wordEnd remembers the separator after the last word seen, where the line
                    // breaks if the next word overflows.
                    wordEnd = pos;
                }
            }

            this.resetClip();
            this.wrapPending = false;
            // Height used, measured from the box top to the last line's advance without the
            // trailing lineSpacing. Example: three lines of a 16 px font with lineSpacing 2 and
            // scrollY 0 give 3 * 18 - 2 = 52.
            return lineY - y + scrollY - lineSpacing;
        }

        this.wrapPending = false;
        // Text with no room (height <= 0) returns 0 in measuring mode, or the unchanged start in
        // paged mode.
        if (text != null && length != 0) {
            if (start < 0) {
                return 0;
            }

            return start;
        }

        // Empty or null text measures as one line step, and in paged mode it reports that nothing
        // remains.
        if (start < 0) {
            return lineStep;
        }

        return -1;
    }

    /**
     * Draws text on one line within maxWidth, ending it with '...' when it does not fit. When
     * measuring, a '}' counts as a 3 px gap between its two sides, matching layoutText's rule for
     * right-aligned parts.
     */
    public final void drawTruncated(String text, int x, int y, int maxWidth, int align) {
        int len = 0;
        if (text != null) {
            len = text.length();
        }

        int width = this.measureText(text);

        int i;
        for (i = 0; i < len && text.charAt(i) != '}'; ++i) {
        }

        if (i != len) {
            width = this.measureRange(text, 0, i) + this.measureRange(text, i + 1, len - i - 1) + 3;
        }

        // Fitting text goes through layoutText with a one-line box, so '}' and backslash keep
        // their meaning.
        if (width < maxWidth) {
            this.layoutText(true, text, x, y, maxWidth, this.font.height, 0, 0, 0, 0, 20, -1);
            return;
        }

        int dotsWidth = this.measureText("...");

        // count stops at the first prefix whose width reaches maxWidth minus the dots; stepping
        // back one gives the longest prefix that leaves room. Example: max 100 and dots 12, with
        // 9- and 10-character prefixes of 80 and 90 px, stops at 10, then draws 9 characters and
        // the dots at x + 80.
        int count;
        for (count = 0; this.measureSpan(text, 0, count) < maxWidth - dotsWidth; ++count) {
        }

        // If not even one character fits beside the dots, nothing is drawn.
        if (--count > 0) {
            int shown = this.measureSpan(text, 0, count);
            this.drawAlignedText(text, 0, count, x, y, 20);
            this.drawText("...", x + shown, y, 20);
        }
    }

    /**
     * Blends two 0xRRGGBB colours per channel as (from * t + to * (max - t)) / max, so t = max
     * gives from and t = 0 gives to. Example: lerpColor(0x808080, 0, 1, 4) gives 0x202020.
     */
    private static int lerpColor(int from, int to, int t, int max) {
        return (((from >> 16 & 255) * t + (to >> 16 & 255) * (max - t)) / max << 16) + (((from >> 8 & 255) * t + (to >> 8 & 255) * (max - t)) / max << 8) + ((from & 255) * t + (to & 255) * (max - t)) / max;
    }

    /**
     * Shows the part of the image that falls inside the logical rect (x, y, w, h) when the image's
     * top-left corner sits at (srcX, srcY). The straight orientation uses a clip. Rotated ones cut
     * the region out with drawRegion after trimming w and h to the image's right and bottom edges.
     * Nothing is drawn when the rect lies off the logical screen.
     */
    public final void drawImageClipped(Image image, int x, int y, int w, int h, int srcX, int srcY) {
        if (x < this.screenWidth && y < this.screenHeight && x + w > 0 && y + h > 0) {
            if (this.orientation == 0) {
                this.game.setClipRect(x, y, w, h);
                this.graphics.drawImage(image, srcX, srcY, 20);
                this.game.resetClip();
                return;
            }

            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            if (x + w > srcX + imageWidth) {
                w = srcX + imageWidth - x;
            }

            if (y + h > srcY + imageHeight) {
                h = srcY + imageHeight - y;
            }

            if (w > 0 && h > 0) {
                this.game.resetClip();
                try {
                    switch (this.orientation) {
                        case 1:
                            // Transforms 6, 3 and 5 are the MIDP Sprite rotations by 270, 180 and
                            // 90 degrees. The destination corner is the rect mapped the same way
                            // fillRectRot maps it, anchored top-left (20).
                            this.graphics.drawRegion(image, x - srcX, y - srcY, w, h, 6, y, this.game.screenWidth - x - w, 20);
                            return;
                        case 2:
                            this.graphics.drawRegion(image, x - srcX, y - srcY, w, h, 3, this.screenWidth - x - w, this.screenHeight - y - h, 20);
                            return;
                        case 3:
                            this.graphics.drawRegion(image, x - srcX, y - srcY, w, h, 5, this.game.screenHeight - y - h, x, 20);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Draws a whole image with its top-left at logical (x, y), rotated to match orientation;
     * images entirely off screen are skipped.
     */
    public final void drawImageAt(Image image, int x, int y) {
        int imgW = image.getWidth();
        int imgH = image.getHeight();
        if (x < this.screenWidth && y < this.screenHeight && x + imgW > 0 && y + imgH > 0) {
            switch (this.orientation) {
                case 1:
                    this.graphics.drawRegion(image, 0, 0, imgW, imgH, 6, y, this.game.screenWidth - x - imgW, 20);
                    return;
                case 2:
                    this.graphics.drawRegion(image, 0, 0, imgW, imgH, 3, this.screenWidth - x - imgW, this.screenHeight - y - imgH, 20);
                    return;
                case 3:
                    this.graphics.drawRegion(image, 0, 0, imgW, imgH, 5, this.game.screenHeight - y - imgH, x, 20);
                    return;
                default:
                    this.graphics.drawImage(image, x, y, 20);
                    break;
            }
        }

    }

    /**
     * Draws the left and right soft-key icons in the bottom corners and registers enlarged touch
     * rects for them, with command 3 on the left and 4 on the right. The strip holds five icons
     * side by side; leftArrow and rightArrow each pick one, and a negative index hides that side.
     */
    public final void drawSoftKeyArrows(int kind, int leftArrow, int rightArrow, int flags) {
        if (this.hasMenuBar && this.softKeyMode == 0) {
            if (this.menus.softKeyImage == null) {
                try {
                    this.menus.softKeyImage = Image.createImage("/menu_sb.png");
                } catch (Exception e) {
                }

                if (this.menus.softKeyImage == null) {
                    String path = "/menu_sb.png";

                    try {
                        this.menus.softKeyImage = Image.createImage(path.substring(0, path.length() - 4) + ".jpg");
                    } catch (Exception e) {
                    }
                }
            }

            this.setColor(16777215);
            // Example: a 100 px wide strip gives 20 px icons. The right icon starts 10 px from the
            // right edge, and its touch rect reaches 12 px beyond it on each side.
            int arrowW = this.menus.softKeyImage.getWidth() / 5;
            int arrowH = this.menus.softKeyImage.getHeight();
            int rightX = this.screenWidth - 10 - arrowW;
            int baseY = this.screenHeight - arrowH;
            if (leftArrow >= 0) {
                // Placing the image origin at 10 - arrowW * index slides the chosen icon under the
                // 10 px left margin.
                this.game.drawImageClipped(this.menus.softKeyImage, 10, baseY, arrowW, arrowH, 10 - arrowW * leftArrow, baseY - arrowH * 0);
                this.game.addRect(-2, baseY - 12, arrowW + 24, arrowH + 24, 3, 24);
            }

            if (rightArrow >= 0) {
                this.game.drawImageClipped(this.menus.softKeyImage, rightX, baseY, arrowW, arrowH, rightX - arrowW * rightArrow, baseY - arrowH * 0);
                this.game.addRect(rightX - 12, baseY - 12, arrowW + 24, arrowH + 24, 4, 24);
            }

        }
    }

    /**
     * Paints the menu: the background, then either the game carousel (menu command 7) or the
     * framed box with its glare strip, title glare and, for command 165, the reward list. elapsed
     * is clamped to 400 ms so a long gap between calls does not jump the carousel animation.
     */
    public final void drawMenuFrame() {
        long now = this.game.time();
        int elapsed = (int)(now - this.lastTickTime);
        this.lastTickTime = now;
        if (elapsed < 0 || elapsed > 400) {
            elapsed = 400;
        }

        this.drawMenuBackground();
        if (7 == this.game.menus.command) {
            this.drawCarousel(elapsed);
        } else {
            if (this.menuFrame == null) {
                try {
                    this.menuFrame = Image.createImage("/menu_frame.png");
                } catch (Exception e) {
                }

                if (this.menuFrame == null) {
                    String path = "/menu_frame.png";

                    try {
                        this.menuFrame = Image.createImage(path.substring(0, path.length() - 4) + ".jpg");
                    } catch (Exception e) {
                    }
                }
            }

            int frameSize = this.menuFrame.getWidth();
            int frameX;
            int frameY;
            int frameW;
            int frameH;
            // A hidden title (negative slotY) frames only the box; otherwise the frame spans from
            // the title top to the box bottom. Example: slot 0 at 400 by 240 gives y 10 and height
            // 32 - 10 + 177 = 199, which the padding below turns into y 2 and height 215.
            if (this.game.slotY[0] < 0) {
                frameX = this.game.boxX[0];
                frameY = this.game.boxY[0];
                frameW = this.game.boxWidth[0];
                frameH = this.game.boxHeight[0];
            } else {
                frameX = this.game.screenWidth - 206 >> 1;
                frameY = this.game.slotY[0];
                frameW = 206;
                frameH = this.game.boxY[0] - this.game.slotY[0] + this.game.boxHeight[0];
            }

            frameX -= 5;
            frameY -= 8;
            frameW += 10;
            frameH += 16;
            // The grow animation counts from menus.pressIgnoreTime.
            int anim = (int)(this.game.time() - this.game.menus.pressIgnoreTime);
            if (anim < 0) {
                anim = 0;
            }

            // The frame grows from two thirds of its tile size during the first 200 ms
            if (anim < 200) {
                // Example: a 24 px frame tile starts at 16 px, and at anim 100 a 216 px target is
                // 16 + 200 * 100 / 200 = 116 px wide, kept centred.
                int startSize = (frameSize << 1) / 3;
                int grownW = startSize + (frameW - startSize) * anim / 200;
                frameX += frameW - grownW >> 1;
                frameW = grownW;
                int grownH = startSize + (frameH - startSize) * anim / 200;
                frameY += frameH - grownH >> 1;
                frameH = grownH;
            }

            if (this.menuFrame != null) {
                // The corners are a third of the tile, so the middle third is what repeats.
                this.drawNineSlice(this.menuFrame, frameX, frameY, frameW, frameH, frameSize, frameSize, frameSize / 3, frameSize / 3);
            }

            if (this.glareImage == null) {
                try {
                    this.glareImage = Image.createImage("/menu_glare.png");
                } catch (Exception e) {
                }

                if (this.glareImage == null) {
                    String path = "/menu_glare.png";

                    try {
                        this.glareImage = Image.createImage(path.substring(0, path.length() - 4) + ".jpg");
                    } catch (Exception e) {
                    }
                }
            }

            // The glare is a three-slice strip across the top, inset 8 px, drawn only once the
            // frame has finished growing.
            if (this.glareImage != null && anim >= 200) {
                frameX += 8;
                frameW -= 16;
                int glareW = this.glareImage.getWidth();
                int glareH = this.glareImage.getHeight();
                this.game.drawImageClipped(this.glareImage, frameX, frameY + 8, glareW / 3, glareH, frameX, frameY + 8);
                this.game.drawImageClipped(this.glareImage, frameX + frameW - glareW / 3, frameY + 8, glareW / 3, glareH, frameX + frameW - glareW, frameY + 8);
                int tileX = frameX + glareW / 3;
                int rest = frameW - glareW * 2 / 3;
                while (rest > 0) {
                    this.game.drawImageClipped(this.glareImage, tileX, frameY + 8, rest > glareW / 3 ? glareW / 3 : rest, glareH, tileX - glareW / 3, frameY + 8);
                    rest -= glareW / 3;
                    tileX += glareW / 3;
                }
            }

            // The title glare is a nine-slice 12 px wider than the title slot.
            if (this.menus.showTitleGlare && anim >= 200) {
                int overlayW = this.glareOverlay.getWidth();
                int overlayH = this.glareOverlay.getHeight();
                this.drawNineSlice(this.glareOverlay, this.game.slotX[0] - 6, this.game.slotY[0] - 1, this.game.slotW[0] + 12, overlayH, overlayW, overlayH, overlayW / 3, overlayH / 3);
            }

            // Reward screen: trophy, heading, the pendingReward value, then one row per
            // achievement marked earned, each row at least as tall as its icon.
            if (165 == this.game.menus.command && anim >= 200) {
                int iconX = this.game.boxX[0] + 13;
                int iconY = this.game.boxY[0];
                this.game.largeFont.selectClosestSlot(394758, 16777215, 0);
                this.game.drawImageAt(this.trophyImage, iconX, iconY);
                this.menus.tempBuffer.setLength(0);
                this.game.strings.appendText(this.menus.tempBuffer, 0, 979);
                int rewardY = iconY + this.layoutText(true, this.menus.tempBuffer.toString(), iconX + this.trophyImage.getWidth() + 8, iconY, this.game.boxWidth[0] - this.trophyImage.getWidth(), this.game.boxHeight[0], 0, 0, 0, 0, 20, -1);
                this.menus.tempBuffer.setLength(0);
                this.menus.tempBuffer.append(this.pendingReward);
                this.drawText(this.menus.tempBuffer.toString(), iconX + this.trophyImage.getWidth() + 8, rewardY, 20);
                // Subtracting -5 leaves 5 px below the trophy before the list.
                int listY = iconY + (this.trophyImage.getHeight() - -5);
                if (this.dimIcon == null) {
                    try {
                        this.dimIcon = Image.createImage("/icon_dim.png");
                    } catch (Exception e) {
                    }

                    if (this.dimIcon == null) {
                        String path = "/icon_dim.png";

                        try {
                            this.dimIcon = Image.createImage(path.substring(0, path.length() - 4) + ".jpg");
                        } catch (Exception e) {
                        }
                    }
                }

                // The dim icon strip has nine frames, and frame 0 is drawn.
                int dimW = this.dimIcon.getWidth() / 9;
                int dimH = this.dimIcon.getHeight();
                int offset = 0;

                for (int i = 0; i < 32; ++i) {
                    if (this.earned[i] == 1) {
                        this.game.drawImageClipped(this.dimIcon, iconX, listY + offset + (this.font.height - dimH >> 1), dimW, dimH, iconX - dimW * 0, listY + offset + (this.font.height - dimH >> 1));
                        this.game.menus.tempBuffer.setLength(0);
                        this.game.menus.tempBuffer.append(this.achievementText[i]);
                        int used = this.layoutText(true, this.menus.tempBuffer.toString(), iconX + dimW + 5, listY + offset, this.game.boxWidth[0] - dimW - 5, this.game.boxHeight[0], 0, 0, 0, 0, 20, -1);
                        offset += used < dimH ? dimH : used;
                    }
                }
            }
        }

        // The soft-key image is reloaded here if it was released.
        if (this.menus.softKeyImage == null) {
            try {
                this.menus.softKeyImage = Image.createImage("/menu_sb.png");
            } catch (Exception e) {
            }

            if (this.menus.softKeyImage == null) {
                String path = "/menu_sb.png";

                try {
                    this.menus.softKeyImage = Image.createImage(path.substring(0, path.length() - 4) + ".jpg");
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Shows an item's description one line at a time in paged mode. A page waits 1250 ms, then
     * scrolls up over 500 ms before the next page takes over; after the last page (layoutText
     * returned -1) the text returns to its start. Example: 250 ms into the scroll with a 16 px
     * font, the text is 8 px up.
     */
    public final void drawMenuItemText(MenuItem item, int x, int y, int w, int flags) {
        long now = this.time();
        long elapsed = now - item.lastTime;
        int lineHeight = this.font.height;
        int scroll = 0;
        // The first call only starts the clock.
        if (item.lastTime == 0L) {
            item.lastTime = now;
        } else if (elapsed > 1250L) {
            long over = elapsed - 1250L;
            if (item.nextPageStart < 0) {
                if (over > 500L) {
                    item.pageStart = 0;
                    item.lastTime = now;
                }
            } else if (over >= 500L) {
                item.pageStart = item.nextPageStart;
                item.lastTime = now;
            } else {
                scroll = (int)(over * lineHeight / 500L);
            }
        }

        // 22 px are kept free for the side arrows when the item has a left or right command.
        if (item.leftCommand != 0 || item.rightCommand != 0) {
            w -= 22;
        }

        if (item.description != null) {
            item.nextPageStart = this.layoutText(true, item.description, x, y, w, lineHeight, scroll, 0, 0, 0, flags, item.pageStart);
        }
    }

    /**
     * Returns slot 0's height as the row height, whether or not anything was drawn.
     */
    public final int drawMenuItem(MenuItem item, int flags) {
        // Bit 0x4000 marks the focused item, which draws the title slot with left and right
        // arrows; the arrows pulse when leftCommand or rightCommand is set.
        if ((flags & 0x4000) != 0) {
            this.game.largeFont.selectClosestSlot(14935011, 0, 0);
            this.drawMenuItemText(item, this.game.slotX[0] + (this.game.slotW[0] >> 1), this.game.slotY[0], this.game.slotW[0] - 4, 17);
            // Bit 4194304 of item.flags suppresses the arrows.
            if ((item.flags & 4194304) == 0 && (item.leftCommand != 0 || item.rightCommand != 0)) {
                int midY = this.game.slotY[0] + (this.game.slotH[0] >> 1) - 1;
                int leftX = this.game.slotX[0] + 1;
                int rightX = this.game.slotX[0] + this.game.slotW[0] - 1;
                // 30 by 18 touch targets around each arrow: command 12 for the left one and 13 for
                // the right.
                this.addRect(leftX - 12, midY - 9, 30, 18, 12, 24);
                this.addRect(rightX - 18, midY - 9, 30, 18, 13, 24);
                // pulsePhase swings the colour between the two values every 800 ms; an arrow whose
                // command is 0 stays at the first colour.
                int pulse = lerpColor(12784403, 15584005, this.pulsePhase, 400);
                for (int i = 0; i < 6; i++) {
                    if (item.leftCommand != 0) {
                        this.setColor(pulse);
                    } else {
                        this.setColor(12784403);
                    }

                    // Each arrow is six one-pixel columns of 11, 9, 7, 5, 3 and 1 px; the left one
                    // narrows toward leftX and the right one toward rightX - 1, so both point
                    // outward.
                    this.fillRectRot(leftX + 6 - 1 - i, midY - (5 - i), 1, (6 - i << 1) - 1);
                    if (item.rightCommand != 0) {
                        this.setColor(pulse);
                    } else {
                        this.setColor(12784403);
                    }

                    this.fillRectRot(rightX - 6 + i, midY - (5 - i), 1, (6 - i << 1) - 1);
                }
            }
        }

        return this.game.slotH[0];
    }

    /**
     * Draws pulsing arrows beside a list when not all rows fit: up when the first visible row is
     * not 0, down when rows remain below. Each arrow registers a 26 by 18 touch target, command 10
     * for up and 11 for down.
     */
    public final void drawScrollIndicators(int total, int first, int visible, int x, int y, int height, int colorA, int colorB) {
        if (visible < total) {
            int color = lerpColor(colorA, colorB, this.pulsePhase, 400);
            int top = y;
            // The arrows are kept on screen even when the list area extends past it.
            if (y < 0) {
                top = 0;
            }

            int bottom;
            if ((bottom = y + height) >= this.screenHeight) {
                bottom = this.screenHeight - 1;
            }

            this.setColor(color);
            if (first != 0) {
                int arrowX = x - 4;
                int arrowY = top - 5;
                this.addRect(arrowX - 8, arrowY - 4, 26, 18, 10, 24);

                // Six rows widening from 1 to 11 px make an up-pointing triangle; the down arrow
                // stacks the same rows the other way.
                for (int i = 0; i <= 5; ++i) {
                    this.fillRectRot(arrowX + 5 - 1 - i, arrowY + i, 1 + i * 2, 1);
                }
            }

            if (first + visible < total) {
                int arrowX = x - 4;
                int arrowY = bottom + 5;
                this.addRect(arrowX - 8, arrowY - 5 - 4, 26, 18, 11, 24);

                for (int i = 0; i <= 5; ++i) {
                    this.fillRectRot(arrowX + 5 - 1 - i, arrowY - i, 1 + i * 2, 1);
                }
            }
        }

    }

    // angle: 16384 units per full turn; result in 1.14 fixed point
    public final int sineValue(int angle) {
        // Folds the angle into the first quarter by symmetry and looks up every 32nd unit,
        // negating the value in the second half turn. Example: 4096 gives index 128 and 16384;
        // 10240 folds to 2048, index 64, giving -11585.
        int wrapped;
        int index = wrapped = angle & 16383;
        boolean negative = false;
        if (wrapped >= 8192) {
            negative = true;
            if (wrapped >= 12288) {
                index = 16384 - wrapped;
            } else {
                index = wrapped - 8192;
            }
        } else if (wrapped >= 4096) {
            index = 8192 - wrapped;
        }

        short value = this.sineTable[index >> 5];
        if (negative) {
            return -value;
        }

        return value;
    }

    /**
     * Bit-by-bit integer square root with seven fraction bits: the result is floor(sqrt(value)) *
     * 128 + 64, the root plus one half. The first loop settles the high bits and the second the
     * low ones, shifting root rather than value. Example: 100 gives 1344, which is 10.5 * 128.
     */
    public static int isqrt(int value) {
        int root = 0;
        int bit = 4194304;
        int square = 1073741824;
        int steps = 9;

        do {
            int trial;
            if ((trial = (root << steps) + square) <= value) {
                value -= trial;
                root += bit;
            }

            bit >>= 1;
            square >>= 2;
        } while (--steps != 0);

        int fineSteps = 7;

        do {
            int trial;
            if ((trial = (root >> 7 - fineSteps) + square) <= value) {
                value -= trial;
                root += bit;
            }

            bit >>= 1;
            square >>= 2;
        } while (--fineSteps != 0);

        return root + 64;
    }

    /**
     * Routes a key or touch command. Nothing happens during a transition; otherwise the command
     * goes to menus.handleKey, and only if that returns false does it reach the overlay screen or,
     * without one, the active screen.
     */
    public final void dispatchCommand(int command) {
        if (this.transition == 0 && !this.menus.handleKey(this.menus.command, command)) {
            if (this.overlayScreen != null) {
                this.overlayScreen.onKey(command);
                return;
            }

            if (this.activeScreen != null) {
                this.activeScreen.onKey(command);
            }
        }
    }

    /**
     * Clears the rect list before onPaint so the screen re-registers its targets.
     */
    private void paintScreen(Screen screen) {
        if (screen != null) {
            this.rectCount = 0;
            screen.onPaint();
        }

    }

    /**
     * Standard CRC-32 (reflected polynomial 0xEDB88320, initial value all ones, final inversion)
     * over data[start] to data[end - 1]; the end index comes before start in the argument list.
     * The bytes left over after whole 16-byte blocks are processed first. An empty range returns
     * 0.
     */
    public final int crc32(byte[] data, int end, int start) {
        if (!this.crcReady) {
            for (int n = 0; n < 256; ++n) {
                int value = n;

                for (int k = 0; k < 8; ++k) {
                    if ((value & 1) != 0) {
                        // & 0x7fffffff makes the signed shift act as an unsigned one.
                        value = 0xedb88320 ^ value >> 1 & 0x7fffffff;
                    } else {
                        value = value >> 1 & 0x7fffffff;
                    }
                }

                this.crcTable[n] = value;
            }

            this.crcReady = true;
        }

        int crc = -1;
        int count = end - start;
        int blocks = count >> 4;
        int rest = count - (blocks << 4);

        for (int i = rest - 1; i >= 0; --i) {
            // Each step folds one byte in through the table, and & 0xffffff keeps the shift
            // unsigned.
            crc = this.crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
        }

        // Main loop handles 16 bytes per pass
        for (int i = blocks - 1; i >= 0; --i) {
            crc = this.crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = this.crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = this.crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = this.crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = this.crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = this.crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = this.crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = this.crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = this.crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = this.crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = this.crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = this.crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = this.crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = this.crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = this.crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
            crc = this.crcTable[(crc ^ data[start++]) & 0xff] ^ crc >> 8 & 0xffffff;
        }

        return ~crc;
    }

    /**
     * Reads an application descriptor property as a decimal number; a missing property or any
     * character other than 0 to 9 gives 0. Example: '120' gives 120 and '12a' gives 0.
     */
    public final int parseNumber(String key, int fallback) {
        String value;
        if ((value = this.getProperty(key, null)) == null) {
            return 0;
        }

        int result = 0;

        for (int i = 0; i < value.length(); ++i) {
            char c;
            if ((c = value.charAt(i)) < '0' || c > '9') {
                return 0;
            }

            result = result * 10 + c - 48;
        }

        return result;
    }

    /**
     * Returns fallback when the application descriptor lacks the key.
     */
    public final String getProperty(String key, String fallback) {
        String value;
        if ((value = this.getAppProperty(key)) == null) {
            return fallback;
        }

        return value;
    }

    /**
     * Reads a whole resource into an exactly sized array. One stream is skipped through to count
     * its bytes, which are added to sizeHint, then a second stream reads that many bytes. A failed
     * read returns null.
     */
    public final byte[] loadResource(String path, int sizeHint) {
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));

        int skipped;
        do {
            skipped = 0;

            try {
                skipped = stream.skipBytes(9999999);
                sizeHint += skipped;
            } catch (Exception e) {
            }

            try {
                stream.close();
            } catch (Exception e) {
            }
        } while (skipped > 0);

        DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(path));
        byte[] data = new byte[sizeHint];

        try {
            input.readFully(data);
        } catch (Exception e) {
            data = null;
        }

        try {
            input.close();
        } catch (Exception e) {
        }

        return data;
    }

    /**
     * Opens and closes the resource only to learn whether it exists.
     */
    public final boolean resourceExists(String path) {
        boolean found = false;
        InputStream stream;
        if ((stream = this.getClass().getResourceAsStream(path)) != null) {
            found = true;

            try {
                stream.close();
            } catch (Exception e) {
            }
        }

        return found;
    }

    /**
     * Also checks the .jpg of the same name by replacing the last four characters, matching the
     * image-loading fallback used throughout. Example: '/menu_report.png' also tries
     * '/menu_report.jpg'.
     */
    public final boolean imageExists(String path) {
        if (this.game.resourceExists(path)) {
            return true;
        }

        String alternative = path;

        try {
            alternative = alternative.substring(0, alternative.length() - 4) + ".jpg";
        } catch (Exception e) {
        }

        if (alternative != null && this.game.resourceExists(alternative)) {
            return true;
        }

        return false;
    }

    /**
     * action 0 is down, 1 move and 2 up. The registered rects are scanned layer by layer, and a
     * hit either dispatches its command or swallows the action. Actions that pass go to the
     * carousel when menu command 7 is showing, else to the overlay screen or the active screen.
     */
    private void handlePointer(int action) {
        if (this.transition == 0) {
            for (int layer = 0; layer <= 8; ++layer) {
                for (int i = 0; i < this.rectCount; ++i) {
                    // addRect stores flags 24 (layer 0, bits 8 and 16). So a release while still
                    // tapping dispatches the rect's command, any other action while tapping is
                    // swallowed, and once the finger has moved 14 px the rects let everything
                    // pass.
                    if (this.rectFlags[i] >> 24 == layer && this.touchX >= this.rectX[i] && this.touchY >= this.rectY[i] && this.touchX < this.rectX[i] + this.rectW[i] && this.touchY < this.rectY[i] + this.rectH[i]) {
                        if (action == 2 && this.tapping && (this.rectFlags[i] & 16) != 0) {
                            this.dispatchCommand(this.rectCommand[i]);
                            return;
                        }

                        if (this.tapping && (this.rectFlags[i] & 8) != 0) {
                            return;
                        }

                        if (action == 0 && (this.rectFlags[i] & 1) != 0) {
                            return;
                        }

                        if (action == 1 && (this.rectFlags[i] & 4) != 0) {
                            return;
                        }

                        if (action == 2 && (this.rectFlags[i] & 2) != 0) {
                            return;
                        }
                    }
                }
            }

            boolean handled;
            // Carousel rows are counted in button heights from four heights above the button. Row
            // 4 is the button itself, rows 1 to 3 above send command 10 and rows 5 to 7 below send
            // 11. Example: buttonY 100, buttonH 30 and anchorY 50 give row (50 + 20) / 30 = 2,
            // command 10.
            if (this.game.menus.command == 7) {
                int row = (this.game.anchorY - (this.buttonY - 4 * this.buttonH)) / this.buttonH;
                boolean dispatched = false;
                if (action == 2 && this.tapping) {
                    this.dragDelta = 0;
                    switch (row) {
                        case 1:
                        case 2:
                        case 3:
                            this.dispatchCommand(10);
                            dispatched = true;
                            break;
                        case 4:
                            this.dispatchCommand(1);
                            dispatched = true;
                            break;
                        case 5:
                        case 6:
                        case 7:
                            this.dispatchCommand(11);
                            dispatched = true;
                            break;
                        default:
                            break;
                    }
                }

                if (!dispatched) {
                    if (action == 2) {
                        this.dragDelta = 0;
                    } else if (action == 1) {
                        // Dragging a full button height down steps to the previous game and
                        // dragging up steps to the next, wrapping at 16. The anchor moves one
                        // height so a longer drag keeps stepping. While a slide is still running
                        // (slideIndex not equal to selectedGame), the anchor is pinned instead,
                        // holding dragDelta at one height.
                        this.dragDelta = this.pointerY - this.anchorY;
                        this.slideDirection = this.dragDelta > 0 ? -1 : 1;
                        if (this.dragDelta >= this.buttonH) {
                            if (this.slideIndex == this.selectedGame) {
                                this.selectedGame = (short)((this.selectedGame + 16 - 1) % 16);
                                this.slideOffset = 0;
                                this.anchorY += this.buttonH;
                            } else {
                                this.anchorY = this.pointerY - this.buttonH;
                            }
                        } else if (this.dragDelta <= -this.buttonH) {
                            if (this.slideIndex == this.selectedGame) {
                                this.selectedGame = (short)((this.selectedGame + 1) % 16);
                                this.slideOffset = 0;
                                this.anchorY -= this.buttonH;
                            } else {
                                this.anchorY = this.pointerY + this.buttonH;
                            }
                        }
                    }
                }

                // While the carousel shows, it keeps every pointer action and screens receive
                // none.
                handled = true;
            } else {
                handled = false;
            }

            if (!handled) {
                if (this.overlayScreen != null) {
                    this.overlayScreen.onPointer(action);
                    return;
                }

                if (this.activeScreen != null) {
                    this.activeScreen.onPointer(action);
                }
            }

        }
    }

    /**
     * Records the latest position and clears tapping once the pointer is 14 px or more from the
     * touch-down point on either axis; nothing here sets tapping again.
     */
    private void updatePointer(int x, int y) {
        this.pointerX = x;
        this.pointerY = y;
        this.touchTime = this.game.time();
        int dx = x - this.touchX;
        int dy = y - this.touchY;
        if (dx >= 14 || dy >= 14 || dx <= -14 || dy <= -14) {
            this.tapping = false;
        }

    }

    /**
     * Applies queued screen switches: the old screen gets onStop(1) and the new one onStart(1). It
     * loops because onStart may queue yet another screen, and it returns whether any switch
     * happened.
     */
    final boolean processScreenChange(boolean resetTimer) {
        boolean changed = false;

        while (this.pendingScreen != null) {
            if (this.activeScreen != this.pendingScreen) {
                this.transition = 2;
                changed = true;
                if (this.activeScreen != null) {
                    this.activeScreen.onStop(1);
                }

                this.activeScreen = this.pendingScreen;
                this.pendingScreen = null;
                this.activeScreen.onStart(1);
                // Only after the last switch of a chain, and when asked, is the timer restarted
                // and a frame scheduled at once.
                if (this.pendingScreen == null && resetTimer) {
                    this.resetTimer();
                    this.lastTimestamp = this.game.time();
                    this.scheduleFrame(0L, true);
                }

                continue;
            }

            // Queuing the screen that is already active just clears the queue without restarting
            // it.
            this.pendingScreen = null;
        }

        return changed;
    }

    /**
     * Returns true once quit was requested; exiting makes destroyApp and notifyDestroyed run a
     * single time however often this is called.
     */
    final boolean checkQuit() {
        if (this.game.quitRequested) {
            if (!this.exiting) {
                this.exiting = true;
                this.destroyApp(true);
                this.notifyDestroyed();
            }

            return true;
        }

        return false;
    }

    /**
     * Game clock: wall time minus timeOffset, the sum of long pauses.
     */
    public final long time() {
        return System.currentTimeMillis() - this.timeOffset;
    }

    public final void paintOverlay() {
        this.paintScreen(this.overlayScreen);
    }

    final void setColor(int color) {
        this.graphics.setColor(color);
    }

    /**
     * Maps a logical clip rect to canvas coordinates with the same mappings as fillRectRot; does
     * nothing before graphics is set.
     */
    final void setClipRect(int x, int y, int w, int h) {
        if (this.graphics != null) {
            switch (this.orientation) {
                case 1:
                    this.graphics.setClip(y, this.game.screenWidth - x - w, h, w);
                    return;
                case 2:
                    this.graphics.setClip(this.screenWidth - x - w, this.screenHeight - y - h, w, h);
                    return;
                case 3:
                    this.graphics.setClip(this.game.screenHeight - y - h, x, h, w);
                    return;
                default:
                    this.graphics.setClip(x, y, w, h);
                    break;
            }
        }
    }

    /**
     * Clips to the whole canvas; for quarter turns the canvas size is the logical size swapped.
     */
    private void resetClip() {
        if (this.graphics != null) {
            if (this.orientation == 0 || this.orientation == 2) {
                this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                return;
            }

            this.graphics.setClip(0, 0, this.screenHeight, this.screenWidth);
        }
    }

    /**
     * Fills a logical rect on the rotated canvas. Example for orientation 3 with a 240 px logical
     * height: the logical rect (0, 0, 10, 20) becomes the canvas rect (220, 0, 20, 10).
     */
    final void fillRectRot(int x, int y, int w, int h) {
        switch (this.orientation) {
            case 1:
                this.graphics.fillRect(y, this.game.screenWidth - x - w, h, w);
                return;
            case 2:
                this.graphics.fillRect(this.game.screenWidth - x - w, this.game.screenHeight - y - h, w, h);
                return;
            case 3:
                this.graphics.fillRect(this.game.screenHeight - y - h, x, h, w);
                return;
            default:
                this.graphics.fillRect(x, y, w, h);
                return;
        }
    }

    /**
     * Line version of the same mapping; end points are pixels, so the mirror uses size - 1 rather
     * than size minus a length.
     */
    private void drawLineRot(int x1, int y1, int x2, int y2) {
        switch (this.orientation) {
            case 1:
                this.graphics.drawLine(y1, this.game.screenWidth - 1 - x1, y2, this.game.screenWidth - 1 - x2);
                return;
            case 2:
                this.graphics.drawLine(this.game.screenWidth - 1 - x1, this.game.screenHeight - 1 - y1, this.game.screenWidth - 1 - x2, this.game.screenHeight - 1 - y2);
                return;
            case 3:
                this.graphics.drawLine(this.game.screenHeight - 1 - y1, x1, this.game.screenHeight - 1 - y2, x2);
                return;
            default:
                this.graphics.drawLine(x1, y1, x2, y2);
                return;
        }
    }

    private int measureRange(String text, int off, int len) {
        return this.font.stringWidth(text, off, len);
    }

    final int measureText(String text) {
        return this.font.stringWidth(text);
    }

    final int measureSpan(String text, int off, int len) {
        return this.font.stringWidth(text, off, len);
    }

    /**
     * Anchor 20 draws from x, 17 moves back half the width, and any other value moves back the
     * full width, giving left, centred and right-aligned text. The move follows the font's
     * direction: along y for 1 and 3, with the sign flipped for 2 and 3. Example: 60 px of text
     * with anchor 17 and direction 0 starts 30 px left of x.
     */
    final void drawAlignedText(String text, int off, int len, int x, int y, int align) {
        if (align != 20) {
            int width = this.font.stringWidth(text, off, len);
            if (align == 17) {
                width >>= 1;
            }

            switch (this.font.getDirection()) {
                case 0:
                    x -= width;
                    break;
                case 1:
                    y -= width;
                    break;
                case 2:
                    x -= -width;
                    break;
                case 3:
                    y -= -width;
                    break;
                default:
                    break;
            }
        }

        this.font.drawText(text, off, len, x, y);
    }

    final void drawText(String text, int x, int y, int align) {
        this.drawAlignedText(text, 0, text.length(), x, y, align);
    }

    /**
     * The read*OrZero helpers return 0 or false for a null stream or a failed read, so loadGlobals
     * gets defaults for a missing record and for every field past the end of a short one.
     */
    private static int readByteOrZero(DataInputStream stream) {
        if (stream != null) {
            try {
                return stream.readUnsignedByte();
            } catch (Exception e) {
                return 0;
            }
        }

        return 0;
    }

    private static int readUShortOrZero(DataInputStream stream) {
        if (stream != null) {
            try {
                return stream.readUnsignedShort();
            } catch (Exception e) {
                return 0;
            }
        }

        return 0;
    }

    private static short readShortOrZero(DataInputStream stream) {
        if (stream != null) {
            try {
                return stream.readShort();
            } catch (Exception e) {
                return 0;
            }
        }

        return 0;
    }

    private static int readIntOrZero(DataInputStream stream) {
        if (stream != null) {
            try {
                return stream.readInt();
            } catch (Exception e) {
                return 0;
            }
        }

        return 0;
    }

    private static boolean readBoolOrFalse(DataInputStream stream) {
        if (stream != null) {
            try {
                return stream.readBoolean();
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }

    /**
     * Each byte is zeroed before the read attempt, so bytes past the end of a short record come
     * out 0.
     */
    private static void readBytesOrZero(DataInputStream stream, byte[] data, int count) {
        for (int i = 0; i < count; ++i) {
            data[i] = 0;
            if (stream != null) {
                try {
                    data[i] = stream.readByte();
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Finishes any switch already queued, then queues next; next becomes active on the following
     * processScreenChange call.
     */
    public final void setScreen(Screen next) {
        this.processScreenChange(false);
        this.pendingScreen = next;
    }

    /**
     * Asks for a frame as soon as allowed; scheduleFrame raises the 0 delay to 16 ms minus the
     * time already spent.
     */
    public final void requestFrame() {
        this.scheduleFrame(0L, true);
    }

    /**
     * Re-applies the running game's language-dependent labels after a language change.
     */
    public final void refreshGame() {
        if (this.cardGame != null) {
            this.cardGame.refreshDisplay();
        }
    }

    /**
     * Only flags the request and reschedules the frame timer; checkQuit performs the shutdown.
     */
    public final void quit() {
        this.quitRequested = true;
        this.scheduleFrame(0L, true);
    }

    /**
     * Builds game-wide tables, fonts, strings and saved state in an order that matters.
     * variantStats and the achievement arrays must exist before loadGlobals fills them, and
     * loadStrings, which parses the round numbers, runs before loadGlobals, which falls back on
     * them.
     */
    private void initGame() {
        this.boardScreen = null;
        this.cardGame = null;
        this.lastTimestamp = 0L;
        this.largeFont.useSystemFont(this.game, Font.getFont(64, 1, 0));
        this.cardSizes[0] = 279820;
        this.cardSizes[1] = 558478;
        this.cardSizes[2] = 837136;
        this.cardSizes[3] = 1115923;
        this.cardSizes[4] = 1394709;
        this.cardSizes[5] = 1673754;
        this.cardSizes[6] = 2231847;
        this.cardSizes[7] = 2510763;
        this.cardSizes[8] = 1953963;
        this.cardSizes[9] = 2789938;
        this.cardSizes[10] = 3069114;
        this.cardSizes[11] = 3349059;
        this.cardSizes[12] = 3628623;

        for (int i = 0; i < 13; ++i) {
            this.cardSizeStatus[i] = -1;
        }

        // 1.0 in 1.14 fixed point.
        this.fixedOne = 16384;
        this.baseStep = 1920;
        // Board colours under the table image and of the empty-pile markers (light = under the
        // cursor).
        this.backColor = 0x0B4A1E;
        this.lightFillColor = 0x4F9A62;
        this.darkFillColor = 0x0E5A26;
        this.lightBorderColor = 0xFFFFFF;
        this.darkBorderColor = 0x2F7A44;
        // The array has 23 slots and 21 entries are written here. The two initStats calls fill
        // theirs in between, and index continues from the value each one returns.
        this.variantStats = new VariantStats[23];

        for (int i = 0; i < 23; ++i) {
            this.variantStats[i] = new VariantStats();
        }

        VariantStats[] list = this.variantStats;
        // Entries that share groupId form one group; selectStats searches on groupId.
        list[0].nameTextId = 7;
        list[0].variantTextId = 26;
        list[0].groupId = 1;
        list[1].nameTextId = 7;
        list[1].variantTextId = 27;
        list[1].groupId = 1;
        list[2].nameTextId = 7;
        list[2].variantTextId = 28;
        list[2].groupId = 1;
        list[3].nameTextId = 7;
        list[3].variantTextId = 29;
        list[3].groupId = 1;
        int index = 4;
        list[index].nameTextId = 8;
        list[index].variantTextId = 48;
        list[index].groupId = 2;
        index++;
        list[index].nameTextId = 8;
        list[index].variantTextId = 49;
        list[index].groupId = 2;
        index++;
        list[index].nameTextId = 8;
        list[index].variantTextId = 50;
        list[index].groupId = 2;
        index++;
        list[index].nameTextId = 9;
        list[index].variantTextId = -1;
        list[index].groupId = 3;
        index++;
        list[index].nameTextId = 10;
        list[index].variantTextId = -1;
        list[index].groupId = 4;
        index++;
        list[index].nameTextId = 11;
        list[index].variantTextId = 61;
        list[index].groupId = 5;
        index++;
        list[index].nameTextId = 11;
        list[index].variantTextId = 60;
        list[index].groupId = 5;
        index++;
        list[index].nameTextId = 12;
        list[index].variantTextId = -1;
        list[index].groupId = 6;
        index++;
        list[index].nameTextId = 13;
        list[index].variantTextId = -1;
        list[index].groupId = 7;
        index++;
        list[index].nameTextId = 14;
        list[index].variantTextId = -1;
        list[index].groupId = 8;
        index++;
        index = Yukon.initStats(this.variantStats, index);
        list = this.variantStats;
        list[index].nameTextId = 16;
        list[index].variantTextId = 75;
        list[index].groupId = 10;
        index++;
        list[index].nameTextId = 16;
        list[index].variantTextId = 74;
        list[index].groupId = 10;
        index++;
        list[index].nameTextId = 17;
        list[index].variantTextId = -1;
        list[index].groupId = 11;
        index++;
        list[index].nameTextId = 18;
        list[index].variantTextId = -1;
        list[index].groupId = 12;
        index++;
        index = RussianSolitaire.initStats(this.variantStats, index);
        list = this.variantStats;
        list[index].nameTextId = 20;
        list[index].variantTextId = -1;
        list[index].groupId = 14;
        index++;
        list[index].nameTextId = 21;
        list[index].variantTextId = -1;
        list[index].groupId = 15;
        index++;
        list[index].nameTextId = 22;
        list[index].variantTextId = -1;
        list[index].groupId = 16;
        index++;

        // groupCount is the number of entries in the same group, and groupRank the number of them
        // that come earlier. Example: the four group-1 entries at 0 to 3 get count 4 and ranks 0
        // to 3.
        for (int i = 0; i < 23; ++i) {
            this.variantStats[i].groupRank = 0;
            this.variantStats[i].groupCount = 0;

            for (int k = 0; k < 23; ++k) {
                if (this.variantStats[i].groupId == this.variantStats[k].groupId) {
                    ++this.variantStats[i].groupCount;
                    if (k < i) {
                        ++this.variantStats[i].groupRank;
                    }
                }
            }
        }

        // Carousel arrow bob state: it starts at offset -1 and angle 30 degrees.
        this.arrowOffset = -1;
        this.tickCounter = 0;
        this.arrowAngle = 30;
        this.achievementCounts = new int[32];
        this.completionsTotal = new int[32];
        this.rewards = new int[32];
        this.progress = new byte[32];
        this.targets = new byte[32];
        this.repeatableFlags = new byte[32];
        this.earned = new byte[32];
        this.pendingReward = 0;

        // earned lists only this run's completions, so loadGlobals does not touch it.
        for (int i = 0; i < 32; ++i) {
            this.earned[i] = 0;
        }

        this.game.strings.loadBundle(0, "/huffman_data_");
        this.game.strings.loadVariant(0, 0, "/text_global_");
        // The menu font gets five colour slots rendered up front; selectClosestSlot is later
        // called with some of the same colour triples.
        this.game.largeFont.loadFontData(this.game, "/g_font_menu.fnt", Font.getFont(64, 1, 0), 6);
        this.game.largeFont.renderSlot(394758, 16777215, 0);
        this.game.largeFont.renderSlot(16777215, 7077888, 0);
        this.game.largeFont.renderSlot(14935011, 0, 0);
        this.game.largeFont.renderSlot(1184274, 16777215, 0);
        this.game.largeFont.renderSlot(3947580, 16777215, 1);
        // The menu font is the current font until a screen selects a colour slot.
        this.game.font = this.game.largeFont;
        this.game.loadStrings();
        this.game.loadGlobals();

        try {
            this.game.textFrame = Image.createImage("/text_frame.png");
        } catch (Exception e) {
        }

        if (this.game.textFrame == null) {
            String path = "/text_frame.png";

            try {
                this.game.textFrame = Image.createImage(path.substring(0, path.length() - 4) + ".jpg");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Saves without leaving the game. The card game is brought up to date and written into
     * gameSaves, flagged resumable only while in progress and not over, and then the whole global
     * record is written.
     */
    public final void commitState() {
        if (this.cardGame != null) {
            this.cardGame.reset();
            this.cardGame.refresh(true);
            this.cardGame.update();
            if ((this.hintMask >> this.cardGame.gameIndex & 1) != 0) {
                this.cardGame.closeMessages();
            }

            this.cardGame.save(this.gameSaves, this.gameSaveOffset, !this.cardGame.gameOver && this.gameInProgress);
        }

        this.saveGlobals();
    }

    // Shifts the hue of an RGB color (HSL in 2.14 fixed point); 0xFF00FF is the transparent key
    private int adjustColor(int color, int hueShift, int unusedA, int unusedB) {
        // Works in HSL with channels scaled to 0..16384: light is the mean of max and min,
        // saturation uses the two-case formula, and hue runs 0..16384 around the circle. The shift
        // in degrees is added as hue * 16384 / 360, and the colour is rebuilt. Example: pure red
        // 0xFF0000 shifted by 120 gives light 8160, saturation 16384 and new hue 5461, and comes
        // back as 0x00FF00.
        int hue = hueShift;
        int result = color;
        // The transparent key colour passes through unchanged.
        if (color != 16711935) {
            if (hue < 0) {
                hue += 360;
            }

            // (c << 14) / 256 is c * 64, so 255 becomes 16320.
            int red = ((result >> 16 & 255) << 14) / 256;
            int green = ((result >> 8 & 255) << 14) / 256;
            int blue = ((result & 255) << 14) / 256;
            int max;
            int min;
            if (red > green) {
                max = red > blue ? red : blue;
                min = green > blue ? blue : green;
            } else {
                max = green > blue ? green : blue;
                min = red > blue ? blue : red;
            }

            int light = max + min >> 1;
            int h;
            int s;
            if (max == min) {
                h = 0;
                s = 0;
            } else {
                if (light < 8192) {
                    s = (int)(((long)(max - min) << 14) / (max + min));
                } else {
                    s = (int)(((long)(max - min) << 14) / (32768 - max - min));
                }

                // Hue is in sixths of the circle scaled by 16384: red around 0, green offset by 2
                // (32768) and blue by 4 (65536). Dividing by 6 below turns it into a fraction of
                // the circle.
                if (red == max) {
                    h = (int)(((long)(green - blue) << 14) / (max - min));
                } else if (green == max) {
                    h = 32768 + (int)(((long)(blue - red) << 14) / (max - min));
                } else {
                    h = 65536 + (int)(((long)(red - green) << 14) / (max - min));
                }
            }

            int baseHue;
            if ((baseHue = h / 6) < 0) {
                baseHue += 16384;
            }

            int newHue = baseHue + (hue << 14) / 360 & 16383;
            int outBlue;
            int outGreen;
            int outRed;
            if (s == 0) {
                outBlue = light;
                outGreen = light;
                outRed = light;
            } else {
                int upper;
                // upper and lower are the two HSL helper values. Each channel is read at the hue
                // shifted by +1/3 (5461), 0 or -1/3 of the circle: ramping up below 1/6 (2730),
                // flat up to 1/2 (8192), ramping down to 2/3 (10922), and at lower after that.
                if (light < 8192) {
                    upper = (int)((long)light * (s + 16384) >> 14);
                } else {
                    upper = light + s - (int)((long)light * s >> 14);
                }

                int lower = (light << 1) - upper;
                int t;
                if ((t = newHue + 5461) < 0) {
                    t += 16384;
                }

                if (t > 16384) {
                    t -= 16384;
                }

                if (t < 2730) {
                    outRed = lower + 6 * (int)((long)(upper - lower) * t >> 14);
                } else if (t < 8192) {
                    outRed = upper;
                } else if (t < 10922) {
                    outRed = lower + 6 * (int)((long)(upper - lower) * (10922 - t) >> 14);
                } else {
                    outRed = lower;
                }

                // Channels are clamped to 0..16383, so >> 6 stays within 0..255.
                if (outRed >= 16384) {
                    outRed = 16383;
                }

                if (outRed < 0) {
                    outRed = 0;
                }

                t = newHue;
                if (newHue < 0) {
                    t += 16384;
                }

                if (t > 16384) {
                    t -= 16384;
                }

                if (t < 2730) {
                    outGreen = lower + 6 * (int)((long)(upper - lower) * t >> 14);
                } else if (t < 8192) {
                    outGreen = upper;
                } else if (t < 10922) {
                    outGreen = lower + 6 * (int)((long)(upper - lower) * (10922 - t) >> 14);
                } else {
                    outGreen = lower;
                }

                if (outGreen >= 16384) {
                    outGreen = 16383;
                }

                if (outGreen < 0) {
                    outGreen = 0;
                }

                if ((t = newHue - 5461) < 0) {
                    t += 16384;
                }

                if (t > 16384) {
                    t -= 16384;
                }

                if (t < 2730) {
                    outBlue = lower + 6 * (int)((long)(upper - lower) * t >> 14);
                } else if (t < 8192) {
                    outBlue = upper;
                } else if (t < 10922) {
                    outBlue = lower + 6 * (int)((long)(upper - lower) * (10922 - t) >> 14);
                } else {
                    outBlue = lower;
                }

                if (outBlue >= 16384) {
                    outBlue = 16383;
                }

                if (outBlue < 0) {
                    outBlue = 0;
                }
            }

            // A result that lands exactly on the key 0xFF00FF is nudged to 0xFF01FF so it is not
            // treated as transparent.
            if ((result = (outRed >> 6 << 16) + (outGreen >> 6 << 8) + (outBlue >> 6)) == 16711935) {
                result = 16712191;
            }
        }

        int shaded = result;
        // While the game is over, every non-key colour is darkened to a quarter, so 0x808080
        // becomes 0x202020; this reads cardGame, which must be set.
        if (this.cardGame.gameOver) {
            if (shaded == 16711935) {
                return shaded;
            }

            shaded = lerpColor(shaded, 0, 1, 4);
        }

        return shaded;
    }

    /**
     * Paints the table background and the board image. The image is decoded from tableData only
     * when the view is not loaded or gameOver has flipped. Each decoded palette colour goes
     * through adjustColor, which darkens it while the game is over, and the plain fill colours get
     * the same treatment.
     */
    public final void paintBoard() {
        this.setColor(this.backColor);
        this.fillRectRot(0, 0, this.screenWidth, this.screenHeight);
        long now;
        int elapsed = (int)((now = this.game.time()) - this.lastFrameTime);
        // Frame time counts only while nothing animates, is busy or is held, and only when
        // boardIndex has moved by something other than 0 or 1 from prevBoardIndex. It is then
        // clamped to 0..250 ms and added to frameAccum.
        if (this.cardGame.animating || this.game.cardGame.isBusy() || this.game.cardGame.gameOver) {
            elapsed = 0;
        }

        if (this.cardGame.animating) {
            elapsed = 0;
        }

        if (this.cardGame.holding) {
            elapsed = 0;
        }

        if (this.boardIndex - this.prevBoardIndex >= 0 && this.boardIndex - this.prevBoardIndex <= 1) {
            elapsed = 0;
        }

        this.animStep++;
        // animStep counts frames and restarts at 0 after reaching 4, but only on frames whose time
        // was counted.
        if (elapsed != 0 && (this.animStep < 0 || this.animStep >= 4)) {
            this.animStep = 0;
        }

        this.lastFrameTime = (int)now;
        if (elapsed < 0) {
            elapsed = 0;
        }

        if (elapsed > 250) {
            elapsed = 250;
        }

        this.frameAccum += elapsed;
        // The board image is rebuilt when it isn't loaded or when gameOver flips, because the
        // palette is darkened while the game is over.
        boolean rebuild = !this.boardView.isLoaded();
        if (this.wasGameOver != this.cardGame.gameOver) {
            this.wasGameOver = this.cardGame.gameOver;
            rebuild = true;
        }

        if (rebuild) {
            this.boardHueShift = 0;
            // Size bytes; a zero byte means a 16-bit value follows
            int pos = 1;
            int width;
            if ((width = this.tableData[pos++] & 255) == 0) {
                width = (this.tableData[pos++] & 255) << 8;
                width |= this.tableData[pos++] & 255;
            }

            int height;
            if ((height = this.tableData[pos++] & 255) == 0) {
                height = (this.tableData[pos++] & 255) << 8 | this.tableData[pos] & 255;
            }

            this.boardView.clear();
            this.boardView.setup(width, height);

            // advance returns true while more of the image remains, so each piece is fed,
            // recoloured and added in turn.
            do {
                this.boardView.decoder.setKeyColor(16711935);
                this.boardView.feed(this.tableData, 0, 0, 0);
                int colors = this.boardView.decoder.colorCount;

                for (int i = 0; i < colors; ++i) {
                    int adjusted = this.adjustColor(this.boardView.decoder.getColor(i), this.boardHueShift, 0, 0);
                    this.boardView.decoder.setColor(i, adjusted);
                }
            } while (this.boardView.advance(this.game, true));

            this.backPaint = this.adjustColor(this.backColor, this.boardHueShift, 0, 0);
            this.lightFillPaint = this.adjustColor(this.lightFillColor, this.boardHueShift, 0, 0);
            this.darkFillPaint = this.adjustColor(this.darkFillColor, this.boardHueShift, 0, 0);
            this.lightBorderPaint = this.adjustColor(this.lightBorderColor, this.boardHueShift, 0, 0);
            this.darkBorderPaint = this.adjustColor(this.darkBorderColor, this.boardHueShift, 0, 0);
        }

        // The full-screen fill is repeated with the recoloured background before the board is
        // drawn on top.
        this.setColor(this.backPaint);
        this.fillRectRot(0, 0, this.screenWidth, this.screenHeight);
        if (this.boardView.isLoaded()) {
            this.boardView.draw(this.game, this.boardX, this.boardY);
        }

    }

    /**
     * Positions a card. During a move, cards in the moving range interpolate from (fromX,
     * fromY) to (x, y) along a sine arc; cards behind stay at their last spot. The pass numbers
     * pick which group draws in this pass.
     */
    public final void drawPileCard(Card card, int x, int y, Card next, int nextX, int nextY, boolean dark, int pass) {
        // Outside an animation, flightStart is reset to 0 for every card.
        if (!this.cardGame.animating) {
            card.flightStart = 0;
        }

        boolean faceUp = card.faceUp;
        // A flying card clears allLanded, gets its flight time computed once, and draws only in
        // passes 3 and 4. A waiting card stays at its last drawn place and face, in passes 3 and
        // 5. Any other card draws in passes 1 and 2 at its target, which is also recorded as its
        // last drawn place.
        if (this.cardGame.animating && card.isFlying(this.cardGame)) {
            this.cardGame.allLanded = false;
            if (card.flightTime == 1073741823) {
                int dx = (x - card.fromX < 0 ? -(x - card.fromX) : x - card.fromX) << 14;
                int dy = (y - card.fromY < 0 ? -(y - card.fromY) : y - card.fromY) << 14;
                // Duration follows distance relative to screen height, clamped to 150..500 ms, or
                // from 200 ms when the card flips. flightTime == 1073741823 marks it as not yet
                // computed.
                card.flightTime = (int)(((long)((isqrt((int)((long)dx * dx >> 24) + (int)((long)dy * dy >> 24)) << 5) / this.game.screenHeight * 1000) << 14) / 16384L) >> 14;
                // With screenHeight 240, a 120 px move gives about 500 ms from the formula above,
                // and a 24 px move gives about 100 ms, which is raised to the minimum here.
                int minDuration = 150;
                if (faceUp != card.wasFaceUp) {
                    minDuration = 200;
                }

                if (card.flightTime < minDuration) {
                    card.flightTime = minDuration;
                }

                if (card.flightTime > 500) {
                    card.flightTime = 500;
                }
            }

            if (pass != 3 && pass != 4 && pass != 5 || pass == 5) {
                return;
            }

            // progress runs from 0 to 16384 over flightTime ms. The card moves in a straight line
            // and is lifted by a sine arc that peaks mid-flight at the card height (half of it on
            // large screens), with x pulled left by half the lift. Example: progress 8192 gives
            // sineValue(4096) = 16384, the full lift.
            int progress = (this.cardGame.clock - card.flightStart << 14) / card.flightTime;
            int currentX = card.fromX + ((x - card.fromX) * progress + 8192 >> 14);
            int currentY = card.fromY + ((y - card.fromY) * progress + 8192 >> 14);
            int shift = this.game.cardGame.largeScreen ? 1 : 0;
            int lift = (this.cardGame.cardHeight >> shift) * this.game.sineValue(progress >> 1) + 8192 >> 14;
            y = currentY - lift;
            x = currentX - (lift >> 1);
            // A card that turns over is drawn by drawCard, whose angle runs from 0 (back) to 8192
            // (face); the angle is reversed when the card ends face down.
            if (faceUp != card.wasFaceUp) {
                int angle = progress >> 1;
                if (!faceUp) {
                    angle = 8192 - angle;
                }

                this.drawCard(card, x, y, angle, false);
                return;
            }
        } else if (this.cardGame.animating && card.isWaiting(this.cardGame)) {
            if (pass != 3 && pass != 4 && pass != 5 || pass == 4) {
                return;
            }

            this.cardGame.allLanded = false;
            x = card.drawnX;
            y = card.drawnY;
            faceUp = card.wasFaceUp;
        } else {
            if (pass != 1 && pass != 2) {
                return;
            }

            card.drawnX = x;
            card.drawnY = y;
            card.flightStart = 0;
        }

        // While the game is over, every card uses its dark image.
        if (this.cardGame.gameOver) {
            dark = true;
        }

        int dx = nextX - x;
        int dy = nextY - y;
        int drawWidth = this.cardGame.cardWidth;
        int drawHeight = this.cardGame.cardHeight;
        // When the card above rests on this one, only the strip it leaves showing is drawn, plus 2
        // px; a card 15 px above the next in a 60 px column draws a 17 px strip. If the next card
        // sits exactly on it, nothing is drawn.
        if (next != null && !next.isFlying(this.cardGame)) {
            if (dx == 0 && dy == 0) {
                return;
            }

            if (dx > 0 && dy == 0) {
                dx += 2;
                if (dx < drawWidth) {
                    drawWidth = dx;
                }
            } else if (dy > 0 && dx == 0) {
                dy += 2;
                if (dy < drawHeight) {
                    drawHeight = dy;
                }
            }
        }

        int screenX = x + this.boardScreen.boardLeft;
        int screenY = y + this.boardScreen.boardTop;
        if (faceUp) {
            Image image;
            if (dark) {
                image = this.cardDarkImages[card.suit - 1];
            } else {
                image = this.cardFaceImages[card.suit - 1];
            }

            // Face strips hold one card per rank, so placing the origin (rank - 1) card widths to
            // the left brings that card under the window.
            this.game.drawImageClipped(image, screenX, screenY, drawWidth, drawHeight, screenX - this.cardGame.cardWidth * (card.rank - 1), screenY);
            return;
        }

        this.game.drawImageAt(this.cardBackImages[dark ? 1 : 0], screenX, screenY);
    }

    /**
     * Draws a card turned by angle in sineValue units: 0 shows the back, 8192 shows the face, and
     * anything else squeezes the card to |cos| of its width around its centre, showing the face
     * past the quarter turn. With tilt set, the card is also shifted by the sine of the angle.
     */
    public final void drawCard(Card card, int x, int y, int angle, boolean tilt) {
        int screenX = x + this.boardScreen.boardLeft;
        int screenY = y + this.boardScreen.boardTop;
        switch (angle) {
            case 0:
                this.game.drawImageAt(this.cardBackImages[0], screenX, screenY);
                return;
            case 8192:
                this.game.drawImageClipped(this.cardFaceImages[card.suit - 1], screenX, screenY, this.cardGame.cardWidth, this.cardGame.cardHeight, screenX - this.cardGame.cardWidth * (card.rank - 1), screenY);
                return;
            default: {
                int cosine = this.game.sineValue(angle + 4096);
                if (tilt) {
                    int sine = this.game.sineValue(angle);
                    screenX -= sine * this.cardGame.cardWidth / 7 >> 14;
                    screenY -= sine * this.cardGame.cardWidth / 5 >> 14;
                }

                Image image;
                int srcOffset;
                if (cosine < 0) {
                    image = this.cardFaceImages[card.suit - 1];
                    srcOffset = this.cardGame.cardWidth * (card.rank - 1);
                } else {
                    image = this.cardBackImages[0];
                    srcOffset = 0;
                }

                int magnitude = cosine < 0 ? -cosine : cosine;
                int drawWidth = magnitude * this.cardGame.cardWidth + 8192 >> 14;
                int left = screenX + (this.cardGame.cardWidth - drawWidth >> 1);
                // Columns are sampled evenly from the full card. Example: a 40 px card squeezed to
                // 20 px steps 41/21 of a column per pixel and shows source columns 1, 3, 5 and so
                // on up to 38.
                int step = (this.cardGame.cardWidth + 1 << 14) / (drawWidth + 1);
                int accum = -8028;
                // The flip is drawn as one-pixel columns sampled across the card
                for (int col = 0; col < drawWidth; ++col) {
                    int skip = (accum += step) >> 14;
                    this.game.drawImageClipped(image, left + col, screenY, 1, this.cardGame.cardHeight, left + col - srcOffset - skip, screenY);
                }

                return;
            }
        }
    }

    /**
     * The arrow image stacks three frames vertically, and mode 0 to 2 picks one.
     */
    public final void drawArrowImage(int mode, int x, int y) {
        int screenX = x + this.boardScreen.boardLeft;
        int screenY = y + this.boardScreen.boardTop;
        int width = this.arrowImage.getWidth();
        int frameHeight = this.arrowImage.getHeight() / 3;
        this.game.drawImageClipped(this.arrowImage, screenX, screenY, width, frameHeight, screenX, screenY - frameHeight * mode);
    }

    /**
     * Draws an empty-pile marker: a filled cell with a one-pixel border (its corner pixels left
     * out) and a centred symbol, in light colours when selected. Nothing is drawn while the game
     * is over, nor, unless fullRedraw is set, when the cell misses the clip rect.
     */
    public final void drawCellSymbol(int x, int y, char symbol, boolean selected) {
        if (this.cardGame.gameOver) {
            return;
        }

        int cellX = x + this.boardScreen.boardLeft;
        int cellY = y + this.boardScreen.boardTop;
        if (!this.fullRedraw) {
            int cellW = this.cardGame.cardWidth;
            int cellH = this.cardGame.cardHeight;
            if (cellX >= this.clipX + this.clipWidth || cellY >= this.clipY + this.clipHeight || this.clipX >= cellX + cellW || this.clipY >= cellY + cellH) {
                return;
            }
        }

        this.setColor(selected ? this.lightFillPaint : this.darkFillPaint);
        this.fillRectRot(cellX + 1, cellY + 1, this.cardGame.cardWidth - 2, this.cardGame.cardHeight - 2);
        this.setColor(selected ? this.lightBorderPaint : this.darkBorderPaint);
        this.drawLineRot(cellX + 1, cellY, cellX + this.cardGame.cardWidth - 1, cellY);
        this.drawLineRot(cellX + 1, cellY + this.cardGame.cardHeight - 1, cellX + this.cardGame.cardWidth - 1, cellY + this.cardGame.cardHeight - 1);
        this.drawLineRot(cellX, cellY + 1, cellX, cellY + this.cardGame.cardHeight - 1);
        this.drawLineRot(cellX + this.cardGame.cardWidth - 1, cellY + 1, cellX + this.cardGame.cardWidth - 1, cellY + this.cardGame.cardHeight - 1);
        int centerX = cellX + (this.cardGame.cardWidth - 1 >> 1);
        int centerY = cellY + (this.cardGame.cardHeight >> 1);
        int digitH = this.digitSheet.getHeight();
        int digitW = this.digitSheet.getWidth() / 15;
        // '~' is the hand icon, and '$', '%', '^' and '&' are the heart, spade, club and diamond
        // icons; any other character picks a frame of the 15-frame digit sheet.
        if (symbol == '~') {
            int iconY = centerY - (this.handIcon.getHeight() >> 1);
            int iconX = centerX - (this.handIcon.getWidth() >> 1);
            this.game.drawImageAt(this.handIcon, iconX, iconY);
            return;
        }

        if (symbol == '$') {
            this.game.drawImageAt(this.heartIcon, centerX + 1 - (this.heartIcon.getWidth() >> 1), centerY - (this.heartIcon.getHeight() >> 1));
            return;
        }

        if (symbol == '%') {
            this.game.drawImageAt(this.spadeIcon, centerX + 1 - (this.spadeIcon.getWidth() >> 1), centerY - (this.spadeIcon.getHeight() >> 1));
            return;
        }

        if (symbol == '^') {
            this.game.drawImageAt(this.clubIcon, centerX + 1 - (this.clubIcon.getWidth() >> 1), centerY - (this.clubIcon.getHeight() >> 1));
            return;
        }

        if (symbol == '&') {
            this.game.drawImageAt(this.diamondIcon, centerX + 1 - (this.diamondIcon.getWidth() >> 1), centerY - (this.diamondIcon.getHeight() >> 1));
            return;
        }

        int frame;
        switch (symbol) {
            // A, T, J, Q and K map to frames 14, 10, 11, 12 and 13, and digits map to their value,
            // so '7' is frame 7.
            case 'A':
                frame = 14;
                break;
            case 'J':
                frame = 11;
                break;
            case 'K':
                frame = 13;
                break;
            case 'Q':
                frame = 12;
                break;
            case 'T':
                frame = 10;
                break;
            default:
                frame = symbol - 48;
                break;
        }

        this.game.drawImageClipped(this.digitSheet, centerX - (digitW >> 1), centerY - (digitH >> 1), digitW, digitH, centerX - (digitW >> 1) - frame * digitW, centerY - (digitH >> 1));
    }

    /**
     * Flags a relayout and remembers the screen height at the time of the request.
     */
    public final void requestRelayout() {
        this.layoutDirty = true;
        this.savedHeight = this.screenHeight;
    }

    /**
     * Sets the sound names and loads the menu art. The four tutorial arrows are frames 8 to 11 of
     * one RLE file, turned into images through PngBuilder, and the report image is loaded only if
     * a file for it exists.
     */
    public final void loadMenuImages() {
        this.soundBack = "/menuback";
        this.soundSelect = "/menuselect";
        this.soundCard = "/cardselect";
        this.soundBad = "/movebad";
        this.soundGood = "/movegood";
        this.soundUndo = "/moveundo";
        this.soundHome = "/movehome";
        PngBuilder renderer = new PngBuilder();
        renderer.load(this.game, "/tutorial_arrow.rle", 8);
        this.tutorialArrows[0] = Image.createImage(renderer.data, 0, renderer.length);
        PngBuilder renderer1 = new PngBuilder();
        renderer1.load(this.game, "/tutorial_arrow.rle", 9);
        this.tutorialArrows[1] = Image.createImage(renderer1.data, 0, renderer1.length);
        PngBuilder renderer2 = new PngBuilder();
        renderer2.load(this.game, "/tutorial_arrow.rle", 10);
        this.tutorialArrows[2] = Image.createImage(renderer2.data, 0, renderer2.length);
        PngBuilder renderer3 = new PngBuilder();
        renderer3.load(this.game, "/tutorial_arrow.rle", 11);
        this.tutorialArrows[3] = Image.createImage(renderer3.data, 0, renderer3.length);

        try {
            this.helpImage = Image.createImage("/menu_help.png");
        } catch (Exception e) {
        }

        if (this.helpImage == null) {
            String path = "/menu_help.png";

            try {
                this.helpImage = Image.createImage(path.substring(0, path.length() - 4) + ".jpg");
            } catch (Exception e) {
            }
        }

        try {
            this.helpImage2 = Image.createImage("/menu_help2.png");
        } catch (Exception e) {
        }

        if (this.helpImage2 == null) {
            String path = "/menu_help2.png";

            try {
                this.helpImage2 = Image.createImage(path.substring(0, path.length() - 4) + ".jpg");
            } catch (Exception e) {
            }
        }

        if (this.game.imageExists("/menu_report.png")) {
            try {
                this.reportImage = Image.createImage("/menu_report.png");
            } catch (Exception e) {
            }

            if (this.reportImage == null) {
                String path = "/menu_report.png";

                try {
                    this.reportImage = Image.createImage(path.substring(0, path.length() - 4) + ".jpg");
                } catch (Exception e) {
                }
            }
        }

        try {
            this.okImage = Image.createImage("/menu_ok.png");
        } catch (Exception e) {
        }

        if (this.okImage == null) {
            String path = "/menu_ok.png";

            try {
                this.okImage = Image.createImage(path.substring(0, path.length() - 4) + ".jpg");
            } catch (Exception e) {
            }
        }

        try {
            this.glareOverlay = Image.createImage("/menu_glare_overlay.png");
        } catch (Exception e) {
        }

        if (this.glareOverlay == null) {
            String path = "/menu_glare_overlay.png";

            try {
                this.glareOverlay = Image.createImage(path.substring(0, path.length() - 4) + ".jpg");
            } catch (Exception e) {
            }
        }

        for (int i = 0; i < 16; ++i) {
            try {
                this.previewImages[i] = Image.createImage("/preview_" + i + ".png");
            } catch (Exception e) {
            }

            if (this.previewImages[i] == null) {
                String path = "/preview_" + i + ".png";

                try {
                    this.previewImages[i] = Image.createImage(path.substring(0, path.length() - 4) + ".jpg");
                } catch (Exception e) {
                }
            }
        }

        try {
            this.trophyImage = Image.createImage("/menu_trophy.png");
        } catch (Exception e) {
        }

        if (this.trophyImage == null) {
            String path = "/menu_trophy.png";

            try {
                this.trophyImage = Image.createImage(path.substring(0, path.length() - 4) + ".jpg");
            } catch (Exception e) {
            }
        }

        for (int i = 0; i < 3; ++i) {
            try {
                this.buttonImages[i] = Image.createImage("/menu_button_" + (i + 1) + ".png");
            } catch (Exception e) {
            }

            if (this.buttonImages[i] == null) {
                String path = "/menu_button_" + (i + 1) + ".png";

                try {
                    this.buttonImages[i] = Image.createImage(path.substring(0, path.length() - 4) + ".jpg");
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Loads the card images for one size. The back comes from an RLE file named by size and
     * cardBackIndex, and its dark version is made from the same decoded data after applyPalette
     * with the key colour. The face and dark-face strips are one file per suit, suffixed a to d.
     */
    public final void loadCardSet(int width, int height) {
        this.game.cardBackImages[0] = null;
        this.game.cardBackImages[1] = null;
        PngBuilder renderer = new PngBuilder();
        // Hint 0 makes the returned array exactly the counted byte length.
        byte[] data = this.game.loadResource("/cb" + width + "x" + height + "_" + this.cardBackIndex + ".rle", 0);
        BitReader reader = new BitReader();
        reader.setData(data);
        renderer.decode(reader, true);
        this.game.cardBackImages[0] = Image.createImage(renderer.data, 0, renderer.length);
        int[] palette = new int[1];
        palette[0] = 16711935;
        renderer.applyPalette(0, 7045, 1, palette, palette);
        this.game.cardBackImages[1] = Image.createImage(renderer.data, 0, renderer.length);

        for (int i = 0; i < 4; ++i) {
            try {
                this.cardFaceImages[i] = Image.createImage("/cf" + width + "x" + height + (char)(i + 97) + ".png");
            } catch (Exception e) {
            }

            if (this.cardFaceImages[i] == null) {
                String path = "/cf" + width + "x" + height + (char)(i + 97) + ".png";

                try {
                    this.cardFaceImages[i] = Image.createImage(path.substring(0, path.length() - 4) + ".jpg");
                } catch (Exception e) {
                }
            }

            try {
                this.cardDarkImages[i] = Image.createImage("/cf" + width + "x" + height + (char)(i + 97) + "_dark.png");
            } catch (Exception e) {
            }

            if (this.cardDarkImages[i] == null) {
                String path = "/cf" + width + "x" + height + (char)(i + 97) + "_dark.png";

                try {
                    this.cardDarkImages[i] = Image.createImage(path.substring(0, path.length() - 4) + ".jpg");
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Drops menu art; the drawing code here reloads bgImage, glareImage, litIcon, dimIcon,
     * verticalArrows and thumbsImage on demand when they are null.
     */
    public final void releaseScreenImages() {
        this.bgImage = null;
        this.glareImage = null;
        this.litIcon = null;
        this.dimIcon = null;
        this.splashImage = null;
        this.verticalArrows = null;
        this.thumbsImage = null;
    }

    /**
     * Drops every board image and clears heavyLoaded.
     */
    public final void releaseBoardImages() {
        this.cardBackImages[0] = null;
        this.cardBackImages[1] = null;

        for (int i = 0; i < 4; ++i) {
            this.cardFaceImages[i] = null;
            this.cardDarkImages[i] = null;
        }

        this.arrowImage = null;
        this.hudDigits = null;
        this.hudFrame = null;
        this.pieceImageC = null;
        this.digitSheet = null;
        this.heartIcon = null;
        this.spadeIcon = null;
        this.clubIcon = null;
        this.diamondIcon = null;
        this.heavyLoaded = false;
    }

    /**
     * Ends the current card game with the same preparation as commitState. If the saved state is
     * loaded and a started game is over, a win (score and time / 1000) or a loss goes into
     * selectedStats. The game is then saved into gameSaves and both game objects are dropped; the
     * global record is not written here.
     */
    public final void closeGame() {
        if (this.cardGame != null) {
            this.cardGame.reset();
            this.cardGame.refresh(true);
            this.cardGame.update();
            if ((this.hintMask >> this.cardGame.gameIndex & 1) != 0) {
                this.cardGame.closeMessages();
            }

            if (this.stateLoaded && this.gameInProgress && this.cardGame.gameOver) {
                if (this.cardGame.won) {
                    this.selectedStats.recordWin(this.cardGame.getScore(), this.cardGame.getTime() / 1000);
                } else {
                    this.selectedStats.recordLoss();
                }
            }

            this.cardGame.save(this.gameSaves, this.gameSaveOffset, !this.cardGame.gameOver && this.gameInProgress);
            this.cardGame = null;
        }

        this.boardScreen = null;
    }

    /**
     * Finds the first entry of group id and steps offset entries further. Example: group 5 first
     * appears at index 9, so selectStats(5, 1) picks entry 10.
     */
    public final void selectStats(int id, int offset) {
        int index;
        for (index = 0; index < 23 && this.variantStats[index].groupId != id; ++index) {
        }

        this.selectedStats = this.variantStats[index + offset];
    }

    /**
     * Reads record 1 of global.sav into settings, statistics, saves and achievement state. A
     * missing store, a missing record or a first byte other than 53 leaves the stream null, and
     * every read then yields its default, so one path serves both a stored and a fresh state.
     * stateLoaded is set in every case.
     */
    public final void loadGlobals() {
        DataInputStream stream = null;
        RecordStore store = null;

        try {
            byte[] record = (store = RecordStore.openRecordStore("global.sav", false)).getRecord(1);
            ByteArrayInputStream input = new ByteArrayInputStream(record);
            stream = new DataInputStream(input);
            // The record bytes are already in memory, so the store can close before parsing.
            store.closeRecordStore();
            if (readByteOrZero(stream) != 53) {
                try {
                    stream.close();
                } catch (Exception e) {
                }

                stream = null;
            }
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e1) {
            }
            try {
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
            } catch (Exception e1) {
                stream = null;
            }
        }

        try {
            // Several flags are stored inverted, so the default false of a fresh state reads as
            // sound active, keypad enabled, autoPlay on and mirrorLayout on.
            this.soundPlayer.setActive(!readBoolOrFalse(stream));
            this.keypadEnabled = !readBoolOrFalse(stream);
            this.introShownMask = readIntOrZero(stream);
            this.autoPlay = !readBoolOrFalse(stream);
            this.languageAction = readIntOrZero(stream);
            this.languageRow = readIntOrZero(stream);
            this.selectedGame = readShortOrZero(stream);
            this.soundOn = readBoolOrFalse(stream);

            for (int i = 0; i < 23; ++i) {
                this.variantStats[i].played = readShortOrZero(stream);
                this.variantStats[i].won = readShortOrZero(stream);
                this.variantStats[i].streak = readShortOrZero(stream);
                this.variantStats[i].bestStreak = readShortOrZero(stream);
                this.variantStats[i].totalTime = readIntOrZero(stream);

                for (int k = 0; k < 5; ++k) {
                    this.variantStats[i].records[k] = readIntOrZero(stream);
                }

                // A first record value of 0 clears that entry's statistics.
                if (this.variantStats[i].records[0] == 0) {
                    this.variantStats[i].clearStats();
                }
            }

            for (int i = 0; i < 16; ++i) {
                this.levelMinA[i] = (short)readUShortOrZero(stream);
                // These level defaults apply only with no record at all; a record that is merely
                // short reads zeros here.
                if (stream == null) {
                    this.levelMinA[i] = (short)defaultStep(0);
                }

                this.levelMinB[i] = (short)readUShortOrZero(stream);
                if (stream == null) {
                    this.levelMinB[i] = (short)defaultStep(1);
                }

                this.levelMaxA[i] = (short)readUShortOrZero(stream);
                if (stream == null) {
                    this.levelMaxA[i] = 5001;
                }

                this.levelMaxB[i] = (short)readUShortOrZero(stream);
                if (stream == null) {
                    this.levelMaxB[i] = 4001;
                }
            }

            readBytesOrZero(stream, this.gameSaves, 4727);
            readBytesOrZero(stream, this.progress, 32);

            for (int i = 0; i < 32; ++i) {
                this.achievementCounts[i] = readIntOrZero(stream);
                this.completionsTotal[i] = readIntOrZero(stream);
            }

            this.totalReward = readIntOrZero(stream);
            this.sessionReward = readIntOrZero(stream);
            this.gamesWonMask = readIntOrZero(stream);
            this.variantsWonMask = readIntOrZero(stream);

            for (int i = 0; i < 5; ++i) {
                this.scoreHigh[i] = (short)readUShortOrZero(stream);
                this.timeHigh[i] = (short)readUShortOrZero(stream);
            }

            for (int i = 0; i < 3; ++i) {
                this.scoreLow[i] = (short)readUShortOrZero(stream);
                this.timeLow[i] = (short)readUShortOrZero(stream);
            }

            for (int i = 0; i < 2; ++i) {
                for (int k = 0; k < 8; ++k) {
                    this.trophyBits[i][k] = readIntOrZero(stream);
                }
            }

            this.roundCount = readIntOrZero(stream);
            this.roundIndex = readIntOrZero(stream);
            // A stored roundCount of 0 takes both round values from the two numbers in text 0 of
            // bundle 2.
            if (this.roundCount == 0) {
                this.parseLevelNumbers();
                this.roundIndex = this.textNumbers[0];
                this.roundCount = this.textNumbers[1];
            }

            this.hintMask = readIntOrZero(stream);

            for (int i = 0; i < 17; ++i) {
                this.unlockedFlags[i] = readBoolOrFalse(stream);
            }

            this.resultNoteStage = (byte)readByteOrZero(stream);
            this.tutorialDone = readBoolOrFalse(stream);
            this.mirrorLayout = !readBoolOrFalse(stream);
        } catch (Exception e) {
        }

        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }

        this.stateLoaded = true;
    }

    /**
     * Layout must match loadGlobals field for field; any change needs the version byte 53 changed
     * too. Record 1 is written over in place, so a failed write keeps the last save and returns
     * false.
     */
    private boolean saveGlobals() {
        // The whole record is built in memory first, so the store is opened only once, at the end.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);

        try {
            stream.writeByte(53);
        } catch (Exception e) {
        }

        try {
            // These flags are inverted in the same way loadGlobals reads them.
            stream.writeBoolean(!this.soundPlayer.isActive());
            stream.writeBoolean(!this.keypadEnabled);
            stream.writeInt(this.introShownMask);
            stream.writeBoolean(!this.autoPlay);
            stream.writeInt(this.languageAction);
            stream.writeInt(this.languageRow);
            stream.writeShort(this.selectedGame);
            stream.writeBoolean(this.soundOn);

            for (int i = 0; i < 23; ++i) {
                stream.writeShort(this.variantStats[i].played);
                stream.writeShort(this.variantStats[i].won);
                stream.writeShort(this.variantStats[i].streak);
                stream.writeShort(this.variantStats[i].bestStreak);
                stream.writeInt(this.variantStats[i].totalTime);

                for (int k = 0; k < 5; ++k) {
                    stream.writeInt(this.variantStats[i].records[k]);
                }
            }

            for (int i = 0; i < 16; ++i) {
                stream.writeShort(this.levelMinA[i]);
                stream.writeShort(this.levelMinB[i]);
                stream.writeShort(this.levelMaxA[i]);
                stream.writeShort(this.levelMaxB[i]);
            }

            stream.write(this.gameSaves, 0, 4727);
            stream.write(this.progress, 0, 32);

            for (int i = 0; i < 32; ++i) {
                stream.writeInt(this.achievementCounts[i]);
                stream.writeInt(this.completionsTotal[i]);
            }

            stream.writeInt(this.totalReward);
            stream.writeInt(this.sessionReward);
            stream.writeInt(this.gamesWonMask);
            stream.writeInt(this.variantsWonMask);

            for (int i = 0; i < 5; ++i) {
                stream.writeShort(this.scoreHigh[i]);
                stream.writeShort(this.timeHigh[i]);
            }

            for (int i = 0; i < 3; ++i) {
                stream.writeShort(this.scoreLow[i]);
                stream.writeShort(this.timeLow[i]);
            }

            for (int i = 0; i < 2; ++i) {
                for (int k = 0; k < 8; ++k) {
                    stream.writeInt(this.trophyBits[i][k]);
                }
            }

            stream.writeInt(this.roundCount);
            stream.writeInt(this.roundIndex);
            stream.writeInt(this.hintMask);

            for (int i = 0; i < 17; ++i) {
                stream.writeBoolean(this.unlockedFlags[i]);
            }

            stream.writeByte(this.resultNoteStage);
            stream.writeBoolean(this.tutorialDone);
            stream.writeBoolean(!this.mirrorLayout);
        } catch (Exception e) {
        }

        boolean saved = false;
        try {
            RecordStore store = RecordStore.openRecordStore("global.sav", true);
            byte[] data = buffer.toByteArray();

            try {
                // An empty store gets its first record added, which becomes record 1, the one
                // loadGlobals reads.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
                saved = true;
            } catch (Exception e) {
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

        try {
            stream.close();
        } catch (Exception e) {
        }

        return saved;
    }

    /**
     * Loads string bundles 1 and 2 with their text variants, then parses the two round numbers
     * from bundle 2.
     */
    public final void loadStrings() {
        this.game.strings.loadBundle(1, "/huffman_data_");
        this.game.strings.loadVariant(1, 1, "/text_builtin_mktg_update_");
        this.game.strings.loadBundle(2, "/huffman_data_");
        this.game.strings.loadVariant(2, 2, "/text_builtin_store_");
        this.parseLevelNumbers();
    }

    /**
     * Header for menu commands 169 and 179: a centred reward total (169 only), a 21 px thumbnail,
     * the wrapped text for the cursor item and, for 169, a second line. Returns the height even
     * when draw is false, so callers can measure first. With a 16 px font, 169 gives 3 * 19 + 3 =
     * 60 and 179 gives 38; other commands give 0.
     */
    public final int drawHeader(boolean draw, int x, int y) {
        switch (this.game.menus.command) {
            case 169:
            case 179: {
                if (this.thumbsImage == null) {
                    try {
                        this.thumbsImage = Image.createImage("/builtin_thumbnails.png");
                    } catch (Exception e) {
                    }

                    if (this.thumbsImage == null) {
                        String path = "/builtin_thumbnails.png";

                        try {
                            this.thumbsImage = Image.createImage(path.substring(0, path.length() - 4) + ".jpg");
                        } catch (Exception e) {
                        }
                    }
                }

                if (draw) {
                    this.game.largeFont.selectClosestSlot(394758, 16777215, 0);
                    if (this.game.menus.command == 169) {
                        this.menus.tempBuffer.setLength(0);
                        this.game.strings.appendText(this.menus.tempBuffer, 0, 980);
                        this.menus.tempBuffer.append(this.totalReward);
                        int titleY = y + 3;
                        // The title is measured first and then drawn moved up by half its extra
                        // height, so a title that wraps to two lines stays centred on one line's
                        // space.
                        int titleHeight = this.layoutText(false, this.menus.tempBuffer.toString(), this.game.halfWidth, titleY, this.game.boxWidth[0], this.font.height << 1, 0, -5, 0, 0, 17, -1);
                        int centeredY = titleY + (this.font.height - titleHeight >> 1);
                        this.layoutText(true, this.menus.tempBuffer.toString(), this.game.halfWidth, centeredY, this.game.boxWidth[0], this.font.height << 1, 0, -5, 0, 0, 17, -1);
                    }

                    this.menus.tempBuffer.setLength(0);
                    this.game.strings.appendText(this.menus.tempBuffer, 2, this.menus.cursor);
                    int headerHeight;
                    if (this.game.menus.command == 179) {
                        headerHeight = 0;
                    } else {
                        headerHeight = this.font.height;
                    }

                    int iconX = x + 3;
                    int iconY = y + headerHeight + 6 + 3;
                    int textX = x + 21 + 12;
                    int textY = y + headerHeight + 6;
                    int textWidth = this.game.boxWidth[0] - 21;
                    // The text is measured in at most two lines, then drawn in paged mode within
                    // exactly that height; lineSpacing -5 packs the lines tighter.
                    int textHeight = this.layoutText(false, this.game.menus.tempBuffer.toString(), textX, textY, textWidth, this.font.height << 1, 0, -5, 0, 0, 20, -1);
                    this.drawThumbnail(this.menus.cursorScore, iconX, iconY, false);
                    this.layoutText(true, this.game.menus.tempBuffer.toString(), textX, textY, textWidth, textHeight, 0, -5, 0, 0, 20, 0);
                    if (this.game.menus.command == 169) {
                        this.menus.tempBuffer.setLength(0);
                        this.game.strings.appendText(this.menus.tempBuffer, 0, 1002);
                        this.game.strings.appendText(this.menus.tempBuffer, 2, this.menus.cursor + 2);
                        this.drawText(this.menus.tempBuffer.toString(), textX, textY + textHeight - 5, 20);
                    }
                }

                if (this.game.menus.command == 179) {
                    return this.font.height + 3 << 1;
                }

                return (this.font.height + 3) * 3 + 3;
            }
            default:
                return 0;
        }
    }

    /**
     * Fills the screen with a solid colour and centres the background image on it once the image
     * has loaded.
     */
    public final void drawMenuBackground() {
        this.setColor(11010048);
        this.fillRectRot(0, 0, this.screenWidth, this.screenHeight);
        if (this.bgImage == null) {
            try {
                this.bgImage = Image.createImage("/menu_bg.png");
            } catch (Exception e) {
            }

            if (this.bgImage == null) {
                String path = "/menu_bg.png";

                try {
                    this.bgImage = Image.createImage(path.substring(0, path.length() - 4) + ".jpg");
                } catch (Exception e) {
                }
            }
        }

        if (this.bgImage != null) {
            this.game.drawImageAt(this.bgImage, this.game.screenWidth - this.bgImage.getWidth() >> 1, this.game.screenHeight - this.bgImage.getHeight() >> 1);
        }

    }

    /**
     * Draws one carousel label (text target + 7) scrolled by slideOffset in slideDirection. While
     * shown differs from target, the label for shown is also drawn one row height away, so it
     * slides in as the old one leaves; when they agree, slideOffset is reset.
     */
    private void drawSlideOption(int shown, int target, int y, int offset, int width, int height, int shadeColor, int mainColor) {
        if (shown == target) {
            this.slideOffset = 0;
        }

        this.game.menus.tempBuffer.setLength(0);
        this.game.largeFont.selectClosestSlot(mainColor, shadeColor, 0);
        this.game.strings.appendText(this.game.menus.tempBuffer, 0, target + 7);
        this.game.layoutText(true, this.game.menus.tempBuffer.toString(), this.game.halfWidth, y, width, height, this.slideDirection * this.slideOffset - offset, 0, 0, 0, 17, 0);
        if (shown != target) {
            this.game.menus.tempBuffer.setLength(0);
            this.game.strings.appendText(this.game.menus.tempBuffer, 0, shown + 7);
            this.game.layoutText(true, this.game.menus.tempBuffer.toString(), this.game.halfWidth, y, width, height, this.slideDirection * -(height - this.slideOffset) - offset, 0, 0, 0, 17, 0);
        }

    }

    /**
     * Draws three labels: the current game centred on the button, with the previous and next games
     * one button height above and below. The slide advances elapsed / 12 px per frame, at most
     * half a button height plus 1, and once past one height slideIndex catches up with
     * selectedGame. Example: a 60 ms frame moves 5 px.
     */
    private void drawSlider(long elapsed, int width, int height, int y) {
        short current = this.selectedGame;
        int offset = height - this.font.height >> 1;
        this.drawSlideOption(current, this.slideIndex, y, offset, width, height, 7077888, 16777215);
        this.drawSlideOption((current + 16 - 1) % 16, (this.slideIndex + 16 - 1) % 16, y - height, offset, width, height, 16777215, 526344);
        this.drawSlideOption((current + 1) % 16, (this.slideIndex + 1) % 16, y + height, offset, width, height, 16777215, 526344);
        if (elapsed < 0L) {
            elapsed = 0L;
        }

        int step;
        if ((step = (int)elapsed / 12) > height / 2) {
            step = 1 + height / 2;
        }

        this.slideOffset += step;
        if (this.slideOffset > height) {
            this.slideIndex = current;
        }

    }

    /**
     * Game selection screen: the preview image at the top, a 218 by 112 frame above the soft keys,
     * a nine-slice button as wide as the content box in its middle, bobbing arrows above and
     * below, and the sliding labels. The button rect is stored for handlePointer.
     */
    private void drawCarousel(int elapsed) {
        this.game.drawImageAt(this.previewImages[this.selectedGame], this.game.screenWidth - this.previewImages[this.selectedGame].getWidth() >> 1, 0);
        if (this.verticalArrows == null) {
            try {
                this.verticalArrows = Image.createImage("/menu_v_arrows.png");
            } catch (Exception e) {
            }

            if (this.verticalArrows == null) {
                String path = "/menu_v_arrows.png";

                try {
                    this.verticalArrows = Image.createImage(path.substring(0, path.length() - 4) + ".jpg");
                } catch (Exception e) {
                }
            }
        }

        if (this.menuFrame == null) {
            try {
                this.menuFrame = Image.createImage("/menu_frame.png");
            } catch (Exception e) {
            }

            if (this.menuFrame == null) {
                String path = "/menu_frame.png";

                try {
                    this.menuFrame = Image.createImage(path.substring(0, path.length() - 4) + ".jpg");
                } catch (Exception e) {
                }
            }
        }

        int frameSize = this.menuFrame.getWidth();
        int frameX = this.game.screenWidth - 218 >> 1;
        int frameY = this.game.screenHeight - 6 - this.menus.softKeyImage.getHeight() - 112;
        if (this.menuFrame != null) {
            this.drawNineSlice(this.menuFrame, frameX, frameY, 218, 112, frameSize, frameSize, frameSize / 3, frameSize / 3);
        }

        if (this.game.litIcon == null) {
            try {
                this.game.litIcon = Image.createImage("/icon_lit.png");
            } catch (Exception e) {
            }

            if (this.game.litIcon == null) {
                String path = "/icon_lit.png";

                try {
                    this.game.litIcon = Image.createImage(path.substring(0, path.length() - 4) + ".jpg");
                } catch (Exception e) {
                }
            }
        }

        this.buttonW = this.game.boxWidth[0];
        this.buttonH = this.game.litIcon.getHeight();
        this.buttonX = this.game.screenWidth - this.buttonW >> 1;
        this.buttonY = frameY + (112 - this.buttonH >> 1);
        if (this.game.buttonImages[1] == null) {
            try {
                this.game.buttonImages[1] = Image.createImage("/menu_button_2.png");
            } catch (Exception e) {
            }

            if (this.game.buttonImages[1] == null) {
                String path = "/menu_button_2.png";

                try {
                    this.game.buttonImages[1] = Image.createImage(path.substring(0, path.length() - 4) + ".jpg");
                } catch (Exception e) {
                }
            }
        }

        this.game.drawNineSlice(this.game.buttonImages[1], this.buttonX, this.buttonY, this.buttonW, this.buttonH, this.game.buttonImages[1].getWidth(), this.game.buttonImages[1].getHeight(), this.game.buttonImages[1].getWidth() / 3, this.game.buttonImages[1].getHeight() / 3);
        this.tickCounter += elapsed;
        if (this.tickCounter > 150) {
            this.tickCounter = 0;
            // Arrows bob up and down following the sign of a sine in 60 degree steps
            int direction = this.game.sineValue((int)((long)(int)(((long)(this.arrowAngle << 14) << 14) / 2949120L) << 13 >> 14)) >> 14 < 0 ? -1 : 1;
            this.arrowOffset += direction;
            this.arrowAngle += 60;
            if (this.arrowAngle >= 360) {
                this.arrowAngle -= 360;
            }
        }

        if (this.verticalArrows != null) {
            // The arrow image holds the up arrow in its top half and the down arrow in its bottom
            // half, and the two move apart as arrowOffset grows.
            this.game.drawImageClipped(this.verticalArrows, this.game.screenWidth - this.verticalArrows.getWidth() >> 1, frameY - 3 - (this.verticalArrows.getHeight() >> 1) - this.arrowOffset, this.verticalArrows.getWidth(), this.verticalArrows.getHeight() >> 1, this.game.screenWidth - this.verticalArrows.getWidth() >> 1, frameY - 3 - (this.verticalArrows.getHeight() >> 1) - this.arrowOffset);
            this.game.drawImageClipped(this.verticalArrows, this.game.screenWidth - this.verticalArrows.getWidth() >> 1, frameY + 112 + 3 + this.arrowOffset, this.verticalArrows.getWidth(), this.verticalArrows.getHeight() >> 1, this.game.screenWidth - this.verticalArrows.getWidth() >> 1, frameY + 112 + 3 + this.arrowOffset - (this.verticalArrows.getHeight() >> 1));
        }

        this.drawSlider(elapsed, this.buttonW, this.buttonH, this.buttonY);
    }

    /**
     * Splits a content id: ids 4000 to 4999 and ids 5000 and up map to an index from 0 within
     * their range, and anything lower maps to -1. Example: 4012 gives 12 and 5003 gives 3.
     */
    public static int localIndex(int id) {
        if (id >= 4000 && id < 5000) {
            return id - 4000;
        }

        if (id >= 5000) {
            return id - 5000;
        }

        return -1;
    }

    /**
     * Reads two decimal numbers from text 0 of bundle 2, each followed by one non-digit character.
     * Example: '3,12,' gives 3 and 12.
     */
    private void parseLevelNumbers() {
        this.game.menus.tempBuffer.setLength(0);
        this.game.strings.appendText(this.game.menus.tempBuffer, 2, 0);
        int pos = 0;
        int value = 0;

        for (int i = 0; i < 2; ++i) {
            for (; this.game.menus.tempBuffer.charAt(pos) >= '0' && this.game.menus.tempBuffer.charAt(pos) <= '9'; ++pos) {
                value = value * 10 + (this.game.menus.tempBuffer.charAt(pos) - 48);
            }

            this.textNumbers[i] = value;
            ++pos;
            value = 0;
        }

    }

    /**
     * Group of a content id, matching localIndex: 4000 to 4999 is 1, 5000 and up is 0, and
     * anything else is -1.
     */
    public static int groupOf(int id) {
        if (id >= 4000 && id < 5000) {
            return 1;
        }

        if (id >= 5000) {
            return 0;
        }

        return -1;
    }

    /**
     * Thumbnails are 21 by 21 frames in one horizontal strip, and index picks the frame.
     */
    public final void drawThumbnail(int index, int x, int y, boolean selected) {
        if (this.thumbsImage == null) {
            try {
                this.thumbsImage = Image.createImage("/builtin_thumbnails.png");
            } catch (Exception e) {
            }

            if (this.thumbsImage == null) {
                String path = "/builtin_thumbnails.png";

                try {
                    this.thumbsImage = Image.createImage(path.substring(0, path.length() - 4) + ".jpg");
                } catch (Exception e) {
                }
            }
        }

        this.game.drawImageClipped(this.thumbsImage, x, y, 21, 21, x - index * 21, y);
    }

    /**
     * Reads digits from parseIndex, then steps past the one separator after them.
     */
    private int parseNextNumber(String text) {
        int value = 0;

        while (text.charAt(this.parseIndex) >= '0' && text.charAt(this.parseIndex) <= '9') {
            value = value * 10 + (text.charAt(this.parseIndex) - 48);
            ++this.parseIndex;
        }

        ++this.parseIndex;
        return value;
    }

    /**
     * Fills the 32 achievement definitions from texts 914 to 945 of bundle 0, each laid out as
     * 'reward,target,repeatable,' followed by the display text. Example: '50,3,1,Win three' sets
     * reward 50, target 3, repeatable 1 and text 'Win three'.
     */
    public final void loadAchievements() {
        for (int i = 0; i < 32; ++i) {
            this.game.menus.labelBuffer.setLength(0);
            this.game.strings.appendText(this.game.menus.labelBuffer, 0, i + 914);
            this.parseIndex = 0;
            this.rewards[i] = this.parseNextNumber(this.menus.labelBuffer.toString());
            this.targets[i] = (byte)this.parseNextNumber(this.menus.labelBuffer.toString());
            this.repeatableFlags[i] = (byte)this.parseNextNumber(this.menus.labelBuffer.toString());
            this.game.menus.tempBuffer.setLength(0);

            while (this.parseIndex < this.game.menus.labelBuffer.length()) {
                this.game.menus.tempBuffer.append(this.game.menus.labelBuffer.charAt(this.parseIndex));
                ++this.parseIndex;
            }

            this.achievementText[i] = this.game.menus.tempBuffer.toString();
        }

    }

    /**
     * Counts one step toward achievement id (914 to 945), ignoring a non-repeatable one that was
     * already completed. When progress reaches the target, the completion is counted, its reward
     * is added to the total, session and pending sums, and it is marked earned; a repeatable one
     * restarts from 0. Example: target 3 completes on the third call.
     */
    public final void registerAchievement(int id) {
        int index = id - 914;
        if (this.achievementCounts[index] > 0 && this.repeatableFlags[index] == 0) {
            return;
        }

        ++this.progress[index];
        if (this.progress[index] == this.targets[index]) {
            ++this.achievementCounts[index];
            ++this.completionsTotal[index];
            if (this.repeatableFlags[index] == 1) {
                this.progress[index] = 0;
            }

            this.totalReward += this.rewards[index];
            this.sessionReward += this.rewards[index];
            this.pendingReward += this.rewards[index];
            this.earned[index] = 1;
        }
    }

    /**
     * Lets the game check its results, counts the won bits (16 games, 23 variants), registers the
     * achievements tied to a win, to all games and to all variants, and saves everything through
     * commitState.
     */
    public final void updateAchievements() {
        if (this.cardGame != null) {
            this.cardGame.checkResults();
        }

        int levels = 0;

        for (int i = 0; i < 16; ++i) {
            if ((this.gamesWonMask & 1 << i) != 0) {
                ++levels;
            }
        }

        int games = 0;

        for (int i = 0; i < 23; ++i) {
            if ((this.variantsWonMask & 1 << i) != 0) {
                ++games;
            }
        }

        if (this.cardGame != null && this.cardGame.won) {
            this.game.registerAchievement(941);
        }

        if (levels == 16) {
            this.game.registerAchievement(942);
        }

        if (levels == 16) {
            this.game.registerAchievement(944);
        }

        if (levels == 16) {
            this.game.registerAchievement(945);
        }

        // Once all 16 games are won, the mask is cleared so the count starts over.
        if (levels == 16) {
            this.gamesWonMask = 0;
        }

        if (games == 23) {
            this.game.registerAchievement(943);
        }

        this.game.commitState();
    }

    /**
     * Tests bit index % 32 of word index / 32 in the id's group. Example: 4040 is group 1, index
     * 40, which is word 1, bit 8.
     */
    public final boolean isTrophyUnlocked(int id) {
        int index;
        if ((index = localIndex(id)) < 0 || index > 255) {
            return false;
        }

        if ((this.trophyBits[groupOf(id)][index / 32] & 1 << index % 32) != 0) {
            return true;
        }

        return false;
    }

    /**
     * The id to unlock is read as a number from text id + 4 of bundle 2, and its bit is then set;
     * ids outside both ranges are ignored.
     */
    public final void unlockTrophy(int id) {
        this.game.menus.tempBuffer.setLength(0);
        this.game.strings.appendText(this.game.menus.tempBuffer, 2, id + 4);
        int value;
        int index;
        if ((index = localIndex(value = parseStringInt(this.game.menus.tempBuffer))) >= 0 && index <= 255) {
            this.trophyBits[groupOf(value)][index / 32] |= 1 << index % 32;
        }

    }

    /**
     * Parses a decimal number with an optional leading minus; the characters are not checked to be
     * digits. Example: '-12' gives -12.
     */
    public static int parseStringInt(StringBuffer buffer) {
        int pos = 0;
        int value = 0;
        int sign = 1;
        if (buffer.charAt(0) == '-') {
            sign = -1;
            ++pos;
        }

        for (int i = pos; i < buffer.length(); ++i) {
            value = value * 10 + (buffer.charAt(pos) - 48);
            ++pos;
        }

        return sign * value;
    }

    /**
     * Whether content id key has files: for group 0, any usable card size with a matching
     * card-back RLE; for group 1, the table RLE whose number comes from parseTableId(level). Other
     * ids have none.
     */
    public final boolean hasDataFor(int key, int level) {
        int local = localIndex(key);
        int group;
        if ((group = groupOf(key)) == 0) {
            boolean found = false;

            for (int i = 0; i < 13; ++i) {
                int height = this.cardSizes[i] & 127;
                int width = this.cardSizes[i] >> 7 & 127;
                // The card sizes unpack as described at the cardSizes field, and the file tried is
                // the same card-back name that loadCardSet reads.
                if ((this.cardSizes[i] >> 18 & 16383) != 0 && this.game.imageExists("/cb" + width + "x" + height + "_" + local + ".rle")) {
                    found = true;
                    break;
                }
            }

            if (found) {
                return true;
            }

            return false;
        }

        if (group == 1) {
            int table = this.parseTableId(level);
            if (this.game.imageExists("/table_" + table + ".rle")) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Reads the leading digits of text id + 5 in bundle 2; no digits gives 0.
     */
    public final int parseTableId(int id) {
        this.game.menus.tempBuffer.setLength(0);
        this.game.strings.appendText(this.game.menus.tempBuffer, 2, id + 5);
        int value = 0;

        for (int i = 0; this.game.menus.tempBuffer.charAt(i) >= '0' && this.game.menus.tempBuffer.charAt(i) <= '9'; ++i) {
            value = value * 10 + (this.game.menus.tempBuffer.charAt(i) - 48);
        }

        return value;
    }

    /**
     * Defaults for levelMinA (1) and levelMinB (7) when no record exists.
     */
    private static int defaultStep(int which) {
        if (which == 0) {
            return 1;
        }

        return 7;
    }

    /**
     * Position of selectedStats in variantStats by identity, or 0 when it is not found.
     */
    public final int selectedStatsIndex() {
        for (int i = 0; i < 23; ++i) {
            if (this.game.variantStats[i] == this.game.selectedStats) {
                return i;
            }
        }

        return 0;
    }

    /**
     * With a zero rect and fullRedraw off, drawCellSymbol skips every cell at non-negative
     * coordinates.
     */
    public final void clearClip() {
        this.clipX = 0;
        this.clipY = 0;
        this.clipWidth = 0;
        this.clipHeight = 0;
    }

    static gs60sol4 gameOf(gs60sol4 app) {
        return app.game;
    }

    /**
     * Once a recorded pause is more than 2500 ms old, its length is added to timeOffset so time()
     * skips it. The screens get onStop(0), sound is reset and screen images are released. If the
     * app has started, the screens then get onStart(0), a frame is scheduled in 5 ms and any
     * queued screen is applied; transition is set to 4 either way.
     */
    static void checkPauseTimeout(gs60sol4 app) {
        long elapsed;
        if (app.pauseStart != 0L && (elapsed = System.currentTimeMillis() - app.pauseStart) > 2500L) {
            app.timeOffset += elapsed;
            synchronized (app) {
                if (!app.paused) {
                    app.paused = true;
                    app.game.soundPlayer.reset();
                    app.resetTimer();
                    if (app.activeScreen != null) {
                        app.activeScreen.onStop(0);
                    }

                    if (app.overlayScreen != null) {
                        app.overlayScreen.onStop(0);
                    }

                    app.releaseScreenImages();
                }
            }

            if (app.started) {
                synchronized (app) {
                    if (app.paused) {
                        app.paused = false;
                        if (app.activeScreen != null) {
                            app.activeScreen.onStart(0);
                        }

                        if (app.overlayScreen != null) {
                            app.overlayScreen.onStart(0);
                        }

                        app.scheduleFrame(5L, true);
                        app.processScreenChange(true);
                    }
                }
            }

            app.game.transition = 4;
        }

    }

    /**
     * Converts a canvas touch into logical coordinates, the inverse of fillRectRot's mapping, and
     * starts a possible tap, with touch, anchor and pointer all taking the same point. Example for
     * orientation 3 at logical height 240: canvas (40, 300) becomes logical (300, 200).
     */
    static void onPointerDown(gs60sol4 app, int x, int y) {
        int px = x;
        int py = y;
        switch (app.orientation) {
            case 1: {
                int oldX = px;
                px = app.game.screenWidth - py;
                py = oldX;
                break;
            }
            case 2:
                px = app.game.screenWidth - px;
                py = app.game.screenHeight - py;
                break;
            case 3: {
                int oldX = px;
                px = py;
                py = app.game.screenHeight - oldX;
                break;
            }
            default:
                break;
        }

        app.dragging = true;
        app.tapping = true;
        app.pointerX = px;
        app.anchorX = px;
        app.touchX = px;
        app.pointerY = py;
        app.anchorY = py;
        app.touchY = py;
        app.touchTime = app.game.time();
        app.handlePointer(0);
    }

    /**
     * Ignored unless a touch is in progress. A release that moved 14 px or more is a swipe: the
     * longer axis sets its direction, and the shorter axis does too if it is more than half as
     * long. Example: dx 40, dy 25 is the diagonal (1, 1), while dx 40, dy 15 is only horizontal.
     */
    static void onPointerUp(gs60sol4 app, int x, int y) {
        int px = x;
        int py = y;
        if (app.dragging) {
            switch (app.orientation) {
                case 1: {
                    int oldX = px;
                    px = app.game.screenWidth - py;
                    py = oldX;
                    break;
                }
                case 2:
                    px = app.game.screenWidth - px;
                    py = app.game.screenHeight - py;
                    break;
                case 3: {
                    int oldX = px;
                    px = py;
                    py = app.game.screenHeight - oldX;
                    break;
                }
                default:
                    break;
            }

            app.updatePointer(px, py);
            int dx = px - app.touchX;
            int dy = py - app.touchY;
            int absX = dx < 0 ? -dx : dx;
            int absY = dy < 0 ? -dy : dy;
            app.swipeX = 0;
            app.swipeY = 0;
            if (absX >= 14 || absY >= 14) {
                if (absX > absY) {
                    app.swipeX = dx > 0 ? 1 : -1;
                    if (absY * 100 > absX * 50) {
                        app.swipeY = dy > 0 ? 1 : -1;
                    }
                } else {
                    app.swipeY = dy > 0 ? 1 : -1;
                    if (absX * 100 > absY * 50) {
                        app.swipeX = dx > 0 ? 1 : -1;
                    }
                }
            }

            // handlePointer sees the swipe fields before dragging is cleared.
            app.handlePointer(2);
            app.dragging = false;
        }
    }

    /**
     * Moves are ignored unless a touch has started; tapping may end here through updatePointer.
     */
    static void onPointerMove(gs60sol4 app, int x, int y) {
        int px = x;
        int py = y;
        if (app.dragging) {
            switch (app.orientation) {
                case 1: {
                    int oldX = px;
                    px = app.game.screenWidth - py;
                    py = oldX;
                    break;
                }
                case 2:
                    px = app.game.screenWidth - px;
                    py = app.game.screenHeight - py;
                    break;
                case 3: {
                    int oldX = px;
                    px = py;
                    py = app.game.screenHeight - oldX;
                    break;
                }
                default:
                    break;
            }

            app.updatePointer(px, py);
            app.handlePointer(1);
        }

    }

    static void paintOn(gs60sol4 app, Screen screen) {
        app.paintScreen(screen);
    }

    static long setLastTimestamp(gs60sol4 app, long value) {
        app.lastTimestamp = value;
        return value;
    }
}
