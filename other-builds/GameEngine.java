/*
 * Wraps one MIDP Image per instance and records which slots hold it, packing the image's width,
 * height and slot bits into the single int mode. loadImage and the byte-array constructor decode
 * the bytes only while no image is held; later calls just set another slot bit, and clearFlag
 * drops the image once no slot bit remains. draw and drawTransformed hand the whole image to the
 * drawImage or drawRegion helpers, anchored at its top-left corner. drawFrame draws a scaled copy:
 * it prefers a prescaled image from the parallel frameIds/frameImages arrays, and otherwise scales
 * and transforms the pixels itself before drawing them through the static graphics context. The
 * static fields hold game-wide state and get their starting values in the static initializer when
 * the class loads.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Instance members manage a single image and its slot bits; static members are shared by the whole
 * game and are set only by the static initializer in this code.
 */
public final class GameEngine {

    /**
     * Decoded image held by this instance; it stays null until loadImage runs and becomes null
     * again when clearFlag removes the last slot bit.
     */
    private Image image;

    /**
     * Prescaled images, kept index-aligned with frameIds, so frameImages[i] is the copy drawn for
     * scale percentage frameIds[i].
     */
    private Image[] frameImages;

    /**
     * Scale percentages with a ready-made image; drawFrame searches it, and removeFrames shrinks
     * it in step with frameImages.
     */
    public int[] frameIds;

    // Bits 0-11: width, bits 12-23: height, bits 24 and up: slot flags
    private int mode;

    private static int[] bitTable = {0, 0, 0, 184549634, 0, 0, 0, 0};

    public static final byte[] keyCodes = {6, 17, 50, 57, 66, 68, 74, 76, 81};

    public static byte[] stateBytes;

    public static short[][] shortTables;

    public static byte[][] byteTables;

    public static short[][] offsetTables;

    public static byte[][] byteRuns;

    public static short[][] tileMap;

    public static byte[] dataBuffer;

    public static short[][] collisionTable;

    public static byte[][] soundData;

    public static int activeIndex;

    private static boolean firstRun = true;

    private static int frameCounter;

    private static int lastY;

    private static int bgColor;

    private static int previousFlags;

    /**
     * The five input flags are distinct single bits, so several can be ORed into one int and each
     * tested with &.
     */
    private static int FLAG_UP = 1;

    private static int FLAG_LEFT = 2;

    private static int FLAG_RIGHT = 4;

    private static int FLAG_DOWN = 8;

    private static int FLAG_FIRE = 16;

    public static int adjustedX;

    public static int adjustedY;

    private static int frameTick;

    private static int colCount;

    private static short[] shortBuffer;

    private static int elapsedTicks;

    private static Drawable currentLayer;

    private static Drawable secondLayer;

    private static int pageIndex;

    private static boolean[] featureFlags = new boolean[3];

    private static MainCanvas canvas;

    public static FAMGUY2 gameMidlet;

    private static int idleThreshold = 0;

    private static int hoverIndex = 0;

    private static int focusIndex = 0;

    public static Thread[] workerThreads = new Thread[7];

    public static int lastEvent;

    public static Object[] platformArgs;

    private static boolean needsRedraw = true;

    private static boolean soundOn = true;

    private static boolean paintPending = false;

    public static int screenHeight;

    public static int screenWidth;

    public static int cursorX3;

    public static int centerX2;

    private static boolean inDemoMode;

    /**
     * Each entry pairs a direction or action name with its keypad digit, as text ready to show to
     * the player.
     */
    private static String[] keyControlTable = {"Up/2", "Left/4", "Right/6", "OK/5", "Down/8"};

    private static String pendingCommand = null;

    private static long startTime;

    private static long frameDelay;

    private static long lastTickTime;

    private static int busyCount = 0;

    public static Thread gameThread;

    private static Thread gameThread2;

    private static String bundleName;

    private static String langCode;

    private static int cacheHits = 0;

    private static boolean forceTryCatch;

    private static int cacheMisses = 0;

