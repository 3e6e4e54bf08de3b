/*
 * Wraps one MIDP Image with its width, height and usage bits packed into one int, and holds a
 * large body of shared static state set up in one static block. The first load call decodes the
 * image and every load call sets a usage bit. clearFlag drops the image once every bit is cleared,
 * so several users can share it and a later load can decode it again. Drawing goes through
 * drawAligned, which turns anchor flags into a top-left position, allowing for transforms that
 * swap the axes, before handing the image on. Frame numbers and their images sit in parallel
 * arrays that removeFrames trims together.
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
 * Each instance owns only image, the two frame arrays and flags2. Every static field below is
 * shared by all instances and by whatever code reads the public ones.
 */
public final class Display2 {
    /**
     * Stays null until load decodes data or the region-copy constructor builds a copy. clearFlag
     * sets it back to null when the last usage bit goes, and isEmpty reports that state.
     */
    private Image image;
    /**
     * Parallel to frameIndices: the image at position i belongs to the frame number at the same
     * position. removeFrames shifts and shrinks both arrays in step, so they must always have the
     * same length.
     */
    private Image[] frameImages;

    /**
     * Frame numbers searched by indexOfFrame; null means no frames at all. Because it is public,
     * outside code can replace it, and it must then keep its length equal to frameImages.
     */
    public int[] frameIndices;
    // Low 12 bits hold the width, the next 12 bits the height, the top 8 bits are usage flags.
    private int flags2;

    /**
     * Values are kept exactly as given; every slot except index 4 is zero.
     */
    private static int[] flagTable = {0, 0, 0, 0, 184549634, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0};

    private static int[] keyCodes = {587990684, 587990691};

    /**
     * The final modifier fixes only the array reference; the bytes inside can still be written by
     * any code.
     */
    public static final byte[] itemTypes = {6, 17, 50, 57, 66, 68, 74, 76, 81};

    /**
     * Every public static array from here down is shared by the whole program and is not assigned
     * anywhere in this class.
     */
    public static byte[] dataBuffer;
    public static short[][] layerTiles;
    public static byte[][] animationData;
    public static short[][] layerCollisions;
    public static byte[][] layerFlags;
    public static short[][] levelData;
    public static byte[] objectData;
    public static short[][] animData;
    public static byte[][] animFrames;

    public static int activeIndex;
    /**
     * These booleans start true, unlike most flags here, which default to false.
     */
    private static boolean active2 = true;
    private static int frameCounter3;
    private static int pendingMask;
    private static int currentMask;
    private static int lastMask;
    private static int FLAG_1 = 1;
    private static int FLAG_2 = 2;
    private static int FLAG_4 = 4;
    private static int FLAG_8 = 8;
    private static int FLAG_16 = 16;
    public static int pageIndex;
    public static int coinCount2;

    private static int cameraX;
    private static int cameraY;
    private static short[] activeIds;
    private static int activeCount;
    private static Metrics animatorA;
    private static Metrics animatorB;
    private static int cursorHeight;
    /**
     * Three switches, all false until some other code sets them.
     */
    private static boolean[] enabledFlags = new boolean[3];
    private static GameScreen gameCanvas;
    public static FAMGUY2 midlet;

    private static int idleLimit = 0;
    private static int lastY = 0;
    private static int frameDelay = 0;
    /**
     * Seven thread slots, all null until filled.
     */
    public static Thread[] workerThreads = new Thread[7];
    public static int frameCounter2;
    public static Object[] cacheEntries;
    private static boolean ready = true;
    private static boolean paused = true;
    private static boolean paused2 = false;
    public static int screenHeight;
    public static int screenWidth;
    public static int footerY;
    public static int centerX;
    private static boolean hasBackBuffer;
    /**
     * Five labels pairing a direction or OK with a keypad digit, in the order Up, Left, Right, OK,
     * Down.
     */
    private static String[] menuLabels = new String[] {
        "Up/2", "Left/4", "Right/6", "OK/5", "Down/8"};

