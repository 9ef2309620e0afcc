/*
 * Runs a five-reel, nine-line slot machine on a 176x220 canvas, with a gamble ladder, three bonus
 * games and a fireworks screen. Each paint call first handles queued keys, then advances the four
 * frame timers and dispatches on screen to a draw method. Most draw methods both render and decide
 * when to move on by calling setScreen, which releases the images owned by the screen being left,
 * reads those of the next one from length-prefixed resource streams, and restarts timers 0 and 1.
 * The first paint runs drawLoading; entering screen 2 starts a thread that executes loadAssets and
 * sets ready when everything is built. keyPressed and keyReleased only record lastKey, keyAction,
 * keyState and keyPending, which paint consumes and clears at the end of the frame in which the
 * release arrived. Credits and the chosen bet and line count are restored by loadSettings and
 * written by saveSettings in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class SlotMachineCanvas extends Canvas implements Runnable, GameTables {
    /**
     * The single canvas, set in the constructor; entering screen 2 starts a thread on it, and run
     * calls loadAssets through it.
     */
    public static SlotMachineCanvas instance;
    /**
     * Set true as the very last step of loadAssets. Until then drawIntro keeps painting the menu
     * instead of calling Screens.start, and leaving screen 23 only calls Menu.show once it is
     * true.
     */
    public static boolean ready = false;
    /**
     * Progress counter: readImage adds one per image and loadAssets adds one per finished stage,
     * starting from 0.
     */
    public static int loadStep;

    /**
     * Screen id that paint dispatches on; setScreen assigns it only after it has released the old
     * screen's images and loaded the new ones. Ids 3, 8 and 22 draw nothing.
     */
    public int screen;
    /**
     * Raised by setScreen and hideNotify. drawMachine, drawSpinning and drawMainScreen then redraw
     * their static layers once and clear it, so between changes only the moving parts are painted.
     */
    private boolean repaintNeeded;

    /**
     * Two gradient strips built in loadAssets, one 176x1 and one 1x220, which drawFrame places
     * along all four edges of the bonus screens.
     */
    private Image[] cornerImages;

    /**
     * Quarter-wave lookup read at the end of loadAssets; its length is the number of angle steps
     * in a quarter turn, and wheelScale is what entries are divided by, as drawPickGame does when
     * it scales its 30-pixel swing radius.
     */
    private static int[] wheelTable;
    private static int wheelScale;

    /**
     * The mini-game HUD images in these fields are read from resource /2 on entering a bonus game
     * and released again by the fall-through chain in setScreen.
     */
    private Image hudBadge;
    private Image[] cornerIcons;
    private Image[] spinnerImages;
    private Image[] chipImages;
    private Image barImage, titleImage;
    /**
     * Animation frames of the focused button: drawButtons picks one with triangleWave, and
     * setScreen, drawMainScreen and drawDoubleChoice swap in cross-fades built by blendFrames or
     * the prebuilt frontCardImages and backCardImages.
     */
    private Image[] reelImages;
    /**
     * Symbol images indexed [style][symbol]. Style 0 is read from /0; styles 1 and 2 are vertical
     * blurs of radius 5 and 10 built in loadAssets, chosen per reel through reelStyle while
     * spinning.
     */
    private Image[][] symbolSets;
    /**
     * Reel-screen backdrop, the first entry of /0. The menu and the bonus games set it to null,
     * and setScreen(4) reads it again when it is missing.
     */
    private Image background;
    /**
     * One digit strip and three copies made by tintImage; drawValue cuts 7-pixel cells out of
     * them.
     */
    private Image digitFont, dimDigitFont, orangeDigitFont, redDigitFont;

    /**
     * Button frames indexed [image set][state]. Sets 0-3 belong to the line buttons, 5-8 to the
     * bet buttons, and 4 and 9 are the two looks of the start button; the state is the j chosen in
     * drawButtons.
     */
    private Image[][] buttonImages;

    /**
     * Off-screen copy of the reel window, drawn at (9,52). drawReelWindow refreshes it only when
     * the reels change, so most screens blit it instead of redrawing five reels.
     */
    private Image buffer = Image.createImage(160, 86);
    private Graphics bufferGraphics = buffer.getGraphics();

    /**
     * promptImage is shown on the no-win screen, idleFace and activeFace on the win result, and
     * reelBackdrop is the backdrop of the win badge.
     */
    private Image promptImage, idleFace, activeFace, reelBackdrop;
    /**
     * Digit cells 12 pixels wide, with cell 10 as the minus sign, used by drawNumber; its height
     * also sets the height of the badge capture.
     */
    private Image digitSheet;
    /**
     * Seven wheel frames drawn at (27,164), the last being the resting one, and seven payout
     * frames indexed by coinFrame / 2.
     */
    private Image[] wheelImages, coinAnim;
    private Image pointerImage;
    /**
     * The three bonus announcements that drawWinResult shows for bonusMask 256, 512 and 1024.
     */
    private Image[] symbolImages;
    private Image headerImage;
    private Image logoImage;
    private Image panelImage;
    /**
     * Card faces of the card game: 0 not chosen, 1 chosen, 2 chosen and winning.
     */
    private Image[] reelCards;
    /**
     * Strip of 15-pixel frames used for the thrown ball and the falling coins; bombImage is the
     * catch-game bomb.
     */
    private Image spinFrame;
    private Image bombImage;
    /**
     * Marks used for the steps of the gamble ladder.
     */
    private Image minusSign, plusSign;

    /**
     * Pixel arrays of the win badge: captureBlur fills blurSource, and blurBuffer writes
     * blurTarget from it on every frame; both are allocated on the first capture.
     */
    private int[] blurSource, blurTarget;

    /**
     * Choice buttons of screen 12, each with a normal and a lit frame: the left pair at x 43 is
     * collect, the right pair at x 110 is gamble.
     */
    private Image[] leftButtons, rightButtons;
    /**
     * Cross-fades of the right and left choice buttons, built on entering screen 12 and dropped on
     * leaving it.
     */
    private Image[] altWheelImages, wheelImagesAlt;
    /**
     * Cross-fades of button sets 9 and 4, used as the focused start button's animation.
     */
    private Image[] frontCardImages, backCardImages;

    /**
     * coinImage is a sheet of square frames whose size is its height, used by drawCoinFlight;
     * lampOn and lampOff are full lamp panels that are clipped per lamp.
     */
    private Image coinImage, lampOn, lampOff;
    /**
     * bannerImage lies over the fireworks, footerImage is anchored at the bottom-right corner, and
     * ornamentImage supplies the last burst shape.
     */
    private Image bannerImage, footerImage, ornamentImage;

    /**
     * Reel positions in pixels along a strip. reelPos is what is drawn, reelStart is where the
     * current spin began, and reelTarget is where it stops, always a whole multiple of
     * symbolHeight.
     */
    private int[] reelPos, reelStart, reelTarget;
    /**
     * Size of a symbol cell; symbolHeight is two pixels taller than the sharp symbol image.
     */
    private int symbolWidth, symbolHeight;
    /**
     * Length of one strip of 64 rows in pixels; reel positions wrap at this value.
     */
    private int reelLength;
    /**
     * Per reel index into symbolSets: 0 sharp, 1 light blur, 2 heavy blur.
     */
    private int[] reelStyle;
    /**
     * Per reel countdown from 5 through bounceTable after the reel has stopped.
     */
    private int[] reelHold;

    /**
     * Four timer slots, refreshed on every paint. Slot 0 restarts on each screen change; slot 1
     * also restarts then and for sub-phases such as betting steps and pick-game throws; slot 2
     * restarts on each key press and so measures idle time.
     */
    private long[] startTimes = new long[4];
    private long[] frameTimes = new long[4];
    private long[] prevFrameTimes = new long[4];
    private int[] frameCounts = new int[4];
    private int[] elapsedMs = new int[4];
    private int[] frameDeltas = new int[4];
    /**
     * Countdown used by isCollectable to tell a tap of fire from a long hold.
     */
    private int holdTimer;

    /**
     * Raw key code of the last press or release; 0 means no input this frame.
     */
    private int lastKey;
    /**
     * Action derived from lastKey: a Canvas game action such as FIRE (8), UP (1), LEFT (2), RIGHT
     * (5) or DOWN (6), or 13 for the menu soft keys.
     */
    private int keyAction;
    /**
     * 0 for no key, 1 for pressed since the last frame, 2 for still down after that frame.
     */
    private int keyState;
    /**
     * Set by keyReleased; paint clears all input at the end of the frame that sees it.
     */
    private static boolean keyPending;

    /**
     * State of nextRandom, starting at -1; reel targets and bonus values use random instead.
     */
    private static int randState = -1;
    /**
     * Seeded from the clock in loadAssets; it drives reel targets, bonus values, lamp poses and
     * the gamble.
     */
    private static Random random;

    /**
     * Fireworks particles, one int[14] each, in the layout described at spawnSplash.
     */
    private Vector particles;

    /**
     * Pixel arrays of the sharp symbols and the ornament, used by spawnSplash as burst shapes;
     * they exist only while the fireworks screen is shown.
     */
    private int[][] heightMap;

    /**
     * Offsets added to a stopped reel's target while reelHold counts down from 5, giving 3, 0, -1,
     * -2, -1 and then 0: a small overshoot that settles.
     */
    private static final int[] bounceTable = {0, -1, -2, -1, 0, 3};
    /**
     * Read while bounceIndex counts down from 5 after a coin catch or a chip hit: 2, 3, 2, 1, 1, 0
     * pixels.
     */
    private static final int[] bounceOffsets = {0, 1, 1, 2, 3, 2};
    /**
     * Read with the negated bounceIndex, which counts up from -7 after a bomb: 3, 5, 7, 6, 4, 2,
     * 1, 0 pixels.
     */
    private static final int[] hopOffsets = {0, 1, 2, 4, 6, 7, 5, 3};
    /**
     * Each row is one chip layout of x,y pairs, holding 5 to 7 chips, from which initPickScreen
     * picks one at random.
     */
    private static int[][] pickPositions = {
        {90, 166, 144, 190, 32, 190, 144, 142, 32, 142},
        {90, 162, 144, 142, 32, 142, 126, 190, 54, 190, 90, 120},
        {111, 190, 67, 190, 111, 120, 67, 120, 139, 155, 37, 155},
        {22, 155, 66, 120, 66, 155, 110, 155, 110, 190, 154, 155},
        {34, 188, 44, 143, 90, 190, 90, 120, 134, 165, 139, 125},
        {30, 190, 148, 190, 112, 120, 66, 120, 48, 155, 130, 155, 92, 180}
    };

    /**
     * Coin scripts for drawCoinFlight: the first triple is the coin's x, y and start frame, and
     * every later triple is a sparkle offset dx, dy and the frame (0-79) on which it flashes.
     */
    private static final int[][] scrollLayers = {
        {34, 41, 3, -13, 0, 1, -7, -10, 2, 7, -7, 3, 6, 2, 4, -7, -10, 5, 6, 2, 7, 7, -7, 8, -7, -10, 9, -13, 0, 10},
        {126, 38, -1, 0, 0, 3, -12, -3, 4, 6, 4, 5, -16, 6, 6, -5, -10, 7, -7, -7, 11, 5, -1, 12, -6, 6, 13, -16, -6, 14, -5, -13, 15}
    };

    /**
     * Rows hidden from the top of the time bar: 0 is a full bar, the bar's height an empty one.
     */
    private int barFill;
    /**
     * Index in targets of the chip just hit.
     */
    private int selectedIndex;
    /**
     * Catch-game handicap from 0 to 50; coins add 1 and bombs 40, and it weakens steering while
     * reducing friction.
     */
    private int pressure;
    private int velocity;
    /**
     * Catcher offset from the centre in 1/10000 pixel, clamped to the reachable range.
     */
    private int position;
    /**
     * Chosen card, 0 to 2, in the card game.
     */
    private int selectedCol;
    /**
     * Bonus bit found by evaluateSpin: 256, 512 or 1024 open the card, pick and catch games; 0
     * means no bonus.
     */
    private int bonusMask;
    /**
     * Positive values count down through bounceOffsets and negative ones count up through
     * hopOffsets; 0 means no animation.
     */
    private int bounceIndex;
    /**
     * Payout animation step in drawSlotHud; 0 is idle, and odd steps move money into credits.
     */
    private int coinFrame;
    /**
     * Chips of the pick game, each an int[3] of x, y and value.
     */
    private Vector targets = new Vector();
    /**
     * Position and velocity of the thrown ball, kept multiplied by wheelScale.
     */
    private int[] flightPos = new int[2];
    private int[] flightVel = new int[2];
    /**
     * Pick game phase: 0 the ball swings, 1 the ball flies, 2 a chip was hit.
     */
    private int phase;
    /**
     * Mirrors the swing so that alternate throws start from the other side; toggled after each
     * throw.
     */
    private boolean reversed;
    /**
     * Catch-game items, each a long[4]: 1 for a bomb or 0 for a coin, x, spawn time in ms, and y
     * on the previous frame.
     */
    private Vector fallingItems = new Vector();

    /**
     * Number of active paylines for lineIndex 1 to 4: 1, 3, 5 or 9. Index 0 holds 0, and the
     * callers promote a lineIndex of 0 to 1.
     */
    private static final int[] betSteps = {0, 1, 3, 5, 9};
    /**
     * Bet multiplier for betIndex 1 to 4: 1, 2, 3 or 5. The stake is levelSteps[betIndex] *
     * betSteps[lineIndex].
     */
    private static final int[] levelSteps = {0, 1, 2, 3, 5};

    /**
     * Row offset of each of the five reels for the nine paylines, in the same order as trackPaths;
     * +1 is the row above the centre.
     */
    private static final int[][] patternDeltas = {
        {0, 0, 0, 0, 0},
        {1, 1, 1, 1, 1},
        {-1, -1, -1, -1, -1},
        {-1, -1, 0, 1, 1},
        {1, 1, 0, -1, -1},
        {1, 0, 0, 0, 1},
        {1, 0, -1, 0, 1},
        {-1, 0, 1, 0, -1},
        {-1, 0, 0, 0, -1}
    };

    /**
     * Columns 0-4 are masks that must share a bit with each reel's symbol mask, and column 5 is
     * the payout; 65535 accepts any symbol. Longer runs come before shorter ones, so the first
     * matching row gives the best payout for that symbol, e.g. five symbol-6 or symbol-7 cells led
     * by symbol 6 pay 20.
     */
    private static final int[][] payTable = {
        {1, 129, 129, 129, 129, 20},
        {1, 129, 129, 129, 65535, 15},
        {1, 129, 129, 65535, 65535, 5},
        {1, 129, 65535, 65535, 65535, 3},
        {2, 130, 130, 130, 130, 30},
        {2, 130, 130, 130, 65535, 20},
        {2, 130, 130, 65535, 65535, 10},
        {4, 132, 132, 132, 132, 50},
        {4, 132, 132, 132, 65535, 30},
        {4, 132, 132, 65535, 65535, 15},
        {8, 136, 136, 136, 136, 300},
        {8, 136, 136, 136, 65535, 100},
        {8, 136, 136, 65535, 65535, 25},
        {16, 144, 144, 144, 144, 3000},
        {16, 144, 144, 144, 65535, 500},
        {16, 144, 144, 65535, 65535, 100},
        {32, 160, 160, 160, 160, 5000},
        {32, 160, 160, 160, 65535, 1000},
        {32, 160, 160, 65535, 65535, 200},
        {64, 64, 64, 64, 64, 50000},
        {64, 64, 64, 64, 65535, 10000},
        {64, 64, 64, 65535, 65535, 5000}
    };

    /**
     * Bit of each symbol index 0 to 10: symbol 0 has 64, symbol 6 has 1, symbol 7 has 128, and
     * symbols 8, 9 and 10 carry the bonus bits 256, 512 and 1024.
     */
    private static final int[] symbolMasks = {64, 32, 16, 8, 4, 2, 1, 128, 256, 512, 1024};

    /**
     * Five strips of 64 symbol indices. Only reel 2 contains the bonus symbols 8, 9 and 10, and
     * reels 1 to 4 each contain symbol 7.
     */
    private static final int[][] reelStrips = {
        {6, 4, 6, 5, 6, 6, 3, 6, 6, 5, 6, 2, 6, 6, 5, 4, 3, 4, 6, 5, 6, 6, 5, 6, 4, 5, 6, 5, 6, 5, 0, 4, 6, 5, 6, 6, 5, 1, 4, 6, 5, 6, 5, 1, 6, 3, 6, 5, 3, 6, 4, 2, 6, 3, 5, 2, 6, 4, 5, 6, 3, 6, 4, 6},
        {6, 7, 4, 6, 6, 2, 6, 6, 1, 4, 6, 5, 6, 5, 3, 6, 4, 6, 6, 2, 6, 5, 6, 3, 6, 4, 5, 6, 1, 5, 4, 6, 4, 5, 6, 5, 5, 4, 6, 5, 6, 5, 4, 5, 6, 5, 6, 5, 3, 6, 5, 6, 3, 0, 6, 3, 6, 5, 6, 3, 6, 4, 2, 6},
        {5, 6, 6, 8, 6, 4, 5, 6, 2, 0, 6, 5, 3, 4, 5, 6, 9, 6, 5, 6, 8, 6, 5, 3, 4, 6, 4, 3, 4, 6, 9, 5, 5, 6, 8, 6, 6, 2, 6, 5, 1, 4, 6, 5, 7, 6, 5, 2, 4, 6, 5, 3, 6, 1, 3, 6, 5, 6, 3, 6, 4, 6, 10, 6},
        {1, 6, 5, 3, 5, 6, 5, 6, 2, 5, 6, 4, 6, 6, 4, 5, 6, 2, 6, 5, 6, 3, 6, 4, 6, 4, 5, 6, 4, 5, 6, 5, 3, 6, 0, 6, 5, 1, 5, 6, 5, 6, 4, 6, 3, 6, 7, 6, 6, 3, 6, 3, 6, 4, 5, 4, 6, 6, 2, 6, 4, 5, 6, 5},
        {5, 6, 6, 5, 6, 4, 2, 5, 3, 6, 5, 6, 4, 6, 5, 6, 3, 6, 5, 3, 6, 5, 6, 5, 6, 6, 4, 6, 7, 4, 6, 5, 3, 6, 4, 6, 5, 6, 1, 2, 4, 6, 6, 3, 6, 3, 6, 4, 5, 6, 5, 6, 1, 6, 4, 6, 5, 4, 2, 5, 6, 0, 6, 5}
    };

    /**
     * Chosen bet level 1 to 4, an index into levelSteps; betLocked marks it as confirmed for this
     * round.
     */
    private int betIndex;
    private boolean betLocked;
    /**
     * Chosen line count 1 to 4, an index into betSteps; linesLocked marks it as confirmed.
     */
    private int lineIndex;
    private boolean linesLocked;
    /**
     * Part of the stake not yet taken from credits while the betting screen runs.
     */
    private int pendingWin;
    /**
     * Current win; it is banked into credits by drawSlotHud or when the main screen is left, or
     * lost on the no-win screen.
     */
    private int winnings;
    /**
     * Lamp animation used on screens 9, 11 and 20, either 1 or 5.
     */
    private int animIndex;
    /**
     * Lamp animation for the other screens, chosen by randomizePose.
     */
    private int spinnerPose;
    /**
     * Number of spins during which reel 2 may not stop showing a bonus; set to 10 after a bonus
     * and counted down on each entry to the betting screen.
     */
    private int cooldown;
    /**
     * One state per lamp: 1 lit, 2 unlit image, other values draw nothing.
     */
    private int[] lampStates;
    /**
     * On screen 12, true while gamble is chosen and false for collect.
     */
    private boolean doubleMode;
    /**
     * arrowDir flips its sign as it counts, and its sign at the fire press decides the gamble;
     * arrowCount is the number of gamble steps won.
     */
    private int arrowDir;
    private int arrowCount;
    /**
     * Player balance, static and public; stakes are deducted from it and payouts added to it.
     */
    public static int credits;
    /**
     * Stake of one spin, levelSteps[betIndex] * betSteps[lineIndex], shown in the two-digit field.
     */
    private int currentBet;
    private String errorMessage;

    /**
     * Focused button: 0-3 line count, 4 start, 5-8 bet level.
     */
    private int cursor;

    /**
     * Row the start button leads back to when left or right passes through it; set by up and down.
     */
    private boolean inLeftColumn = true;
    /**
     * Payout of each payline from the last evaluation, before the bet multiplier.
     */
    private int[] lineWins;

    /**
     * Top-left screen positions of the nine buttons, indexed like cursor.
     */
    private int[][] cursorPositions = {
        {55, 145}, {73, 145}, {92, 145}, {109, 145}, {127, 146},
        {47, 160}, {70, 160}, {92, 160}, {111, 160}
    };

    /**
     * LED patterns for drawLedMask, each made of three rows of five bits at bit offsets 0, 8 and
     * 16; index 20 is shown whenever no line button is focused.
     */
    private static final int[] digitMasks = {
        0, 1, 3, 7, 15, 31, 256, 768, 1792, 3840, 7936, 65536, 196608, 458752, 983040, 2031616,
        1, 3, 1027, 525315, 1573891, 16, 24, 1048, 132120, 197656, 1, 513, 262657, 264705, 264721,
        1048576, 1050624, 1050628, 1051140, 1116676, 1, 513, 1537, 3585, 1052161, 16, 2064, 3088, 3600, 69136
    };

    /**
     * Vertices of each payline in screen coordinates, for drawPayline.
     */
    private static final int[][][] trackPaths = {
        {{12, 95}, {142, 95}},
        {{12, 66}, {142, 66}},
        {{12, 125}, {142, 125}},
        {{12, 132}, {41, 132}, {113, 60}, {142, 60}},
        {{12, 60}, {41, 60}, {113, 132}, {142, 132}},
        {{12, 72}, {28, 72}, {56, 100}, {98, 100}, {126, 72}, {142, 72}},
        {{12, 78}, {31, 78}, {76, 123}, {78, 123}, {123, 78}, {142, 78}},
        {{12, 114}, {31, 114}, {77, 68}, {123, 114}, {142, 114}},
        {{12, 120}, {28, 120}, {58, 90}, {96, 90}, {126, 120}, {142, 120}}
    };

    /**
     * Screen 1 makes the first paint run drawLoading; the canvas itself is also the loader
     * thread's Runnable.
     */
    public SlotMachineCanvas() {
        instance = this;
        screen = 1;
        setFullScreenMode(true);
    }

    // The loaded table holds one quarter wave; the other quarters are mirrored from it.
    private static int wheelSin(int a) {
        // Negative angles are first shifted by whole turns (four table lengths). With a table of
        // length 8, a = 11 lies in quarter 1 at remainder 3 and returns -wheelTable[4]; a = -5
        // becomes 27, quarter 3, remainder 3, and returns wheelTable[4].
        while (a < 0) {
            a += wheelTable.length << 2;
        }

        switch ((a / wheelTable.length) % 4) {
        case 0:
            return wheelTable[a % wheelTable.length];

        case 1:
            return -wheelTable[wheelTable.length - 1 - a % wheelTable.length];

        case 2:
            return -wheelTable[a % wheelTable.length];

        case 3:
            return wheelTable[wheelTable.length - 1 - a % wheelTable.length];

        default:
            return 0;
        }
    }

    private static int wheelCos(int a) {
        // Same quarter split as wheelSin, but the mirrored index is used in quarters 0 and 2: with
        // length 8, a = 2 returns wheelTable[5] and a = 10 returns wheelTable[2].
        while (a < 0) {
            a += wheelTable.length << 2;
        }

        switch ((a / wheelTable.length) % 4) {
        case 0:
            return wheelTable[wheelTable.length - 1 - a % wheelTable.length];

        case 1:
            return wheelTable[a % wheelTable.length];

        case 2:
            return -wheelTable[wheelTable.length - 1 - a % wheelTable.length];

        case 3:
            return -wheelTable[a % wheelTable.length];

        default:
            return 0;
        }
    }

    private void resetTimers(int t) {
        // A negative slot resets all four timers; otherwise only the given slot restarts, so its
        // elapsedMs counts from now.
        long time = System.currentTimeMillis();

        if (t < 0) {
            for (int j = 4; j-- > 0;) {
                startTimes[j] = frameTimes[j] = prevFrameTimes[j] = time;
                frameDeltas[j] = elapsedMs[j] = frameCounts[j] = 0;
            }
        } else {
            startTimes[t] = frameTimes[t] = prevFrameTimes[t] = time;
            frameDeltas[t] = elapsedMs[t] = frameCounts[t] = 0;
        }
    }

    private void updateFrameTimers() {
        // Called once per paint before drawing, so every draw method sees frameDeltas as the
        // milliseconds since the previous paint and elapsedMs as the time since that slot's reset;
        // frameCounts[0] numbers frames for the lamp and shimmer animations.
        long time = System.currentTimeMillis();

        for (int j = 4; j-- > 0;) {
            ++frameCounts[j];
            prevFrameTimes[j] = frameTimes[j];
            frameTimes[j] = time;
            elapsedMs[j] = (int) (frameTimes[j] - startTimes[j]);
            frameDeltas[j] = (int) (frameTimes[j] - prevFrameTimes[j]);
        }
    }

    public final void fail(String s) {
        // Ends the application through App.exit; the message is not shown.
        App.exit();
    }

    // Simple multiplicative congruential generator.
    public static final int nextRandom() {
        // Each call multiplies the state by 125, keeps the remainder by 2796203, and returns its
        // absolute value minus one. From the initial state -1 the first two results are 124 and
        // 15624.
        return Math.abs((randState = (randState * 125) % 2796203)) - 1;
    }

    public final void paint(Graphics g) {
        // Keys are handled before the timers advance and before drawing, so a press recorded since
        // the last frame reaches this frame's draw method with keyState 1.
        handleInput();
        updateFrameTimers();

        try {
            switch (screen) {
            case 1:
                drawLoading(g);
                break;

            case 2:
                drawIntro(g);
                break;

            case 4:
                drawMainScreen(g);
                break;

            case 5:
                drawSpinning(g);
                break;

            case 6:
                drawBetting(g);
                break;

            case 7:
                g.setColor(0xffffff);
                g.fillRect(0, 0, 176, 220);
                g.setColor(0);
                g.drawString("Error: " + errorMessage, 0, 0, 20);
                break;

            case 9:
                drawWinLines(g);
                break;

            case 10:
                drawNoWin(g);
                break;

            case 11:
                drawWinResult(g);
                break;

            case 12:
                drawDoubleChoice(g);
                break;

            case 13:
                drawGamble(g);
                break;

            case 14:
                drawCardGame(g);
                break;

            case 15:
                drawCardResult(g);
                break;

            case 16:
                drawPickGame(g);
                break;

            case 17:
                drawPickResult(g);
                break;

            case 18:
                drawCatchGame(g);
                break;

            case 19:
                drawCatchResult(g);
                break;

            case 20:
                drawGambleLimit(g);
                break;

            case 21:
                GameScreen.paint(g);
                break;

            case 23:
                Menu.paint(g);
                break;

            case 24:
                drawParticles(g);
                break;

            case 3:
            case 8:
            case 22:
            default:
                break;
            } // switch

            // A press stays at keyState 1 for exactly one painted frame and then reads as held; a
            // release seen in this frame clears all input only after the draw method had the
            // chance to react to it.
            if (keyState == 1) keyState = 2;
            if (keyPending) resetInput();
            App.wakeUp();
        } catch (Exception exception) {
            // Any exception from a draw method ends the application through fail.
            exception.printStackTrace();
            fail(exception.getMessage());
        }

    }

    private void drawLoading(Graphics g) {
        try {
            // Defaults from resetGame come first so that loadSettings can overwrite them with
            // saved values; without a record the defaults stay. Nothing is drawn to g here.
            resetGame();
            loadSettings();
            Screens.buildTitle();
        } catch (Exception ignored) {
            App.exit();
        }
    }

    private void drawIntro(Graphics g) {

        // The loader thread runs in parallel, and the menu keeps painting until it sets ready;
        // Screens.start takes over after that.
        if (!ready) Menu.paint(g);
        else Screens.start();
    }

    // Particle layout: 0-2 position, 3-5 velocity, 6-8 target velocity, 9 inertia,
    // 10 drag, 11 life, 12 kind (0 = rocket, 1 = spark), 13 colour.
    private void spawnSplash(int[] p) {
        // Picks one heightMap array at random and treats it as a 26x26 picture: every pixel with
        // alpha above 96 becomes a spark at the rocket's position with that pixel's RGB, so the
        // burst takes the picture's shape. Values are fixed point with 10 fractional bits.
        int k = (Math.abs(random.nextInt())) % heightMap.length;
        int chX = (nextRandom() % 10) - 5;
        int chY = (nextRandom() % 10) - 5;
        int chZ = (nextRandom() % 2) + 1;

        for (int i = 26; i-- > 0;) {
            for (int j = 26; j-- > 0;) {
                if (((heightMap[k][i * 26 + j] >> 24) & 255) > 96) {
                    int[] np = new int[14];

                    np[0] = p[0];
                    np[1] = p[1];
                    np[2] = p[2];

                    np[12] = 1;
                    np[9] = 3000;
                    np[13] = heightMap[k][i * 26 + j] & 16777215;
                    // Velocity grows by 9 units per pixel of distance from the picture centre, so
                    // the shape expands. The depth term adds a random tilt chX/chY and a bowl
                    // chZ*(dx²+dy²)/4; a corner pixel with dx = dy = -13 and chZ = 2 gets 169 from
                    // the bowl.
                    int dx = j - 13;
                    int dy = i - 13;

                    int a = ((dx * 9) << 10);
                    int b = ((dy * 9) << 10);
                    int c = (dy * chY + dx * chX + (dy * dy + dx * dx) * chZ / 4) << 10;

                    np[3] = p[3] + a;
                    np[4] = p[4] + b;
                    np[5] = p[5] + c;
                    // The downward target of 30 with drag 5 makes the vertical speed settle at 6
                    // per second while the other axes decay toward zero; each spark lives 5000 ms.
                    np[7] = 30 << 10;
                    np[10] = 5;
                    np[11] = 5000;
                    particles.addElement(np);
                }
            }
        }

    }

    private void addParticle() {
        int[] p = new int[14];

        // Launches a red rocket (kind 0) from x around 58 to 145, y 146 and depth 120. Its x
        // velocity leans toward the centre: i = 0 gives +22 and i = 87 gives -21. It starts upward
        // at about 99 to 112, and its large inertia of 100000 makes the downward target act
        // slowly.
        int i = nextRandom() % 88;
        p[0] = (58 + i) << 10;
        p[1] = 146 << 10;
        p[2] = 120 << 10;

        p[12] = 0;
        p[9] = 100000;
        p[13] = 0xff0000;

        p[3] = (-i / 2 + 22) << 10;
        p[4] = (-99 - nextRandom() % 220 / 16) << 10;
        p[5] = (nextRandom() % 11 - 22) << 10;

        p[7] = 5120000;
        p[10] = 10;
        p[11] = 5000;

        particles.addElement(p);
    }

    private void drawParticles(Graphics g) {
        MidiPlayer.play(0);

        // One frame's duration in milliseconds is the time step of the whole simulation.
        int dt = frameDeltas[0];

        // Ends as the largest remaining life of any particle this frame and decides whether a new
        // rocket is due.
        int life = 0;

        g.setColor(0);
        g.fillRect(0, 0, 176, 220);

        for (int i = 0; i < particles.size(); i++) {
            int[] p = (int[]) particles.elementAt(i);

            // A rocket bursts once its vertical velocity turns positive, meaning downward on
            // screen, and is replaced by the sparks of spawnSplash; the index steps back after
            // each removal so that the next element is not skipped.
            if (p[4] > 0 && p[12] == 0) {
                spawnSplash(p);
                particles.removeElementAt(i--);
                continue;
            }

            if (p[11] < 0) {
                particles.removeElementAt(i--);
                continue;
            }

            if (p[11] > life) life = p[11];

            p[11] -= dt;
            // Each velocity component moves toward its target while being damped, v += (target -
            // v*drag)*dt/inertia, which settles at target/drag. Positions then advance by
            // v*dt/1000, so velocities are per second.
            p[3] += (p[6] - p[3] * p[10]) * dt / p[9];
            p[4] += (p[7] - p[4] * p[10]) * dt / p[9];
            p[5] += (p[8] - p[5] * p[10]) * dt / p[9];

            p[0] += ((p[3] * dt)) / 1000;
            p[1] += ((p[4] * dt)) / 1000;
            p[2] += ((p[5] * dt)) / 1000;

            if (!drawParticle(g, p)) particles.removeElementAt(i--);
        }

        // When no particle has 2000 ms of life left, a new rocket is launched, so a firework is
        // usually in the air.
        if (life < 2000) addParticle();
        if (particles.size() < 1 && nextRandom() % 20 == 0) addParticle();

        g.drawImage(bannerImage, 0, 0, 20);

        // A fresh key press leaves the display through GameScreen.reset.
        if (keyState == 1) GameScreen.reset();
    }

    private boolean drawParticle(Graphics g, int[] p) {
        // Projects the point with the view centred at (88,110): screen x = (x - 88)*100/z + 88,
        // where 90112 and 112640 are 88 and 110 shifted by 10 bits. For x = 100 and z = 120 this
        // gives 98.
        int size = p[2] >> 10;
        // Brightness is 512 times the remaining life over the squared depth in pixels, so old and
        // distant sparks fade; negative life makes it negative and the particle is dropped.
        int alpha = (512 * p[11]) / (size * size);
        if (alpha < 0) return false;
        if (alpha > 255) alpha = 255;

        int k = (p[0] - 90112) * 100 / p[2] + 88;
        int m = (p[1] - 112640) * 100 / p[2] + 110;

        // Points left or right of the screen or below it count as gone; points above the top are
        // kept because they may fall back into view.
        if (k < 0 || k > 176 || m > 220) return false;

        int result = 0;

        int color = p[13];

        // Scales red, green and blue by alpha/255 one channel at a time and puts them back
        // together; the inner loop runs once.
        for (int i = 24; (i -= 8) >= 0;) {
            int c = (color >> i) & 255;
            for (int j = 1; j-- > 0;)
                c = c * alpha / 255;

            if (c < 0) c = 0;

            result += (c & 255) << i;
        }

        g.setColor(result);
        // Two overlapping bars draw a small plus shape centred on the point.
        g.fillRect(k, m - 1, 1, 3);
        g.fillRect(k - 1, m, 3, 1);

        return true;
    }

    public final void setScreen(int iScreen) {
        // Marks the static layers for redraw and drops the key state, so the key that caused the
        // change does not act again on the new screen.
        repaintNeeded = true;
        resetInput();

        switch (screen) {
        case 4:
            // Winnings still counting up on the main screen are banked at once when it is left.
            credits += winnings;
            winnings = 0;
            coinFrame = 0;
            break;

        case 12:
            altWheelImages = null;
            wheelImagesAlt = null;
            break;

        // The bonus cases fall through: a game keeps its images when it hands over to its own
        // result screen (14 to 15, 16 to 17, 18 to 19). Otherwise, and when a result screen is
        // left, the chain frees everything from that case down, ending with the shared HUD images
        // read by initFreeScreen, initPickScreen and initSpinScreen.
        case 14:
            if (iScreen == 15) break;

        case 16:
            if (iScreen == 17) break;

        case 18:
            if (iScreen == 19) break;

        case 15:
            reelCards = null;
            panelImage = null;

        case 17:
            chipImages = null;

        case 19:
            spinnerImages = null;
            spinFrame = null;
            bombImage = null;
            logoImage = null;
            titleImage = null;
            cornerIcons = null;
            hudBadge = null;
            barImage = null;
            headerImage = null;
            break;

        case 21:
            GameScreen.unload();
            break;

        case 23:
            // Leaving the menu for another screen calls Menu.show(null, 1) once loading has
            // finished and frees the Screens resources; reselecting the menu skips this.
            if (iScreen != screen) {
                if (ready) Menu.show(null, 1);
                Screens.releaseResources();
            }
            break;

        case 24:
            heightMap = null;
            bannerImage = null;
            break;

        case 1:
        case 2:
        case 3:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 13:
        case 20:
        case 22:
        default:
            break;
        }

        // Collecting garbage between releasing and loading lowers peak memory, since the images of
        // two screens would otherwise coexist.
        Runtime.getRuntime().gc();
        Thread.yield();

        // Clearing holdTimer keeps a fire key still held from the previous screen from counting as
        // a long press in isCollectable.
        holdTimer = 0;

        switch (iScreen) {
        case 24:
            try {
                // The fireworks read their banner as entry 20 of /2, then copy the pixels of the
                // eleven sharp symbols and the ornament into heightMap as burst shapes.
                DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/2"));
                skipEntries(dis, 20);
                bannerImage = readImage(dis);
                dis.close();
            } catch (Exception ignored) {
            }

            heightMap = new int[symbolSets[0].length + 1][];

            for (int i = heightMap.length - 1; i-- > 0;) {
                heightMap[i] = new int[symbolSets[0][i].getWidth() * symbolSets[0][i].getHeight()];
                symbolSets[0][i].getRGB(heightMap[i], 0, symbolSets[0][i].getWidth(), 0, 0, symbolSets[0][i]
                        .getWidth(), symbolSets[0][i].getHeight());
            }

            heightMap[heightMap.length - 1] = new int[ornamentImage.getWidth() * ornamentImage.getHeight()];
            ornamentImage.getRGB(heightMap[heightMap.length - 1], 0, ornamentImage.getWidth(), 0, 0, ornamentImage
                    .getWidth(), ornamentImage.getHeight());

            // The display restarts with a single rocket.
            particles.removeAllElements();
            addParticle();
            break;

        case 2:
            new Thread(instance).start();
            break;

        case 4:
            Screens.started = true;

            // The main screen shows stopped, sharp reels at their last targets and unlocks bet and
            // line choice.
            for (int i = 5; i-- > 0;) {
                reelStyle[i] = 0;
                reelPos[i] = reelTarget[i];
            }

            betLocked = false;
            linesLocked = false;

            // The backdrop is read again only if the menu or a bonus game released it.
            if (background == null) {
                try {
                    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/0"));
                    background = readImage(dis);

                    dis.close();
                } catch (Exception ignored) {
                }
            }

            MidiPlayer.stop();

            randomizePose();

            // Rebuilds the focused button's animation, using the start-button fade when the cursor
            // is on the start button.
            if (cursor == 4) reelImages = frontCardImages;
            else reelImages = blendFrames(buttonImages[cursor][1], buttonImages[cursor][3], 2);
            break;

        case 5:
            randomizePose();
            MidiPlayer.play(9);
            break;

        case 6:
            // Each spin counts the bonus cooldown down by one, and the whole stake is queued in
            // pendingWin for drawBetting to deduct.
            if (cooldown > 0) --cooldown;
            reelImages = backCardImages;
            pendingWin = currentBet;
            break;

        case 7:
            App.exit();

            break;

        case 9:
            // Lamp animation 1 or 5 at even odds.
            if ((Math.abs(random.nextInt())) % 2 == 0) animIndex = 1;
            else animIndex = 5;
            break;

        case 10:
            randomizePose();

            reelImages = backCardImages;
            // A lost spin clears the winnings.
            winnings = 0;
            MidiPlayer.play(3);
            break;

        case 11:
            if ((Math.abs(random.nextInt())) % 2 == 0) animIndex = 1;
            else animIndex = 5;
            reelImages = backCardImages;
            break;

        case 12:
            randomizePose();

            // Gamble is preselected; both choice buttons get cross-fade frames, and the win badge
            // is captured with the current winnings.
            doubleMode = true;
            altWheelImages = blendFrames(rightButtons[0], rightButtons[1], 2);
            wheelImagesAlt = blendFrames(leftButtons[0], leftButtons[1], 2);
            reelImages = frontCardImages;
            captureBlur(winnings);
            break;

        case 13:
            randomizePose();
            // Starts at the remainder of a random int by 2, that is -1, 0 or 1; drawGamble keeps
            // it moving from there.
            arrowDir = (random.nextInt()) % 2;
            MidiPlayer.play(14);
            reelImages = backCardImages;
            break;

        case 14:
            initFreeScreen();
            break;

        case 15:
            // Result screens play one of two sounds depending on whether the game paid anything,
            // and capture the badge with the amount.
            if (winnings > 0) MidiPlayer.play(13);
            else MidiPlayer.play(3);
            captureBlur(winnings);
            break;

        case 16:
            initPickScreen();
            break;

        case 17:
            if (winnings > 0) MidiPlayer.play(13);
            else MidiPlayer.play(3);
            captureBlur(winnings);
            break;

        case 18:
            initSpinScreen();
            break;

        case 19:
            if (winnings > 0) MidiPlayer.play(13);
            else MidiPlayer.play(3);
            captureBlur(winnings);
            break;

        case 20:
            captureBlur(winnings);
            if ((Math.abs(random.nextInt())) % 2 == 0) animIndex = 1;
            else animIndex = 5;
            break;

        case 1:
        case 3:
        case 8:
        case 21:
        case 22:
        default:
            break;
        } // switch

        // The new id takes effect only after loading. Timers 0 and 1 restart, so each screen's
        // elapsedMs[0] counts from its own entry, while the idle timer in slot 2 keeps running.
        screen = iScreen;
        Runtime.getRuntime().gc();
        Thread.yield();

        resetTimers(0);
        resetTimers(1);

        Runtime.getRuntime().gc();
    }

    public final static void skipEntries(DataInputStream dis, int l) throws IOException {
        // Resource files are sequences of entries, each an unsigned 16-bit length followed by that
        // many bytes; this skips l whole entries, which is how callers reach an image by its
        // position.
        while (l-- > 0) {
            int k = dis.readUnsignedShort();
            dis.skipBytes(k);
        }
    }

    private void initSpinScreen()
    {
        // Catch game setup. Entries of /2 are read by position: 0 logo, 1 title, 2-3 corner icons,
        // 4 badge and 5 bar are shared by all three games, and this game then takes the header at
        // 8, catcher sprites at 13-15, the coin strip at 18 and the bomb at 19. A read error is
        // swallowed and leaves the affected images null.
        background = null;

        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/2"));

            logoImage = readImage(dis);
            titleImage = readImage(dis);
            cornerIcons = readImages(dis, 2);
            hudBadge = readImage(dis);
            barImage = readImage(dis);

            skipEntries(dis, 2);

            headerImage = readImage(dis);

            skipEntries(dis, 4);

            spinnerImages = readImages(dis, 3);

            skipEntries(dis, 2);

            spinFrame = readImage(dis);
            bombImage = readImage(dis);

            dis.close();
        } catch (Exception ignored) {
        }

        // The score, the falling items and the catcher physics start from zero, while position
        // keeps the catcher where the last round ended.
        winnings = 0;
        fallingItems.removeAllElements();
        pressure = 0;
        velocity = 0;
    }

    private void initPickScreen() {
        // Pick game setup: after the shared entries 0-5 it takes the header at 7, the chips at
        // 16-17 and the ball strip at 18 of /2.
        background = null;

        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/2"));

            logoImage = readImage(dis);
            titleImage = readImage(dis);
            cornerIcons = readImages(dis, 2);
            hudBadge = readImage(dis);
            barImage = readImage(dis);

            skipEntries(dis, 1);

            headerImage = readImage(dis);

            skipEntries(dis, 8);

            chipImages = readImages(dis, 2);

            spinFrame = readImage(dis);

            dis.close();
        } catch (Exception ignored) {
        }

        winnings = 0;
        // The first swing runs mirrored, and the ball starts in the swinging phase.
        reversed = true;
        phase = 0;
        targets.removeAllElements();
        // A random layout becomes the chip list; each chip is worth (1 to 3) * 10 *
        // levelSteps[betIndex], e.g. 50, 100 or 150 at betIndex 4.
        int k = (Math.abs(random.nextInt())) % pickPositions.length;

        for (int i = pickPositions[k].length / 2; i-- > 0;) {
            int[] p = new int[3];

            p[0] = pickPositions[k][i * 2];
            p[1] = pickPositions[k][i * 2 + 1];
            p[2] = (Math.abs(random.nextInt()) % 3 + 1) * 10 * levelSteps[betIndex];

            targets.addElement(p);
        }
    }

    private void initFreeScreen() {
        // Card game setup: header at entry 6, card faces at 9-11 and the panel at 12 of /2; the
        // middle card starts selected.
        background = null;

        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/2"));

            logoImage = readImage(dis);
            titleImage = readImage(dis);
            cornerIcons = readImages(dis, 2);
            hudBadge = readImage(dis);
            barImage = readImage(dis);
            headerImage = readImage(dis);

            skipEntries(dis, 2);

            reelCards = readImages(dis, 3);
            panelImage = readImage(dis);

            dis.close();
        } catch (Exception ignored) {
        }

        winnings = 0;
        selectedCol = 1;
    }

    private void drawBackground(Graphics g) {
        // Tiles the logo four across and three down, starting at (2,2).
        int w = logoImage.getWidth();
        int h = logoImage.getHeight();

        for (int i = 4; i-- > 0;) {
            for (int j = 3; j-- > 0;)
                g.drawImage(logoImage, 2 + i * w, 2 + j * h, 20);
        }
    }

    private void drawFrame(Graphics g, int layout) {
        // Draws the border of the bonus screens: gradient strips on all four edges, a black
        // outline, the centred title and header, corner icons with credits and winnings, and the
        // time bar inside the HUD badge.
        g.setClip(0, 0, 176, 220);
        g.drawImage(cornerImages[0], 0, 0, 20);
        g.drawImage(cornerImages[1], 0, 0, 20);
        g.drawImage(cornerImages[0], 0, 219, 20);
        g.drawImage(cornerImages[1], 175, 0, 20);

        g.setColor(0);
        g.drawRect(1, 1, 173, 217);

        g.drawImage(titleImage, (176 - titleImage.getWidth()) / 2, 1, 20);
        g.drawImage(headerImage, (176 - headerImage.getWidth()) / 2, 2, 20);

        g.drawImage(cornerIcons[0], 3, 3, 20);
        g.drawImage(cornerIcons[1], 173 - cornerIcons[1].getWidth(), 3, 20);

        int hudY = 4 + cornerIcons[1].getHeight();

        g.drawImage(hudBadge, 176 - hudBadge.getWidth() - 3, hudY, 20);

        // the time bar blinks once it is three-quarters empty
        if (barFill < barImage.getHeight() * 3 / 4 || (elapsedMs[0] % 500) > 250) {
            // The clip starts barFill rows lower, so the bar loses its top rows as time runs out.
            g.setClip(0, hudY + 14 + barFill, 176, hudBadge.getHeight());
            g.drawImage(barImage, 176 - hudBadge.getWidth() - 1, hudY + 14, 20);
        }

        drawValue(g, credits, 6, cornerIcons[0].getWidth() - 6, cornerIcons[0].getHeight() - 1, 0);
        drawValue(g, winnings, 6, 167, cornerIcons[0].getHeight() - 1, 0);

    }

    private void drawGambleLimit(Graphics g) {
        // Shown once the gamble ladder passes four wins; a collect press or three seconds lead
        // back to the main screen, which banks the winnings when it is left.
        if (keyState != 0 && isCollectable()) {
            setScreen(4);
            return;
        }

        if (elapsedMs[0] > 3000) {
            setScreen(4);
            return;
        }

        drawMachine(g);
        drawBlurBadge(g, 77, 68);

    }

    private void drawCatchGame(Graphics g) {
        int k;

        // The round lasts 30 seconds; after that it ends only once the last falling item is gone,
        // so late catches still count.
        if (fallingItems.size() == 0 && elapsedMs[0] > 30000) {
            setScreen(19);
            return;
        }

        // The farthest the catcher may move from the centre, in pixels, derived from its sprite
        // width.
        k = (176 - spinnerImages[0].getWidth()) / 2 - 5;

        // The bar empties linearly, e.g. half of it is hidden at 15 seconds.
        if (elapsedMs[0] < 30000) barFill = elapsedMs[0] * barImage.getHeight() / 30000;
        else barFill = barImage.getHeight();

        if (pressure > 50) pressure = 50;

        // Steering force falls as pressure rises: 20 at pressure 0, 10 at 35, and 5 at the cap of
        // 50.
        int s = 20 * (100 - pressure * 10 / 7) / 100;

        // The frame is split into equal sub-steps of at most 50 ms (120 ms becomes three of 40
        // ms), so movement and spawning behave alike at low frame rates.
        int changes = frameDeltas[0] / 50 + 1;
        int dt = frameDeltas[0] / changes;

        while (changes-- > 0) {
            if (lastKey != 0) {
                if (keyAction == 2) {
                    velocity -= dt * s;
                } else if (keyAction == 5) {
                    velocity += dt * s;
                }
            }

            // Friction keeps 70 percent of the velocity per sub-step at pressure 0 and 90 percent
            // at 50, so pressure also makes the catcher slide further.
            int f = (20000 * pressure) / 500;

            velocity = (velocity * (7000 + f)) / 10000;

            position += velocity * dt;

            if (position < -(k * 10000)) {
                position = -k * 10000;
            }

            if (position > k * 10000) {
                position = k * 10000;
            }

            // During the first 28 seconds each sub-step has a one-in-ten chance to drop an item at
            // x 17 to 157; about one in twenty of them is a bomb.
            if (elapsedMs[0] < 28000 && nextRandom() % 10 == 0) {
                long p[] = new long[4];
                p[0] = (Math.abs(nextRandom() % 20) == 0) ? 1 : 0;
                p[1] = Math.abs((nextRandom() % 141)) + 10 + 7;
                p[2] = System.currentTimeMillis();

                fallingItems.addElement(p);
            }
        }

        int pos = position / 10000;

        drawBackground(g);

        g.setClip(0, 0, 176, 220);

        if (bounceIndex >= 0) g.drawImage(spinnerImages[0], (176 - spinnerImages[0].getWidth()) / 2 + pos, 175 + bounceOffsets[bounceIndex], 20);
        else if (bounceIndex < 0) g.drawImage(spinnerImages[0], (176 - spinnerImages[0].getWidth()) / 2 + pos, 175 + hopOffsets[-bounceIndex], 20);

        for (int i = fallingItems.size(); i-- > 0;) {
            long p[] = (long[]) fallingItems.elementAt(i);
            int tf = (int) (System.currentTimeMillis() - p[2]);
            // Items fall with constant acceleration from y -5 as t*t/20000 - 5, so an item reaches
            // the catch line at 185 after about 1950 ms.
            int y = tf * tf / 2 / 10000 - 15 + 10;

            if (p[0] == 0) {
                // Coins spin through four frames of 100 ms, staggered by 120 ms per item.
                int f = ((elapsedMs[0] + i * 120) / 100) % 4;
                g.setClip((int) p[1] - 7, y - 7, 15, 15);
                g.drawImage(spinFrame, (int) p[1] - 7 - f * 15, y - 7, 20);
            } else {
                g.setClip(0, 0, 176, 220);
                g.drawImage(bombImage, (int) p[1] - bombImage.getWidth() / 2, y - bombImage.getHeight() / 2, 20);
            }

            // An item is caught on the frame its y crosses 185 (p[3] holds the previous y) while
            // it is within 15 pixels of the catcher centre at pos + 88.
            if (p[3] <= 185 && y >= 185) {
                int hfw = Math.abs((pos + 88) - (int) p[1]);

                if (hfw < 15) {
                    // A bomb adds 40 pressure and starts the hop; a coin adds 1 pressure, pays
                    // levelSteps[betIndex] * 5 and starts the bounce.
                    if (p[0] == 1) {
                        MidiPlayer.play(16);
                        pressure += 40;
                        bounceIndex = -(hopOffsets.length - 1);
                    } else {
                        MidiPlayer.play(15);

                        ++pressure;
                        winnings += levelSteps[betIndex] * 5;

                        bounceIndex = bounceOffsets.length - 1;
                    }

                    fallingItems.removeElementAt(i);
                    continue;
                }
            }

            p[3] = y;

            // Items below the screen are dropped.
            if (y > 220) fallingItems.removeElementAt(i);
        }

        g.setClip(0, 0, 176, 220);

        // The front catcher sprite and its shadow are drawn over the items, so caught items seem
        // to land inside it.
        if (bounceIndex >= 0) {
            g.drawImage(spinnerImages[2], (176 - spinnerImages[2].getWidth()) / 2 + pos, 210, 20);

            g.drawImage(spinnerImages[1], (176 - spinnerImages[0].getWidth()) / 2 + pos, 175 + bounceOffsets[bounceIndex], 20);
        } else if (bounceIndex < 0) {
            g.drawImage(spinnerImages[2], (176 - spinnerImages[2].getWidth()) / 2 + pos, 210, 20);

            g.drawImage(spinnerImages[1], (176 - spinnerImages[0].getWidth()) / 2 + pos, 175 + hopOffsets[-bounceIndex], 20);
        }

        // bounceIndex steps toward zero each frame, ending either animation.
        if (bounceIndex > 0) --bounceIndex;
        else if (bounceIndex < 0) ++bounceIndex;

        drawFrame(g, 2);
    }

    private void drawCatchResult(Graphics g) {
        int pos;

        // A key press after a 100 ms grace period, or three seconds, returns to the main screen;
        // between 250 and 2750 ms the shimmering win badge is shown.
        if (keyState == 1 && elapsedMs[0] > 100) {
            setScreen(4);
            return;
        }

        drawBackground(g);

        pos = position / 10000;

        g.drawImage(spinnerImages[2], (176 - spinnerImages[2].getWidth()) / 2 + pos, 210, 20);
        g.drawImage(spinnerImages[0], (176 - spinnerImages[0].getWidth()) / 2 + pos, 175, 20);
        g.drawImage(spinnerImages[1], (176 - spinnerImages[0].getWidth()) / 2 + pos, 175, 20);

        if (elapsedMs[0] > 250 && elapsedMs[0] < 2750) {
            drawBlurBadge(g, 88, 56);
        } else if (elapsedMs[0] > 3000) {
            setScreen(4);
            return;
        }

        drawFrame(g, 2);
    }

    private void drawPickResult(Graphics g) {
        // Same timing as the catch result, with the remaining chips drawn in place.
        if (keyState == 1 && elapsedMs[0] > 100) {
            setScreen(4);
            return;
        }

        drawBackground(g);

        for (int i = targets.size(); i-- > 0;) {
            int p[] = (int[]) targets.elementAt(i);

            g.drawImage(chipImages[1], p[0], p[1], 3);
            g.drawImage(chipImages[0], p[0], p[1], 3);
        }

        if (elapsedMs[0] > 250 && elapsedMs[0] < 2750) drawBlurBadge(g, 88, 56);
        else if (elapsedMs[0] > 3000) {
            setScreen(4);
            return;
        }

        drawFrame(g, 1);
    }

    public final static int triangleWave(int i, int n) {
        // Rises from 0 to n and falls back with period 2n: for n = 3, i = 0..6 gives
        // 0,1,2,3,2,1,0. With n = 3 it ping-pongs over the four frames built by blendFrames.
        return n - Math.abs((i % (n << 1)) - n);
    }

    private void drawPickGame(Graphics g) {
        drawBackground(g);

        // The pick game shares the 30-second time bar.
        if (elapsedMs[0] < 30000) barFill = elapsedMs[0] * barImage.getHeight() / 30000;
        else barFill = barImage.getHeight();

        // -15 keeps the ball and its previous position off screen until a phase sets them.
        int posX = -15;
        int posY = -15;
        int lx = -15;
        int ly = -15;

        boolean swingIn = false;

        if (phase == 0) {
            int k = 0;

            // the ball first swings in along a quarter turn, then rocks back and forth
            if (elapsedMs[1] / 10 < wheelTable.length / 2) {
                // During the swing-in k grows one step per 10 ms up to half a quarter turn;
                // afterwards the triangle wave rocks it between half a quarter and one and a half
                // quarters, e.g. between 4 and 12 for a table length of 8.
                k = elapsedMs[1] / 10;
                swingIn = true;
            } else {
                k = triangleWave(elapsedMs[1] / 10 - wheelTable.length / 2, wheelTable.length) + wheelTable.length / 2;
            }

            // Mirrors the angle to 2L - k, so alternate throws swing from the other side.
            if (reversed) k = (wheelTable.length << 1) - k;

            // The ball hangs on a 30-pixel radius around the top centre; dividing by wheelScale
            // turns table values into pixels.
            posX = wheelSin(k) * 30 / wheelScale;
            posY = wheelCos(k) * 30 / wheelScale;

            // A throw needs a fresh fire press once the swing-in has finished.
            if (lastKey != 0 && elapsedMs[1] / 10 > wheelTable.length / 2 && keyAction == 8 && keyState == 1) {

                // The position is kept multiplied by wheelScale for sub-pixel motion, and the
                // velocity points along the current swing direction, scaled by 100 per second.
                flightPos[0] = posX * wheelScale;
                flightPos[1] = posY * wheelScale;
                flightVel[0] = wheelSin(k) * 100;
                flightVel[1] = wheelCos(k) * 100;

                phase = 1;
            }
        } else if (phase == 1) {
            // lx and ly keep the previous frame's position, so the hit test covers the whole
            // segment travelled.
            lx = flightPos[0] / wheelScale;
            ly = flightPos[1] / wheelScale;

            flightPos[0] += flightVel[0] * frameDeltas[1] / 1000;
            flightPos[1] += flightVel[1] * frameDeltas[1] / 1000;

            posX = flightPos[0] / wheelScale;
            posY = flightPos[1] / wheelScale;

            // Leaving the bottom or either side ends the throw without a hit, and the next swing
            // is mirrored.
            if (posY > 220 || posX < -88 || posX > 88) {
                reversed = !reversed;
                phase = 0;
                resetTimers(1);
            }
        }

        posX += 88;
        posY += 0;
        lx += 88;
        ly += 0;

        // Chip bases, then the flying ball, then chip fronts, so the ball seems to pass between
        // the chip layers.
        if (phase < 2) {
            for (int j = targets.size(); j-- > 0;) {
                int p[] = (int[]) targets.elementAt(j);
                g.drawImage(chipImages[0], p[0], p[1], 3);
            }

            if (phase == 1) {
                int q = (elapsedMs[1] / 50) % 4;
                g.setClip(posX - 7, posY - 7, 15, 15);
                g.drawImage(spinFrame, posX - q * 15 - 7, posY - 7, 20);
                g.setClip(0, 0, 176, 220);
            }

            for (int j = targets.size(); j-- > 0;) {
                int p[] = (int[]) targets.elementAt(j);

                g.drawImage(chipImages[1], p[0], p[1], 3);

                if (phase == 1) {
                    // A hit needs the ball to cross the chip's upper quarter line between the
                    // previous and the current frame, within 3/8 of the chip width horizontally at
                    // either end of the segment.
                    int c = p[1] - chipImages[0].getHeight() / 4;
                    int r = chipImages[0].getWidth() * 3 / 8;

                    if (posY >= c && ly <= c && (Math.abs(posX - p[0]) < r || Math.abs(lx - p[0]) < r)) {
                        // A hit pays the chip's value, starts its bounce and stops throwing (phase
                        // 2) with timer 1 restarted.
                        winnings += p[2];
                        bounceIndex = bounceOffsets.length - 1;
                        phase = 2;

                        selectedIndex = j;
                        resetTimers(1);
                        MidiPlayer.play(15);
                    }
                }
            }
        } else {
            for (int j = targets.size(); j-- > 0;) {
                int p[] = (int[]) targets.elementAt(j);

                if (j == selectedIndex) {
                    // After two seconds the chip is removed and swinging resumes from the other
                    // side.
                    if (elapsedMs[1] > 2000) {
                        reversed = !reversed;
                        targets.removeElementAt(selectedIndex);

                        phase = 0;
                        resetTimers(1);
                    } else if (bounceIndex > 0) {
                        int d = bounceOffsets[bounceIndex--];

                        g.drawImage(chipImages[0], p[0], p[1] + d, 3);
                        g.drawImage(chipImages[1], p[0], p[1] + d, 3);
                    } else if (elapsedMs[1] < 1500) {
                        // The value floats up 100 pixels per 1250 ms, 60 pixels by 750 ms when it
                        // stops being drawn, while the chip blinks after the first 500 ms.
                        int y = p[1] - 100 * elapsedMs[1] / 1250;

                        if (elapsedMs[1] < 500 || elapsedMs[1] % 500 > 250) {
                            g.drawImage(chipImages[0], p[0], p[1], 3);
                            g.drawImage(chipImages[1], p[0], p[1], 3);
                        }

                        if (elapsedMs[1] < 750) drawNumber(g, p[2], p[0], y);
                        g.setClip(0, 0, 176, 220);
                    }

                    continue;
                }

                g.drawImage(chipImages[0], p[0], p[1], 3);
                g.drawImage(chipImages[1], p[0], p[1], 3);
            }
        }

        drawFrame(g, 1);

        // The swinging ball is drawn above the frame; frame 2 of the strip is held during the
        // swing-in.
        if (phase == 0) {
            int q = 2;

            if (!swingIn) q = (elapsedMs[1] / 50) % 4;

            g.setClip(posX - 7, posY - 7, 15, 15);
            g.drawImage(spinFrame, posX - q * 15 - 7, posY - 7, 20);
            g.setClip(0, 0, 176, 220);
        }

        // Taking all chips ends the game at once; after 30 seconds it ends unless a hit is still
        // playing out.
        if (targets.size() == 0) {
            setScreen(17);
            return;
        }

        if ((elapsedMs[0] > 30000 || targets.size() == 0) && phase != 2) {
            setScreen(17);
        }
    }

    private void drawCardResult(Graphics g) {
        // A key press after 100 ms returns to the main screen.
        if (keyState == 1 && elapsedMs[0] > 100) {
            setScreen(4);
            return;
        }

        drawBackground(g);

        g.drawImage(panelImage, (176 - panelImage.getWidth()) / 2, 111, 20);

        int lx = (176 - reelCards[1].getWidth()) / 2;

        for (int i = 3; i-- > 0;) {
            // The chosen card shows face 2 when something was won, face 1 otherwise.
            if (i == selectedCol) g.drawImage(reelCards[winnings > 0 ? 2 : 1], lx + (i - 1) * 50, 93, 20);
            else g.drawImage(reelCards[0], lx + (i - 1) * 50, 93, 20);
        }

        if (elapsedMs[0] < 500 && winnings > 0) {
            // For the first 500 ms the amount rises from y 100 to y 50 above the chosen card; the
            // badge follows from 1000 to 3000 ms.
            int a = 100 - 50 * elapsedMs[0] / 500;
            drawNumber(g, winnings, 88 + (selectedCol - 1) * 50, a);
        } else if (elapsedMs[0] > 1000 && elapsedMs[0] < 3000) drawBlurBadge(g, 88, 56);
        else if (elapsedMs[0] >= 3000) {
            setScreen(4);
            return;
        }

        drawFrame(g, 0);
    }

    private void drawCardGame(Graphics g) {
        if (lastKey != 0) {
            // Fire after 500 ms reveals the chosen card with a win of (1 to 4) * 5 *
            // levelSteps[betIndex], e.g. 5 to 20 at betIndex 1. If five seconds pass first, the
            // result screen opens with the zero winnings set by initFreeScreen.
            if (keyAction == 8 && keyState == 1 && elapsedMs[0] > 500) {
                winnings = (Math.abs(random.nextInt()) % 4 + 1) * 5 * levelSteps[betIndex];
                setScreen(15);
                return;
            }

            // Left and right move the choice within columns 0 to 2.
            if (keyAction == 2 && keyState == 1) {
                if (selectedCol > 0) --selectedCol;
            } else if (keyAction == 5 && keyState == 1 && selectedCol < 2) {
                ++selectedCol;
            }
        }

        if (elapsedMs[0] < 5000) barFill = elapsedMs[0] * barImage.getHeight() / 5000;
        else barFill = barImage.getHeight();

        drawBackground(g);

        g.drawImage(panelImage, (176 - panelImage.getWidth()) / 2, 111, 20);

        int lx = (176 - reelCards[1].getWidth()) / 2;

        for (int i = 3; i-- > 0;) {
            if (i == selectedCol) g.drawImage(reelCards[1], lx + (i - 1) * 50, 93, 20);
            else g.drawImage(reelCards[0], lx + (i - 1) * 50, 93, 20);
        }

        drawFrame(g, 0);

        if (elapsedMs[0] > 5000) setScreen(15);
    }

    private void drawArrows(Graphics g) {
        // Each won ladder step is drawn as a minus and plus pair 11 pixels above the last,
        // starting at y 123; the current step then shows only the sign of arrowDir.
        g.setClip(0, 0, 176, 220);

        for (int i = arrowCount; i-- > 0;) {
            g.drawImage(minusSign, 151, 134 - 11 * (i + 1), 20);
            g.drawImage(plusSign, 159, 134 - 11 * (i + 1), 20);
        }

        g.setClip(0, 0, 176, 220);

        if (arrowDir > 0) g.drawImage(plusSign, 159, 134 - 11 * (arrowCount + 1), 20);
        else if (arrowDir < 0) g.drawImage(minusSign, 151, 134 - 11 * (arrowCount + 1), 20);
    }

    private void drawGamble(Graphics g) {
        // Fire after 100 ms decides the gamble: with arrowDir positive (plus showing) the winnings
        // are lost, otherwise they double and the win result screen counts the step.
        if (lastKey != 0 && elapsedMs[0] > 100 && keyState == 1 && keyAction == 8) {
            if (arrowDir > 0) {
                setScreen(10);
                return;
            }

            winnings *= 2;
            MidiPlayer.play(12);
            setScreen(11);
            return;
        }

        drawMachine(g);
        drawBlurBadge(g, 77, 68);
        drawArrows(g);
        g.drawImage(pointerImage, 149, 53, 20);

        // arrowDir moves one step toward zero per frame, and on reaching zero it jumps to a new
        // size of 1 to 5 with the opposite sign; e.g. -2, -1, 0 becomes +3, then 2, 1, 0 becomes
        // negative again.
        boolean reverse = arrowDir < 0;

        arrowDir += reverse ? 1 : -1;

        if (arrowDir == 0) {
            arrowDir = Math.abs(random.nextInt() % 5) + 1;
            arrowDir = reverse ? arrowDir : -arrowDir;
        }
    }

    private void drawDoubleChoice(Graphics g) {
        // On the first frame with no winnings they are summed over the active lines, each lineWins
        // entry times levelSteps[betIndex]; line wins of 15 and 5 at betIndex 2 give 40. The badge
        // is recaptured after each addition.
        if (winnings == 0) {
            for (int i = betSteps[lineIndex]; i-- > 0;) {
                winnings += lineWins[i] * levelSteps[betIndex];
                captureBlur(winnings);
            }
        }

        if (lastKey != 0 && elapsedMs[0] > 100) {
            // Up, left, right or down toggle between gamble and collect and swap the start
            // button's fade frames.
            if ((keyAction == 1 || keyAction == 2 || keyAction == 6 || keyAction == 5) && keyState == 1) {
                MidiPlayer.play(4);

                if (doubleMode) reelImages = backCardImages;
                else reelImages = frontCardImages;

                doubleMode = !doubleMode;
            } else if (isCollectable()) {
                MidiPlayer.play(1);

                if (!doubleMode) {
                    setScreen(4);
                    return;
                }

                setScreen(13);
                return;
            }
        }

        drawMachine(g);

        // The pointer blinks with a 500 ms period.
        if (elapsedMs[0] % 500 > 250) g.drawImage(pointerImage, 149, 53, 20);

        drawArrows(g);

        // Ping-pongs over the four fade frames in 100 ms steps.
        int frame = triangleWave(elapsedMs[0] / 100, 3);

        if (!doubleMode) {
            g.drawImage(wheelImagesAlt[frame], 43, 110, 3);
            g.drawImage(rightButtons[0], 110, 110, 3);
        } else {
            g.drawImage(altWheelImages[frame], 110, 110, 3);
            g.drawImage(leftButtons[0], 43, 110, 3);
        }

        drawBlurBadge(g, 77, 68);
    }

    private void drawWinResult(Graphics g) {
        // Advances on collect after 500 ms, or on its own after 2750 ms. Arriving from a won
        // gamble (arrowDir not zero) records one more ladder step; more than four steps lead to
        // the limit screen, a bonus opens its game (256 cards, 512 pick, 1024 catch), and anything
        // else offers the gamble choice.
        boolean advance = false;

        if (lastKey != 0 && elapsedMs[0] > 500 && isCollectable()) advance = true;
        if (elapsedMs[0] > 2750) advance = true;

        if (advance) {
            if (arrowDir != 0) {
                arrowDir = 0;
                arrowCount++;
            }

            if (arrowCount > 4) {
                setScreen(20);
                return;
            } else if (bonusMask == 256) {
                setScreen(14);
                return;
            } else if (bonusMask == 512) {
                setScreen(16);
                return;
            } else if (bonusMask == 1024) {
                setScreen(18);
                return;
            }

            setScreen(12);
            return;
        }

        drawMachine(g);
        drawArrows(g);

        // The face blinks during the first second and then stays until 2250 ms.
        if (elapsedMs[0] < 2250) {
            if (arrowDir != 0) g.drawImage(idleFace, 47, 63, 20);

            if (((elapsedMs[0] - 250) % 500) > 250 || elapsedMs[0] > 1000) {
                if (arrowDir != 0) g.drawImage(activeFace, 47, 63, 20);
                else if (bonusMask == 256) g.drawImage(symbolImages[0], 47, 63, 20);
                else if (bonusMask == 512) g.drawImage(symbolImages[1], 47, 63, 20);
                else if (bonusMask == 1024) g.drawImage(symbolImages[2], 47, 63, 20);
                else g.drawImage(idleFace, 47, 63, 20);
            }
        }
    }

    private void drawMachine(Graphics g) {
        // The backdrop, footer, wheel, LEDs, buttons and the bet and credit values are drawn only
        // after a screen change or hideNotify.
        if (repaintNeeded) {
            g.drawImage(background, 0, 0, 20);
            g.drawImage(footerImage, 176, 220, 40);
            g.drawImage(wheelImages[wheelImages.length - 1], 27, 164, 20);

            drawLedMask(g, 20);
            drawAllButtons(g);

            drawValue(g, currentBet, 2, 153, 43, 0);
            drawValue(g, credits, 6, 98, 43, 0);

            repaintNeeded = false;
        }

        // The reel buffer and the buttons are drawn every frame, then the top 32 rows are restored
        // from the backdrop so that the lamps animate on a clean strip.
        g.setClip(0, 0, 176, 220);
        g.drawImage(buffer, 9, 52, 20);

        drawButtons(g, true);

        g.setClip(0, 0, 176, 32);
        g.drawImage(background, 0, 0, 20);

        // The lamp frame advances every second paint and loops over the animation's length.
        if (screen == 9 || screen == 20 || screen == 11) drawLamps(g, animIndex, frameCounts[0] / 2 % GameTables.animationLengths[animIndex]);
        else drawLamps(g, spinnerPose, frameCounts[0] / 2 % GameTables.animationLengths[spinnerPose]);
    }

    // Halves the brightness of the reel window and outlines it.
    private void dimBuffer() {
        // Clearing each channel's lowest bit before the shift halves all three channels without
        // one borrowing into the next: 0xff8040 becomes 0x7f4020. Alpha becomes zero, but drawRGB
        // without alpha processing draws the pixels opaque. Only the 136-pixel-wide reel area of
        // the buffer is touched.
        bufferGraphics.setClip(0, 0, 136, 86);

        int pixels[] = new int[136 * 86];

        buffer.getRGB(pixels, 0, 136, 0, 0, 136, 86);

        for (int i = pixels.length; i-- > 0;)
            pixels[i] = (pixels[i] & 0xfefefe) >> 1;

        bufferGraphics.drawRGB(pixels, 0, 136, 0, 0, 136, 86, false);

        bufferGraphics.setColor(0xe8990d);
        bufferGraphics.drawRect(0, 1, 135, 84);
    }

    private void drawWinLines(Graphics g) {
        // Collect after 500 ms goes straight to the gamble choice, dimming the reels first.
        if (lastKey != 0 && elapsedMs[0] > 500 && isCollectable()) {
            dimBuffer();
            setScreen(12);
        }

        drawMachine(g);

        // Winning lines blink for one second, then the reels dim and the win result screen
        // follows.
        if (elapsedMs[0] < 1000) {
            for (int i = betSteps[lineIndex]; i-- > 0;) {
                if ((elapsedMs[0] % 500) > 250 && lineWins[i] > 0) drawPayline(g, i);
            }
            return;
        }

        dimBuffer();
        setScreen(11);
    }

    private void drawNoWin(Graphics g) {
        // Returns to the main screen on collect after 500 ms or after 2.5 seconds; the prompt
        // blinks during the first second and then stays.
        if (lastKey != 0 && elapsedMs[0] > 500 && isCollectable()) {
            setScreen(4);
            return;
        }

        if (elapsedMs[0] > 2500) {
            setScreen(4);
            return;
        }

        drawMachine(g);
        drawArrows(g);

        if (((elapsedMs[0] - 250) % 500) > 250 || elapsedMs[0] > 1000) g.drawImage(promptImage, 47, 63, 20);
    }

    // Checks the middle reel for a bonus symbol first, then scores every active payline.
    private boolean evaluateSpin() {
        // Winnings, the gamble ladder and bonusMask are reset before each evaluation because
        // drawWinResult and drawGamble read them next.
        boolean paid = false;
        winnings = 0;

        arrowCount = 0;
        arrowDir = 0;
        bonusMask = 0;

        // The three visible rows of reel 2 are the strip indices one before, at and one after
        // reelPos/symbolHeight; for index 0 these are 63, 0 and 1. 1792 is 256|512|1024, the bits
        // of symbols 8, 9 and 10, and a bonus ends evaluation without scoring lines.
        int offset = (reelPos[2] / symbolHeight - 1 + reelStrips[2].length) % reelStrips[2].length;

        for (int i = 0; i < 3; i++) {
            int j = (offset + i) % reelStrips[2].length;
            if ((symbolMasks[reelStrips[2][j]] & 1792) > 0) {
                bonusMask = symbolMasks[reelStrips[2][j]];
                return true;
            }
        }

        int symbols[] = new int[5];

        // Only the first betSteps[lineIndex] paylines are scored, in patternDeltas order, which is
        // also the order of trackPaths and the colours in drawPayline.
        for (int i = betSteps[lineIndex]; i-- > 0; ) {
            lineWins[i] = 0;

            for (int k = patternDeltas[i].length; k-- > 0; ) {
                // Each reel's symbol on this line is its centre index plus the line's row offset,
                // wrapped into the strip.
                int j = (reelPos[k] / symbolHeight + patternDeltas[i][k] + reelStrips[k].length) % reelStrips[k].length;
                symbols[k] = reelStrips[k][j];
            }

            // The first payTable row whose masks accept all five symbols sets the line's payout.
            // Symbols 6,6,7,6,2 fail the five-long row at reel 4 (mask 16 shares no bit with 129)
            // and match the next row, whose 65535 accepts anything, paying 15.
            for (int j = 0; j < payTable.length; j++) {
                boolean match = true;

                for (int k = patternDeltas[i].length; k-- > 0;) {
                    if ((payTable[j][k] & symbolMasks[symbols[k]]) == 0) {
                        match = false;
                        break;
                    }
                }

                if (match) {
                    paid = true;
                    lineWins[i] = payTable[j][5];
                    break;
                }
            }
        }

        return paid;
    }

    private void drawBetting(Graphics g) {
        // Runs between the main screen and the spin: it flashes the chosen paylines for one
        // second, then the stake for 750 ms, while pendingWin is taken from credits a quarter at a
        // time. Once the stake is fully deducted it picks the reel targets and starts the spin.
        g.drawImage(background, 0, 0, 20);
        g.drawImage(footerImage, 176, 220, 40);
        g.drawImage(wheelImages[wheelImages.length - 1], 27, 164, 20);

        drawLedMask(g, 20);
        drawAllButtons(g);
        g.drawImage(buffer, 9, 52, 20);

        drawValue(g, credits, 6, 98, 43, 0);

        // A collect press skips both flashes and deducts the rest of the stake at once.
        if (lastKey != 0 && isCollectable()) {
            if (!linesLocked) {
                // A line or bet count of zero is promoted to one before the stake is computed.
                if (lineIndex == 0) {
                    lineIndex = 1;
                    currentBet = betSteps[lineIndex] * levelSteps[1];
                    pendingWin = currentBet;
                }

                resetTimers(1);
                linesLocked = true;
            }

            if (!betLocked) {
                if (betIndex == 0) {
                    betIndex = 1;
                    currentBet = betSteps[lineIndex] * levelSteps[betIndex];
                    pendingWin = currentBet;
                }

                resetTimers(1);
                betLocked = true;
            }

            if (pendingWin > 0) {
                credits -= pendingWin;
                pendingWin = 0;
            }
        }

        if (!linesLocked) {
            if (lineIndex == 0) {
                lineIndex = 1;
                currentBet = betSteps[lineIndex] * levelSteps[1];
                pendingWin = currentBet;
            }

            if (elapsedMs[1] < 1000) {
                if ((elapsedMs[1] % 500) > 250) {
                    for (int i = betSteps[lineIndex]; i-- > 0;)
                        drawPayline(g, i);
                }

                drawValue(g, currentBet, 2, 153, 43, 0);
            } else {
                resetTimers(1);
                linesLocked = true;
            }
        } else if (!betLocked) {
            if (betIndex == 0) {
                betIndex = 1;
                currentBet = betSteps[lineIndex] * levelSteps[betIndex];
                pendingWin = currentBet;
            }

            if (elapsedMs[1] < 750) {
                if ((elapsedMs[1] % 500) > 250) drawValue(g, currentBet, 2, 153, 43, 0);
            } else {
                resetTimers(1);
                betLocked = true;
            }
        } else if (pendingWin <= 0) {
            drawValue(g, currentBet, 2, 153, 43, 0);

            for (int i = 5; i-- > 0;) {
                // Each reel stops on a random whole row of its 64-symbol strip.
                reelTarget[i] = (Math.abs(random.nextInt() % 64)) * symbolHeight;

                // while the cooldown lasts the middle reel may not stop on a bonus symbol
                if (i == 2 && cooldown > 0) {
                    // The middle target is redrawn until none of its three visible rows holds a
                    // bonus symbol, using the same row window as evaluateSpin.
                    boolean block;
                    do {
                        block = false;
                        int offset = (reelTarget[i] / symbolHeight - 1 + 64) % 64;
                        for (int j = 0; j < 3; j++) {
                            int k = (offset + j) % reelStrips[2].length;
                            if ((symbolMasks[reelStrips[2][k]] & 1792) > 0) block = true;
                        }

                        if (block) {
                            reelTarget[i] = (Math.abs(random.nextInt() % 64)) * symbolHeight;
                        }
                    } while (block);
                }

                // Each spin starts one pixel before the current position, wrapped at reelLength,
                // and gets a full bounce countdown.
                reelStart[i] = reelPos[i] = (reelPos[i] + reelLength - 1) % reelLength;
                reelHold[i] = 5;
            }

            setScreen(5);
        } else {
            // Deducts a quarter per frame, and the whole rest once under 4: 45 becomes 34, then
            // 26, then 20, and so on.
            int p = pendingWin / 4;
            if (p == 0) p = pendingWin;

            credits -= p;
            pendingWin -= p;
        }

        drawValue(g, credits, 6, 98, 43, 0);
    }

    private void drawSpinning(Graphics g) {
        boolean done = false;

        // Collect stops the spin at once on the targets.
        if (lastKey != 0 && isCollectable()) done = true;

        for (int i = 5; i-- > 0;) {
            // Reel i starts at 200 + 100*i ms and accelerates as x*x/3000 for 1700 ms, covering
            // about 963 pixels, then runs at 1700/1500 pixels per ms, the speed reached at 1700
            // ms. Its blur turns light at 566 ms and heavy at 1275 ms of its run.
            if (elapsedMs[0] < 3200) {
                if (i * 100 + 200 < elapsedMs[0]) {
                    int x = (elapsedMs[0] - i * 100 - 200);

                    if (x < 1700) {
                        reelPos[i] = (reelStart[i] + x * x / 3000) % reelLength;
                        if (x > 566) reelStyle[i] = 1;
                        if (x > 1275) reelStyle[i] = 2;
                    } else reelPos[i] = (reelStart[i] + 963 + (x - 1700) * 1700 / 1500) % reelLength;
                }
            } else if (elapsedMs[0] < 7400) {
                // From 3200 ms each reel approaches target + 15 - t*t/3000, where t = 4900 + 500*i
                // - elapsed falls toward zero, so the remaining distance shrinks quadratically and
                // the blur fades out. Reel i stops once elapsed reaches 4750 + 500*i, reel 4 at
                // 6750 ms.
                int t = 4900 - elapsedMs[0] + i * 500;

                if (4900 - elapsedMs[0] > -i * 500 + 150) {
                    reelPos[i] = ((reelLength - t * t / 3000 % reelLength) + reelTarget[i] + 15) % reelLength;
                    if (t < 1416) reelStyle[i] = 2;
                    if (t < 1275) reelStyle[i] = 1;
                    if (t < 850) reelStyle[i] = 0;
                } else {
                    // A stopped reel plays the overshoot from bounceTable.
                    reelPos[i] = reelTarget[i] + bounceTable[reelHold[i]];
                    if (reelHold[i] > 0) --reelHold[i];
                    reelStyle[i] = 0;
                }
            } else {
                // After 7400 ms every reel is done.
                done = true;
            }
        }

        if (repaintNeeded) {
            g.drawImage(background, 0, 0, 20);
            g.drawImage(footerImage, 176, 220, 40);
            g.drawImage(wheelImages[wheelImages.length - 1], 27, 164, 20);

            drawLedMask(g, 20);
            drawAllButtons(g);

            drawValue(g, currentBet, 2, 153, 43, 0);
            drawValue(g, credits, 6, 98, 43, 0);

            // The backdrop under the reel window is copied into the buffer on the first frame.
            bufferGraphics.drawImage(background, -9, -52, 20);

            repaintNeeded = false;
        }

        drawMachine(g);
        drawReels(g);

        if (done) {
            // The reels snap to their targets, and the final window is rendered into the buffer
            // for the screens that follow.
            for (int i = 5; i-- > 0;) {
                reelStyle[i] = 0;
                reelPos[i] = reelTarget[i];
            }

            betLocked = false;
            linesLocked = false;
            MidiPlayer.stop();

            bufferGraphics.drawImage(background, -9, -52, 20);
            drawReelWindow(bufferGraphics, -9, 2);

            // A bonus sets cooldown to 10 spins and goes straight to the win result screen; a line
            // win first shows the winning lines; a loss dims the reels and shows the no-win
            // screen.
            if (evaluateSpin()) {
                if (bonusMask != 0) {
                    cooldown = 10;
                    MidiPlayer.play(13);

                    dimBuffer();
                    setScreen(11);
                    return;
                }

                MidiPlayer.play(11);
                setScreen(9);
                return;
            }

            dimBuffer();
            setScreen(10);
        }
    }

    private void drawAllButtons(Graphics g) {
        drawButtons(g, true);
    }

    private void drawButtons(Graphics g, boolean all) {
        // Draws the nine buttons with a state j: 0 idle, 1 focused, 2 pressed (fire held on the
        // focused button), 3 the chosen bet or line count, 4 disabled off the main screen. The
        // start button never takes state 3 or 4 and uses set 9 on screens 4, 12 and 13, set 4
        // otherwise. When all is false only the focused button is drawn.
        g.setClip(0, 0, 176, 220);
        int i = 9;
        while (i-- > 0) {
            if (!all && i != cursor) continue;

            int j = 0;
            if (cursor == i) {
                j = 1;
                if (lastKey != 0 && keyAction == 8) j = 2;
            }

            int k = -1;
            if (betIndex > 0) k = betIndex + 4;
            if (k == i && j != 2) j = 3;
            if (lineIndex - 1 == i && j != 2) j = 3;

            int l = i;

            if (i == 4) {
                if (screen == 4 || screen == 12 || screen == 13) {
                    l = 9;
                } else {
                    l = 4;
                }
            } else if (screen != 4) {
                j = 4;
            }

            // The focused button, unless pressed, cycles through reelImages in 100 ms ping-pong
            // steps.
            if (i == cursor && j != 2) {
                int pose = triangleWave(elapsedMs[0] / 100, 3);
                g.drawImage(reelImages[pose], cursorPositions[i][0], cursorPositions[i][1], 20);
                continue;
            }

            g.drawImage(buttonImages[l][j], cursorPositions[i][0], cursorPositions[i][1], 20);
        }
    }

    private void drawCoinFlight(Graphics g, int p[], int y) {
        // Draws one script from scrollLayers at frame y (0-79). The head coin plays sheet frames
        // 0,1,2,3,2,1,0 over seven frames from its start p[2]; with p[2] = 3, frame 5 shows sheet
        // frame 2 and frame 8 shows 1. Each later triple flashes sheet frame 3 at its offset on
        // its single frame.
        int s = coinImage.getHeight();
        int x = p[0];
        int y0 = p[1];
        int dt;

        if ((dt = p[2]) >= 0) {
            int k = y - dt;

            if (k > 3) k = 6 - (y - dt);
            if (k >= 0) {
                g.setClip(x - s / 2, y0 - s / 2, s, s);
                g.drawImage(coinImage, x - s / 2 - k * s, y0 - s / 2, 20);
            }
        }

        for (int i = p.length / 3; i-- > 1;) {
            int dx = p[i * 3 + 0];
            int dy = p[i * 3 + 1];
            int t = p[i * 3 + 2];

            if (y == t) {
                g.setClip(x + dx - s / 2, y0 + dy - s / 2, s, s);
                g.drawImage(coinImage, x + dx - s / 2 - s * 3, y0 + dy - s / 2, 20);
            }
        }
    }

    private void drawLamps(Graphics g, int pose, int frame) {
        // Replays the lamp animation: each entry is [lamp, duration, state], and every entry whose
        // running end time is at or before frame is applied in order, a negative lamp meaning all
        // lamps. lampStates persists between calls, so lamps not touched keep their last state.
        int k = 0;

        for (int i = 0; i < GameTables.animations[pose].length; i++) {
            k += GameTables.animations[pose][i][1];
            if (k > frame) continue;

            if (GameTables.animations[pose][i][0] < 0) {
                for (int j = lampStates.length; j-- > 0;)
                    lampStates[j] = GameTables.animations[pose][i][2];
                continue;
            }

            lampStates[GameTables.animations[pose][i][0]] = GameTables.animations[pose][i][2];
        }

        // Each lamp owns rectangles in lampAreas; state 1 shows the lit panel through them, state
        // 2 the unlit panel, and other values leave what lies beneath.
        for (int i = GameTables.lampAreas.length; i-- > 0;) {
            for (int j = GameTables.lampAreas[i].length; j-- > 0;) {
                g.setClip(22 + GameTables.lampAreas[i][j][0], 1 + GameTables.lampAreas[i][j][1], GameTables.lampAreas[i][j][2], GameTables.lampAreas[i][j][3]);
                if (lampStates[i] == 1) {
                    g.drawImage(lampOn, 22, 1, 20);
                } else if (lampStates[i] == 2) {
                    g.drawImage(lampOff, 22, 1, 20);
                }
            }
        }

        g.setClip(0, 0, 176, 220);
    }

    private void drawSlotHud(Graphics g) {
        // Draws the animated parts of the main screen: wheel, LEDs, payout coins, coin sparkles
        // and lamps, and it pays winnings into credits.
        g.setClip(0, 0, 176, 220);

        if (cursor > 4 && cursor < 9) {
            // While a bet button is focused the wheel index walks 0 up to 6 and back in 250 ms
            // steps, with one step in which nothing is drawn.
            int i = wheelImages.length - 1 - Math.abs(elapsedMs[0] / 250 % (wheelImages.length * 2) - (wheelImages.length - 1));
            if (i >= 0) g.drawImage(wheelImages[i], 27, 164, 20);
        } else g.drawImage(wheelImages[wheelImages.length - 1], 27, 164, 20);

        // While a line button is focused the LEDs step through every digitMasks pattern every 250
        // ms; otherwise pattern 20 is shown.
        if (cursor > -1 && cursor < 4) drawLedMask(g, elapsedMs[0] / 250 % digitMasks.length);
        else drawLedMask(g, 20);

        // Every odd coinFrame moves a quarter of the winnings (all of it once under 4) into
        // credits. While money remains coinFrame loops 6 to 11; afterwards it runs through the
        // closing steps up to 13 and returns to 0, ending the animation.
        if (coinFrame > 0 || winnings > 0) {
            g.drawImage(coinAnim[coinFrame / 2], 55, 197, 20);

            if ((coinFrame % 2) == 1 && winnings > 0) {
                int p = winnings / 4;
                if (p == 0) p = winnings;
                credits += p;
                winnings -= p;
            }

            if (winnings <= 0 && coinFrame >= 3) {
                ++coinFrame;

                if (coinFrame < 11) {
                    coinFrame = 10 + coinFrame % 2;
                } else if (coinFrame > 13) {
                    coinFrame = 0;
                }
            } else {
                if (++coinFrame > 11) coinFrame = 6;
            }
        }

        drawCoinFlight(g, scrollLayers[0], (elapsedMs[0] / 100) % 80);
        drawCoinFlight(g, scrollLayers[1], (elapsedMs[0] / 100 + 40) % 80);

        // After five seconds without a key the lamps switch to animation 2.
        if (elapsedMs[2] > 5000) drawLamps(g, 2, (frameCounts[0] / 2) % GameTables.animationLengths[2]);
        else drawLamps(g, spinnerPose, (frameCounts[0] / 2) % GameTables.animationLengths[spinnerPose]);

        // Plays one of sounds 5 to 8 on the frame in which elapsedMs[0] crosses a multiple of 3900
        // ms.
        if (elapsedMs[0] % 3900 - frameDeltas[0] < 0) MidiPlayer.play(5 + Math.abs(random.nextInt()) % 4);
    }

    private void drawLedMask(Graphics g, int m) {
        // Draws digitMasks[m] as a 5x3 grid of 3-pixel vertical strokes: bits 0-4 form the top
        // row, bits 8-12 the middle and bits 16-20 the bottom, each lower row 2 pixels further
        // left so the display slants.
        int mask = 1;

        g.setColor(0);

        for (int j = 0; j < 3; j++) {
            int x = 38 + (2 - j) * 2;
            int y = 147 + j * 3;

            for (int i = 5; i-- > 0;) {
                if ((digitMasks[m] & mask) > 0) g.drawLine(x, y, x, y + 2);
                mask <<= 1;
                x += 3;
            }

            mask <<= 3;
        }
    }

    public final void resetGame() {
        // A fresh game: 100 credits, one line, the lowest bet level and a stake of 1.
        credits = 100;
        betIndex = 1;
        betLocked = false;
        lineIndex = 1;
        linesLocked = false;
        currentBet = 1;
    }

    private boolean isCollectable() {
        // Decides whether fire counts as a collect, updating holdTimer as a side effect. A fresh
        // press arms a 200 ms window; a release inside it returns true on that frame, while
        // holding past it drives holdTimer negative, after which it returns true every frame until
        // another key or a new press. Any other action resets the timer.
        if (keyAction != 8) {
            holdTimer = 0;
            return false;
        } else if (keyAction == 8 && keyState == 1) {
            holdTimer = 200;
        } else if (keyAction == 8 && keyState == 2 && holdTimer > 0) {
            holdTimer -= frameDeltas[0];
            // A countdown that lands exactly on 0 is moved to -1 so it still counts as expired.
            if (holdTimer == 0) holdTimer = -1;
        }

        if (keyAction == 8 && keyPending && holdTimer > 0 || holdTimer < 0) {
            return true;
        } else {
            return false;
        }
    }

    private void drawMainScreen(Graphics g) {
        if (lastKey != 0) {
            // Buttons 0-3 choose the line count, 5-8 the bet level, and 4 starts the spin. Left
            // and right walk through 0-8, passing the start button between the rows: from 3, right
            // reaches 4 and then 0 while the line row was last used, but 5 after moving down.
            int prevCursor = cursor;

            if (keyAction == 2 && keyState == 1) {
                if (cursor == 4 && !inLeftColumn) {
                    cursor = 8;
                } else if (cursor > 0) {
                    --cursor;
                } else {
                    cursor = 4;
                }
            } else if (keyAction == 5 && keyState == 1) {
                if (cursor == 4 && inLeftColumn) {
                    cursor = 0;
                } else if (cursor < 8) {
                    ++cursor;
                } else {
                    cursor = 4;
                }
            } else if (keyAction == 1 && keyState == 1) {
                // Up and down switch rows in the same column and record which row the start button
                // leads back to.
                if (cursor >= 5) {
                    inLeftColumn = true;
                    cursor -= 5;
                }
            } else if (keyAction == 6 && keyState == 1) {
                if (cursor < 4) {
                    inLeftColumn = false;
                    cursor += 5;
                }
            } else if (keyAction == 8 && keyState == 1) {
                if (cursor == 4) {
                    isCollectable();
                } else if (cursor > 4 && cursor < 9) {
                    MidiPlayer.play(1);
                    // A bet button sets betIndex 1-4 and the stake levelSteps[betIndex] *
                    // betSteps[lineIndex]; button 7 with nine lines gives 3 * 9 = 27.
                    betIndex = cursor - 4;
                    currentBet = levelSteps[betIndex] * betSteps[lineIndex == 0 ? 1 : lineIndex];
                    betLocked = true;
                    // forces the highlight frames to be rebuilt without the move sound
                    prevCursor = -1;
                } else if (cursor > -1 && cursor < 4) {
                    MidiPlayer.play(1);
                    // A line button sets lineIndex 1-4, that is 1, 3, 5 or 9 lines.
                    lineIndex = cursor + 1;
                    currentBet = levelSteps[betIndex == 0 ? 1 : betIndex] * betSteps[lineIndex];
                    linesLocked = true;
                    prevCursor = -1;
                }
            }

            // Fire on the start button, once collect is recognised and 500 ms have passed on this
            // screen, goes to the betting screen.
            if (isCollectable() && elapsedMs[0] > 500 && cursor == 4) {
                MidiPlayer.play(1);
                setScreen(6);
                return;
            }

            // On a focus change the move sound plays (not after a selection, where prevCursor is
            // -1) and the focused button's fade is rebuilt: a chosen button fades between its
            // focused and chosen images, others between idle and focused.
            if (prevCursor != cursor) {
                if (prevCursor >= 0) MidiPlayer.play(4);

                if ((betIndex == cursor - 4 && cursor > 4 && cursor < 9) || (lineIndex == cursor + 1 && cursor > -1 && cursor < 4)) {
                    reelImages = blendFrames(buttonImages[cursor][1], buttonImages[cursor][3], 2);
                } else if (cursor == 4) {
                    reelImages = frontCardImages;
                } else {
                    reelImages = blendFrames(buttonImages[cursor][0], buttonImages[cursor][1], 2);
                }
            }
        }

        if (repaintNeeded) {
            g.setClip(0, 0, 176, 220);

            // The reel window is rendered into the buffer only after a screen change.
            bufferGraphics.drawImage(background, -9, -52, 20);
            drawReelWindow(bufferGraphics, -9, 2);
            repaintNeeded = false;
        }

        g.drawImage(background, 0, 0, 20);
        g.drawImage(footerImage, 176, 220, 40);

        drawAllButtons(g);
        g.drawImage(buffer, 9, 52, 20);

        // Focusing a bet button previews its stake in place of the current one, orange if it is
        // the chosen level and blinking otherwise.
        if (cursor > 4 && cursor < 9) {
            int b = levelSteps[cursor - 4] * betSteps[lineIndex == 0 ? 1 : lineIndex];

            if (betIndex == cursor - 4) {
                drawValue(g, b, 2, 153, 43, 0xff8000);
            } else if ((elapsedMs[0] % 500) > 250) {
                drawValue(g, b, 2, 153, 43, 0);
            }
        } else {
            drawValue(g, currentBet, 2, 153, 43, 0);
        }

        // Focusing a line button shows the paylines it would enable, steady if already chosen and
        // blinking otherwise.
        if (cursor > -1 && cursor < 4) {
            if ((elapsedMs[0] % 500) > 250 || lineIndex == cursor + 1) {
                for (int i = betSteps[cursor + 1]; i-- > 0;)
                    drawPayline(g, i);
            }
        }

        drawValue(g, credits, 6, 98, 43, 0);
        drawSlotHud(g);
    }

    private void drawPayline(Graphics g, int i) {
        // Draws payline i along trackPaths[i] in two passes: a black outline one pixel above and
        // below each segment, with end caps on horizontal ends, then the line's own colour on top,
        // doubled on diagonal segments so they look as thick as straight ones.
        int k;
        int x1, y1, x2, y2;
        g.setClip(0, 0, 176, 220);

        // One colour per payline, in patternDeltas order.
        final int[] colors = {
            0x07B40C, 0xFFFFFF, 0x00BAE8, 0x11E8E1, 0xB8FF76, 0x0643B1, 0xFF0A02, 0xFBD74E, 0xFF00D8
        };

        g.setColor(0);

        for (k = trackPaths[i].length - 1; k-- > 0;) {
            x1 = trackPaths[i][k][0];
            y1 = trackPaths[i][k][1];
            x2 = trackPaths[i][k + 1][0];
            y2 = trackPaths[i][k + 1][1];

            if (y1 != y2) {
                if (y1 > y2) g.drawLine(x1, y1 - 2, x2 - 1, y2 - 1);
                else g.drawLine(x1 + 1, y1 - 1, x2 + 1, y2 - 1);
            } else {
                g.drawLine(x1, y1 - 1, x2, y2 - 1);
                if (k == 0) g.drawLine(x1 - 1, y1 - 1, x1 - 1, y1 + 1);
                if (k + 2 == trackPaths[i].length) g.drawLine(x2 + 1, y1 - 1, x2 + 1, y1 + 1);
            }

            g.drawLine(x1, y1 + 1, x2, y2 + 1);
        }

        g.setColor(colors[i]);

        for (k = trackPaths[i].length - 1; k-- > 0;) {
            x1 = trackPaths[i][k][0];
            y1 = trackPaths[i][k][1];
            x2 = trackPaths[i][k + 1][0];
            y2 = trackPaths[i][k + 1][1];

            if (y1 > y2) g.drawLine(x1, y1 - 1, x2 - 1, y2);
            else if (y1 < y2) g.drawLine(x1 + 1, y1, x2 + 1, y2);

            g.drawLine(x1, y1, x2, y2);
        }
    }

    public final void captureBlur(int v) {
        // Renders the win badge once into an image 12 pixels narrower than its backdrop and as
        // tall as the digit sheet, with the amount centred at the bottom, and keeps its pixels in
        // blurSource. The arrays are allocated on the first call and reused, since the size
        // depends only on the two images.
        Image i = Image.createImage(reelBackdrop.getWidth() - 12, digitSheet.getHeight());
        Graphics g = i.getGraphics();

        g.drawImage(reelBackdrop, i.getWidth() / 2, i.getHeight() / 2, 3);
        drawNumber(g, v, i.getWidth() / 2, i.getHeight());

        if (blurSource == null) {
            blurSource = new int[i.getWidth() * digitSheet.getHeight()];
            blurTarget = new int[blurSource.length];
        }

        i.getRGB(blurSource, 0, i.getWidth(), 0, 0, i.getWidth(), digitSheet.getHeight());
    }

    public final void drawNumberBadge(Graphics g, int x, int y, int v) {
        // Draws the badge directly without the shimmer: backdrop centred at (x, y) and the number
        // with its bottom 7 pixels lower.
        g.drawImage(reelBackdrop, x, y, 3);
        drawNumber(g, v, x, y + 7);
    }

    public final void drawBlurBadge(Graphics g, int x, int y) {
        // Draws the backdrop, runs the shimmer over the last capture and paints the result centred
        // on the same point, so it shows whatever amount captureBlur last received.
        int w;

        g.drawImage(reelBackdrop, x, y, 3);
        blurBuffer();

        w = reelBackdrop.getWidth() - 12;

        g.drawRGB(blurTarget, 0, w, x - w / 2, y - digitSheet.getHeight() / 2, w, digitSheet.getHeight(), false);
    }

    // Brightens warm pixels inside a diagonal band that moves with the frame counter.
    private void blurBuffer() {
        // The band covers pixels whose x + y lies within 4 of the frame count modulo 20, so five
        // diagonals in twenty are lit and the band moves one diagonal per frame. Inside it only
        // pixels with red > green > blue gain 128 per channel, clamped at 255, so 0xc08020 becomes
        // 0xffffa0; all others are copied unchanged.
        int w, x, y, k;
        int p, q, s, t, u;

        w = reelBackdrop.getWidth() - 12;
        x = w;

        while (x-- > 0) {
            y = digitSheet.getHeight();

            while (y-- > 0) {
                k = (frameCounts[0] + w * 2 - (x + y)) % 20;

                if (Math.abs(k) < 5) {
                    p = (blurSource[y * w + x] >> 16) & 255;
                    q = (blurSource[y * w + x] >> 8) & 255;
                    s = blurSource[y * w + x] & 255;

                    if (p <= s || q <= s || p <= q) {
                        blurTarget[y * w + x] = blurSource[y * w + x];
                        continue;
                    }

                    t = p + 128;
                    u = q + 128;
                    k = s + 128;

                    if (t > 255) t = 255;
                    if (u > 255) u = 255;
                    if (k > 255) k = 255;

                    blurTarget[y * w + x] = (t << 16) + (u << 8) + k;
                } else {
                    blurTarget[y * w + x] = blurSource[y * w + x];
                }
            }

        }

    }

    private int countDigits(int num) {
        // Counts decimal digits by repeated division: 0 and every negative value count as 1, 9 as
        // 1, 10 as 2.
        int k = 1;
        for (k = 1; (num /= 10) > 0; ++k) {
        }
        return k;
    }

    private void drawNumber(Graphics g, int value, int x, int y) {
        int n, a, b, s;
        // Draws value from the 12-pixel cells of digitSheet, with cell 10 as the minus, at a
        // 14-pixel pitch, centred on x with y as the bottom edge. Values over eight digits show as
        // 99999999. For 250 the units go at x+9, the tens at x-5 and the hundreds at x-19.
        int px = x;

        boolean negative = ((n = value) < 0);

        if (negative) {
            n = -n;
        }

        a = countDigits(n);

        if (a > 8) {
            a = 8;
            n = 99999999;
        }

        if (negative) {
            ++a;
        }

        b = 0;

        // Digits are drawn right to left, and at least one digit is drawn, so 0 shows as a single
        // 0.
        while (n > 0 || b == 0) {
            s = n % 10;
            n /= 10;
            px = x - b * 14 - 12 + a * 14 / 2;
            g.setClip(px, y - 14, 12, 14);
            g.drawImage(digitSheet, px - s * 12, y - 14, 20);
            ++b;
        }

        if (negative) {
            px = px - 14;
            g.setClip(px, y - 14, 12, 14);
            g.drawImage(digitSheet, px - 10 * 12, y - 14, 20);
        }
    }

    // Numbers wider than the field scroll back and forth on the main screen.
    private void drawValue(Graphics g, int value, int a, int x, int y, int c) {
        int n, f, off, p, s, delta, b, span, w;
        // Draws value right-aligned with x as its right edge, in a field of a places at an 8-pixel
        // pitch and clipped to it. Negative values use the red font and a minus bar; a non-zero c
        // selects the orange font; empty leading places show the dim font's first cell.
        int px = x - 7;

        boolean negative = ((n = value) < 0);

        if (negative) {
            n = -n;
        }

        f = countDigits(n);

        off = 0;
        delta = f - a;

        // On the main screen a number longer than its field scrolls: it waits 1000 ms, slides
        // right by 8 pixels per extra digit over 300 ms per digit, waits 1000 ms and slides back.
        // An 8-digit value in a 6-digit field has a 600 ms slide and a 3200 ms cycle.
        if (delta > 0 && screen == 4) {
            span = delta * 300;
            p = elapsedMs[0] % ((span + 1000) * 2);
            if (p > 2000 + span) {
                off = (span - (p - 2000 - span)) * delta * 8 / span;
            } else if (p > 1000 + span) {
                off = delta * 8;
            } else if (p > 1000) {
                off = (p - 1000) * delta * 8 / span;
            }
        }

        w = a * 8 - 1;
        b = 0;

        while (n > 0 || b == 0) {
            s = n % 10;
            n /= 10;
            px = x - b * 8 - 7 + off;
            g.setClip(x - w, y - 9, w, 9);
            g.clipRect(px, y - 9, 7, 9);

            if (negative) {
                g.drawImage(redDigitFont, px - s * 7, y - 9, 20);
            } else if (c == 0) {
                g.drawImage(digitFont, px - s * 7, y - 9, 20);
            } else {
                g.drawImage(orangeDigitFont, px - s * 7, y - 9, 20);
            }

            ++b;
        }

        // A negative value gives one place to the minus bar, drawn left of the last place filled.
        if (negative) {
            --a;
        }

        while (b < a) {
            px = x - b * 8 - 7;
            g.setClip(px, y - 9, 7, 9);
            g.drawImage(dimDigitFont, px, y - 9, 20);
            ++b;
        }

        if (negative) {
            g.setColor(0);
            px = px - 8;
            g.setClip(px, y - 9, 7, 9);
            g.fillRect(px + 1, y - 4 - 1, 5, 2);
        }

    }

    private void drawReels(Graphics g) {
        // During a spin the reels are drawn straight to the screen at the window's position
        // instead of into the buffer.
        drawReelWindow(g, 0, 54);
    }

    private void drawReelWindow(Graphics g, int offX, int offY) {
        int offY0 = offY;
        int[] x0Off = {11, 38, 65, 92, 119};

        g.setClip(10 + offX, offY - 1, 136, 85);

        for (int i = 5; i-- > 0;) {
            int symbolRow = reelPos[i] / symbolHeight;
            int subOffset = reelPos[i] % symbolHeight;

            int topX = x0Off[i] + offX + 12 - symbolWidth / 2;

            // five rows so that partly visible symbols above and below are drawn too
            for (int j = 3; j-- > -2;) {
                // Symbols are centred on their row by image height because the blurred variants
                // are taller; adding 64 keeps the index non-negative when j is 1 or 2.
                Image img = symbolSets[reelStyle[i]][reelStrips[i][(symbolRow + 64 - j) % 64]];

                g.drawImage(img, topX, offY0 + 42 + subOffset + j * symbolHeight - img.getHeight() / 2, 20);
            }

            // A shared shade with per-pixel alpha darkens each column toward its top and bottom.
            g.drawRGB(shadowPixels, 0, 26, x0Off[i] + offX - 1, offY0 - 1, 26, 85, true);
        }

    }

    /**
     * Built once when the class loads.
     */
    private static int[] shadowPixels = buildShadow();

    public static final Image readImage(DataInputStream dis) throws IOException {
        // Reads one entry, an unsigned 16-bit length and that many bytes, and decodes it as an
        // image; loadStep counts images for progress, and the yield lets the painting thread run
        // during long loads.
        loadStep++;

        Thread.yield();
        byte[] b = new byte[dis.readUnsignedShort()];
        dis.readFully(b);

        return Image.createImage(b, 0, b.length);
    }

    public static final Image[] readImages(DataInputStream dis, int n) throws IOException {
        // Reads n consecutive entries in file order.
        Image[] r = new Image[n];

        for (int i = 0; i < n; ++i)
            r[i] = readImage(dis);

        return r;
    }

    // Builds steps intermediate cross-fade frames between two images.
    private Image[] blendFrames(Image i1, Image i2, int steps) {

        // Frame i+1 mixes i1 with weight steps-i and i2 with weight i+1, over steps+1. With steps
        // 2 the frames are i1, (2*i1+i2)/3, (i1+2*i2)/3 and i2, four in all. Alpha comes from i1
        // only, and i2 is read at i1's size.
        int[] p1, p2, p3;
        Image frames[];
        int w = i1.getWidth();
        int h = i1.getHeight();

        p1 = new int[w * h];
        i1.getRGB(p1, 0, w, 0, 0, w, h);
        p2 = new int[w * h];
        i2.getRGB(p2, 0, w, 0, 0, w, h);

        frames = new Image[steps + 2];
        frames[0] = i1;
        frames[frames.length - 1] = i2;

        p3 = new int[p1.length];

        for (int i = steps; i-- > 0;) {
            for (int j = p3.length; j-- > 0;) {
                p3[j] = p1[j] & 0xff000000;

                for (int k = 24; (k -= 8) >= 0;) {
                    int a = ((p1[j] >> k) & 0xff) * (steps - i);
                    int b = ((p2[j] >> k) & 0xff) * (i + 1);

                    p3[j] += (((a + b) / (steps + 1)) & 0xff) << k;
                }
            }

            frames[i + 1] = null;
            frames[i + 1] = Image.createRGBImage(p3, w, h, true);
        }

        return frames;
    }

    private void loadAssets() throws Exception {
        // Runs on the loader thread and reads /0 strictly in file order, so the reads must match
        // the file's layout; the first entry, the backdrop, is skipped because setScreen(4) reads
        // it.
        DataInputStream dis;

        loadStep = 0;

        buttonImages = new Image[10][];
        cursor = 4;

        dis = new DataInputStream(getClass().getResourceAsStream("/0"));

        skipEntries(dis, 1);
        loadStep++;

        minusSign = readImage(dis);
        plusSign = readImage(dis);

        symbolSets = new Image[3][];

        symbolSets[0] = readImages(dis, 11);

        // Start-button sets 9 and 4 have three frames; line and bet sets have five, one per state
        // in drawButtons.
        buttonImages[9] = readImages(dis, 3);
        buttonImages[4] = readImages(dis, 3);
        buttonImages[5] = readImages(dis, 5);
        buttonImages[6] = readImages(dis, 5);
        buttonImages[7] = readImages(dis, 5);
        buttonImages[8] = readImages(dis, 5);
        buttonImages[0] = readImages(dis, 5);
        buttonImages[1] = readImages(dis, 5);
        buttonImages[2] = readImages(dis, 5);
        buttonImages[3] = readImages(dis, 5);

        loadStep++;

        digitFont = readImage(dis);
        // Copies of the digit font with colour bits ORed in, for dim placeholders, the chosen bet
        // and negative values.
        dimDigitFont = tintImage(digitFont, 0x9b1e);
        orangeDigitFont = tintImage(digitFont, 0xff8000);
        redDigitFont = tintImage(digitFont, 0xff0000);

        loadStep++;

        promptImage = readImage(dis);
        idleFace = readImage(dis);
        activeFace = readImage(dis);
        reelBackdrop = readImage(dis);
        leftButtons = readImages(dis, 2);
        rightButtons = readImages(dis, 2);
        coinImage = readImage(dis);
        lampOn = readImage(dis);
        lampOff = readImage(dis);
        digitSheet = readImage(dis);

        loadStep++;

        wheelImages = readImages(dis, 7);
        coinAnim = readImages(dis, 7);
        pointerImage = readImage(dis);
        symbolImages = readImages(dis, 3);
        footerImage = readImage(dis);
        ornamentImage = readImage(dis);

        // After the last image an unsigned short is skipped, then the table count and entries
        // follow; the entries fill the array from the last slot down, so the file holds them in
        // reverse order.
        dis.readUnsignedShort();

        wheelTable = new int[dis.readInt()];

        for (int j = wheelTable.length; j-- > 0;)
            wheelTable[j] = dis.readInt();

        wheelScale = (dis.readInt());

        loadStep++;

        // MidiPlayer reads the rest of /0.
        MidiPlayer.load(dis);

        dis.close();

        loadStep++;

        Resources.loadChunk("/4");
        Resources.loadChunk("/1");
        Resources.loadChunk("/5");

        loadStep++;

        loadStep++;

        // Seeded from the clock, so each session gets different reel results.
        random = new Random(System.currentTimeMillis());

        reelPos = new int[5];
        reelStart = new int[5];
        reelTarget = new int[5];
        reelStyle = new int[5];
        reelHold = new int[5];

        for (int i = 5; i-- > 0;) {
            reelPos[i] = 0;
            reelStyle[i] = 0;
        }

        symbolWidth = symbolSets[0][0].getWidth();
        // Rows are two pixels taller than a sharp symbol, and a strip has 64 rows, so positions
        // wrap at 64 * symbolHeight.
        symbolHeight = symbolSets[0][0].getHeight() + 2;
        reelLength = symbolHeight * 64;

        loadStep++;

        symbolSets[1] = new Image[11];
        symbolSets[2] = new Image[11];

        for (int i = 11; i-- > 0;) {
            // Blur radii 5 and 10 give reelStyle 1 and 2.
            symbolSets[1][i] = blurImage(symbolSets[0][i], 5);
            symbolSets[2][i] = blurImage(symbolSets[0][i], 10);
        }

        loadStep++;

        pendingWin = 0;
        // One payout slot per payline and one state per lamp.
        lineWins = new int[patternDeltas.length];
        lampStates = new int[13];

        spinnerPose = 0;

        loadStep++;

        cornerImages = new Image[2];

        cornerImages[0] = makeGradient(176, 1, 0xffa71f, 0xfffaf2);
        cornerImages[1] = makeGradient(1, 220, 0xffa71f, 0xfffaf2);

        particles = new Vector();

        // Start-button fades for the main screen's idle and betting looks.
        frontCardImages = blendFrames(buttonImages[9][0], buttonImages[9][1], 2);
        backCardImages = blendFrames(buttonImages[4][0], buttonImages[4][1], 2);

        loadStep++;

        MidiPlayer.musicEnabled = MidiPlayer.effectsEnabled = !MidiPlayer.soundOff;

        // Raised last, after every field is set, because drawIntro hands over to Screens.start as
        // soon as it sees it.
        ready = true;
    }

    private Image makeGradient(int w, int h, int a, int b) {
        // Makes a strip that runs from colour a at both ends to b in the middle. For each step j
        // from the middle outward two mirrored lines are drawn, at j and at 176 - j (or 220 - j
        // for a vertical strip), so the mirroring assumes a full-width or full-height strip.
        int[] c1 = new int[3];
        int[] c2 = new int[3];

        for (int i = 0; i < 3; ++i) {
            c1[i] = (a >> (i * 8)) & 255;
            c2[i] = (b >> (i * 8)) & 255;
        }

        Image i = Image.createImage(w, h);
        Graphics g = i.getGraphics();

        int c = (w > h) ? w / 2 : h / 2;

        for (int j = c; j-- > 0;) {
            int color = 0;

            for (int k = 0; k < 3; ++k)
                color += (((c2[k] * j + c1[k] * (c - j)) / c) & 255) << (k * 8);

            g.setColor(color);

            if (w > h) {
                g.drawLine(j, 0, j + 1, h - 1);
                g.drawLine(176 - j, 0, 176 - j - 1, h - 1);
            } else {
                g.drawLine(0, j, w - 1, j + 1);
                g.drawLine(0, 220 - j, w - 1, 220 - j - 1);
            }
        }

        return i;
    }

    private Image tintImage(Image x, int m) {
        // ORs m into every pixel's colour bits while keeping alpha, so every bit set in m is set
        // in each pixel; the result is a new RGB image with alpha.
        int[] p = new int[x.getHeight() * x.getWidth()];
        x.getRGB(p, 0, x.getWidth(), 0, 0, x.getWidth(), x.getHeight());

        for (int i = p.length; i-- > 0;)
            p[i] |= m;

        return Image.createRGBImage(p, x.getWidth(), x.getHeight(), true);
    }

    // Vertical shade over each reel, darkest at the top and bottom.
    private static int[] buildShadow() {
        // Alpha grows with the squared distance d from centre row 42 as k = d*d*224/2627: the edge
        // row gets 150, masked to 144, and rows within 13 of the centre stay below 16, which the
        // mask turns into full transparency. The colour is a fixed dark 0x040810.
        int p[] = new int[26 * 85];

        for (int i = 85; i-- > 0;) {
            int k = (Math.abs(i - 42));
            k = k * k * 224 / 2627;

            for (int j = 26; j-- > 0;) {
                if (k < 16) p[i * 26 + j] = ((k & 240) << 24) | 0x40810;
                else p[i * 26 + j] = ((k & 248) << 24) | 0x40810;
            }
        }

        return p;
    }

    // Vertical box blur, used for the motion-blurred reel symbols.
    private Image blurImage(Image x, int y) {
        // Blurs each column vertically by radius y into an image 2y rows taller, so the blur can
        // spread past the symbol's top and bottom. Each output pixel counts its own row once
        // before the loop and twice at k = 0, plus rows 1 to y-1 away on both sides, and divides
        // by 2y+1. Samples outside the source are transparent white, so the edges fade out.
        int[] p, q;
        int r;
        int t;
        int a, b, c, d;

        int w0 = x.getWidth();
        int h0 = x.getHeight();

        p = new int[w0 * h0];
        q = new int[w0 * (h0 + y * 2)];

        x.getRGB(p, 0, w0, 0, 0, w0, h0);

        for (int i = 0; i < w0; i++) {
            for (int j = 0; j < h0 + y * 2; j++) {
                if ((t = j - y) >= 0 && t < h0) r = p[t * w0 + i];
                else r = 0x00ffffff;

                // Masking then shifting sign-extends alpha values of 128 and above; the trailing &
                // 255 restores the byte.
                a = (r & 0xff000000) >> 24 & 255;
                b = (r & 0x00ff0000) >> 16 & 255;
                c = (r & 0x0000ff00) >> 8 & 255;
                d = (r & 0x000000ff) & 255;

                for (int k = y; k-- > 0;) {
                    if (t - k >= 0 && t - k < h0) r = p[(t - k) * w0 + i];
                    else r = 0x00ffffff;

                    a += (r & 0xff000000) >> 24 & 255;
                    b += (r & 0x00ff0000) >> 16 & 255;
                    c += (r & 0x0000ff00) >> 8 & 255;
                    d += (r & 0x000000ff) & 255;

                    if (t + k < h0 && t + k >= 0) r = p[(t + k) * w0 + i];
                    else r = 0x00ffffff;

                    a += (r & 0xff000000) >> 24 & 255;
                    b += (r & 0x00ff0000) >> 16 & 255;
                    c += (r & 0x0000ff00) >> 8 & 255;
                    d += (r & 0x000000ff) & 255;
                }

                q[j * w0 + i] = (a /= 1 + (y << 1)) << 24;
                q[j * w0 + i] += (b /= 1 + (y << 1)) << 16;
                q[j * w0 + i] += (c /= 1 + (y << 1)) << 8;
                q[j * w0 + i] += (d /= 1 + (y << 1));
            }
        }

        return Image.createRGBImage(q, w0, h0 + y * 2, true);
    }

    private void randomizePose() {
        // Lamp animation 0, 3 or 4 at equal odds.
        switch (Math.abs(random.nextInt()) % 3) {
        case 0:
            spinnerPose = 0;
            break;

        case 1:
            spinnerPose = 3;
            break;

        case 2:
            spinnerPose = 4;
            break;
        }
    }

    public final void keyPressed(int k) {
        lastKey = k;

        // '#' exits the application.
        if (lastKey == Canvas.KEY_POUND) {
            App.exit();
            resetInput();
            return;
        }

        // Key 0 turns both sound flags on only if both were off, and off otherwise.
        if (lastKey == Canvas.KEY_NUM0) {
            MidiPlayer.stop();
            MidiPlayer.effectsEnabled = MidiPlayer.musicEnabled = !MidiPlayer.effectsEnabled && !MidiPlayer.musicEnabled;
            resetInput();
            return;
        }

        // soft keys -11 and -7 map to a separate action used to open the menu
        if (lastKey == -11 || lastKey == -7) keyAction = 13;
        else if (lastKey == -6) keyAction = Canvas.FIRE;
        else if (lastKey == Canvas.KEY_NUM1) keyAction = Canvas.GAME_A;
        else if (lastKey == Canvas.KEY_NUM3) keyAction = Canvas.GAME_B;
        else if (lastKey == Canvas.KEY_NUM7) keyAction = Canvas.GAME_C;
        else if (lastKey == Canvas.KEY_NUM9) keyAction = Canvas.GAME_D;
        else
			try {
				// Keys without a fixed mapping use the platform's game action; an invalid key code
				// makes getGameAction throw, which leaves keyAction unchanged.
				keyAction = getGameAction(lastKey);
			} catch (Exception ignored) {
			}

        // keyState 1 marks a fresh press for one frame, and slot 2 restarts so the idle timer
        // counts from this key.
        keyState = 1;

        resetTimers(2);
    }

    private void handleInput() {
        // Fresh presses go to Menu on screen 23 and to GameScreen on 21, and GameScreen also gets
        // releases; exceptions from either are ignored.
        try {
            if (keyState == 1) {
                if (screen == 23) Menu.keyPressed(keyAction);
                else if (screen == 21) GameScreen.keyPressed(keyAction);
            }

            if (keyPending && screen == 21) GameScreen.keyReleased(keyAction);
        } catch (Exception ignored) {
        }

        // After five idle seconds on the main screen a new lamp pose is drawn on every frame.
        if (screen == 4 && elapsedMs[2] > 5000) randomizePose();

        switch (keyState) {
        case 1:
            switch (lastKey) {
            // A soft key opens the menu from any screen not listed, banking the winnings and
            // releasing the backdrop, which setScreen(4) reads again.
            case -7:
            case -11:
                switch (screen) {
                case 2:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 21:
                case 23:
                case 24:
                    break;

                default:
                    credits += winnings;
                    winnings = 0;
                    background = null;
                    setScreen(23);
                    Menu.show(Screens.menus[2]);
                    break;
                }
                break;

            // '*' starts GameScreen.init(false) from the same screens that allow the menu.
            case 42: // '*'
                switch (screen) {
                case 2:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 21:
                case 23:
                case 24:
                    break;

                default:
                    GameScreen.init(false);
                    break;
                }
                break;

            default:
                break;
            } // switch

            break;
        } // switch
    }

    private void resetInput() {
        // Clears all recorded input; called by setScreen and at the end of the frame that saw a
        // release.
        lastKey = 0;
        keyAction = 0;
        keyState = 0;
        keyPending = false;
    }

    public final void keyReleased(int k) {
        // Maps the released key like keyPressed but leaves keyState alone, so a press and a
        // release that arrive between two paints are both seen.
        lastKey = k;

        try {
            if (lastKey == -11 || lastKey == -7) keyAction = 13;
            else if (lastKey == -6) keyAction = Canvas.FIRE;
            else if (lastKey == Canvas.KEY_NUM1) keyAction = Canvas.GAME_A;
            else if (lastKey == Canvas.KEY_NUM3) keyAction = Canvas.GAME_B;
            else if (lastKey == Canvas.KEY_NUM7) keyAction = Canvas.GAME_C;
            else if (lastKey == Canvas.KEY_NUM9) keyAction = Canvas.GAME_D;
            else
				try {
					keyAction = getGameAction(lastKey);
				} catch (Exception ignored) {
				}
        } catch (Exception ignored) {
        }

        // paint clears all input once the frame that sees this flag has been drawn.
        keyPending = true;
    }

    public final void run() {
        try {
            // Thread body: builds all assets, and any failure ends the application.
            instance.loadAssets();
        } catch (Exception exception) {
            fail(exception.getMessage());
        }
    }

    public final void loadSettings() {
        // Record 1 holds credits, betIndex and lineIndex as ints, then the volume, GameScreen's
        // data and the started flag, in the order saveSettings writes them; the stake is
        // recomputed rather than stored.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("parameters", true);
            DataInputStream dis;

            dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));

            credits = dis.readInt();
            betIndex = dis.readInt();
            lineIndex = dis.readInt();
            currentBet = levelSteps[betIndex] * betSteps[lineIndex];

            MidiPlayer.volume = dis.readInt();

            GameScreen.load(dis);

            Screens.started = dis.readBoolean();

            rs.closeRecordStore();
            dis.close();
        } catch (Exception ignored) {
            // On any failure, including a first run with an empty store, the values from resetGame
            // stay and the volume defaults to 100 or 50 for a few device models identified by the
            // microedition.platform property.
            try {
                rs.closeRecordStore();
            } catch (Exception notOpen) {
            }
            String platform = System.getProperty("microedition.platform");
            if (platform != null) {
                if (platform.startsWith("SonyEricssonK600")) MidiPlayer.volume = 100;
                else if (platform.startsWith("SonyEricssonK700")) MidiPlayer.volume = 50;
                else if (platform.startsWith("SonyEricssonK800")) MidiPlayer.volume = 50;
                else if (platform.startsWith("SonyEricssonK750")) MidiPlayer.volume = 100;
                else if (platform.startsWith("SonyEricssonW800")) MidiPlayer.volume = 100;
                else if (platform.startsWith("SonyEricssonV800")) MidiPlayer.volume = 50;
            }
        }
    }

    public final void saveSettings() {
        try {
            // Writes the fields in the order loadSettings reads them; the first save adds the
            // record, which becomes record 1 in a new store, and later saves overwrite record 1.
            // Errors are ignored.
            RecordStore rs = RecordStore.openRecordStore("parameters", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            dos.writeInt(credits);
            dos.writeInt(betIndex);
            dos.writeInt(lineIndex);
            dos.writeInt(MidiPlayer.volume);

            GameScreen.save(dos);

            dos.writeBoolean(Screens.started);

            byte data[] = bos.toByteArray();

            if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
            else rs.setRecord(1, data, 0, data.length);

            bos.close();
            dos.close();
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    public final void hideNotify() {
        // When the canvas is hidden the music stops, and the next paint redraws the static layers.
        repaintNeeded = true;
        MidiPlayer.stop();
    }
}