    private static int cacheLimit = 0;

    private static boolean canUseSpecial;

    public static boolean isPaused = false;

    private static boolean frameReady = true;

    public static boolean ignoreNotify = false;

    public static int canvasVariance;

    private static String playerName;

    private static boolean dirty = true;

    private static int gameLevel;

    private static int elapsedTime = 0;

    private static int limit;

    private static boolean isGameOver = false;

    private static String demoUrl;

    private static String lastMenuName;

    private static String infoText;

    private static String playExpiredText;

    private static String lastKeyName;

    private static int listTop;

    private static int playsLeft;

    private static int stepCounter;

    private static int cursorX;

    private static int cursorY;

    private static String footerText;

    private static String hintText;

    private static boolean dirty2;

    private static int frameIndex;

    private static boolean demoFinished;

    private static boolean gameLimitHit;

    private static Graphics graphics;

    private static Image backBuffer;

    private static Graphics bufferGraphics;

    private static boolean hasFocus;

    private static boolean isMuted;

    private static Player musicPlayer;

    private static Hashtable cache;

    private static int activeSlot;

    private static ScrollList layoutCache;

    private static int bonusValue;

    private static int gridX;

    private static int gridY;

    private static int screenRightX;

    private static int posX;

    private static int hudLeftX;

    private static int hudTopY;

    private static int baseX;

    private static int baseY;

    private static Drawable commandMenu;

    private static Drawable enemyIcon;

    private static Drawable mapTable;

    private static Drawable coinIcon;

    private static Drawable helpMenu;

    private static Drawable enemyTable;

    private static int animTimer;

    public static int focusedItem;

    private static int pendingSaveSlot;

    public static int hoveredItem;

    private static int animTick;

    private static int frameIndex2;

    public static int cameraX;

    public static int cameraY;

    private static int queueSize;

    private static int readPos;

    private static int writePos;

    private static int lastId;

    private static int maxSize;

    private static int hitCount;

    private static int missCount;

    private static int sampleCount;

    private static int cacheLimit2;

    private static int layoutLeft;

    private static int layoutTop;

    private static int layoutWidth;

    private static int layoutHeight;

    private static int layoutStep;

    private static int layoutCount;

    private static int[] columnPositions;

    private static int[] rowPositions;

    private static int[] itemWidths;

    private static int[] itemHeights;

    private static int[] itemOffsets;

    private static int[] itemSteps;

    private static int indWidth;

    private static int indHeight;

    private static int tileCount;

    private static boolean[] baseBools;

    private static int[] baseInts;

    private static int[] baseInts2;

    private static int[] stack;

    private static int top;

    private static int scrollOffset;

    private static int scrollTarget;

    private static int scrollSpeed;

    private static int scrollMin;

    private static int scrollMax;

    private static int scrollStep;

    private static boolean scrollLocked;

    private static boolean autoReset;

    private static int leftKeyOffset;

    private static int rightKeyOffset;

    private static Command leftCommand;

    private static Command rightCommand;

    private static char[] textChars;

    private static char[] nameChars;

    private static char[] digitChars;

    private static char[] symbolChars;

    private static char[] inputChars;

    private static GameEngine[] imageSlots;

    private static int textX;

    private static int textY;

    private static int textWidth;

    private static int textHeight;

    private static boolean hasRemap;

    private static int[] keyRemap;

    /**
     * Declared final without an initializer, so Java requires the static block to assign it
     * exactly once, as it does with a one-space array.
     */
    private static final char[] emptyCharset;

    private static int fontHeight;

    private static boolean rightAligned;

    private static int glyphWidth;

    private static int glyphHeight;

    private static int[] glyphOffsets;

    private static int glyphCount;

    private static boolean loaded2;

    public static GameEngine[] images;

    private static int viewX;

    private static int viewY;

    private static int viewWidth;

    private static int viewHeight;

    private static int viewOffsetX;

    private static int viewOffsetY;

    private static byte[] levelData;

    private static Entry[] entries;

    private static int currentEntityIndex;