    private static String pendingLaunchTarget = null;
    private static long lastFrameTime;
    private static long lastFrameDelta;
    private static long elapsedTotal;
    private static int hitCount = 0;
    public static Thread gameThread;
    private static Thread activeThread;

    private static String currentTitle;
    private static String pageTitle;
    public static int platformRequestMode = 0;
    public static boolean forceTryCatch;

    private static int offsetX = 0;
    private static int offsetY = 0;
    private static boolean cheatsEnabled;
    public static boolean debugMode = false;
    private static boolean musicEnabled = true;
    public static boolean debugOverlay = false;

    public static int canvasVariance;
    private static String menuTitle;
    private static boolean active3 = true;
    private static int baseOffset;
    private static int elapsed = 0;
    private static int itemWidth;
    private static boolean debugMode2 = false;
    private static int[] scriptCommands;
    private static Animation mainSprite;
    private static int itemHeight;
    private static int colCount;
    private static int rowSpacing;
    private static int gridTop;
    private static boolean scriptFinished;
    private static boolean dirty;
    private static Animation commandMenu;
    private static Interpolator animFrame;
    private static String demoUrl;
    private static String baseUrl;
    private static String gameTitle;
    private static String homeUrl;
    private static String timeExpPrompt;
    private static int itemSpacing;
    private static int activeSlot;
    private static int pageCount;
    private static int bonusCount;
    private static int gameLimit;
    private static String nextUrl;
    private static String pendingMessage;
    private static boolean locked;
    private static int lastFrame;
    private static boolean showDemoInfo;
    private static boolean dirty2;
    private static Graphics screenGraphics;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static boolean audioActive;
    private static boolean fxPending;
    private static Player bgmPlayer;
    private static Hashtable cacheTable;
    private static int depth;
    private static SoftkeyLayout softkeyLayout;
    private static int depth2;
    private static int activeButton;
    private static int fadeTimer;
    private static int panelWidth;
    private static int buttonY;
    private static int iconWidth;
    private static int leftKeyY;
    private static int centerButtonY;
    private static int centerButtonX;
    private static Metrics borderLeft;
    private static Metrics borderBottomLeft;
    private static Metrics borderBottom;
    private static Metrics borderBottomRight;
    private static Metrics animTimer;
    private static Metrics cursor;
    private static int idleTimer;
    public static int gameStatus;
    private static int activeIndex2;
    private static Animation activeCommand;
    private static int commandIndex;
    public static int heldKey;
    private static int pendingCount;
    private static boolean centered;
    private static boolean boundaryHit;
    private static int mode;
    public static int cameraX2;
    public static int cameraY2;
    private static int shakeX;
    private static int shakeY;
    private static int lastTargetX;
    private static int lastTargetY;
    private static int goalX;
    private static int goalY;
    private static int bounce;
    private static int offsetGoalX;
    private static int speed;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static int tilesAcross;
    private static int tilesDown;
    private static int capacity;
    private static int focusIndex;
    private static int[] layerPixelX;
    private static int[] hitBoxes;
    private static int[] cachedHud;
    private static int[] ids;
    private static int[] layerTileX;
    private static int[] flags;
    private static int cameraFlags;
    private static Button[] menuSprites;
    private static Metrics[] menuAnims;
    private static int coinCount;

    private static final int[] menuFrameA;
    private static final int[] colorTable;
    private static int[] hitBox;
    private static int phase;
    private static int currentLevel;
    private static boolean[] unlockedLevels;
    private static int[] laneCounts;
    private static int[] positions;
    private static int[] queueSlots;
    private static int touchSlot;
    private static int hintCount;
    private static int cursorPos;
    private static int keyState;
    private static int leftAction;
    private static int rightAction;
    private static int backKeyCode;
    private static boolean softkeysReversed;
    private static boolean releaseAllKeys;
    private static int leftKeyOffset;
    private static int rightKeyOffset;
    private static Command leftCommand;
    private static Command rightCommand;
    private static char[] leftLabelChars;
    private static char[] rightLabelChars;
    private static int dragThreshold;
    private static char[] keyChars;
    private static char[] labelChars;
    private static char[] shortcutChars;
    private static Display2[] softKeyWidgets;
    private static int leftKeyIndex;
    private static int rightKeyIndex;
    private static int leftCommandType;
    private static int rightCommandType;
    private static boolean dialogOpen;
    private static int[] keyTranslation;
    private static final char[] spaceChars;
    private static int livesLeft;
    private static boolean leftTouchHeld;
    private static boolean rightTouchHeld;
    private static boolean actionHeld;
    private static int leftHitPadX;
    private static int leftHitPadY;
    private static int scrollDelta;
    private static boolean landscapeMode;
    private static int currentIndex;
    private static int loadPhase;
    private static int[] commands;
    private static int commandIndex2;
    private static boolean levelReady;
    public static Display2[] subScreens;