    public static int entityX;

    public static int entityY;

    public static int entityCount;

    private static int targetX;

    private static int targetY;

    private static String statusText;

    private static boolean isEnding;

    private static int[] spriteIds;

    private static int[] enemyCounts;

    private static int[] enemyOffsets;

    private static Model mainModel;

    private static ModelState mainModelState;

    private static Model altModel;

    private static ModelState altModelState;

    private static ModelState bonusModelState;

    private static ModelState enemyModelState;

    private static ModelState effectModelState;

    private static ModelState itemModelState;

    private static ModelState extraModelState;

    private static Drawable titleImage;

    private static Drawable menuImage;

    private static Drawable frameImage;

    private static Drawable arrowImage;

    private static Drawable cursorImage;

    private static Drawable[] digitImages;

    private static Drawable logoImage;

    private static Drawable[] iconImages;

    private static Drawable[] effectImages;

    private static int menuIndex;

    private static int menuCount;

    private static int menuTop;

    private static int menuScroll;

    private static int menuTimer;

    private static String titleText;

    private static String subtitleText;

    private static int shakeBase;

    private static int shakeOffset;

    private static int shakeAmplitude;

    private static int healthBarWidth;

    private static int shakeInterval;

    private static int shakeTimer;

    private static boolean shakeDirection;

    private static long lastShakeTime;

    private static int[] levelValues;

    private static int[] enemyTypes;

    private static int[] enemyStates;

    private static int[] modes;

    private static int[] stageUnlocks;

    private static int[] nextStepArray;

    private static int[] levelArray;

    private static int[] heightArray;

    private static int stageIndex;

    private static int stageCount;

    private static boolean stageCleared;

    private static int stageTimer;

    private static Model[] models;

    private static ModelState[] modelStates;

    private static Model activeModel;

    private static int dialogIndex;

    private static int dialogLine;

    private static int dialogCount;

    private static String[] dialogLines;

    private static String dialogTitle;

    private static String dialogText;

    private static Counter dialogCounter;

    private static boolean dialogVisible;

    private static String[] menuItems;

    private static String[] optionItems;

    private static String[] aboutLines;

    private static boolean menuOpen;

    private static boolean isMenuDone;

    private static int menuSelection;

    private static int menuOffset;

    private static int retryCount;

    /**
     * Also final without an initializer, so it gets its single assignment in the static block.
     */
    private static final int[] stageMasks;

    private static int patternIndex;

    private static int cachedLength;

    private static boolean hasSymbols;

    private static boolean cacheDisabled;

    private static int loopIndex;

    private static boolean backgroundDirty;

    private static int currentFileIndex;

    private static int headerSize;

    private static int[] entryIds;

    private static int[] entryOffsets;

    private static DataInputStream dataStream;

    private static byte[] cachedBytes;

    private static byte[] copyBuffer;

    private static Hashtable resourceCache;

    private static String[] levelNames;

    private static String[] helpItems;

    private static int[] fontWidths;

    private static int[] resourceIndex;

    private static int currentIndex;

    private static int[] levelIds;

    private static int[] slotWidths;

    private static int slotCount;

    private static Model[] slotModels;

    private static ModelState[] slotModelStates;

    private static int slotIndex;

    private static Drawable slotImage;

    private static Drawable[] slotIcons;

    private static Drawable[] slotFrames;

    private static String slotLabel;

    private static int[][] levelTables;

    private static short nodeCount;

    private static short linkCount;

    private static short startNode;

    private static short endNode;

    private static short[] linkSources;

    private static short[] linkTargets;

    private static short[] linkWeights;

    private static byte currentNode;

    private static short[] mapHeights;

    private static byte[] flagBytes;

    private static byte[] slotStates;

    private static Drawable mapImage;

    private static Drawable markerImage;

    private static Drawable pathImage;

    private static boolean mapVisible;

    private static String[] mapLabels;

    private static String mapTitle;

    private static Counter mapCounter;

    private static int popupX;

    private static int popupY;

    private static int popupWidth;

    private static int popupHeight;

    private static int popupTimer;

    private static int popupState;

    private static int popupIndex;

    private static int popupCount;

    private static int popupOffset;

    private static int popupSpeed;

    private static String popupText;

    private static long blinkTime;

    private static boolean blinkOn;

    private static String selectedMark;

    private static boolean inputActive;

    private static String inputText;

    private static Counter inputCounter;

    private static boolean inputShift;

    private static int inputCursor;

    private static int inputLength;

    private static char[] cursorChars;

    private static boolean messageVisible;

    private static String messageText;

    private static Counter messageCounter;

    private static int scoreValue;

    private static int scoreTarget;

    private static int scoreStep;

    private static int bonusTimer;

    private static int bonusCount;

    private static int comboCount;

    private static int comboTimer;

    private static char[][] keyChars;

    private static String[] commandBuffer;

    public static int screenState;

    private static Counter loadTimer;

    private static Counter introTimer;

    private static Counter pauseTimer;

    private static Counter resumeTimer;

    private static Counter exitTimer;

    private static boolean loadingDone;

    private static int loadProgress;

    private static int defaultState;

    private static String loadingLabel;

    private static boolean isBackAllowed;

    private static int[] lineWidths;

    private static int idleTicks;

    private static int softKeyLeft;

    private static int softKeyRight;

    private static int softKeyCenter;

    private static int keyHoldTime;

    private static int keyRepeatDelay;

    private static int keyState;

    private static int keyPressed;

    private static int keyReleased;

    private static GameEngine leftArrowImage;

    private static GameEngine rightArrowImage;

    private static GameEngine logoScreen;

    private static GameEngine[] splashImages;

    private static int splashIndex;

    private static int splashTimer;

    private static String[] creditLines;

    private static boolean isDebugMode;

    private static boolean debugShown;

    private static boolean needsReset;

    private static Hashtable stringTable;

    private static String backCommand;

    private static String nextCommand;

    private static String loadingText;

    private static int condDepth;

    private static boolean[] condStack;

    private static Random rng;

    private static int rangeStart;

    private static int rangeValue;

    private static Random randomGen;