    private static int cellWidth2;
    private static int cellHeight2;
    private static int levelColumns;
    private static int levelRows;
    private static int layerCount;
    private static int startTrigger;
    private static byte[] layerTypes;
    private static Effect[] effects;
    private static int actorLayerIndex;
    public static int pushedX;
    public static int landingY;
    public static int landingVelocity;
    private static int fontColor;
    private static int levelNumber;
    private static String levelName;
    private static boolean gameOver;
    private static int[] dpadCodes;
    private static int[] extraKeyCodes;
    private static int[] offsetTable;
    private static Animation scoreMenu;
    private static Interpolator bannerAnim;
    private static Animation hudSprite;
    private static Interpolator hudAnim;
    private static Interpolator menuAnimB;
    private static Interpolator menuAnimC;
    private static Interpolator menuAnimD;
    private static Interpolator menuAnimE;
    private static Interpolator menuAnimF;
    private static Metrics hudMetricA;
    private static Metrics hudMetricB;
    private static Metrics hudMetricC;
    private static Metrics hudMetricD;
    private static Metrics hudMetricE;
    private static Metrics[] hudMetricList;
    private static Metrics hudMetricF;
    private static Metrics[] hudMetricGroupA;
    private static Metrics[] hudMetricGroupB;
    private static Metrics hudMetricG;
    private static Metrics hudMetricH;
    private static int tileStartX;
    private static int tileStartY;
    private static int spawnCount;
    private static int spawnIndex;
    private static int sceneFlags;
    private static String statusText;
    private static String detailText;
    private static int pendingState;
    private static Button[] buttonList;
    private static int sliderStep;
    private static int sliderMax;
    private static int sliderMin;
    private static int sliderLimit;
    private static int sliderValue;
    private static boolean introDone;
    private static long startTime;
    private static int[] levelLengths;
    private static int[] levelIds2;
    private static int[] difficultyLevels;
    private static int[] itemTypes2;
    private static int[] spriteIds;
    private static int[] portalIds;
    private static int[] portalCounts;
    private static int[] portalPairs;
    private static int[] levelIds;
    private static int[] levelTargets;
    private static int[] levelMoves;
    private static int menuSelection;
    private static int menuScroll;
    private static boolean menuChanged;
    private static int screenCount;
    private static Animation[] screenAnimations;
    private static Interpolator[] screenInterpolators;
    private static Animation overlayAnimation;

    private static int pendingIndex;
    private static int optionIndex;
    private static int optionCount;
    private static String[] optionLabels;
    private static String optionTitle;
    private static String optionValue;
    private static BitmapFont optionFont;
    private static boolean optionsChanged;
    private static String[] messageLines;
    private static String[] titleLines;
    private static String[] hintLines;
    private static boolean textsLoaded;
    private static boolean hasSave;
    private static int textIndex;
    private static int textCount;
    private static int textOffset;
    private static int scrollX;
    private static int scrollY;
    private static final int[] frameTable;
    private static int frameIndex;
    private static int streamLength;
    private static boolean localisationTest;
    private static int loadIndex;
    private static boolean loadBlocked;
    private static int exitCode;
    private static int readOffset;
    private static int[] entryIds;
    private static int[] entryOffsets;
    private static DataInputStream archiveStream;
    private static byte[] cachedBytes;
    private static byte[] copyBuffer;
    private static String[] entryNames;
    private static String[] entryTypes;
    private static int[] entryFlags;
    private static int[] indexTable;
    private static int entryIndex;
    private static int[] slotOffsets;
    private static int[] slotPadding;
    private static int activeMenuIndex;
    private static Animation[] sceneScreens;
    private static Interpolator[] slotRects;
    private static int slotMode;
    private static Metrics cursorSprite;
    private static Metrics[] buttonSprites;
    private static Metrics[] buttonHoverSprites;
    private static String progressText;
    private static int[][] spriteTable;

    private static short scriptWord;
    private static short defaultPick;
    private static short actionCode;
    private static short keyMask;
    private static short[] aimX;
    private static short[] aimY;
    private static short[] triggerData;
    private static byte scriptState;
    private static short[] counts;
    private static byte[] bitmasks;
    private static byte[] slotStates;
    private static boolean tileDirty;

    private static final String[][] keypadLabels;

    private static BitmapFont bannerFont;
    private static int cellWidth;
    private static int cellHeight;
    private static int rowCount;
    private static int colCount2;
    private static int areaWidth;
    private static int areaHeight;
    private static int areaX;
    private static int areaY;
    private static int selRow;
    private static int selCol;

    private static Metrics menuMetricA;
    private static Metrics menuMetricB;
    private static Metrics cursor2;
    private static Button[] buttonFrames;
    private static boolean loadingDone;
    private static String[] currentOptions;
    private static String headerText;
    private static BitmapFont headerFont;
    private static int headerX;
    private static int headerY;
    private static int headerWidth;
    private static int listHeight;
    private static int rowCount2;
    private static int firstVisible;
    private static int itemTotal;
    private static int menuCursor;
    private static int lastCursor;
    private static int dragStartY;
    private static long lastInputTime;
    private static boolean hideQueued;
    private static boolean showHelp;
    private static int slideOffset;
    private static int rowHeight;
    private static String pendingParam2;
    private static long lastTick;
    private static boolean toggleOn;
    private static String selectedLabel;
    private static boolean showingTitle;
    private static String titleText;
    private static BitmapFont titleFont;
    private static boolean menuOpen;
    private static int menuY;
    private static int centerY;
    private static char[] scrollChars;
    private static boolean textShowing;
    private static String headerText2;
    private static BitmapFont subFont;
    private static int subX;
    private static int subY;
    private static int subWidth;
    private static int textHeight;
    private static int subRowStep;
    private static int firstLine;
    private static int lineTotal;

    private static char[][] glyphTable;
    private static int chainIndex;
    private static boolean dragging;
    private static String[] commandArgs;
    public static int priority;

    private static BitmapFont font;
    private static BitmapFont backLayer;
    private static BitmapFont hudLayer;
    private static BitmapFont bgLayer;
    private static BitmapFont fgLayer;
    private static boolean optionMatched;
    private static int successCount;
    private static int failCount;
    private static String savedUrl;
    private static boolean soundQueued;
    private static int[] sparseIds;
    private static int cursorFrame;
    private static int cursorStep;
    private static int bigStep;

    private static int menuX;
    private static int cursorHeight2;
    private static int pageWidth;
    private static int pageHeight;
    private static int lineCount;
    private static int blinkTimer;

    private static Display2 parentScreen;
    private static Display2 previousScreen;
    private static Display2 cursorView;
    private static Display2[] screenChain;
    private static int pointerY;
    private static int pointerX2;
    private static String[] urlLabels;

    private static boolean titleEnabled;
    private static boolean menuVisible;
    private static boolean transitionDone;
    private static Hashtable stringCache;
    private static String cachedText1;
    private static String cachedText2;
    private static String cachedText3;

    private static int pointerX;
    private static int pointerY2;
    private static int pendingTouchX;
    private static int pendingTouchY;

    private static boolean pauseOnBlur;
    private static boolean backKeyHeld;
    private static boolean clearedC;

    private static boolean dragPending;
    private static boolean releaseHandled;
    private static boolean pressHandled;
    private static Hashtable handlerMap;
    private static Vector activeHandlers;
    private static boolean keyActionFired;
    private static int scopeDepth;
    private static boolean[] conditionStack;
    private static Random random;
    private static int groupStart;
    private static int groupIndex;
    private static Random spawnRandom;