    static {
        // Class-load initialization: fields given no initializer at their declaration receive
        // their starting values here, in this order, before any instance or static method runs.
        new Counter(-65536L);
        new StringBuffer();
        new Hashtable();
        System.currentTimeMillis();
        dirty2 = false;
        frameIndex = 0;
        demoFinished = false;
        gameLimitHit = false;
        backBuffer = null;
        bufferGraphics = null;
        hasFocus = true;
        isMuted = true;
        musicPlayer = null;
        cache = null;
        activeSlot = 35;
        frameIndex2 = 0;
        cameraX = 0;
        cameraY = 0;
        queueSize = 0;
        readPos = 0;
        writePos = 0;
        lastId = 0;
        maxSize = 0;
        hitCount = 0;
        missCount = 0;
        sampleCount = 0;
        cacheLimit2 = 64;
        int[] mult = {2, 0, 10, 4, 6};
        int[] div = {3, 1, 11, 5, 7};
        int[] shift = {15, -16, 0, 0, -16};
        int[] invert = {0, 0, 15, 0, 55};
        int[] valueNum = {0, 1, 2, 3, 3, 3, 2, 1, 0};
        new Random(System.currentTimeMillis());
        baseBools = new boolean[5];
        baseInts = new int[5];
        baseInts2 = new int[5];
        stack = new int[40];
        top = 0;
        autoReset = false;
        leftKeyOffset = 0;
        rightKeyOffset = 0;
        hasRemap = true;
        keyRemap = null;
        // Assigning this final field anywhere else, or a second time here, would not compile.
        emptyCharset = new char[]{' '};
        fontHeight = 0;
        rightAligned = false;
        loaded2 = false;
        // Starts at -1, a value outside every array index, in the same way indexOfFrame signals no
        // match.
        currentEntityIndex = -1;
        isEnding = false;
        spriteIds = new int[]{31, 32, 30, 29};
        enemyCounts = new int[]{38, 39, 37};
        enemyOffsets = new int[]{-19, 0, 19};
        shakeOffset = 0;
        shakeAmplitude = 0;
        healthBarWidth = 0;
        shakeInterval = 150;
        shakeTimer = 0;
        shakeDirection = true;
        lastShakeTime = System.currentTimeMillis();
        levelValues = new int[]{37, 3, 10, 46, 16, 25, 3};
        enemyTypes = new int[]{570360529, 570360528, 570360548, 570360537, 570360535, 570360527, 570360528};
        enemyStates = new int[]{0, 0, 1, 0, 0, 0, 0};
        modes = new int[]{1, 2, 1, 1, 1, 1, 2};
        (new int[1])[0] = 588186298;
        (new int[1])[0] = 588186306;
        stageUnlocks = new int[]{1, 0, 1, 1, 1, 2, 1, 3, 1, 4, 1, 5, 1, 6};
        nextStepArray = new int[]{0, 1, 2, 3, 4, 5, 6};
        levelArray = new int[]{0, 1, 2, 3, 4, 5, 6};
        heightArray = new int[]{1, 1, 2, 3, 4, 5, 6};
        // Entry i equals 1 << i for i from 0 to 31; the last is written as Integer.MIN_VALUE
        // because 1 << 31 lands on the sign bit.
        int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144,
                524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728, 268435456,
                536870912, 1073741824, Integer.MIN_VALUE};
        dialogIndex = -1;
        isMenuDone = false;
        retryCount = 0;
        stageMasks = new int[]{4096, 16384, 262144};
        patternIndex = 0;
        copyBuffer = new byte[128];
        resourceCache = new Hashtable();
        levelIds = new int[]{11, 12, 10};
        slotWidths = new int[]{-19, 0, 19};
        levelTables = new int[][]{{0, 0}, {4}, {1}, {0}, {0}, {0}, {4}, {0}, {1610612736, 256}, {15205630}, {0}, {0}, {0}, {0},
                {0}, {0}, {0, 0}, {0}};
        linkSources = new short[100];
        linkTargets = new short[100];
        linkWeights = new short[100];
        mapHeights = new short[7];
        flagBytes = new byte[7];
        slotStates = new byte[7];
        String[][] keypadLabels = {{"1", "2", "3"}, {"4", "2", "6"}, {"7", "8", "9"}, {"*", "0", "#"}};
        blinkTime = System.currentTimeMillis();
        blinkOn = false;
        selectedMark = null;
        cursorChars = new char[]{'.'};
        commandBuffer = new String[7];
        screenState = 2;
        defaultState = 1;
        isBackAllowed = false;
        lineWidths = new int[10];
        idleTicks = 0;
        logoScreen = null;
        isDebugMode = true;
        needsReset = false;
        stringTable = new Hashtable();
        new Hashtable();
        new Vector(0, 1);
        condDepth = -1;
        condStack = new boolean[4];
        // Both generators are seeded from the clock when the class loads, so their sequences
        // differ from run to run.
        rng = new Random(System.currentTimeMillis());
        randomGen = new Random(System.currentTimeMillis());
    }

    /**
     * Width is the low 12 bits, so it ranges from 0 to 4095.
     */
    public final int getWidth2() {
        return this.mode & 4095;
    }

    /**
     * Masks bits 12-23 (0xFFF000) and shifts them down; for width 100 and height 50, mode is 100 |
     * 50 << 12 = 204900, and (204900 & 0xFFF000) >>> 12 = 50.
     */
    public final int getHeight2() {
        return (this.mode & 16773120) >>> 12;
    }

    /**
     * Assigns mode outright, which also clears every slot bit, so callers call it before setFlag.
     * Both values must stay below 4096, or the width runs into the height field and the height
     * into the slot bits.
     */
    private void setSize(int width, int height) {
        this.mode = width | height << 12;
    }

    /**
     * Slot n maps to bit 24 + n; slot 2 sets bit 26 (value 67108864). Slots 0 to 7 fit in the int,
     * using bits 24-31.
     */
    private void setFlag(int slot) {
        this.mode |= 1 << 24 + slot;
    }

    /**
     * True when bit 24 + slot is set; the size bits below bit 24 never affect the result.
     */
    public final boolean isFlagSet(int slot) {
        if ((this.mode & 1 << 24 + slot) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests all slot bits at once with the mask 0xFF000000. It looks only at mode and never at
     * frameIds.
     */
    public final boolean hasFrames() {
        if ((this.mode & -16777216) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Leaves image null and mode zero, so getWidth2 and getHeight2 return 0 and isEmpty is true
     * until loadImage is called.
     */
    protected GameEngine() {
    }

    /**
     * Decodes the bytes and marks slot 0 as holding the image.
     */
    protected GameEngine(byte[] data) {
        loadImage(data, 0);
    }

    /**
     * Builds a standalone copy of the source image's top-left width by height area. setSize must
     * run first, because getWidth2 then equals width and serves as the row stride for getRGB; the
     * copy keeps alpha and is marked in slot 0.
     */
    private GameEngine(GameEngine engine, int width, int height) {
        setSize(width, height);
        setFlag(0);
        int[] rgbData = new int[width * height];
        engine.image.getRGB(rgbData, 0, getWidth2(), 0, 0, width, height);
        this.image = Image.createRGBImage(rgbData, width, height, true);
    }

    /**
     * Decodes only when no image is held yet; otherwise the bytes are left unread and only the
     * slot bit is added. setSize comes before setFlag because setSize overwrites the whole mode
     * field, slot bits included.
     */
    public final void loadImage(byte[] data, int slot) {
        if (this.image == null) {
            this.image = Image.createImage(data, 0, data.length);
            setSize(this.image.getWidth(), this.image.getHeight());
        }
        setFlag(slot);
    }

    /**
     * Clears one slot bit; when none remain, the image reference is dropped, and isEmpty then
     * returns true. frameIds and frameImages are left unchanged.
     */
    public final void clearFlag(int slot) {
        this.mode &= ~(1 << 24 + slot);
        if (!hasFrames()) {
            this.image = null;
        }
    }

    /**
     * Reports whether an image is currently held, which is false after loading and true again once
     * clearFlag has removed every slot bit.
     */
    public final boolean isEmpty() {
        if (this.image == null) {
            return true;
        }
        return false;
    }

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4), so x and y give the image's top-left
     * corner.
     */
    public final void draw(int x, int y) {
        drawWithTransform(x, y, 20, 0);
    }

    public final void drawTransformed(int x, int y, int transform) {
        drawWithTransform(x, y, 20, transform);
    }

    /**
     * A zero transform takes the plain drawImage path; any other value goes through drawRegion
     * with the full width and height from mode, so the whole image is drawn transformed.
     */
    private void drawWithTransform(int x, int y, int anchor, int flags) {
        if (flags != 0) {
            drawRegion(this.image, getWidth2(), getHeight2(), flags, x, y, anchor);
            return;
        }
        drawImage(this.image, x, y, anchor);
    }

    /**
     * Linear search that returns the first matching index, or -1 when frameIds is null or holds no
     * such value.
     */
    private int indexOfFrame(int frame) {
        if (this.frameIds == null) {
            return -1;
        }
        for (int i = 0; i < this.frameIds.length; i++) {
            if (this.frameIds[i] == frame) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes every listed percentage that is present, together with its image, and keeps both
     * arrays aligned. Ids that are absent are skipped, and a null frameIds makes the call do
     * nothing.
     */
    public final void removeFrames(int[] frames) {
        if (this.frameIds == null) {
            return;
        }
        // Counts only the ids actually found; the arrays are trimmed by this amount once, after
        // the loop.
        int removed = 0;
        for (int fi = 0; fi < frames.length; fi++) {
            int index = indexOfFrame(frames[fi]);
            if (index != -1) {
                removed++;
                // Shifts later entries one place left over the removed one; the last slot keeps a
                // stale copy until the final trim cuts it off.
                for (; index < this.frameIds.length - 1; index++) {
                    this.frameIds[index] = this.frameIds[index + 1];
                    this.frameImages[index] = this.frameImages[index + 1];
                }
            }
        }
        // If every entry was removed, both arrays are set to null rather than left as empty
        // arrays, which is also what indexOfFrame checks for.
        if (this.frameIds.length == removed) {
            this.frameIds = null;
            this.frameImages = null;
            return;
        }
        // Copies the first length - removed entries, which after the shifts are exactly the ones
        // that remain.
        int[] newFrameIds = new int[this.frameIds.length - removed];
        Image[] newFrameImages = new Image[this.frameImages.length - removed];
        System.arraycopy(this.frameIds, 0, newFrameIds, 0, newFrameIds.length);
        System.arraycopy(this.frameImages, 0, newFrameImages, 0, newFrameImages.length);
        this.frameIds = newFrameIds;
        this.frameImages = newFrameImages;
    }

    // Draws the image scaled to the given percentage, then applies the transform
    public final void drawFrame(int x, int y, int transform, int frame) {
        // Target size is frame percent of the source; 50 on a 40x30 image gives 20x15. Each side
        // is clamped to at least 1, so the pixel array is never empty.
        int w = frame * getWidth2() / 100;
        int h = frame * getHeight2() / 100;
        if (w == 0) {
            w = 1;
        }
        if (h == 0) {
            h = 1;
        }
        // An exact match draws the cached image through drawRegion with the requested transform
        // and skips pixel scaling.
        int index = indexOfFrame(frame);
        if (index != -1) {
            drawRegion(this.frameImages[index], this.frameImages[index].getWidth(), this.frameImages[index].getHeight(), transform, x, y, 20);
            return;
        }
        // Otherwise the nearest cached percentage is chosen; on ties the earlier entry wins
        // because the test uses a strict <.
        if (this.frameIds != null) {
            int min = Integer.MAX_VALUE;
            for (int i = 0; i < this.frameIds.length; i++) {
                int diff = Math.abs(this.frameIds[i] - frame);
                if (diff < min) {
                    min = diff;
                    index = i;
                }
            }
            // The nearest entry is used only within 5 either side, both ends excluded: with a
            // cached 50, a request of 53 passes (45 < 53 < 55), but 55 does not.
            if (frame > this.frameIds[index] - 5 && frame < this.frameIds[index] + 5) {
                drawRegion(this.frameImages[index], this.frameImages[index].getWidth(), this.frameImages[index].getHeight(), transform, x, y, 20);
                return;
            }
        }
        // When frame is 0, the array stays at its default zero, one pixel of ARGB 0, which drawRGB
        // with alpha processing draws fully transparent.
        int[] rgbData = new int[w * h];
        if (frame != 0) {
            // Reads the whole source image for each uncached draw, so this path allocates a
            // full-size buffer every call.
            int[] srcData = new int[getWidth2() * getHeight2()];
            this.image.getRGB(srcData, 0, getWidth2(), 0, 0, getWidth2(), getHeight2());
            int srcW = getWidth2();
            int srcH = getHeight2();
            // Nearest-neighbour scaling with integer error accumulation
            int rowSkip = srcH / h * srcW - srcW;
            int rowRemainder = srcH % h;
            int colStep = srcW / w;
            int colRemainder = srcW % w;
            int dix = 0;
            int dsi = 0;
            int ytot = 0;
            // Rows and columns count down only as loop counters; dix fills rgbData from the
            // top-left onward.
            for (int row = h; row > 0; row--) {
                int xtot = 0;
                for (int col = w; col > 0; col--) {
                    rgbData[dix++] = srcData[dsi];
                    dsi += colStep;
                    // Spreads the leftover srcW % w steps evenly across the row. For srcW 10 and w
                    // 4 (step 2, remainder 2) the columns read are 0, 2, 5 and 7, and dsi ends the
                    // row at 10.
                    if ((xtot += colRemainder) >= w) {
                        xtot -= w;
                        dsi++;
                    }
                }
                dsi += rowSkip;
                // The same carry works for rows: each time the accumulated remainder reaches h,
                // one extra source row is skipped.
                if ((ytot += rowRemainder) >= h) {
                    ytot -= h;
                    dsi += srcW;
                }
            }
        }
        // transform is fixed, so at most one branch below matches. The w and h swaps in the
        // 90-degree branches give later code the output dimensions.
        if (transform != 0) {
            // Case 5 rotates 90 degrees clockwise: output row i, column j takes source row h-1-j,
            // column i, so the left edge becomes the top.
            if (transform == 5) {
                int[] transformedData = new int[rgbData.length];
                for (int i = 0; i < w; i++) {
                    for (int j = 0; j < h; j++) {
                        transformedData[h * i + j] = rgbData[w * (h - 1 - j) + i];
                    }
                }
                rgbData = transformedData;
                int tmp = h;
                h = w;
                w = tmp;
            }
            // Case 3 reverses the pixel order, which turns the image 180 degrees and keeps its
            // dimensions.
            if (transform == 3) {
                int[] transformedData = new int[rgbData.length];
                int i = 0;
                int j = rgbData.length - 1;
                while (i < rgbData.length) {
                    transformedData[i] = rgbData[j];
                    i++;
                    j--;
                }
                rgbData = transformedData;
            }
            // Case 6 rotates 90 degrees counter-clockwise: output row j, column i takes source row
            // i, column w-1-j.
            if (transform == 6) {
                int[] transformedData = new int[rgbData.length];
                for (int i = 0; i < h; i++) {
                    for (int j = 0; j < w; j++) {
                        transformedData[h * j + i] = rgbData[w * i + (w - 1 - j)];
                    }
                }
                rgbData = transformedData;
                int tmp = h;
                h = w;
                w = tmp;
            }
            // Case 2 mirrors each row left to right and keeps the dimensions.
            if (transform == 2) {
                int[] transformedData = new int[rgbData.length];
                for (int i = 0; i < w; i++) {
                    for (int j = 0; j < h; j++) {
                        transformedData[j * w + i] = rgbData[j * w + (w - 1 - i)];
                    }
                }
                rgbData = transformedData;
            }
            // Case 7 reflects across the anti-diagonal: output row w-1-i, column j takes source
            // row h-1-j, column i.
            if (transform == 7) {
                int[] transformedData = new int[rgbData.length];
                for (int i = 0; i < w; i++) {
                    for (int j = 0; j < h; j++) {
                        transformedData[h * (w - 1 - i) + j] = rgbData[w * (h - 1 - j) + i];
                    }
                }
                rgbData = transformedData;
                int tmp = h;
                h = w;
                w = tmp;
            }
            // Case 1 flips the rows top to bottom, a vertical mirror, and keeps the dimensions.
            if (transform == 1) {
                int[] transformedData = new int[rgbData.length];
                for (int i = 0; i < w; i++) {
                    for (int j = 0; j < h; j++) {
                        transformedData[j * w + i] = rgbData[(h - 1 - j) * w + i];
                    }
                }
                rgbData = transformedData;
            }
            // Case 4 transposes: output row r, column c takes source row c, column r, so width and
            // height trade places.
            if (transform == 4) {
                int[] transformedData = new int[rgbData.length];
                for (int i = 0; i < h; i++) {
                    for (int j = 0; j < w; j++) {
                        transformedData[h * (w - 1 - j) + i] = rgbData[w * i + (w - 1 - j)];
                    }
                }
                rgbData = transformedData;
                int tmp = h;
                h = w;
                w = tmp;
            }
        }
        // Uses the post-transform width as the scan length and processes alpha. graphics is a
        // shared static context and must be non-null by the time this path runs.
        graphics.drawRGB(rgbData, 0, w, x, y, w, h, true);
    }

}