    static {
        // The BitmapFont, StringBuffer and Hashtable built in these first lines are never stored,
        // so only their constructors' side effects remain. The bare time call's result is
        // discarded.
        new BitmapFont(-65536L);
        new StringBuffer();
        new Hashtable();
        System.currentTimeMillis();
        locked = false;
        lastFrame = 0;
        showDemoInfo = false;
        dirty2 = false;
        backBuffer = null;
        backGraphics = null;
        audioActive = true;
        fxPending = true;
        bgmPlayer = null;
        cacheTable = null;
        depth = 70;
        boundaryHit = false;
        mode = 0;
        cameraX2 = 0;
        cameraY2 = 0;
        shakeX = 0;
        shakeY = 0;
        lastTargetX = 0;
        lastTargetY = 0;
        goalX = 0;
        goalY = 0;
        bounce = 0;
        offsetGoalX = 0;
        speed = 64;
        // menuFrameA and colorTable are both five entries long, and each colorTable entry is
        // exactly one more than the menuFrameA entry in the same position, for example 2 and 3, or
        // 10 and 11.
        menuFrameA = new int[]{2, 0, 10, 4, 6};
        colorTable = new int[]{3, 1, 11, 5, 7};
        int[] tmpA = {15, -16, 0, 0, -16};
        int[] tmpB = {0, 0, 15, 0, 55};
        hitBox = new int[]{0, 0, 0, 0, 0};
        int[] tmpC = {0, 1, 2, 3, 3, 3, 2, 1, 0};
        // Like the objects at the top of this block, this Random is never stored. The random and
        // spawnRandom fields set at the end get their own generators.
        new Random(System.currentTimeMillis());
        unlockedLevels = new boolean[5];
        laneCounts = new int[5];
        positions = new int[5];
        queueSlots = new int[40];
        touchSlot = 0;
        releaseAllKeys = false;
        leftKeyOffset = 0;
        rightKeyOffset = 0;
        // dialogOpen starts true, while the other touch and key flags around it start false.
        dialogOpen = true;
        keyTranslation = null;
        spaceChars = new char[]{' '};
        livesLeft = 0;
        leftTouchHeld = false;
        rightTouchHeld = false;
        actionHeld = false;
        leftHitPadX = 0;
        leftHitPadY = 0;
        scrollDelta = 0;
        landscapeMode = false;
        levelReady = false;
        // A value of -1 is outside the valid array index range, so code that reads actorLayerIndex
        // as an index must first check it.
        actorLayerIndex = -1;
        gameOver = false;
        dpadCodes = new int[]{31, 32, 30, 29};
        extraKeyCodes = new int[]{38, 39, 37};
        // offsetTable and slotPadding below hold the same three offsets but are separate arrays,
        // so changing one leaves the other as it is.
        offsetTable = new int[]{-26, 0, 25};
        sliderStep = 0;
        sliderMax = 0;
        sliderMin = 0;
        sliderLimit = 150;
        sliderValue = 0;
        introDone = true;
        // startTime and lastTick hold the clock reading taken when the class is initialised, not
        // when a game or level starts.
        startTime = System.currentTimeMillis();
        // levelLengths, levelIds2, difficultyLevels and itemTypes2 each have eleven entries and
        // are indexed in parallel. An entry added to one must be added to the others at the same
        // position.
        levelLengths = new int[]{130, 4, 135, 190, 145, 4, 157, 174, 230, 265, 4};
        levelIds2 = new int[]{570361565, 570361563, 570361558, 570361528, 570361526, 570361580, 570361577, 570361562,
                570361545, 570361526, 570361580};
        difficultyLevels = new int[]{0, 0, 1, 0, 1, 0, 0, 0, 1, 0, 0};
        itemTypes2 = new int[]{1, 2, 1, 1, 1, 2, 1, 1, 1, 1, 2};
        spriteIds = new int[]{587990681, 587990685, 587990686, 587990690};
        portalIds = new int[]{587990692, 587990693, -1, -1};
        portalCounts = new int[]{0, 0};
        // Thirty values in one flat array. Code reading it in pairs would get fifteen pairs.
        portalPairs = new int[]{0, 0, 1, 0, 1, 1, 2, 1, 1, 2, 1, 3, 1, 4, 1, 5, 1, 6, 2, 2, 1, 7, 1, 8, 1, 9, 1, 10, 2, 3};
        // levelIds, levelTargets and levelMoves are also eleven entries long. levelIds and
        // levelTargets differ only in the first entry, 0 against 1.
        levelIds = new int[]{0, 2, 4, 5, 6, 7, 8, 10, 11, 12, 13};
        levelTargets = new int[]{1, 2, 4, 5, 6, 7, 8, 10, 11, 12, 13};
        levelMoves = new int[]{1, 1, 2, 3, 4, 4, 5, 6, 7, 8, 8};
        int[] tmpD = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144,
                524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728, 268435456,
                536870912, 1073741824, Integer.MIN_VALUE};
        pendingIndex = -1;
        hasSave = false;
        scrollY = 0;
        // Three values, each a single power of two: 2^12, 2^14 and 2^18. frameIndex starts at 0,
        // the first of them.
        frameTable = new int[]{4096, 16384, 262144};
        frameIndex = 0;
        // Fixed 128-byte scratch buffer allocated once. Code copying larger data through it must
        // do so in chunks.
        copyBuffer = new byte[128];
        new Hashtable();
        slotOffsets = new int[]{11, 12, 10};
        slotPadding = new int[]{-26, 0, 25};
        // Rows differ in length: most hold one int, a few hold two. Readers must check each row's
        // length before reading index 1.
        spriteTable = new int[][]{{1610612736, 256}, {4}, {1}, {0}, {8}, {268435460}, {0}, {0}, {4}, {0},
                {1610612736, 256}, {0}, {4}, {0}, {15205630}, {0}, {0, 0}, {0}, {34}, {0}, {0}, {0}, {0}, {0}, {0},
                {0}, {0}, {0}, {0}, {0}, {0}, {0, 0}, {-2147483460, 487}, {0}, {0}};
        // aimX, aimY and triggerData are parallel 100-entry short arrays, so at most 100 entries
        // can be stored by index.
        aimX = new short[100];
        aimY = new short[100];
        triggerData = new short[100];
        // counts, bitmasks and slotStates have eleven entries each, the same length as the level
        // tables above.
        counts = new short[11];
        bitmasks = new byte[11];
        slotStates = new byte[11];
        // Four rows of three labels, matching rowCount 4 and colCount2 3 set below, so a cell at
        // row r and column c reads keypadLabels[r][c].
        keypadLabels = new String[][]{{"1", "2", "3"}, {"4", "2", "6"}, {"7", "8", "9"}, {"*", "0", "#"}};
        bannerFont = null;
        // The keypad area size follows from the cell size: areaWidth 90 is cellWidth 30 times 3
        // columns, and areaHeight 120 is cellHeight 30 times 4 rows. Changing the cell size or the
        // grid size means updating both areas.
        cellWidth = 30;
        cellHeight = 30;
        rowCount = 4;
        colCount2 = 3;
        areaWidth = 90;
        areaHeight = 120;
        areaX = 0;
        areaY = 0;
        // -1 for both row and column lies outside the 4 by 3 grid, so no cell matches at start.
        selRow = -1;
        selCol = -1;
        lastTick = System.currentTimeMillis();
        toggleOn = false;
        selectedLabel = null;
        scrollChars = new char[]{'.'};
        commandArgs = new String[7];
        priority = 2;
        failCount = 1;
        soundQueued = false;
        sparseIds = new int[10];
        cursorFrame = 0;
        cursorView = null;
        titleEnabled = true;
        transitionDone = false;
        stringCache = new Hashtable();
        handlerMap = new Hashtable();
        // A Vector with initial capacity 0 and capacity increment 1 grows by one slot on each add
        // beyond its size.
        activeHandlers = new Vector(0, 1);
        keyActionFired = false;
        // scopeDepth starts one below the first index of the four-entry conditionStack. Raising it
        // more than four times from -1 would index past the end.
        scopeDepth = -1;
        conditionStack = new boolean[4];
        // Both generators are seeded from the clock, so their sequences differ between runs. When
        // the two are built in the same millisecond they get the same seed and produce the same
        // sequence.
        random = new Random(System.currentTimeMillis());
        spawnRandom = new Random(System.currentTimeMillis());
    }

    public final int getWidth2() {
        // Width lives in the low 12 bits, so only 0 to 4095 round-trip. For 176 by 208, flags2 is
        // 176 + (208 << 12) = 852144, and 852144 & 0xFFF gives back 176.
        return flags2 & 0xFFF;
    }

    public final int getHeight2() {
        // The unsigned shift keeps a set usage bit 7 (the sign bit) from leaking into the result,
        // and the 0xFFF000 mask has already removed the flag byte.
        return (flags2 & 0xFFF000) >>> 12;
    }

    private void setSize(int width, int height) {
        // Overwrites all of flags2, usage bits included, so it must run before any setFlag. A
        // width above 4095 would spill into the height field.
        flags2 = width | height << 12;
    }

    private void setFlag(int bit) {
        // Usage bits start at bit 24, so valid arguments are 0 to 7. For bit 0 the value 16777216
        // is added, giving 17629360 for the 176 by 208 example. Setting the same bit twice changes
        // nothing, so it does not count extra users.
        flags2 |= (1 << (bit + 24));
    }

    public final boolean isFlag(int bit) {
        // Tests the same shifted bit that setFlag and clearFlag use, so arguments 0 to 7 map to
        // bits 24 to 31.
        if ((flags2 & (1 << (bit + 24))) != 0) {
            return true;
        }
        return false;
    }

    public final boolean hasFlags() {
        // 0xFF000000 covers exactly the eight usage bits, so width and height never affect the
        // answer.
        if ((flags2 & 0xFF000000) != 0) {
            return true;
        }
        return false;
    }

    protected Display2() {}

    protected Display2(byte[] data) {
        // Decodes data and marks usage bit 0, because flags is 0.
        load(data, 0);
    }

    private Display2(Display2 source, int width, int height) {
        // Size is packed first so that getWidth2 on the next lines already returns the new width,
        // and usage bit 0 is set so the copy counts as in use.
        setSize(width, height);
        setFlag(0);

        // The width times height pixel buffer is read with a scan length equal to width, taking
        // the top-left width by height rectangle of source's image starting at (0, 0). The region
        // must fit inside the source image, and source.image must not be null.
        int[] pixels = new int[width * height];
        source.image.getRGB(pixels, 0, getWidth2(), 0, 0, width, height);
        // Passing true keeps the alpha channel of the copied pixels.
        image = Image.createRGBImage(pixels, width, height, true);
    }

    public final void load(byte[] data, int flags) {
        // Decoding and sizing happen only when no image is held, so later calls just add a usage
        // bit and ignore data. After clearFlag releases the image, the next call decodes data
        // again. Image.createImage throws IllegalArgumentException when the bytes cannot be
        // decoded.
        if (image == null) {
            image = Image.createImage(data, 0, data.length);
            setSize(image.getWidth(), image.getHeight());
        }

        // The flags argument is a single bit number from 0 to 7, not a mask.
        setFlag(flags);
    }

    public final void clearFlag(int bit) {
        // Clearing a bit that is not set leaves flags2 as it was, though the release check below
        // still runs.
        flags2 &= ~(1 << (bit + 24));

        // The image is released once no usage flag is left.
        if (!hasFlags()) {
            // The packed width and height are kept, so getWidth2 and getHeight2 still report the
            // old size after the image is gone.
            image = null;
        }
    }

    public final boolean isEmpty() {
        if (image == null) {
            return true;
        }
        return false;
    }

    public final void draw(int x, int y) {
        // 0x14 is Graphics.TOP | Graphics.LEFT, which carries none of the centre, right or bottom
        // bits, so drawAligned leaves x and y as they are and they name the top-left corner.
        drawAligned(x, y, 0x14, 0);
    }

    public final void draw(int x, int y, int transform) {
        // Same top-left anchoring as the two-argument draw. Transforms 4 to 7 swap which side is
        // horizontal, but with top-left anchoring no offset depends on that.
        drawAligned(x, y, 0x14, transform);
    }

    private void drawAligned(int x, int y, int alignFlags, int transform) {
        // 0x20 is Graphics.BOTTOM and 0x2 is Graphics.VCENTER. Sprite transforms 4 to 7 rotate by
        // 90 or 270 degrees, so the drawn height is the stored width. For a 40 by 20 image
        // anchored at the bottom, y moves up 20 untransformed, or 40 with transform 5.
        if ((alignFlags & 0x20) != 0) {
            if (transform >= 4 && transform <= 7) {
                y -= getWidth2();
            } else {
                y -= getHeight2();
            }
        } else if ((alignFlags & 0x2) != 0) {
            if (transform >= 4 && transform <= 7) {
                y -= getWidth2() >> 1;
            } else {
                y -= getHeight2() >> 1;
            }
        }

        // 0x8 is Graphics.RIGHT and 0x1 is Graphics.HCENTER, with the same axis swap. For the 40
        // by 20 image anchored at the horizontal centre, x moves left 20 untransformed, or 10 with
        // transform 5.
        if ((alignFlags & 0x8) != 0)  {
            if (transform >= 4 && transform <= 7) {
                x -= getHeight2();
            } else {
                x -= getWidth2();
            }
        } else if ((alignFlags & 0x1) != 0) {
            if (transform >= 4 && transform <= 7) {
                x -= getHeight2() >> 1;
            } else {
                x -= getWidth2() >> 1;
            }
        }

        // By this point x and y are the top-left corner, which is why the untransformed call
        // passes 0x14. The transformed call passes the image's unrotated width and height together
        // with the transform.
        if (transform != 0) {
            draw(image, getWidth2(), getHeight2(), transform, x, y);
        } else {
            draw(image, x, y, 0x14);
        }
    }

    private int indexOfFrame(int frame) {
        // A linear scan that returns the first position holding frame, or -1 when the table is
        // null or the frame is absent.
        if (frameIndices == null) {
            return -1;
        }

        for (int i = 0; i < frameIndices.length; ++i) {
            if (frameIndices[i] == frame) {
                return i;
            }
        }

        return -1;
    }

    public final void removeFrames(int[] frames) {
        // frames must not be null. Frame numbers that are not present are skipped and do not count
        // as removed.
        if (frameIndices == null) {
            return;
        }

        int removed = 0;
        for (int k = 0; k < frames.length; ++k) {
            int pos;
            if ((pos = indexOfFrame(frames[k])) == -1) {
                continue;
            }

            ++removed;
            // Each removal moves the later entries one place left in both arrays and leaves the
            // last slot duplicated. Later searches can therefore match that leftover copy, which
            // still works out because the arrays are cut to the right length below. Example: {3,
            // 5, 7} minus {5} becomes {3, 7, 7}, with removed 1.
            for (; pos < frameIndices.length - 1; ++pos) {
                frameIndices[pos] = frameIndices[pos + 1];
                frameImages[pos] = frameImages[pos + 1];
            }
        }

        // When every entry was removed, both arrays become null, so indexOfFrame returns -1 from
        // then on.
        if (frameIndices.length == removed) {
            frameIndices = null;
            frameImages = null;
        } else {
            // Keeps the first length minus removed entries of each array. The example {3, 7, 7}
            // becomes {3, 7}. New arrays are allocated, so other holders of the old arrays keep
            // the unshrunk contents.
            int[] newFrames = new int[frameIndices.length - removed];
            Image[] newImages = new Image[frameImages.length - removed];
            System.arraycopy(frameIndices, 0, newFrames, 0, newFrames.length);
            System.arraycopy(frameImages, 0, newImages, 0, newImages.length);
            frameIndices = newFrames;
            frameImages = newImages;
        }
    }
}
