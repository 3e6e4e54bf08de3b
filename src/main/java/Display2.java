/*
 * Wraps one MIDP Image with its width, height and usage bits packed into one int, and holds a
 * large body of shared static state set up in one static block. The first load call decodes the
 * image and every load call sets a usage bit. clearFlag drops the image once every bit is cleared,
 * so several users can share it and a later load can decode it again. Drawing goes through
 * drawAligned, which turns anchor flags into a top-left position, allowing for transforms that
 * swap the axes, before handing the image on. Frame numbers and their images sit in parallel
 * arrays that removeFrames trims together.
 */import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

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
    public static int hitX;
    public static int hitY;

    private static int hitMask;
    private static int hitSides;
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
    private static int overlayId;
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
    private static TextBlock softkeyLayout;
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
    public static int cameraX;
    public static int cameraY;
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
    private static ClickArea[] menuSprites;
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
    static int keyState;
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
    static boolean actionHeld;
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

    static int cellWidth2;
    static int cellHeight2;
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
    private static ClickArea[] buttonList;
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
    private static int[] overlayIds;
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
    private static int sceneState;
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
    private static ClickArea[] buttonFrames;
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
    public static int gameState;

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

    static int pointerX;
    static int pointerY2;
    private static int pendingTouchX;
    private static int pendingTouchY;

    static boolean pauseOnBlur;
    static boolean backKeyHeld;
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
        cameraX = 0;
        cameraY = 0;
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
        overlayIds = new int[]{587990692, 587990693, -1, -1};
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
        gameState = 2;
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
            drawRegion(image, getWidth2(), getHeight2(), transform, x, y);
        } else {
            drawImage(image, x, y, 0x14);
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

/*
 * Draws an image scaled to a percentage of its size, and loads per-entry level and collision
 * tables from a resource stream. It also tracks directional key input and turns changes in it into
 * flag events on the active sprite. pressKeys and releaseKeys update two bit masks, held keys and
 * effective directions, and dispatchKeyChanges compares snapshots of them once per call.
 * executeCommand is the script interpreter: it reads operands for one opcode and changes a
 * SpriteObject, queues work on SpriteManager or passes the work to a helper method.
 */

	/**
	 * frameIndex picks one of eight pixel transforms applied after scaling, and transforms 5, 6, 7
	 * and 4 swap the output width and height.
	 */
	public final void drawScaledFrame(int frameX, int frameY, int frameIndex, int newPercent) {

		// Integer percent scaling truncates: with a 40x30 source at 50 percent this gives 20x15,
		// and at 3 percent it gives 1x0, which the next checks raise to 1x1.
		int newW = (newPercent * getWidth2()) / 100;

		int newH = (newPercent * getHeight2()) / 100;

		if (newW == 0) {

			newW = 1;

		}

		if (newH == 0) {

			newH = 1;

		}

		int bestFrame;

		// An exact cached frame is drawn as is, which skips the per-pixel work below.
		if ((bestFrame = indexOfFrame(newPercent)) != -1) {

			drawRegion(frameImages[bestFrame], frameImages[bestFrame]
					.getWidth(), frameImages[bestFrame].getHeight(),
					frameIndex, frameX, frameY);

			return;

		}

		// When no exact match exists, the closest cached percentage is searched by absolute
		// difference, keeping the first of any ties.
		if (frameIndices != null) {

			int closestMatch = Integer.MAX_VALUE;

			for (int i = 0; i < frameIndices.length; i++) {

				int difference;

				if ((difference = Math
						.abs(frameIndices[i] - newPercent)) < closestMatch) {

					closestMatch = difference;

					bestFrame = i;

				}

			}

			// The window is open at both ends: for a cached 50, requests 46 to 54 use it, but 45
			// and 55 fall through to scaling.
			if (newPercent > frameIndices[bestFrame] - 5
					&& newPercent < frameIndices[bestFrame] + 5) {

				drawRegion(frameImages[bestFrame], frameImages[bestFrame]
						.getWidth(), frameImages[bestFrame].getHeight(),
						frameIndex, frameX, frameY);

				return;

			}

		}

		// Starts zero-filled, so at 0 percent the single 1x1 pixel stays zero, which drawRGB with
		// alpha processing draws as fully transparent.
		int[] newRGB = new int[newW * newH];

		if (newPercent != 0) {
			int[] oldRGB = new int[getWidth2() * getHeight2()];

			this.image
					.getRGB(oldRGB, 0, getWidth2(), 0, 0, getWidth2(), getHeight2());

			int ww = getWidth2();

			int wh = getHeight2();

			int[] dstPixels = newRGB;

			int[] srcPixels = oldRGB;

			int hhh = newH;

			int www = newW;

			// nearest-neighbour scaling with integer steps and error accumulators
			int j = (wh / hhh) * ww - ww;

			// For the 40x30 to 20x15 case: stepx is 2, errw and errh are 0, and j is 40, so each
			// output row takes every second pixel and then skips one whole source row; remainders
			// gather in errx and err and add an extra pixel or row when they reach the target
			// size.
			int errh = wh % hhh;

			int stepx = ww / www;

			int errw = ww % www;

			int dx = 0;

			int k = 0;

			int err = 0;

			// Counts down from hhh, so the loop runs exactly hhh times and dx fills the output in
			// row-major order.
			for (int y = hhh; --y >= 0;) {

				int errx = 0;

				for (int x = www; --x >= 0;) {

					dstPixels[dx++] = srcPixels[k];

					k += stepx;

					if ((errx += errw) >= www) {

						errx -= www;

						k++;

					}

				}

				// After a row, k has moved stepx*www plus the carried pixels, which is ww when
				// there is no remainder; adding j then skips the source rows between the sampled
				// ones.
				k += j;

				if ((err += errh) >= hhh) {

					err -= hhh;

					k += ww;

				}

			}
		}

		// Only one branch below can match, because frameIndex is a single value; each branch
		// builds a fresh array and leaves newRGB untouched until it is complete.
		if (frameIndex != 0) {

			// Rotates 90 degrees clockwise: output row x, column y takes source row newH-1-y,
			// column x.
			if (frameIndex == 5) {

				int[] rotatedRGB = new int[newRGB.length];

				for (int x = 0; x < newW; x++) {

					for (int y = 0; y < newH; y++) {

						rotatedRGB[newH * x + y] =

								newRGB[newW * (newH - 1 - y) + x];

					}

				}

				newRGB = rotatedRGB;

				int temp = newH;

				newH = newW;

				newW = temp;

			}

			// Reading the buffer backwards reverses both rows and columns, which is a 180 degree
			// turn with no change of size.
			if (frameIndex == 3) {

				int[] flippedRGB = new int[newRGB.length];

				int srcIndex = 0;

				int destIndex = newRGB.length - 1;

				while (srcIndex < newRGB.length) {

					flippedRGB[srcIndex] = newRGB[destIndex];

					srcIndex++;

					destIndex--;

				}

				newRGB = flippedRGB;

			}

			// Rotates 90 degrees counter-clockwise: output row x, column y takes source row y,
			// column newW-1-x.
			if (frameIndex == 6) {

				int[] rotatedRGB = new int[newRGB.length];

				for (int y = 0; y < newH; y++) {

					for (int x = 0; x < newW; x++) {

						rotatedRGB[newH * x + y] =

								newRGB[newW * y + (newW - 1 - x)];

					}

				}

				newRGB = rotatedRGB;

				int temp = newH;

				newH = newW;

				newW = temp;

			}

			// Mirrors each row left to right; size stays the same.
			if (frameIndex == 2) {

				int[] flippedRGB = new int[newRGB.length];

				for (int x = 0; x < newW; x++) {

					for (int y = 0; y < newH; y++) {

						flippedRGB[y * newW + x] =

								newRGB[y * newW + (newW - 1 - x)];

					}

				}

				newRGB = flippedRGB;

			}

			// Reflects across the anti-diagonal: source row i, column j lands at output row
			// newW-1-j, column newH-1-i.
			if (frameIndex == 7) {

				int[] rotatedRGB = new int[newRGB.length];

				for (int x = 0; x < newW; x++) {

					for (int y = 0; y < newH; y++) {

						rotatedRGB[newH * (newW - 1 - x) + y] =

								newRGB[newW * (newH - 1 - y) + x];

					}

				}

				newRGB = rotatedRGB;

				int temp = newH;

				newH = newW;

				newW = temp;

			}

			// Flips vertically by reversing row order; size stays the same.
			if (frameIndex == 1) {

				int[] flippedRGB = new int[newRGB.length];

				for (int x = 0; x < newW; x++) {

					for (int y = 0; y < newH; y++) {

						flippedRGB[y * newW + x] =

								newRGB[(newH - 1 - y) * newW + x];

					}

				}

				newRGB = flippedRGB;

			}

			// Transposes: the substitutions cancel, so source row i, column j lands at output row
			// j, column i.
			if (frameIndex == 4) {

				int[] flippedRGB = new int[newRGB.length];

				for (int y = 0; y < newH; y++) {

					for (int x = 0; x < newW; x++) {

						flippedRGB[newH * (newW - 1 - x) + y] =

								newRGB[newW * y + (newW - 1 - x)];

					}

				}

				newRGB = flippedRGB;

				int temp = newH;

				newH = newW;

				newW = temp;

			}

		}

		// Uses the width and height after any swap, so the scan length matches the transformed
		// buffer.
		screenGraphics.drawRGB(newRGB, 0, newW, frameX, frameY,

				newW, newH, true);

	}

	/**
	 * Any exception ends loading; arrays keep whatever entries were filled before it.
	 */
	private static void loadTables() {

		DataInputStream stream = null;

		try {
			stream = openResourceStream(50333425);

			short count = stream.readShort();

			// Header sizes are prefix-summed into start offsets: sizes 10, 0, 6 give {0, 10, 10,
			// 16}, so entry i spans starts[i] to starts[i+1].
			short[] starts = new short[count + 1];

			starts[0] = 0;

			for (int i = 0; i < count; i++)

				starts[i + 1] =
						(short) (starts[i] + stream.readShort());

			dataBuffer =

					new byte[count];

			layerTiles =
					new short[count][];

			animationData =

					new byte[count][];

			layerCollisions =

					new short[count][];

			layerFlags =
					new byte[count][];

			levelData =
					new short[count][];

			animData =

					new short[count][];

			animFrames =

					new byte[count][];

			// Tracks the stream offset on the assumption that reading an entry uses exactly its
			// listed size.
			short position = 0;

			for (int i = 0; i < count; i++) {
				short offset = starts[i];

				// Skips ahead if the stream is behind the start of this entry.
				if (offset > position) {

					stream.readFully(new byte[offset - position]);

				}

				// entries with an empty offset range carry no data
				if ((position = starts[i + 1]) != offset) {
					// Layout of one entry: a byte, a group count, one width byte per group, that
					// many data bytes, one height byte per item, optional frame bytes, then
					// per-wall flag bytes and shorts.
					dataBuffer[i] = stream.readByte();
					byte collisionShapes = stream.readByte();

					// Group widths are prefix-summed, so group j covers animationData[i] from
					// layerTiles[i][j] to layerTiles[i][j+1]; the last element is the total item
					// count.
					layerTiles[i] = new short[(collisionShapes + 1)];

					layerTiles[i][0] = 0;

					for (int j = 0; j < collisionShapes; j++) {

						byte width = stream.readByte();

						layerTiles[i][j + 1] = (short) (layerTiles[i][j] + width);

					}

					short totalCollisions;

					animationData[i] =

							new byte[totalCollisions = (short) layerTiles[i][collisionShapes]];

					// Fills the item bytes; the item count comes from the summed widths.
					stream.readFully(animationData[i]);

					layerCollisions[i] = new short[(totalCollisions + 1)];

					animData[i] =

							new short[totalCollisions];

					layerCollisions[i][0] = 0;

					int frameIndex = 0;

					for (int j = 0; j < totalCollisions; j++) {

						byte firstHeight;

						// a negative byte marks an entry with four extra frame bytes
						if ((firstHeight = stream.readByte()) < 0) {

							animData[i][j] =

									(short) frameIndex;

							frameIndex += 4;

						} else
							animData[i][j] =
									-1;

						// The low seven bits are a height added to a running sum, so
						// layerCollisions[i] holds start offsets into the wall arrays; the high
						// bit, tested above, gives the item a four-byte block whose start animData
						// records, for example 0, 4, 8, or -1 when there is none.
						layerCollisions[i][j + 1] = (short) (layerCollisions[i][j] + (firstHeight & 0x7F));

					}

					short wallHeights;

					wallHeights = (short) layerCollisions[i][totalCollisions];

					// animFrames[i] stays null when no item had the high bit set.
					if (frameIndex > 0) {

						animFrames[i] =

								new byte[frameIndex];

						stream.readFully(animFrames[i]);

					}

					// The summed heights size both the per-wall flag bytes and the per-wall shorts
					// that follow them.
					layerFlags[i] = new byte[wallHeights];

					stream.readFully(layerFlags[i]);

					levelData[i] =

							new short[wallHeights];

					for (int j = 0; j < wallHeights; j++)

						levelData[i][j] =

								stream.readShort();

				}

			}

			// One length-prefixed block follows every entry.
			objectData =

					new byte[stream.readShort()];

			stream.readFully(objectData);

		} catch (Exception exception) {

		} finally {

			closeStream(stream);

		}

	}

	/**
	 * Leaves active2 true, so pressKeys ignores input, and clears every mask so no held key
	 * carries over.
	 */
	public static final void resumeKeys()

	{

		active2 =

				true;

		resetMasks();

	}

	/**
	 * Clears the held mask, the effective mask and both snapshots, so the next dispatchKeyChanges
	 * sees no edges.
	 */
	private static void resetMasks() {

		frameCounter3 =

				pendingMask =

						currentMask =

								lastMask =

										0;

	}

	/**
	 * Passing false lets pressKeys record input again without clearing masks; passing true clears
	 * them.
	 */
	private static void setSuspended(boolean active) {

		active2 = active;

		if (active)

			resetMasks();

	}

	public static final void pressKeys(int keyCode) {

		if (!active2)

		{

			// Every press is recorded as held; only pendingMask drops the opposite direction.
			frameCounter3 |= keyCode;

			pendingMask |= keyCode;

			// opposite directions cancel each other
			if ((keyCode & 0x20) != 0)

				pendingMask &= (0x40 ^ 0xFFFFFFFF);

			if ((keyCode & 0x40) != 0)

				pendingMask &= (0x20 ^ 0xFFFFFFFF);

			if ((keyCode & 0x80) != 0)

				pendingMask &= (0x100 ^ 0xFFFFFFFF);

			if ((keyCode & 0x100) != 0)

				pendingMask &= (0x80 ^ 0xFFFFFFFF);

		}

	}

	/**
	 * The horizontal stop check below runs whether or not input is being ignored.
	 */
	static void releaseKeys(int keyCode) {

		SpriteObject spriteObj = SpriteManager.sprites[activeIndex];

		// Runs when one of 0x20 or 0x40 is released while the other is still held.
		if (((keyCode & 0x40) != 0
				&& (frameCounter3 & 0x20) != 0
				|| (keyCode & 0x20) != 0
				&& (frameCounter3 & 0x40) != 0)

				&& spriteObj != null)

		{

			// Clearing frameCounter3 here means the restore step below finds nothing held, so no
			// horizontal direction stays active.
			resetMasks();

			spriteObj.setVelocityX(0);

			// Velocity is zeroed and drag is set from global flag 16, shifted into 8-bit fixed
			// point.
			spriteObj.setDragX((SpriteManager.flags[16] << 8));

		}

		// Released keys leave both masks.
		if (!active2) {

			frameCounter3 &= (keyCode ^ 0xFFFFFFFF);

			pendingMask &= (keyCode ^ 0xFFFFFFFF);

			// a still held opposite direction becomes active again
			if ((keyCode & 0x20) != 0
					&& (frameCounter3 & 0x40) != 0)

				pendingMask |= 0x40;

			if ((keyCode & 0x40) != 0
					&& (frameCounter3 & 0x20) != 0)

				pendingMask |= 0x20;

			if ((keyCode & 0x80) != 0 && (frameCounter3 & 0x100) != 0)

				pendingMask |= 0x100;

			if ((keyCode & 0x100) != 0 && (frameCounter3 & 0x80) != 0)

				pendingMask |= 0x80;

		}

	}

	/**
	 * Tests the physical held mask, so a direction cancelled in pendingMask still counts as held.
	 */
	private static boolean isDirectionHeld(int keyCode) {

		if ((frameCounter3 & keyCode) != 0)

			return true;

		return false;

	}

	/**
	 * Call once per update: each call moves the snapshots forward, so calling twice in a row
	 * reports an edge only once.
	 */
	public static void dispatchKeyChanges() {

		lastMask = currentMask;

		currentMask = pendingMask;

		// Rising and falling edges: going from 0x20 to 0x40 gives changedOn 0x40, which marks flag
		// 0x19, and changedOff 0x20, which marks flag 0x12.
		int changedOn = (currentMask & (lastMask ^ 0xFFFFFFFF));

		int changedOff = ((currentMask ^ 0xFFFFFFFF) & lastMask);

		// A negative activeIndex means no sprite gets key events; the edges are still used up.
		if (activeIndex >= 0) {

			SpriteObject sprite = SpriteManager.sprites[activeIndex];

			if ((changedOn & 0x20) != 0)

				sprite.markFlag(0x18);

			if ((changedOn & 0x40) != 0)

				sprite.markFlag(0x19);

			if ((changedOn & 0x80) != 0)

				sprite.markFlag(0x1A);

			if ((changedOn & 0x100) != 0)

				sprite.markFlag(0x1B);

			if ((changedOn & 0x10) != 0)

				sprite.markFlag(0x1C);

			if ((changedOff & 0x20) != 0)

				sprite.markFlag(0x12);

			if ((changedOff & 0x40) != 0)

				sprite.markFlag(0x13);

			if ((changedOff & 0x80) != 0)

				sprite.markFlag(0x14);

			if ((changedOff & 0x100) != 0)

				sprite.markFlag(0x15);

			if ((changedOff & 0x10) != 0)

				sprite.markFlag(0x16);

		}

	}

	/**
	 * Opcodes with an empty case, and unknown opcodes, do nothing; the rest either act here or
	 * pass the script and offset to a helper.
	 */
	public static final void executeCommand(int opcode, int spriteIndex,
			SpriteObject sprite, byte[] script, int offset) {

		switch (opcode) {

		case 0: {

			// Only the first read gets offset; the reads after it pass -1 and so rely on the order
			// of the reads before them.
			int objectType = sprite.readShortOperand(script, offset, false);

			int spawnX = sprite.readShortOperand(script, -1, true);

			int spawnY = sprite.readShortOperand(script, -1, true);

			int spawnMode = sprite.readByteOperand(script, -1, false);

			int spawnArg1 = sprite.readShortOperand(script, -1, true);

			int spawnArg2 = sprite.readShortOperand(script, -1, true);

			int spawnArg3 = sprite.readShortOperand(script, -1, true);

			int offsetX = 0;

			int offsetY = 0;

			// A positive data[0] makes the spawn point relative: coordinates are 8-bit fixed
			// point, so an x of 2560 adds 10 whole units.
			if (sprite.data[0] > 0) {

				offsetX = sprite.getX() >> 8;

				offsetY = sprite.getY() >> 8;

			}

			// The spawn is queued, not created at once.
			SpriteManager.queueCommand(sprite.data[2], objectType, offsetX + spawnX, offsetY + spawnY, spawnMode, spawnArg1, spawnArg2, spawnArg3);

			break;

		}

		case 1:

			break;

		case 2: {

			int objectType = sprite.readShortOperand(script, offset, false);

			int spawnX = sprite.readShortOperand(script, -1, true);

			int spawnY = sprite.readShortOperand(script, -1, true);

			int spawnMode = sprite.readByteOperand(script, -1, false);

			int spawnArg1 = sprite.readShortOperand(script, -1, true);

			int spawnArg2 = sprite.readShortOperand(script, -1, true);

			int spawnArg3 = sprite.readShortOperand(script, -1, true);

			int offsetX = 0;

			int offsetY = 0;

			if (sprite.data[0] > 0) {

				offsetX = sprite.getX() >> 8;

				offsetY = sprite.getY() >> 8;

			}

			// Read after the spawn operands; a count of 0 queues nothing.
			int repeat = sprite.readByteOperand(script, -1, false);

			for (int j = 0; j < repeat; j++)

				SpriteManager.queueCommand(sprite.data[2], objectType, offsetX + spawnX, offsetY + spawnY, spawnMode, spawnArg1, spawnArg2, spawnArg3);

			break;

		}

		case 3:

			// Removal is queued for this sprite index.
			SpriteManager.queueRemoval(spriteIndex);

			break;

		case 4:

			break;

		case 5:

			// The high part tags the kind of action, 2 here and 3 in the next case, and the
			// operand byte fills the low bits.
			sprite.rank = 0x20000 | sprite.readByteOperand(script, offset, false);

			break;

		case 6:

			sprite.rank = 0x30000 | sprite.readByteOperand(script, offset, false);

			break;

		case 7:

			break;

		case 8:

			break;

		case 9: {

			// a negative slot addresses the global flags
			byte slot = script[offset++];

			// A negative slot -s writes global flag s-1, so -1 maps to flags[0].
			int value = sprite.readShortOperand(script, offset, true);

			if (slot >= 0)

				sprite.data[slot] = (short) value;

			else

				SpriteManager.flags[(-slot - 1)] = (short) value;

			break;

		}

		case 10: {

			int flag = sprite.readByteOperand(script, offset, false);

			int group;

			// A group of -1 marks only this sprite; any other value sends the flag to that group.
			if ((group = sprite.readShortOperand(script, -1, true)) == -1)

				sprite.markFlag(flag);

			else

				SpriteManager.applyToGroup(flag, 0, group);

			break;

		}

		case 11:

			SpriteManager.applyToGroup(

					sprite.readByteOperand(script, offset, false),

					1, sprite.readShortOperand(script, -1, false));

			break;

		case 12: {

			int flag = sprite.readByteOperand(script, offset, false);

			// Bit 0x4000000 sends the flag to a group; failing that, bit 0x8000000 sends it to the
			// sprite whose index is in data[70]; with neither bit set nothing happens.
			if ((sprite.stateFlags & 0x4000000) != 0)

				SpriteManager.applyToGroup(flag, 4, spriteIndex);

			else if ((sprite.stateFlags & 0x8000000) != 0)

				SpriteManager.sprites[sprite.data[70]].markFlag(flag);

			break;

		}

		case 13:

			break;

		case 14:

			if (sprite.readByteOperand(script, offset, false) != 0)

				sprite.stateFlags |= 2;

			else

				sprite.stateFlags &= 0xFFFFFFFD;

			break;

		case 15:

			break;

		case 16: {

			int sequence = sprite.readByteOperand(script, offset, false);

			int value = sprite.readByteOperand(script, -1, false);

			Metrics context;

			// Metrics is created the first time it is needed; bit 4 of stateFlags then follows
			// isDrawable.
			if ((context = sprite.context) == null)

				sprite.context = context =

						new Metrics(

								(byte) 0);

			context.setSequence(sequence, value);

			if (context.isDrawable())

				sprite.stateFlags |= 4;

			else

				sprite.stateFlags &= 0xFFFFFFFB;

			break;

		}

		case 17: {

			// Needs sprite.context to be set already, for example by opcode 16, because it is used
			// with no null check.
			Metrics context = sprite.context;

			int sequence = sprite.readByteOperand(script, offset, false);

			int looping = sprite.readByteOperand(script, -1, false);

			int flip = sprite.readByteOperand(script, -1, false) != 0 ? 1 : 0;

			context.initSequence(sequence, looping != 0, context.transformFlags);

			if (flip != 0)

				context.flipDirection();

			// Sets bit 1 of moveFlags after a sequence restart.
			sprite.moveFlags |= 1;

			if (context.isDrawable())

				sprite.stateFlags |= 4;

			else

				sprite.stateFlags &= 0xFFFFFFFB;

			break;

		}

		case 18: {

			int frame = sprite.context.getCurrentFrame();

			byte slot;

			if ((slot = script[offset]) >= 0)

				sprite.data[slot] = (short) frame;

			else

				SpriteManager.flags[(-slot - 1)] = (short) frame;

			break;

		}

		case 19:

			break;

		case 20:

			if (sprite.readByteOperand(script, offset, false) != 0)

				sprite.stateFlags |= 8;

			else

				sprite.stateFlags &= 0xFFFFFFF7;

			break;

		case 21: {

			int direction;

			// Bits 1 and 2 of data[21] record the facing: positive sets 2, negative sets 1, and
			// zero clears both; the transform is 0 or 2 when a context exists.
			if ((direction = sprite.readByteOperand(script, offset, true)) > 0) {

				sprite.data[21] |= 2;

				sprite.data[21] &= 0xFFFFFFFE;

				if (sprite.context != null)

					sprite.context.setTransform(0);

			} else if (direction < 0) {

				sprite.data[21] |= 1;

				sprite.data[21] &= 0xFFFFFFFD;

				if (sprite.context != null)

					sprite.context.setTransform(2);

			} else {

				sprite.data[21] &= 0xFFFFFFFC;

			}

			// The camera is updated only when this sprite is the focus.
			if (SpriteManager.focusIndex == spriteIndex)

				SpriteManager.updateCamera(spriteIndex);

			break;

		}

		case 22:

			break;

		case 23:

			sprite.setMinX(sprite.getX());

			sprite.setMinY(sprite.getY());

			break;

		case 24:

			// Script values are in whole units and are shifted into 8-bit fixed point.
			sprite.setMinX(sprite.readShortOperand(script, offset, true) << 8);

			sprite.setMinY(sprite.readShortOperand(script, -1, true) << 8);

			break;

		case 25: {

			// Shifting left 8 and then right 1 gives half a unit in fixed point, so 3 becomes 384,
			// and the arithmetic shift keeps negative values negative.
			int speed = sprite.readShortOperand(script, offset, true) << 8 >> 1;

			sprite.stateFlags &= 0xFFFFEFFF;

			if ((sprite.moveFlags & 1 << 6) != 0 && (sprite.moveFlags & 1 << 8) != 0)

				sprite.moveFlags &= 0xFFFFFF7F;

			sprite.setMaxX(speed);

			break;

		}

		case 26:

			setPartOffsetB(sprite, script, offset);

			break;

		case 27:

			setPartOffsetA(sprite, script, offset);

			break;

		case 28:

			clearJumpFlag(sprite, script, offset);

			break;

		case 29:

			setPartOffsetC(sprite, script, offset);

			break;

		case 30:

			break;

		case 31:

			break;

		case 32:

			break;

		case 33:

			setPositionScript(sprite, script, offset);

			break;

		case 34: {

			int speed = sprite.readShortOperand(script, offset, true) << 8 >> 1;

			sprite.stateFlags &= 0xFFFFEFFF;

			sprite.setVelocityX(speed);

			break;

		}

		case 35:

			setXScript(sprite, script, offset);

			break;

		case 36:

			setHeightScript(sprite, script, offset);

			break;

		case 37:

			setOriginX(sprite, script, offset);

			break;

		case 38:

			clampPosition(sprite);

			break;

		case 39:

			moveTowardTarget(sprite, script, offset);

			break;

		case 40:

			moveTowardCenter(sprite, script, offset);

			break;

		case 41:

			adjustSpeed(sprite, script, offset);

			break;

		case 42:

			triggerEvent(spriteIndex, sprite, script, offset);

			break;

		case 43:

			setActiveTarget(spriteIndex, sprite, script, offset);

			break;

		case 44:

			setTimerFromScript(spriteIndex, sprite, script, offset);

			break;

		case 45:

			storeSortIndex(script, offset);

			break;

		case 46:

			setOriginY(sprite, script, offset);

			break;

		case 47:

			setPartOffsetD(sprite, script, offset);

			break;

		case 48:

			setBoundingBox(sprite, script, offset);

			break;

		case 49:

			setFlagG(sprite, script, offset);

			break;

		case 50:

			applyPathMode(sprite, script, offset);

			break;

		case 51:

			setPlaceMode(sprite, script, offset);

			break;

		case 52:

			resetAnimation(sprite, script, offset);

			break;

		case 53:

			setKeyBit(sprite, script, offset);

			break;

		case 54:

			storeByteValue(spriteIndex, sprite, script, offset);

			break;

		case 55:

			break;

		case 56:

			snapToSprite(spriteIndex, sprite, script, offset);

			break;

		case 57:

			moveRelativeToAnchor(spriteIndex, sprite, script, offset);

			break;

		case 58:

			unlinkPrimary(spriteIndex);

			break;

		case 59:

			break;

		case 60:

			jumpIfFlagSet(sprite, script, offset);

			break;

		case 61:

			break;

		case 62:

			popScopeTwo();

			break;

		case 63:

			jumpIfFlagClear(sprite, script, offset);

			break;

		case 64:

			break;

		case 65:

			popScopeThree();

			break;

		case 66:

			compareJump(sprite, script, offset);

			break;

		case 67:

			conditionalOffset(sprite, script, offset);

			break;

		case 68:

			popScopeOne();

			break;

		case 69:

			countedSkip(sprite, script, offset);

			break;

		case 70:

			skipIfBeforeCount(sprite, script, offset);

			break;

		case 71:

			break;

		case 72:

			arithmeticOp(sprite, script, offset);

			break;

		case 73:

			break;

		case 74:

			playTone(sprite, script, offset);

			break;

		case 75:

			break;

		case 76:

			break;

		case 77:

			break;

		case 78:

			break;

		case 79:

			setVolumeScript(sprite, script, offset);

			break;

		case 80:

			registerCollision(spriteIndex, sprite, script, offset);

			break;

		case 81:

			break;

		case 82:

			break;

		case 83:

			setLockFlag(sprite, script, offset);

			break;

		case 84:

			consumeItem(spriteIndex);

			break;

		case 85:

			randomizeValue(sprite, script, offset);

			break;

		case 86:

			addPoint(sprite);

			break;

		case 87:

			markHidden(sprite);

			break;

		case 88:

			setLayer(spriteIndex, sprite, script, offset);

			break;

		case 89:

			setMoveFlag(sprite, script, offset);

			break;

		case 90:

			recordHighScore(sprite, script, offset);

			break;

		case 91:

			startScript(spriteIndex);

			break;

		case 92:

			// Stops pressKeys from ignoring input; the masks are kept as they are.
			setSuspended(false);

			break;

		case 93:

			branchOnValue(sprite, script, offset);

			break;

		case 94:

			startSpecialAction(spriteIndex, sprite, script, offset);

			break;

		case 95:

			clearActiveButton();

			break;

		case 96:

			setMenuButtonEnabled(sprite, script, offset);

			break;

		case 97:

			enableScripts();

			break;

		default:

			break;

		}

	}

/*
 * Handles how the sprites held in SpriteManager act on each other. It covers swept collision with
 * blocking, pushing and contact events, plain overlap events, clamping a move to a box, pushing
 * neighbours aside, and a link system that pairs sprites so a move of one is passed on to the
 * other. Positions from getX/getY are fixed point with 8 fractional bits, and every test works on
 * pixel hitboxes built from data[6..9] (offset x, offset y, width, height). Results go out through
 * markFlag calls and static fields: hitX and hitY hold the corrected target, hitMask
 * the touched groups and hitSides the touched sides. Callers must read these right after the call
 * that set them. A small id list also drives two Metrics animators that are painted for each
 * entry.
 */

    /**
     * Must run before any other use, since it allocates activeIds (room for 10) and creates both
     * animators. A gets sequence 0 and is locked for rendering; B gets sequence 1 and is turned
     * around.
     */
    public static void initialize() {
        activeCount = 0;
        activeIds = new short[10];
        animatorA = new Metrics((byte) 0);
        animatorA.setSequence(2, 0);
        animatorA.initSequence(0, false, 0);
        animatorA.lockRender();
        animatorB = new Metrics((byte) 0);
        animatorB.setSequence(2, 0);
        animatorB.initSequence(1, false, 0);
        animatorB.turnAround();
    }

    public static void release() {
        activeIds = null;
    }

    public static void tickAnimatorB(int speed) {
        animatorB.advance(speed);
    }

    /**
     * For each active id with data[75] == 0, paints animator A at (baseOffset + 30, 23), then
     * paints B there unless B is at its end. B steps forward once whenever data[74] has grown
     * since the previous entry.
     */
    public static void updateActors() {
        if (activeCount > 0) {
            for (int i = 0; i < activeCount; ++i) {
                SpriteObject sprite = SpriteManager.sprites[activeIds[i]];
                int previousCursor = cursorHeight;
                cursorHeight = sprite.data[74];
                switch (sprite.data[75]) {
                    case 0: {
                        // Only a rise steps B; an equal or lower value leaves it in place.
                        if (previousCursor < cursorHeight) {
                            animatorB.moveForward();
                        }
                        animatorA.paint(baseOffset + 30, 23);
                        if (animatorB.isAtEnd()) break;
                        animatorB.paint(baseOffset + 30, 23);
                    }
                }
            }
        }
    }

    /**
     * Deletes matching ids by shifting the later entries left, so the order is kept. The index is
     * not stepped back after a shift, so an entry moved into slot i is not tested again in that
     * pass.
     */
    public static void removeActive(int id) {
        for (int i = 0; i < activeCount; ++i) {
            if (activeIds[i] != id) continue;
            for (int j = i; j < activeCount - 1; ++j) {
                activeIds[j] = activeIds[j + 1];
            }
            --activeCount;
            // the id moved into slot i is checked too
            --i;
        }
    }

    /**
     * Links first (primary, bit 0x8000000) to second (secondary, bit 0x4000000). It fails if
     * second is null, if first is already primary or secondary (0xc000000 covers both bits), or if
     * second is already a primary. data[70] holds the partner index and data[71] the link offset.
     */
    private static boolean linkPair(int firstIndex, int secondIndex, int linkOffset) {
        SpriteObject first = SpriteManager.sprites[firstIndex];
        SpriteObject second = SpriteManager.sprites[secondIndex];
        if (second == null) {
            return false;
        }
        if ((first.stateFlags & 0xc000000) != 0) {
            return false;
        }
        if ((second.stateFlags & 0x8000000) != 0) {
            return false;
        }
        first.data[70] = (short) secondIndex;
        first.data[71] = (short) linkOffset;
        // A second primary on an already linked secondary turns its back-reference into -1, which
        // marks it as shared by several primaries; moveLinked and the unlink methods then scan for
        // every primary pointing at it.
        if ((second.stateFlags & 0x4000000) != 0) {
            second.data[70] = -1;
            second.data[71] = 0;
        } else {
            second.data[70] = (short) firstIndex;
            second.data[71] = 0;
        }
        first.stateFlags |= 0x8000000;
        second.stateFlags |= 0x4000000;
        return true;
    }

    /**
     * Clears the primary bit; data[70] keeps the old partner index. A partner with a direct
     * back-link loses its secondary bit. A shared partner (data[70] < 0) is rescanned, and if
     * exactly one primary still points at it, the direct back-link to that sprite is restored.
     */
    public static void unlinkPrimary(int index) {
        SpriteObject sprite = SpriteManager.sprites[index];
        if ((sprite.stateFlags & 0x8000000) == 0) {
            return;
        }
        sprite.stateFlags &= 0xf7ffffff;
        short partner = sprite.data[70];
        SpriteObject other = SpriteManager.sprites[partner];
        if (other.data[70] >= 0) {
            other.stateFlags &= 0xfbffffff;
        } else {
            // partner is shared: if only one primary is left, link back to it directly
            int count = 0;
            int found = -1;
            // The sprite being unlinked already had its primary bit cleared above, so it is not
            // counted here.
            for (int i = 0; i < SpriteManager.capacity; ++i) {
                SpriteObject candidate = SpriteManager.sprites[i];
                if (candidate == null || (candidate.stateFlags & 0x8000000) == 0 || candidate.data[70] != partner) continue;
                ++count;
                found = i;
            }
            if (count == 1) {
                other.data[70] = (short) found;
                other.data[71] = 0;
            }
        }
    }

    /**
     * Reverse of unlinkPrimary. It clears the secondary bit, then clears the primary bit of the
     * single back-linked sprite, or of every primary whose data[70] names this index when the link
     * was shared.
     */
    public static void unlinkSecondary(int index) {
        SpriteObject sprite = SpriteManager.sprites[index];
        if ((sprite.stateFlags & 0x4000000) == 0) {
            return;
        }
        sprite.stateFlags &= 0xfbffffff;
        if (sprite.data[70] >= 0) {
            short partner = sprite.data[70];
            SpriteManager.sprites[partner].stateFlags &= 0xf7ffffff;
        } else {
            for (int i = 0; i < SpriteManager.capacity; ++i) {
                SpriteObject candidate = SpriteManager.sprites[i];
                if (candidate == null || (candidate.stateFlags & 0x8000000) == 0 || index != candidate.data[70]) continue;
                candidate.stateFlags &= 0xf7ffffff;
            }
        }
    }

    /**
     * Passes a pixel displacement (x, y) to linked sprites. A non-negative data[70] names one
     * partner. A value of -1 means this is a shared secondary, so every active primary whose
     * data[70] equals id is moved instead. A sprite that is no secondary (bit 0x4000000) moves
     * nothing, whatever data[70] still holds.
     */
    public static void moveLinked(SpriteObject sprite, int id, int x, int y) {
        SpriteObject target;
        SpriteObject candidate;
        int i;
        if ((sprite.stateFlags & 0x4000000) == 0) {
            return;
        }
        short linked = sprite.data[70];
        if (linked >= 0) {
            target = SpriteManager.sprites[linked];
            if (target != null) {
                Display2.moveEntityTo(target, linked, x, y);
            }
            return;
        }
        for (i = 0; i < SpriteManager.activeSize; ++i) {
            short other = SpriteManager.activeList[i];
            candidate = SpriteManager.sprites[other];
            if (candidate == null || (candidate.stateFlags & 0x8000000) == 0 || candidate.data[70] != id) continue;
            Display2.moveEntityTo(candidate, other, x, y);
        }
    }

    // Moves a linked sprite by (x, y) pixels through its own movement step, restoring its state afterwards.
    private static void moveEntityTo(SpriteObject sprite, int id, int x, int y) {
        // data[0] selects the kind: 0 or below is never moved, 1 is shifted directly in fixed
        // point (x << 8), and anything higher goes through its own advance step so its normal
        // movement rules apply.
        if (sprite.data[0] <= 0) {
            return;
        }
        if (sprite.data[0] == 1) {
            sprite.setX(sprite.getX() + (x << 8));
            sprite.setY(sprite.getY() + (y << 8));
            return;
        }
        SpriteObject target;
        Slot slot;
        // For kinds 6 and up with a non-zero link offset, the move is changed so the sprite ends
        // at the target's slot position. ownerDx is how far the sprite has drifted from its offset
        // data[72]. For example, with the sprite 20 px right of the target, data[72] = 4 and
        // slot.endFrame = 10, ownerDx is 16, and x grows by 10 - 16 = -6.
        if (sprite.data[0] >= 6 && sprite.data[71] != 0 && (target = SpriteManager.sprites[sprite.data[70]]) != null && target.context != null
                && target.context.getEntryPool() != null && (slot = target.context.findEntry(sprite.data[71])) != null) {
            int ownerDx = (sprite.getX() >> 8) - (target.getX() >> 8) - sprite.data[72];
            int ownerDy = (sprite.getY() >> 8) - (target.getY() >> 8) - sprite.data[73];
            x += slot.endFrame - ownerDx;
            y += slot.offsetX - ownerDy;
        }
        // The displacement is handed over through maxX/maxY and data[21]. Those values and the
        // flags are saved here and restored after advance, so the forced step leaves the sprite's
        // own motion state as it was.
        int savedFlags = sprite.stateFlags;
        int savedTempX1 = sprite.getMaxX();
        int savedTempY1 = sprite.getMaxY();
        short savedTempX2 = sprite.data[21];
        sprite.setMaxX(x << 8);
        sprite.setMaxY(y << 8);
        sprite.data[21] = 0;
        sprite.stateFlags &= ~0x3000;
        sprite.stateFlags &= 0xbfffffff;
        // Bit 0x10000000 makes resolveCollision skip this sprite's link partner during the forced
        // step, so the pair does not block each other.
        sprite.stateFlags |= 0x10000000;
        sprite.advance(id, 1000);
        // Bit 0x20 is the only flag result of advance kept after the flags are restored.
        int movedAwayFromMask = (sprite.stateFlags & 0x20) != 0 ? 1 : 0;
        sprite.stateFlags = savedFlags;
        if (movedAwayFromMask != 0) {
            sprite.stateFlags |= 0x20;
        }
        sprite.setMaxX(savedTempX1);
        sprite.setMaxY(savedTempY1);
        sprite.data[21] = (short) savedTempX2;
    }

    /**
     * Links only if first's data[68] allows second's group and both data[69] masks share a bit
     * with the contact sides passed in (-1 matches any side). A successful link raises event 123
     * on first.
     */
    private static boolean tryLink(int firstIndex, int secondIndex, int firstMask, int secondMask) {
        SpriteObject first = SpriteManager.sprites[firstIndex];
        SpriteObject second = SpriteManager.sprites[secondIndex];
        if ((first.data[68] & 1 << second.data[57]) != 0 && (first.data[69] & firstMask) != 0 && (second.data[69] & secondMask) != 0 && Display2.linkPair(firstIndex, secondIndex, 0)) {
            first.markFlag(123);
            return true;
        }
        return false;
    }

    /**
     * Clips a move of the box (x, y, width, height) to (targetX, targetY) against active sprites.
     * For a hit, mask A (data[58]) clamps this sprite's target, mask C (data[60]) shoves the other
     * sprite out of the way instead, and the other sprite's own masks naming this group raise
     * events on it. The result is in hitX/hitY, and the return value is true when any
     * side was touched.
     */
    public static boolean resolveCollision(SpriteObject sprite, int ownerId, int x, int y, int width, int height, int targetX, int targetY) {
        SpriteObject other;
        short ownerGroup = sprite.data[57];
        short maskA = sprite.data[58];
        short maskB = sprite.data[59];
        short maskC = sprite.data[60];
        if ((maskA | maskB | maskC) == 0) {
            return false;
        }
        int count = SpriteManager.activeSize;
        short[] list = SpriteManager.activeList;
        int right = x + width;
        int bottom = y + height;
        int targetRight = targetX + width;
        int targetBottom = targetY + height;
        int medianX = x;
        int medianY = y;
        int medianW = width;
        int medianH = height;
        // Builds the swept bounding box of start and target. Example: x = 10, width = 8, targetX =
        // 14 gives medianX = 10 and medianW = 12, which becomes right edge 22 below.
        if (targetX > x) {
            medianW = targetX + width - medianX;
        } else if (targetX < x) {
            medianX = targetX;
            medianW = x + width - medianX;
        }
        if (targetY > y) {
            medianH = targetY + height - medianY;
        } else if (targetY < y) {
            medianY = targetY;
            medianH = y + height - medianY;
        }
        // from here on medianW and medianH hold the right and bottom edges of the swept area
        medianW += medianX;
        medianH += medianY;
        hitX = targetX;
        hitY = targetY;
        hitMask = 0;
        hitSides = 0;
        for (int index = 0; index < count; ++index) {
            short otherId = list[index];
            // A candidate needs both bits of 0x8001 set and must not be this sprite, a primary
            // linked to it, or its own partner during a linked move (bit 0x10000000).
            if (((other = SpriteManager.sprites[otherId]).stateFlags & 0x8001) != 32769 || other == sprite || (other.stateFlags & 0x8000000) != 0 && other.data[70] == ownerId || (sprite.stateFlags & 0x10000000) != 0 && sprite.data[70] == otherId) continue;
            short otherGroup = other.data[57];
            int groupBit = 1 << otherGroup;
            boolean hitA = (maskA & groupBit) != 0;
            boolean hitB = (maskB & groupBit) != 0;
            boolean hitC = (maskC & groupBit) != 0;
            boolean hitOwner = ((other.data[58] | other.data[59] | other.data[60]) & 1 << ownerGroup) != 0;
            if (!hitA && !hitB && !hitC && !hitOwner) continue;
            short offsetX = other.data[6];
            short offsetY = other.data[7];
            short otherW = other.data[8];
            short otherH = other.data[9];
            int otherLeft = (other.getX() >> 8) + offsetX;
            int otherTop = (other.getY() >> 8) + offsetY;
            int otherRight = otherLeft + otherW;
            int otherBottom = otherTop + otherH;
            // A cheap reject against the swept box before the per-axis tests.
            if (otherLeft > medianW || otherRight < medianX || otherTop > medianH || otherBottom < medianY) continue;
            int sideBits = 0;
            int otherSideBits = 0;
            short flagsSelf = sprite.data[65];
            short flagsOther = other.data[65];
            // The horizontal test uses the original vertical span and runs first. The vertical
            // test below then uses the already clipped targetX, so a sprite that is stopped
            // sideways can still land or hit its head.
            if (otherTop <= bottom && otherBottom >= y) {
                // Blocking from the left needs no FLAG_1 on the other and no FLAG_2 on this
                // sprite, and a move right or none at all. If either has FLAG_16, it only blocks
                // when this sprite started fully left of the other.
                if ((flagsOther & FLAG_1) == 0 && (flagsSelf & FLAG_2) == 0
                        && ((flagsOther & FLAG_16) == 0 && (flagsSelf & FLAG_16) == 0 || right < otherLeft) && targetX >= x) {
                    if (hitA) {
                        // Stops one pixel short of the obstacle. Example: otherLeft = 30, width =
                        // 8 gives targetX = 21, so the right edge is 29. The swept right edge
                        // shrinks with it, so later candidates are tested against the shorter
                        // path.
                        targetX = otherLeft - width - 1;
                        targetRight = targetX + width;
                        medianW = targetRight;
                    } else if (hitC) {
                        // Shift binds looser than +, so this is (targetRight - offsetX + 1) << 8:
                        // the other's hitbox left edge is placed one pixel past this sprite's
                        // target right edge.
                        other.setX(targetRight - offsetX + 1 << 8);
                    }
                    // This sprite touched with its right side (2) and the other with its left side
                    // (1).
                    sideBits = 2;
                    otherSideBits = 1;
                } else if ((flagsOther & FLAG_2) == 0 && (flagsSelf & FLAG_1) == 0
                        && ((flagsOther & FLAG_16) == 0 && (flagsSelf & FLAG_16) == 0 || x > otherRight) && targetX <= x) {
                    if (hitA) {
                        targetX = otherRight + 1;
                        targetRight = targetX + width;
                        medianX = targetX;
                    } else if (hitC) {
                        other.setX(targetX - otherW - offsetX - 1 << 8);
                    }
                    sideBits = 1;
                    otherSideBits = 2;
                }
            }
            if (otherLeft <= targetRight && otherRight >= targetX) {
                // The same rules apply on the vertical axis, with FLAG_4/FLAG_8 in place of
                // FLAG_1/FLAG_2 and a downward move giving bottom contact (8) for this sprite and
                // top contact (4) for the other.
                if ((flagsOther & FLAG_4) == 0 && (flagsSelf & FLAG_8) == 0
                        && ((flagsOther & FLAG_16) == 0 && (flagsSelf & FLAG_16) == 0 || bottom < otherTop) && targetY >= y) {
                    if (hitA) {
                        targetY = otherTop - height - 1;
                        targetBottom = targetY + height;
                        medianH = targetBottom;
                    } else if (hitC) {
                        other.setY(targetBottom - offsetY + 1 << 8);
                    }
                    sideBits |= 8;
                    otherSideBits |= 4;
                } else if ((flagsOther & FLAG_8) == 0 && (flagsSelf & FLAG_4) == 0
                        && ((flagsOther & FLAG_16) == 0 && (flagsSelf & FLAG_16) == 0 || y > otherBottom) && targetY <= y) {
                    if (hitA) {
                        targetY = otherBottom + 1;
                        targetBottom = targetY + height;
                        medianY = targetY;
                    } else if (hitC) {
                        other.setY(targetY - otherH - offsetY - 1 << 8);
                    }
                    sideBits |= 4;
                    otherSideBits |= 8;
                }
            }
            if (sideBits != 0) {
                hitMask |= 1 << otherGroup;
                hitSides |= sideBits;
                // The other sprite gets event 55, a group event 62 + this sprite's group, and side
                // events 58 to 61 for left, right, top and bottom. Left wins over right and top
                // wins over bottom when both are set.
                if (hitOwner) {
                    other.markFlag(55);
                    other.markFlag(ownerGroup + 62);
                    if ((otherSideBits & 1) != 0) {
                        other.markFlag(58);
                    } else if ((otherSideBits & 2) != 0) {
                        other.markFlag(59);
                    }
                    if ((otherSideBits & 4) != 0) {
                        other.markFlag(60);
                    } else if ((otherSideBits & 8) != 0) {
                        other.markFlag(61);
                    }
                }
                // Bit 0x20000000 lets a sprite start links on contact, in either direction.
                if ((sprite.stateFlags & 0x20000000) != 0) {
                    Display2.tryLink(ownerId, otherId, sideBits, otherSideBits);
                }
                if ((other.stateFlags & 0x20000000) != 0) {
                    Display2.tryLink(otherId, ownerId, otherSideBits, sideBits);
                }
            }
            // The scan stops as soon as the target equals the start, so later candidates are not
            // examined; this happens when a block cancels the move or when no move was asked for.
            if (targetX != x || targetY != y) continue;
            break;
        }
        // hitX and hitY already held the requested target from before the loop; they
        // are refreshed here with the clipped one.
        if (hitSides != 0) {
            hitX = targetX;
            hitY = targetY;
            sprite.markFlag(55);
            int key = 62;
            int bit = 1;
            // Events 62 to 77 stand for groups 0 to 15, one per bit of hitMask.
            while (key <= 77) {
                if ((hitMask & bit) != 0) {
                    sprite.markFlag(key);
                }
                ++key;
                bit <<= 1;
            }
            if ((hitSides & 1) != 0) {
                sprite.markFlag(58);
            } else if ((hitSides & 2) != 0) {
                sprite.markFlag(59);
            }
            if ((hitSides & 4) != 0) {
                sprite.markFlag(60);
            } else if ((hitSides & 8) != 0) {
                sprite.markFlag(61);
            }
            return true;
        }
        return false;
    }

    /**
     * Reports overlap without moving anything: every eligible sprite whose group bit is in
     * groupMask and whose hitbox touches the box (edges count) gets events 101 and 102 + this
     * group. This sprite gets event 100 plus group events 62 to 77, and either side may start a
     * link whatever sides touched.
     */
    public static boolean markOverlaps(SpriteObject sprite, int ownerId, int groupMask, int x, int y, int width, int height) {
        short ownerGroup = sprite.data[57];
        int right = x + width;
        int bottom = y + height;
        int count = SpriteManager.activeSize;
        short[] list = SpriteManager.activeList;
        hitMask = 0;
        for (int index = 0; index < count; ++index) {
            short otherId = list[index];
            SpriteObject other = SpriteManager.sprites[otherId];
            if ((other.stateFlags & 0x8001) != 32769) continue;
            short group = other.data[57];
            if ((groupMask & 1 << group) == 0) continue;
            int otherLeft = (other.getX() >> 8) + other.data[6];
            int otherTop = (other.getY() >> 8) + other.data[7];
            int otherW = other.data[8];
            int otherH = other.data[9];
            int otherRight = otherLeft + otherW;
            int otherBottom = otherTop + otherH;
            if (otherLeft > right || otherRight < x || otherTop > bottom || otherBottom < y || other == sprite) continue;
            hitMask |= 1 << group;
            other.markFlag(101);
            other.markFlag(102 + ownerGroup);
            if ((sprite.stateFlags & 0x20000000) != 0) {
                Display2.tryLink(ownerId, otherId, -1, -1);
            }
            if ((other.stateFlags & 0x20000000) == 0) continue;
            Display2.tryLink(otherId, ownerId, -1, -1);
        }
        if (hitMask != 0) {
            sprite.markFlag(100);
            int key = 62;
            int bit = 1;
            while (key <= 77) {
                if ((hitMask & bit) != 0) {
                    sprite.markFlag(key);
                }
                ++key;
                bit <<= 1;
            }
            return true;
        }
        return false;
    }

    /**
     * Keeps a box of size dx by dy at the target inside (boxX, boxY, boxW, boxH), only on the
     * sides enabled in mask (1 left, 2 right, 4 top, 8 bottom). Events use actionBase for any hit
     * and actionBase + 1 to + 4 per side. With ignoreEdges, the box is widened by the sprite's
     * size on every side.
     */
    public static boolean clampMove(SpriteObject sprite, int targetX, int targetY, int dx, int dy, int boxX, int boxY, int boxW, int boxH, int actionBase, boolean ignoreEdges, int mask) {
        int targetRight = targetX + dx;
        int targetBottom = targetY + dy;
        int boxRight = boxX + boxW - 1;
        int boxBottom = boxY + boxH - 1;
        if (ignoreEdges) {
            boxX -= dx;
            boxY -= dy;
            boxRight += dx;
            boxBottom += dy;
        }
        hitSides = 0;
        hitX = targetX;
        hitY = targetY;
        if (targetX < boxX && (mask & 1) != 0) {
            sprite.markFlag(actionBase + 1);
            hitX = boxX + 1;
            hitSides |= 1;
        } else if (targetRight >= boxRight && (mask & 2) != 0) {
            sprite.markFlag(actionBase + 2);
            hitX = boxRight - dx - 1;
            hitSides |= 2;
        }
        if (targetY < boxY && (mask & 4) != 0) {
            sprite.markFlag(actionBase + 3);
            hitY = boxY + 1;
            hitSides |= 4;
        } else if (targetBottom >= boxBottom && (mask & 8) != 0) {
            sprite.markFlag(actionBase + 4);
            hitY = boxBottom - dy - 1;
            hitSides |= 8;
        }
        if (hitSides != 0) {
            sprite.markFlag(actionBase);
            return true;
        }
        return false;
    }

    /**
     * With inclusive set, this tests whether the rectangles overlap, where touching edges do not
     * count. Example: x1 = 0, w1 = 10 against x2 = 10 gives right1 = 10, which is not greater than
     * 10. Otherwise it tests whether rectangle 1 lies strictly inside rectangle 2: x1 = 5, w1 = 3
     * inside x2 = 0, w2 = 10 passes because 5 > 0 and 8 < 9.
     */
    public static boolean rectOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, boolean inclusive) {
        int bottom1;
        int right1 = x1 + w1;
        int right2 = x2 + w2 - 1;
        boolean insideX = false;
        if (inclusive) {
            if (right1 > x2 && x1 < right2) {
                insideX = true;
            }
        } else if (x1 > x2 && right1 < right2) {
            insideX = true;
        }
        boolean insideY = false;
        int bottom2 = y2 + h2 - 1;
        if (inclusive) {
            if ((bottom1 = y1 + h1) > y2 && y1 < bottom2) {
                insideY = true;
            }
        } else if (y1 > y2 && (bottom1 = y1 + h1) < bottom2) {
            insideY = true;
        }
        if (insideX && insideY) {
            return true;
        }
        return false;
    }

    /**
     * Runs rectOverlap with the sprite's pixel hitbox as the first rectangle.
     */
    private static boolean spriteOverlap(SpriteObject sprite, int x, int y, int w, int h, boolean inclusive) {
        return Display2.rectOverlap((sprite.getX() >> 8) + sprite.data[6], (sprite.getY() >> 8) + sprite.data[7], sprite.data[8], sprite.data[9], x, y, w, h, inclusive);
    }

    /**
     * Pushes sprites that are in the way of a move from (x, y) to (newX, newY) out of the swept
     * area, first along x using the old vertical span, then along y using the new horizontal span.
     * Only sprites with stateFlags bit 0x80000, kind 2 or above, no 0x100000 move flag, and a
     * data[48] other than ownerId are pushed. Kinds 6 and up pass their shift on through
     * moveLinked.
     */
    public static void pushNeighbours(SpriteObject sprite, int ownerId, int x, int y, int newX, int newY, int width, int height, TileCollisionMap map) {
        int medX = x + (width >> 1);
        int medY = y + (height >> 1);
        int minX = Math.min(x, newX);
        int maxX = Math.max(x, newX) + width;
        int bottomEdge = y + height;
        for (int index = 0; index < SpriteManager.activeSize; ++index) {
            SpriteObject other;
            short otherId;
            if ((otherId = SpriteManager.activeList[index]) == ownerId || (other = SpriteManager.sprites[otherId]) == null || (other.stateFlags & 0x80000) == 0 || (other.moveFlags & 0x100000) != 0 || other.data == null || other.data[0] < 2 || other.data[48] == ownerId) continue;
            int otherLeft = other.getX() >> 8;
            int otherTop = other.getY() >> 8;
            // otherRight and otherBottom first get the offset and then the size added, so both end
            // up as position + offset + size.
            int otherRight = otherLeft + other.data[6];
            int otherBottom = otherTop + other.data[7];
            otherLeft += other.data[6];
            otherTop += other.data[7];
            otherRight += other.data[8];
            otherBottom += other.data[9];
            if (minX >= otherRight || maxX <= otherLeft || y >= otherBottom || bottomEdge <= otherTop) continue;
            // The side is chosen by comparing centres: a pusher centred left of the other sends it
            // right, to hitbox left = maxX; otherwise the other's hitbox right edge is placed at
            // minX.
            if (medX < (otherLeft + otherRight >> 1)) {
                int oldX = other.getX() >> 8;
                other.setX(maxX - other.data[6] << 8);
                if (other.data[0] < 6) continue;
                Display2.moveLinked(other, otherId, maxX - other.data[6] - oldX, 0);
                continue;
            }
            int oldX = other.getX() >> 8;
            other.setX(minX - other.data[6] - other.data[8] << 8);
            if (other.data[0] < 6) continue;
            Display2.moveLinked(other, otherId, minX - other.data[6] - other.data[8] - oldX, 0);
        }
        int minY = Math.min(y, newY);
        int rightEdge = newX + width;
        int maxY = Math.max(y, newY) + height;
        for (int index = 0; index < SpriteManager.activeSize; ++index) {
            SpriteObject other;
            short otherId;
            if ((otherId = SpriteManager.activeList[index]) == ownerId || (other = SpriteManager.sprites[otherId]) == null || (other.stateFlags & 0x80000) == 0 || (other.moveFlags & 0x100000) != 0 || other.data == null || other.data[0] < 2 || other.data[48] == ownerId) continue;
            int otherLeft = other.getX() >> 8;
            int otherTop = other.getY() >> 8;
            int otherRight = otherLeft + other.data[6];
            int otherBottom = otherTop + other.data[7];
            otherLeft += other.data[6];
            otherTop += other.data[7];
            otherRight += other.data[8];
            otherBottom += other.data[9];
            if (newX >= otherRight || rightEdge <= otherLeft || minY >= otherBottom || maxY <= otherTop) continue;
            if (medY < (otherTop + otherBottom >> 1)) {
                // Pushing down looks for the solid row below the other sprite's centre to decide
                // whether it can still move.
                int solidRow = map.findSolidRow(otherLeft + otherRight >> 1, otherTop);
                // pushed up against solid ground: the other sprite gets squashed
                if (sprite.getMaxY() > 0 && ((other.stateFlags & Integer.MIN_VALUE) != 0 || maxY + other.data[9] + 1 >= solidRow)) {
                    int oldY = other.getY() >> 8;
                    int newTop = solidRow - other.data[7] - other.data[9] - 1;
                    other.markFlag(57);
                    other.setY(newTop << 8);
                    other.markFlag(80);
                    other.markFlag(84);
                    // The sign bit and move flag 0x100000 mark the squash; the 0x100000 flag keeps
                    // the sprite out of later pushes here and in pushAgainstWall.
                    other.stateFlags |= Integer.MIN_VALUE;
                    other.moveFlags |= 0x100000;
                    other.markFlag(125);
                    // A squash returns from the whole method, so sprites later in the list are not
                    // pushed on this call.
                    if (other.data[0] < 6) return;
                    Display2.moveLinked(other, otherId, 0, newTop - oldY);
                    return;
                }
                int oldY = other.getY() >> 8;
                other.setY(maxY - other.data[7] << 8);
                if (other.data[0] < 6) continue;
                Display2.moveLinked(other, otherId, 0, maxY - other.data[7] - oldY);
                continue;
            }
            int oldY = other.getY() >> 8;
            // Pushed upward, the other sprite's hitbox bottom ends one pixel above the top of the
            // swept span.
            other.setY(minY - other.data[7] - other.data[9] - 1 << 8);
            if (other.data[0] < 6) continue;
            Display2.moveLinked(other, otherId, 0, minY - other.data[7] - other.data[9] - 1 - oldY);
        }
    }

    /**
     * Stops a horizontal move from x to newX at the first active sprite with move flag 0x20000,
     * skipping the sprite's own data[48] owner. It returns false at once when the sprite already
     * carries 0x100000. On a hit, pushedX holds the flush x, and events 80 plus 82 (wall on the
     * right) or 81 (wall on the left) are raised.
     */
    public static boolean pushAgainstWall(SpriteObject sprite, int x, int y, int width, int height, int newX) {
        SpriteObject other;
        boolean pushed = false;
        if ((sprite.moveFlags & 0x100000) != 0) {
            return false;
        }
        short ownerId = sprite.data[48];
        int midX = x + (width >> 1);
        int minX = Math.min(x, newX);
        int maxX = Math.max(x, newX) + width;
        int bottom = y + height;
        int index = 0;
        while (index < SpriteManager.activeSize) {
            // Once a wall is found, the pushed test skips every later entry, so only the first
            // wall in list order counts.
            if (!pushed && ownerId != SpriteManager.activeList[index] && (other = SpriteManager.sprites[SpriteManager.activeList[index]]) != null && other.data != null && other.data[0] >= 2 && (other.moveFlags & 0x20000) != 0) {
                int otherX = other.getX() >> 8;
                int otherY = other.getY() >> 8;
                int otherLeft = otherX + other.data[6];
                int otherTop = otherY + other.data[7];
                int otherRight = otherLeft + other.data[8];
                int otherBottom = otherTop + other.data[9];
                if (minX < otherRight && maxX > otherLeft && y < otherBottom && bottom > otherTop) {
                    pushed = true;
                    if (midX < (otherLeft + otherRight >> 1)) {
                        // Flush with no gap: the sprite's right edge equals the wall's left edge.
                        pushedX = otherLeft - width;
                        sprite.markFlag(80);
                        sprite.markFlag(82);
                    } else {
                        pushedX = otherRight;
                        sprite.markFlag(80);
                        sprite.markFlag(81);
                    }
                }
            }
            ++index;
        }
        return pushed;
    }

/*
 * Static support code for a MIDlet game. It handles sprite-against-sprite landing and contact
 * tests over SpriteManager's active list, a small bitmap format with a bit-count header, settings
 * read from application properties, save slots, back-buffer sizing and the body of background
 * tasks. The collision methods take each candidate's screen position, shifted down by 8, plus box
 * offsets from its mStatus array. They report through their return values and the shared statics
 * mCollisionY and mVerticalSpeed. loadSettings and createCanvas store settings in static fields
 * that later calls rely on; createCanvas sets mCanvasVariance before resizeBuffer adds it to the
 * height. A background task runs after a task number is stored in mCurrentTask, and registerCFTask
 * clears that number's mThreads slot when the task ends.
 */

    /**
     * Lands the sprite on a platform or solid sprite it moves onto; the resulting Y goes to mCollisionY.
     */
    public static boolean landOnPlatform(SpriteObject sprite, int x, int y, int width, int height, int targetY, TileCollisionMap map)
    {
        // A sprite with flag 0x100000 never lands. The floor branch below sets this flag, so from
        // then on the sprite skips every platform check until something clears the flag.
        if ((sprite.moveFlags & 0x100000) != 0)
        {return false;}

        // centerY decides, for solid sprites, whether the mover is in the upper or the lower half.
        // minY and maxBottom span the whole sweep from y to targetY, so a thin solid between the
        // two positions is still found. Example: y 50, targetY 70 and height 20 give minY 50 and
        // maxBottom 90.
        int centerY = y + (height >> 1);
        int minY = Math.min(y, targetY);

        int right = x + width;
        int maxBottom = Math.max(y, targetY) + height;

        // Only active sprites with mStatus[0] at least 2 are tested. The first match ends the
        // scan, so list order decides which sprite is used when two overlap.
        for (int i = 0; i < SpriteManager.activeSize; ++i)
        {
            SpriteObject spr;
            if ((spr = SpriteManager.sprites[SpriteManager.activeList[i]]) != null && spr.data != null && spr.data[0] >= 2)
            {
                // Sprites with flag 0x10000 only catch a mover from above: its bottom must start
                // at or above mStatus[49] + mStatus[7] and reach the top edge by targetY.
                if ((spr.moveFlags & 0x10000) != 0)
                {
                    // Screen coordinates carry 8 fraction bits. The box is offset by mStatus[6]
                    // and mStatus[7], with width mStatus[8].
                    int sprX = spr.getX() >> 8;
                    int sprY = spr.getY() >> 8;
                    int sprLeft = sprX + spr.data[6];
                    if (x < sprLeft + spr.data[8] && right > sprLeft)
                    {
                        int sprTop = sprY + spr.data[7];
                        if (y + height <= spr.data[49] + spr.data[7] && targetY + height >= sprTop)
                        {
                            // Rests one unit above the top edge: sprTop 100 and height 20 give
                            // mCollisionY 79, so the box's bottom y+height is 99, just above the
                            // top.
                            landingY = sprTop - height - 1;
                            landingVelocity = 0;
                            // The mover's mStatus[48] receives the SpriteManager.sprites index of
                            // the sprite it stands on.
                            sprite.data[48] = SpriteManager.activeList[i];
                            sprite.markFlag(80);
                            sprite.markFlag(84);
                            sprite.stateFlags |= 0x80000000;
                            sprite.markFlag(125);
                            // A mover with mStatus[0] at least 4 and mStatus[57] of 0 also
                            // triggers set(79) on the sprite it lands on. Other values leave that
                            // sprite untouched.
                            if (sprite.data[0] >= 4) {
                                switch (sprite.data[57]) {
                                    case 0:
                                        spr.markFlag(79);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            return true;
                        }
                    }
                }
                else if ((spr.moveFlags & 0x20000) != 0)
                {
                    // Sprites with flag 0x20000 are full solids. The whole swept box is tested
                    // against all four edges, and the bottom edge is the top plus mStatus[9].
                    int sprX = spr.getX() >> 8;
                    int sprY = spr.getY() >> 8;
                    int sprLeft = sprX + spr.data[6];
                    int sprTop = sprY + spr.data[7];
                    int sprRight = sprLeft + spr.data[8];
                    int sprBottom = sprTop + spr.data[9];

                    if (x < sprRight && right > sprLeft && minY < sprBottom && maxBottom > sprTop)
                    {
                        // If the mover's center is above the solid's vertical middle, the mover is
                        // placed on top. The landing side effects run only when getMaxY() is not
                        // negative; otherwise only the position is corrected. Example: top 100 and
                        // bottom 140 give a middle of 120, so a centerY of 110 lands.
                        if (centerY < (sprTop + sprBottom) >> 1)
                        {
                            if (sprite.getMaxY() >= 0)
                            {
                                landingY = sprTop - height - 1;
                                landingVelocity = 0;
                                sprite.data[48] = SpriteManager.activeList[i];
                                sprite.markFlag(80);
                                sprite.markFlag(84);
                                sprite.stateFlags |= 0x80000000;
                                sprite.markFlag(125);
                                if (sprite.data[0] >= 4) {
                                    switch (sprite.data[57]) {
                                        case 0:
                                            spr.markFlag(79);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            else
                                landingY = sprTop - height - 1;
                            return true;
                        }

                        // Otherwise the mover is in the lower half. findSolidRow gives the map's
                        // solid row under the mover's horizontal center, which is used to check
                        // for room beneath the solid.
                        int floorY = map.findSolidRow(x + (width >> 1), y);

                        // The mover is put onto the floor row and flagged 0x100000 when the solid
                        // has a positive getMaxY() and the mover is either already grounded (bit
                        // 0x80000000) or cannot fit between the solid's bottom and that row.
                        // Example: sprBottom 140, height 20 and floorY 160 give 161 >= 160, so
                        // mCollisionY becomes 139.
                        if (spr.getMaxY() > 0 && ((sprite.stateFlags & 0x80000000) != 0 || (sprBottom + height + 1) >= floorY))
                        {
                            sprite.markFlag(57);
                            landingY = floorY - height - 1;
                            landingVelocity = 0;
                            sprite.markFlag(80);
                            sprite.markFlag(84);
                            sprite.stateFlags |= 0x80000000;
                            sprite.moveFlags |= 0x100000;
                            sprite.markFlag(125);
                        }
                        else
                        {
                            // There is room, so the mover is pushed below the solid with its top
                            // at sprBottom and its vertical speed cleared.
                            landingY = sprBottom;
                            landingVelocity = 0;
                            sprite.markFlag(80);
                            sprite.markFlag(83);
                        }
                        return true;
                    }
                }
            }
        }
        // Nothing was hit, so mCollisionY and mVerticalSpeed keep their previous values.
        return false;
    }

    /**
     * Returns the Y where a moving box should stop when its bottom crosses a matching sprite's top
     * edge between baseY and targetY; with no such sprite it returns targetY unchanged. A sprite
     * only counts if its mStatus[0] is at least 4 and the bit for its mStatus[57] is set in the
     * mover's mStatus[62] mask; for example, mStatus[57] of 3 needs the bit with value 8.
     */
    public static int bumpFromBelow(SpriteObject sprite, int baseX, int baseY, int width, int height, int targetY)
   {
        for (int i = 0; i < SpriteManager.activeSize; ++i)
       {
            SpriteObject spr;
            if ((spr = SpriteManager.sprites[SpriteManager.activeList[i]]) != null &&
                    spr.data != null && spr.data[0] >= 4 &&
                    (sprite.data[62] & (1 << spr.data[57])) != 0)
           {
                int sprX = spr.getX() >> 8;
                int sprY = spr.getY() >> 8;
                int sprLeft = sprX + spr.data[6];
                int sprRight = sprLeft + spr.data[8];

                // The horizontal overlap test includes both edges, unlike the strict test in
                // landOnPlatform.
                if (baseX <= sprRight && (baseX + width) >= sprLeft)
                {
                    int sprTop = sprY + spr.data[7];
                    // The bottom must start strictly above the top and then reach it. With top
                    // 100, height 20, baseY 75 and targetY 82, 95 < 100 and 102 >= 100, so the
                    // result is 80, which puts the bottom exactly on the top edge.
                    if (baseY + height < sprTop && (targetY + height) >= sprTop)
                   {
                        // Both sides get a state call, set(122) on the mover and set(121) on the
                        // sprite it hits, and the first hit ends the scan.
                        sprite.markFlag(122);
                        spr.markFlag(121);
                        return sprTop - height;
                    }
                }
            }
        }
        return targetY;
    }

    /**
     * Returns the index of the first active sprite that has flag 0x10000 and mStatus[0] at least
     * 2, overlaps the box horizontally and has its top edge within 3 units of the box's bottom;
     * otherwise returns -1. Example: a top of 100 matches bottoms from 97 to 103.
     */
    public static short findHitSprite(SpriteObject sprite, int x, int y, int width, int height)
    {
        int right = x + width;
        int bottom = y + height;

        for (int i = 0; i < SpriteManager.activeSize; ++i)
       {
            SpriteObject spr;
            if ((spr = SpriteManager.sprites[SpriteManager.activeList[i]]) != null && spr.data != null && spr.data[0] >= 2 && (spr.moveFlags & 0x10000) != 0)
           {
                int sprX = spr.getX() >> 8;
                int sprY = spr.getY() >> 8;
                int sprLeft = sprX + spr.data[6];
                int sprTop = sprY + spr.data[7];

                if (x <= sprLeft + spr.data[8] && right >= sprLeft &&
                        bottom >= sprTop - 3 && bottom <= sprTop + 3)
               {
                    // Same side effect as in landOnPlatform: set(79) on the found sprite when the
                    // mover has mStatus[0] at least 4 and mStatus[57] of 0.
                    if (sprite.data[0] >= 4) {
                        switch (sprite.data[57]) {
                            case 0:
                                spr.markFlag(79);
                                break;
                            default:
                                break;
                        }
                    }
                    return SpriteManager.activeList[i];
                }
            }
        }
        return -1;
    }

    /**
     * A left shift by one. Values from 0x40000000 upward wrap past the int range; 0x40000000
     * itself becomes Integer.MIN_VALUE.
     */
    public static int doubleValue(int value) {
        return value << 1;
    }

    /**
     * Bitmap layout: bytes 0-1 hold the capacity in bits, bytes 2-3 the number of set bits, then the bits.
     */
    public static byte[] createEmptyBitmap() {
        // 203 bytes are the 4 header bytes plus 199 bytes for 1588 bits, since 1588 / 8 rounds up
        // to 199. The set-bit count starts at zero because a new array is zero-filled.
        byte[] bitmap = new byte[203];
        Display2.writeShort(bitmap, 0, (short)1588);
        return bitmap;
    }

    public static byte[] readBitmap(DataInputStream stream) throws IOException {
        // The stream holds the capacity, then the count, then the bits. The capacity goes into
        // bytes 0-1, and readFully fills 2 + (size+7)/8 bytes from offset 2, which ends exactly at
        // the array's end. Example: size 12 gives a 6-byte array and 4 bytes read.
        int size = stream.readUnsignedShort();
        byte[] bitmap = new byte[4 + (size + 7) / 8];
        Display2.writeShort(bitmap, 0, (short)size);
        stream.readFully(bitmap, 2, 2 + (size + 7) / 8);
        return bitmap;
    }

    public static void setBit(byte[] bitmap, int index)
    {
        int added = 0;

        // Bit i lives in byte 4 + i/8 at position i%8, starting from the least significant bit;
        // index 10 is bit 2 of byte 5.
        int arrayIndex = 4 + index / 8;
        byte data = bitmap[arrayIndex];

        // The count only grows when the bit was clear, so setting the same bit twice leaves the
        // count unchanged.
        if (!Display2.isBitSet(bitmap, index))
        {
            bitmap[arrayIndex] = (byte)(data | 1 << index % 8);
            added = 1;
        }

        // countBits reads this count back from bytes 2-3, with byte 2 as the high byte.
        Display2.writeShort(bitmap, 2, (short)(countBits(bitmap) + added));
    }

    /**
     * Checks if a bit is set in a bitmap
     * @param bitmap Bitmap to check
     * @param index Bit to check
     * @return TRUE if the bit is one
     */
    public static boolean isBitSet(byte[] bitmap, int index)
    {
        // index must stay below 8 * (bitmap.length - 4), or the array access throws.
        int data = bitmap[4 + index / 8];
        if ((data & 1 << (index % 8)) != 0)
            return true;
        return false;
    }

    /**
     * Returns the number of set bits stored in a bitmap's header
     */
    public static int countBits(byte[] bitmap)
    {
        // Each byte is masked so the sign does not spread, so a count above 32767 still comes back
        // positive; the range is 0 to 65535.
        return 0x0000FFFF & (short)((bitmap[2] << 8) & 0xFF00 | bitmap[3] & 0xFF);
    }

    /**
     * Builds the canvas and reads its display properties. mCanvasVariance must be set before
     * resizeBuffer, which adds it to the height. A non-numeric integer property makes parseInt
     * throw.
     */
    public static GameScreen createCanvas() {
        gameCanvas = new GameScreen();
        canvasVariance = Integer.parseInt(getAppProperty("Glu-Canvas-Variance", "0"));
        baseOffset = Integer.parseInt(getAppProperty("Glu-Nokia-G-Offset", "0"));
        releaseAllKeys = parseBoolean(getAppProperty("Glu-Release-All-Keys", null));
        itemWidth = Integer.parseInt(getAppProperty("Glu-Pressed-Key-Delay", "0"));
        debugMode2 = parseBoolean(getAppProperty("Glu-No-Cut-SFX", "false"));
        resizeBuffer(gameCanvas.getWidth(), gameCanvas.getHeight());
        return gameCanvas;
    }

    /**
     * Body of a background task thread; mCurrentTask selects the work to do.
     */
    public static void registerCFTask() {
        // The count rises on entry and falls in finally on every exit path, so it tracks task
        // bodies that are running now.
        hitCount++;
        try {
            // Cases 2 and 3 break out of the switch and so reach notifyDestroyed after it. Every
            // other case returns first, and the finally block runs in all cases.
            switch (frameCounter2) {
                case 0: {
                    sleepMillis(20L);
                    // Task 0 loads startup content in stages. It reads two fixed string ranges and
                    // mPreloadStringIds into mStrings, builds one Display2 per id in the first
                    // resource table while counting them in mLoadedCount, then preloads each id in
                    // the second table.
                    final int[] intArray = readIntArray(623117991);
                    pointerY = 0;
                    for (int i = 0; i < 2; ++i) {
                        final int id = i + 570361546;
                        final String text = readResourceString(id);
                        // Only the low 15 bits of each id form the key.
                        stringCache.put(new Integer(id & 0x7FFF), text);
                    }
                    for (int j = 0; j < 6; ++j) {
                        final int id = j + 570360085;
                        final String text = readResourceString(id);
                        stringCache.put(new Integer(id & 0x7FFF), text);
                    }
                    for (int k = 0; k < levelIds2.length; ++k) {
                        final int id = levelIds2[k];
                        final String text = readResourceString(id);
                        stringCache.put(new Integer(id & 0x7FFF), text);
                    }
                    sleepMillis(20L);
                    screenChain = new Display2[intArray.length];
                    for (int l = 0; l < intArray.length; ++l) {
                        screenChain[l] = new Display2(loadResourceBytes(intArray[l]));
                        ++pointerY;
                    }
                    final int[] intArray2 = readIntArray(623117992);
                    for (int n = 0; n < intArray2.length; ++n) {
                        preparePlayer(intArray2[n]);
                    }
                    sleepMillis(20L);
                    final Vector<String> vector = new Vector<String>(20);
                    vector.removeAllElements();
                    vector.addElement(getString(570361578));
                    vector.addElement(getString(570361544));
                    vector.addElement(getString(570361541));
                    vector.addElement(getString(570361570));
                    vector.addElement(getString(570361532));
                    // the pause menu's rows, which processState(25) shows
                    titleLines = vectorToStrings(vector);
                    SpriteArchetypes.reset();
                    sleepMillis(20L);
                    initMenus();
                    createLevelMenuSprites();
                    softkeyLayout = new TextBlock();
                    fadeTimer = 0;
                    // The panel area spans the full width and a third of the height; the panel
                    // itself is 40 narrower and 19 shorter. Example: a 240 by 320 screen gives an
                    // area of 240 by 105 and a panel of 200 by 86.
                    panelWidth = 100 * screenWidth / 100;
                    buttonY = 33 * screenHeight / 100;
                    iconWidth = panelWidth - 40;
                    leftKeyY = buttonY - 19;
                    centerButtonY = buttonY;
                    centerButtonX = leftKeyY;
                    final TextBlock panel = softkeyLayout;
                    final int width = iconWidth;
                    // A changed size sets the panel's cache to null; an unchanged size keeps the
                    // cache.
                    if (width != panel.width) {
                        panel.width = width;
                        panel.layoutData = null;
                    }
                    final TextBlock panel2 = softkeyLayout;
                    final int height = leftKeyY;
                    if (height != panel2.height) {
                        panel2.height = height;
                        panel2.layoutData = null;
                    }
                    softkeyLayout.addFont(backLayer);
                    borderLeft = new Metrics((byte)0);
                    borderBottomLeft = new Metrics((byte)0);
                    borderBottom = new Metrics((byte)0);
                    borderBottomRight = new Metrics((byte)0);
                    animTimer = new Metrics((byte)0);
                    cursor = new Metrics((byte)0);
                    // -1 marks that there is no selection, no highlight and no pending index.
                    gameStatus = -1;
                    activeIndex2 = -1;
                    activeCommand = null;
                    commandIndex = 0;
                    heldKey = -1;
                    pendingCount = 0;
                    centered = false;
                    activeButton = 0;
                    SpriteArchetypes.enableHit(30, 0);
                    SpriteArchetypes.enableHit(30, 1);
                    menuMetricA = new Metrics((byte)0);
                    menuMetricB = new Metrics((byte)0);
                    cursor2 = new Metrics((byte)0);
                    menuMetricA.setSequence(30, 0);
                    menuMetricB.setSequence(30, 0);
                    cursor2.setSequence(30, 0);
                    menuMetricA.restart(18);
                    menuMetricB.restart(19);
                    cursor2.restart(21);
                    return;
                }
                case 2: {
                    ((MIDlet) midlet).platformRequest((String) cacheEntries[0]);
                    // Task 2 passes the string in mTaskArgs[0] to platformRequest, calls
                    // pause(100L), and then ends the MIDlet after the switch.
                    sleepMillis(100L);
                    break;
                }
                case 3: {
                    break;
                }
                case 4: {
                    // Task 4 clears the level data and unloads. Mode 0 builds a fresh level from
                    // mLevelId, mode 1 resumes from mLoadTarget, and any other mode only unloads.
                    // mLevelReady becomes true whenever this case finishes without an exception.
                    cursorView = null;
                    unloadLevel();
                    if (textOffset == 0) {
                        initTouchButtons();
                        buttonGO(textCount);
                        initSubMenus();
                    }
                    else if (textOffset == 1) {
                        loadScript(scrollX);
                    }
                    hasSave = true;
                    return;
                }
                case 5: {
                    // Task 5 loads one extra set chosen by mExtraLoadType; only types 2 and 3 set
                    // mExtraLoaded.
                    switch (menuScroll) {
                        case 2: {
                            loadLevelMenu();
                            menuChanged = true;
                            return;
                        }
                        case 3: {
                            unloadLevel();
                            menuChanged = true;
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                default: {
                    return;
                }
            }
            ((MIDlet) midlet).notifyDestroyed();
        }
        catch (Exception ex2) {
            // Errors are printed and dropped. A failing task leaves its ready flag unset and does
            // not end the MIDlet.
            ex2.printStackTrace();
        }
        finally {
            --hitCount;
            // Clears the slot for the task number read at this point. mCurrentTask is a shared
            // static, so it must still hold this task's number when the body ends.
            workerThreads[frameCounter2] = null;
        }
    }

    /**
     * With true, only the demo flag is read. With false, every other setting is read from
     * application properties, and each read passes a default. Integer properties go through
     * parseInt, so a non-numeric value throws.
     */
    public static void loadSettings(final boolean b) {
        if (b) {
            enabledFlags[2] = parseBoolean(getAppProperty("Glu-Demo-Enabled", null));
            return;
        }
        menuTitle = getAppProperty("MIDlet-Version", "1.0.0");
        findEntryByName(getAppProperty("Glu-Locale", null));
        leftAction = Integer.parseInt(getAppProperty("Glu-Left-Key-Code", String.valueOf(-6)));
        rightAction = Integer.parseInt(getAppProperty("Glu-Right-Key-Code", String.valueOf(-7)));
        backKeyCode = Integer.parseInt(getAppProperty("Glu-Back-Key-Code", String.valueOf(8)));
        boolean softKeyReverse = parseBoolean(getAppProperty("Glu-Softkey-Reverse", null));
        softkeysReversed = softKeyReverse;
        // Reversing the softkeys swaps the priorities 1 and 2 given to the '+' and '-' commands
        // below.
        if (softKeyReverse) {
            leftCommandType = 2;
            rightCommandType = 1;
        }
        else {
            leftCommandType = 1;
            rightCommandType = 2;
        }
        softKeyWidgets = new Display2[3];
        softKeyWidgets[0] = new Display2(readResourceBytes(570884363));
        softKeyWidgets[1] = new Display2(readResourceBytes(570884365));
        softKeyWidgets[2] = new Display2(readResourceBytes(570884364));
        // The softkey height comes from the first of the three icons built just above.
        dragThreshold = softKeyWidgets[0].getHeight2();
        shortcutChars = "OK".toCharArray();
        leftCommand = new Command("+", 1, leftCommandType);
        rightCommand = new Command("-", 1, rightCommandType);
        leftKeyOffset = Integer.parseInt(getAppProperty("Glu-Left-Key-Offset", "0"));
        rightKeyOffset = Integer.parseInt(getAppProperty("Glu-Right-Key-Offset", "0"));
        leftHitPadX = Integer.parseInt(getAppProperty("Glu-Softkey-Width-Offset", "0"));
        leftHitPadY = Integer.parseInt(getAppProperty("Glu-Softkey-Height-Offset", "0"));
        scrollDelta = Integer.parseInt(getAppProperty("Glu-TouchKey-Size-Offset", "0"));
        landscapeMode = parseBoolean(getAppProperty("Glu-SideSoftkeys-Mode", null));
        final String property = getAppProperty("Glu-Key-Trans", null);
        if (property != null && !property.equals("")) {
            try {
                // The table is split on spaces and kept only when it has an even number of
                // entries. A bad number is caught and leaves mKeyTranslation as it was.
                final String[] token = split(property, 32);
                if ((token.length & 1) == 0) {
                    final int[] keyTable = new int[token.length];
                    for (int i = 0; i < keyTable.length; ++i) {
                        keyTable[i] = Integer.parseInt(token[i]);
                    }
                    keyTranslation = keyTable;
                }
            }
            catch (Exception ex) {
                System.out.println("JADKEY__KEY_TRANSLATE_TABLE EXCEPTION");
            }
        }
        final String property2 = getAppProperty("Glu-Control-Table", null);
        if (property2 != null && !property2.equals("")) {
            try {
                // The control table is split on '~', and its entries replace the default labels in
                // order.
                final String[] token2 = split(property2, 126);
                for (int j = 0; j < token2.length || j < menuLabels.length; ++j) {
                    menuLabels[j] = token2[j];
                }
            }
            catch (Exception ex2) {}
        }

        debugOverlay = parseBoolean(getAppProperty("Glu-Ignore-Notify", null));
        platformRequestMode = Integer.parseInt(getAppProperty("Glu-Plat-Req-Mode", "0"));
        forceTryCatch = parseBoolean(getAppProperty("Glu-Force-Try-Catch", "true"));
        // The property is added to the current volume, which is then clamped: 130 becomes 100, and
        // 0 or -20 becomes 10, so the volume ends between 1 and 100.
        depth += Integer.parseInt(getAppProperty("Glu-Sound-Volume", "0"));
        if (depth > 100) {
            depth = 100;
        }
        if (depth <= 0) {
            depth = 10;
        }
        offsetX = Integer.parseInt(getAppProperty("Glu-menu-logo-x-off", "0"));
        offsetY = Integer.parseInt(getAppProperty("Glu-menu-logo-y-off", "0"));

        // A wap type of "2" is stored as "1"; other values are kept.
        currentTitle = getAppProperty("Glu-Wap-Type", "0");
        if (currentTitle.equals("2")) {
            currentTitle = "1";
        }
        enabledFlags[0] = parseBoolean(getAppProperty("Glu-Upsell-Enabled", null));

        // The upsell URL is read only when the upsell flag is on; otherwise mUpsellUrl keeps its
        // previous value.
        if (enabledFlags[0]) {
            pageTitle = getAppProperty("Glu-Upsell-URL", null);
        }

        musicEnabled = true;
        hasBackBuffer = parseBoolean(getAppProperty("Glu-Use-Double-Buffer", null));
        cheatsEnabled = parseBoolean(getAppProperty("Glu-Cheats-Enable", null));
        localisationTest = parseBoolean(getAppProperty("Glu-Test-Localisation", null));
        idleLimit = Integer.parseInt(getAppProperty("Glu-Idle-Threshold", "0"));
        // When the properties are absent, the delays default to 20 and 500 and the idle threshold
        // to 0.
        lastY = Integer.parseInt(getAppProperty("Glu-Minimum-Delay", "20"));
        frameDelay = Integer.parseInt(getAppProperty("Glu-Yield-Delay", "500"));
    }

    /**
     * Reads the first boolean of save slot 0 into fxPending, the flag that leaving options writes
     * there. Any failure leaves fxPending false and calls resetState, and an IOException also
     * deletes the slot.
     */
    private static void loadSaveFlag() {
        // b records success. It stays false for a missing slot, for an IOException, and for any
        // other exception swallowed by the outer catch.
        boolean b = false;
        try {
            if (hasSaveSlot(0)) {
                ByteArrayInputStream in = null;
                DataInputStream dis = null;
                try {
                    final byte[] saveSlot = readSaveSlot(0);
                    in = new ByteArrayInputStream(saveSlot);
                    dis = new DataInputStream(in);
                    fxPending = dis.readBoolean();
                    b = true;
                }
                catch (IOException ex) {
                    deleteSaveSlot(0);
                    ex.printStackTrace();
                }
                finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (dis != null) {
                            dis.close();
                        }
                    }
                    catch (IOException ex2) {
                        ex2.printStackTrace();
                    }
                }
            }
        }
        catch (Exception ex3) {}
        if (!b) {
            fxPending = false;
            resetState();
        }
    }

    /**
     * Slot 1 holds the data read by readHeader. A missing slot or an IOException leads to
     * resetState, and an IOException deletes the slot first. There is no outer catch here, unlike
     * loadSaveFlag, so other exceptions propagate.
     */
    private static void loadSaveData() {
        boolean b = false;
        if (hasSaveSlot(1)) {
            ByteArrayInputStream in = null;
            DataInputStream dis = null;
            try {
                final byte[] saveSlot = readSaveSlot(1);
                in = new ByteArrayInputStream(saveSlot);
                readHeader(dis = new DataInputStream(in));
                b = true;
            }
            catch (IOException ex) {
                deleteSaveSlot(1);
                ex.printStackTrace();
            }
            finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (dis != null) {
                        dis.close();
                    }
                }
                catch (IOException ex2) {
                    ex2.printStackTrace();
                }
            }
        }
        if (!b) {
            resetState();
        }
    }

    /**
     * Writes the header into a buffer, pads it with zeros to at least 512 bytes and stores it in
     * slot 1; a header already longer than 512 bytes is stored without padding. The padding is
     * written to out directly, after the header, because DataOutputStream writes straight through
     * to out.
     */
    private static void writeSaveData() {
        ByteArrayOutputStream out = null;
        DataOutputStream dos = null;
        try {
            out = new ByteArrayOutputStream(512);
            dos = new DataOutputStream(out);
            writeHeader(dos);
            for (int padding = 512 - out.size(); padding > 0; --padding) {
                out.write(0);
            }
            out.close();
            writeSaveSlot(1, out.toByteArray());
        }
        catch (IOException ex) {
            // A failure before writeSaveSlot skips the store and is only printed.
            ex.printStackTrace();
        }
        finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (dos != null) {
                    dos.close();
                }
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
            }
        }
    }

    /**
     * mCanvasVariance is added to the height before the back buffer and the stored screen size use
     * it.
     */
    public static void resizeBuffer(int width, int height) {
        clearInput();
        height += canvasVariance;
        // The back buffer is recreated only when double buffering is on and either no buffer
        // exists or the new size is larger than the stored one in either direction; shrinking
        // keeps the larger image. Example: a 240x320 buffer stays when the size changes to
        // 240x300.
        if (hasBackBuffer && (backBuffer == null || (height > screenHeight) || (width > screenWidth))) {
            backBuffer = null;
            backBuffer = Image.createImage(width, height);
            backGraphics = backBuffer.getGraphics();
        }
        screenWidth = width;
        // The half sizes use an unsigned shift; for 240 by 321 they are 120 and 160.
        centerX = width >>> 1;
        screenHeight = height;
        footerY = height >>> 1;
    }

/*
 * Runs a MIDP game's main loop and draws every screen from static state, while instances hold one
 * Image each and serve as soft-key icons, logo, splash and title pictures. runLoop runs once per
 * frame: it copies the touch and key input queued since the last frame, hit-tests the touch button
 * layers and soft-key corners, calls updateGame, then paints either straight to the canvas or into
 * a back buffer that the canvas copies. Update and paint both lock on midlet, so a frame is never
 * drawn while it is being updated. gameState picks the screen: below 200 for boot and splash
 * states, 200 to 299 for gameplay and 300 up for menus and scripted scenes, with 34 ending the
 * application. pause and resume stop and restart the loop thread, and the script methods step an
 * animation through data read from a resource stream.
 */

    /**
     * Runs frames until gameThread no longer names the calling thread, for example after
     * pause(true) clears it or resume starts a newer thread. Each pass waits until 10 ms have
     * passed, updates if not paused, repaints and sleeps.
     */
    public static void runLoop() {
        Thread self = Thread.currentThread();
        synchronized (gameCanvas) {
            // wait for an earlier loop to end, unless this thread has been replaced meanwhile
            while (activeThread != null) {
                if (gameThread != self) {
                    return;
                }
                sleepMillis(50L);
            }
            // Holding the canvas lock while claiming stops two threads from both finding
            // runningThread null and both entering the loop.
            activeThread = self;
        }
        do {
            paused2 = false;
            long now;
            long delta;
            // Busy-waits until at least 10 ms have passed since the last frame, which caps the
            // loop near 100 frames per second; now and delta come from the same clock reading.
            while ((delta = (now = System.currentTimeMillis()) - lastFrameTime) < 10L) {}
            lastFrameTime = now;
            // A long stall, such as the device suspending the application, triggers pause(false):
            // sound stops and the screen blanks, but paused stays false.
            if (idleLimit > 0 && delta > idleLimit) {
                pause(false);
            }
            // A gap over one second is replaced by the previous frame's delta, so game logic never
            // jumps more than a second; resume seeds frameDelta with 1000 for this case.
            if (delta > 1000L) {
                delta = lastFrameDelta;
            }
            lastFrameDelta = delta;
            if (paused) {
                sleepMillis(50L);
            } else {
                // paint locks on the same object, so updating and drawing never run at the same
                // time.
                synchronized (midlet) {
                    // While the screen is in the wrong orientation nothing is updated; paint shows
                    // only the notice text.
                    if (!GameScreen.wrongOrientation) {
                        int deltaMs = (int) delta;
                        pauseOnBlur = dragPending;
                        backKeyHeld = releaseHandled;
                        // Press and release are one-shot events, cleared once copied, while
                        // touchDown is a level copied as it stands.
                        dragPending = false;
                        releaseHandled = false;
                        pointerX = pendingTouchX;
                        pointerY2 = pendingTouchY;
                        clearedC = pressHandled;
                        // Only the first button found under the pointer, in top-down order across
                        // all layers, counts as hit; every later button tested this frame gets hit
                        // 0.
                        int hitFound = 0;
                        for (int layer = activeHandlers.size() - 1; layer >= 0; layer--) {
                            Object[] buttons;
                            for (int index = (buttons = (Object[]) activeHandlers.elementAt(layer)).length - 1; index >= 0; index--) {
                                ClickArea button = (ClickArea) buttons[index];
                                if (scrollDelta != 0) {
                                    button.width += 2 * scrollDelta;
                                    button.height += scrollDelta;
                                    button.x -= scrollDelta;
                                }
                                int curX = pointerX;
                                int curY = pointerY2;
                                int pointX = curX;
                                int elapsed = deltaMs;
                                ClickArea target = button;
                                if (button.pressed && Math.abs(pointX - target.lastX) <= 5) {
                                    Math.abs(curY - target.lastY);
                                }
                                // A draggable button moves by the pointer's change since the last
                                // frame, e.g. lastX 100 and touchX 108 moves it 8 px right.
                                if (target.draggingX) {
                                    target.x += pointX - target.lastX;
                                    target.y += curY - target.lastY;
                                }
                                // buttons of type 9 fire once after being held for half a second
                                if (target.actionType == 9 && target.holdTicks >= 0) {
                                    // A holdTime of -1 latches the button so the long press fires
                                    // only once until something resets it to 0 or above. With 20
                                    // ms frames it fires on the 25th frame, when holdTime reaches
                                    // 500.
                                    target.holdTicks += elapsed;
                                    if (target.holdTicks >= 500) {
                                        queueKey(0);
                                        target.holdTicks = -1;
                                    }
                                }
                                // Every button stores the pointer position each frame, hit or not,
                                // so the next frame's drag offset is measured from here.
                                target.lastX = pointX;
                                target.lastY = curY;
                                int hit;
                                if (hitFound == 0) {
                                    int hitX0 = pointerX;
                                    int hitY = pointerY2;
                                    int hitX = hitX0;
                                    ClickArea box = button;
                                    if ((hitX >= box.x && hitX < box.x + box.width && hitY >= box.y && hitY < box.y + box.height ? 1
                                            : 0) != 0) {
                                        hit = 1;
                                    } else {
                                        hit = 0;
                                    }
                                } else {
                                    hit = 0;
                                }
                                int inside = hit;
                                if (hit != 0) {
                                    hitFound = 1;
                                }
                                boolean pressedNow = inside != 0 && clearedC;
                                ClickArea btn = button;
                                // changed is 1 only on the frame the pressed state flips, which
                                // lets type 0 and 1 buttons clear active just once on release.
                                int changed = button.pointerDown != pressedNow ? 1 : 0;
                                btn.pointerDown = pressedNow;
                                switch (btn.actionType) {
                                    // Type 0 holds its key down while pressed and releases it once
                                    // the pointer leaves or lifts.
                                    case 0:
                                        {
                                            int key = btn.actionId;
                                            if (btn.pointerDown) {
                                                pressKey(key);
                                                break;
                                            }
                                            if (changed != 0 && !btn.pointerDown) {
                                                btn.pressed = false;
                                            }
                                            if (isKeyHeld(key)) {
                                                releaseKey(key);
                                            }
                                            break;
                                        }
                                    // Type 1 acts like type 0 but also sends keyClicked on
                                    // release; release and click only happen while inputLocked is
                                    // false.
                                    case 1:
                                        {
                                            int key = btn.actionId;
                                            if (!btn.pointerDown && !actionHeld) {
                                                if (changed != 0 && !btn.pointerDown) {
                                                    btn.pressed = false;
                                                }
                                                if (isKeyHeld(key)) {
                                                    releaseKey(key);
                                                    releaseKeys(key);
                                                }
                                                break;
                                            }
                                            pressKey(key);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                // A press inside the hit button is sent to it and marks
                                // touchHandled.
                                if (pauseOnBlur && inside != 0) {
                                    ClickArea.handleEvent(button, 0);
                                    keyActionFired = true;
                                }
                                if (backKeyHeld && inside != 0) {
                                    ClickArea.handleEvent(button, inside != 0 ? 1 : 2);
                                }
                            }
                        }
                        hintCount = keyState;
                        keyState = 0;
                        // A press in a bottom corner arms that soft key and clears touchPressed,
                        // so updateGame does not also see it. With a 240x320 screen, 20 px icons
                        // and 5 px margins, the left zone is x ≤ 25 and y ≥ 295.
                        if (pauseOnBlur) {
                            int keySize = softKeyWidgets[0].getWidth2();
                            int leftShown = leftKeyIndex != -1 ? 1 : 0;
                            int rightShown = rightKeyIndex != -1 ? 1 : 0;
                            // With swapped soft keys, each corner is live only if the key drawn
                            // there is shown.
                            if (softkeysReversed) {
                                int swap = leftShown;
                                leftShown = rightShown;
                                rightShown = swap;
                            }
                            if (leftShown != 0 && pointerX <= keySize + leftHitPadX && pointerY2 >= screenHeight - (keySize + leftHitPadY)) {
                                leftTouchHeld = true;
                                pauseOnBlur = false;
                            }
                            if (rightShown != 0 && pointerX >= screenWidth - (keySize + leftHitPadX) && pointerY2 >= screenHeight - (keySize + leftHitPadY)) {
                                rightTouchHeld = true;
                                pauseOnBlur = false;
                            }
                        }
                        // A soft key fires only when the release also falls in the zone it was
                        // armed in; if the left key is armed, the right zone is not checked for
                        // that release.
                        if (backKeyHeld) {
                            int keyCode = 0;
                            int keySize = softKeyWidgets[0].getWidth2();
                            if (leftTouchHeld) {
                                if (pointerX <= keySize + leftHitPadX && pointerY2 >= screenHeight - (keySize + leftHitPadY)) {
                                    keyCode = leftAction;
                                    leftTouchHeld = false;
                                }
                            } else if (rightTouchHeld && pointerX >= screenWidth - (keySize + leftHitPadX) && pointerY2 >= screenHeight - (keySize + leftHitPadY)) {
                                keyCode = rightAction;
                                rightTouchHeld = false;
                            }
                            if (keyCode != 0) {
                                handleSoftKey(keyCode);
                            }
                        }
                        // The game update gets the clamped delta, so a frame never advances more
                        // than about a second.
                        update2((int) delta);
                    }
                }
                // The exit state is handled outside the midlet lock; gameThread is cleared first,
                // so this loop ends after the current frame.
                if (gameState == 34) {
                    gameThread = null;
                    stopAll();
                    if (pendingLaunchTarget != null) {
                        GameScreen.launch(midlet, pendingLaunchTarget);
                        // After launching the exit URL, the midlet is only destroyed for the "dor"
                        // variant.
                        if (FAMGUY2.requestType.equals("dor")) {
                            ((MIDlet) midlet).notifyDestroyed();
                        }
                    } else {
                        ((MIDlet) midlet).notifyDestroyed();
                    }
                }
            }
            if (!paused) {
                ready = true;
                // In double-buffered mode the frame is drawn into the back buffer here, and the
                // canvas repaint below only copies it to the screen.
                if (hasBackBuffer && backGraphics != null) {
                    screenGraphics = backGraphics;
                    paint();
                }
                ((Canvas) gameCanvas).repaint();
                ((Canvas) gameCanvas).serviceRepaints();
            }
            long sleepTime = frameDelay;
            if (hitCount == 0) {
                // Since delta is always at least 10 here, -delta is negative, and this sleeps
                // minSleep whenever minSleep is non-negative.
                sleepTime = Math.max(0L - delta, lastY);
            }
            // elapsedTime counts every frame's delta, paused frames included.
            elapsedTotal += delta;
            if (sleepTime > 0L) {
                sleepMillis(sleepTime);
            }
        } while (gameThread == activeThread);
        // Clearing this lets a thread waiting at the top of a newer runLoop call take over.
        activeThread = null;
    }

    /**
     * Draws the current frame into graphics, which is either the back buffer or whatever graphics
     * the caller installed. The layers are backdrop, then the screen chosen by gameState, then
     * HUD, popups and dialogs, then the soft keys and the optional blanking.
     */
    public static void paint() {
        // The orientation notice needs no game state: seven centered lines before state 5, or one
        // line in the chosen language after it, with one eighth of the canvas height between
        // lines.
        if (GameScreen.wrongOrientation) {
            int width = gameCanvas.getWidth();
            int height = gameCanvas.getHeight();
            screenGraphics.setColor(0);
            fillRect(0, 0, width, height);
            int lineStep = height / 8;
            if (font != null) {
                if (gameState < 5) {
                    font.drawStringAligned(RotateHintStrings.messages[0], width >> 1, lineStep, 3);
                    int y2 = lineStep + lineStep;
                    font.drawStringAligned(RotateHintStrings.messages[1], width >> 1, y2, 3);
                    int y3 = y2 + lineStep;
                    font.drawStringAligned(RotateHintStrings.messages[2], width >> 1, y3, 3);
                    int y4 = y3 + lineStep;
                    font.drawStringAligned(RotateHintStrings.messages[3], width >> 1, y4, 3);
                    int y5 = y4 + lineStep;
                    font.drawStringAligned(RotateHintStrings.messages[4], width >> 1, y5, 3);
                    int y6 = y5 + lineStep;
                    font.drawStringAligned(RotateHintStrings.messages[5], width >> 1, y6, 3);
                    font.drawStringAligned(RotateHintStrings.messages[6], width >> 1, y6 + lineStep, 3);
                    return;
                }
                font.drawStringAligned(RotateHintStrings.messages[entryIndex], width >> 1, height >> 1, 3);
            }
            return;
        }
        try {
            synchronized (midlet) {
                // When graphics is not the back buffer, the frame was already rendered by runLoop
                // and only needs copying, so the needsRepaint check is skipped.
                if (hasBackBuffer && screenGraphics != backGraphics) {
                    drawImage(backBuffer, 0, 0, 0);
                } else {
                    if (!ready) {
                        return;
                    }
                    // A full black clear happens once after it is requested; the splash and logo
                    // states ask for it again on every frame.
                    if (active3) {
                        resetClip();
                        fillScreen(0);
                        active3 = false;
                    }
                    if (isMenuActive()) {
                        // In state 18 the title sits at a quarter of the screen height, with
                        // titleOffsetY doubled when the canvas is not taller than wide; on a
                        // 320x240 canvas with offset 10 that is 60 + 20 = 80.
                        if (gameState == 18) {
                            resetClip();
                            fillScreen(8144282);
                            if (cursorView == null) {
                                cursorView = new Display2(loadResourceBytes(587138769));
                            }
                            if (cursorView != null) {
                                cursorView.drawAligned((screenWidth >> 1) + offsetX,
                                        (screenHeight >> 2) + ((gameCanvas.getWidth() < gameCanvas.getHeight() ? 1 : 0) == 0 ? offsetY + offsetY : offsetY), 3,
                                        0);
                            }
                        }
                        overlayAnimation.draw();
                    }
                    if (gameState >= 300) {
                        // Menu mode 305 draws nothing in this block; only the backdrop and the
                        // overlays below appear.
                        if (sceneState != 305) {
                            switch (sceneState) {
                                case 301:
                                    fillScreen(fontColor);
                                    renderLevel();
                                    break;
                                case 302:
                                    fillScreen(fontColor);
                                    renderLevel();
                                    sceneScreens[activeMenuIndex].draw();
                                    // The level detail panel uses four regions: 0 for the title, 1
                                    // for the score icon and label a quarter width left and right
                                    // of center, 2 for stars and 3 for the control hint.
                                    if (activeMenuIndex != 0 && slotMode == 1) {
                                        int level = textCount;
                                        int titleX = slotRects[0].getX() + (slotRects[0].getWidth() >> 1);
                                        int titleY = slotRects[0].getY() + (slotRects[0].getHeight() >> 1);
                                        backLayer.drawStringAligned(getString(570360088), titleX, titleY, 3);
                                        int scoreWidth = slotRects[1].getWidth();
                                        int scoreX = slotRects[1].getX() + (slotRects[1].getWidth() >> 1);
                                        int scoreY = slotRects[1].getY() + (slotRects[1].getHeight() >> 1);
                                        cursorSprite.paint(scoreX - (scoreWidth >> 2), scoreY);
                                        backLayer.drawStringAligned(progressText, scoreX + (scoreWidth >> 2), scoreY, 3);
                                        if (itemTypes2[level] != 2) {
                                            // Stars start a quarter of the region width in and
                                            // step by a quarter width, each centered by half its
                                            // own width.
                                            int starX = slotRects[2].getX() + (slotRects[2].getWidth() >> 2);
                                            int starY = slotRects[2].getY() + (slotRects[2].getHeight() >> 1);
                                            for (int star = 0; star < slotOffsets.length; star++) {
                                                if (isBitSet(level, star + 1)) {
                                                    buttonSprites[star].paint(starX + (slotPadding[star] >> 1), starY);
                                                } else {
                                                    buttonHoverSprites[star].paint(starX + (slotPadding[star] >> 1), starY);
                                                }
                                                starX += slotRects[2].getWidth() >> 2;
                                            }
                                        }
                                        int hintX = slotRects[3].getX() + (slotRects[3].getWidth() >> 1);
                                        int hintY = slotRects[3].getY() + (slotRects[3].getHeight() >> 1);
                                        // The hint text's placeholders are filled with keyNames
                                        // before it is split.
                                        String line1 = formatMessage(getString(570360090), menuLabels);
                                        String line2 = null;
                                        // a '|' splits the hint into two lines
                                        for (int pos = 0; pos < line1.length(); pos++) {
                                            if (line1.charAt(pos) == '|') {
                                                line2 = line1.substring(pos + 1, line1.length());
                                                line1 = line1.substring(0, pos - 1);
                                                break;
                                            }
                                        }
                                        font.drawStringAligned(line1, hintX, hintY, 3);
                                        if (line2 != null) {
                                            font.drawStringAligned(line2, hintX, hintY + font.getLineHeight(), 3);
                                        }
                                    }
                                    break;
                                case 306:
                                case 309:
                                    // With an overlay, the script animation was placed at 0,0 by
                                    // loadScript and is drawn centered in the overlay's first
                                    // region on a black screen.
                                    if (overlayId != -1) {
                                        fillScreen(0);
                                        int regionX = animFrame.getX() + (animFrame.getWidth() >> 1);
                                        int regionY = animFrame.getY() + (animFrame.getHeight() >> 1);
                                        mainSprite.draw(regionX, regionY);
                                    } else {
                                        mainSprite.draw();
                                    }
                                    if (isTrackActive()) {
                                        renderBanner();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (gameState >= 200) {
                        drawScreen();
                    } else {
                        if (!isMenuActive()) {
                            fillScreen(0);
                        }
                        switch (gameState) {
                            case 2:
                            case 3:
                            case 5:
                                resetClip();
                                fillScreen(0);
                                screenGraphics.setColor(16777215);
                                if (font != null) {
                                    // Loading state 5 caches the loading text on first use and
                                    // adds "..."; states 2 and 3 show only the dots.
                                    if (gameState == 5) {
                                        if (cachedText3 == null) {
                                            cachedText3 = readResourceString(570360078);
                                        }
                                        font.drawStringAligned(new StringBuffer().append(cachedText3).append("...").toString(), centerX, screenHeight / 2, 17);
                                        break;
                                    }
                                    font.drawStringAligned("...", centerX, screenHeight / 2, 17);
                                }
                                break;
                            case 4:
                                // Entering state 4 in landscape switches paint to the orientation
                                // notice from the next frame.
                                if (gameCanvas.getWidth() > gameCanvas.getHeight()) {
                                    GameScreen.wrongOrientation = true;
                                }
                                break;
                            case 9:
                            case 10:
                            case 11:
                                active3 = true;
                                if (previousScreen != null) {
                                    previousScreen.draw(bigStep, menuX);
                                }
                                break;
                            case 12:
                                active3 = true;
                                parentScreen.draw(lineCount, blinkTimer);
                                break;
                            case 13:
                                {
                                    active3 = true;
                                    screenGraphics.setColor(0);
                                    parentScreen.draw(lineCount, blinkTimer);
                                    // cover the logo with lines that grow with the progress
                                    int stripCount = (parentScreen.getHeight2() * pageHeight << 2) / 1000 / 10 / 3 + 1;
                                    for (int row = 0; row < 10; row++) {
                                        int logoWidth = parentScreen.getWidth2();
                                        int rowY = menuX + parentScreen.getHeight2() * row / 10;
                                        for (int line = 0; line < stripCount; line++) {
                                            int startX = bigStep;
                                            int endX = bigStep + logoWidth;
                                            screenGraphics.drawLine(startX, rowY + line, endX, rowY + line);
                                        }
                                    }
                                    break;
                                }
                            case 14:
                            case 15:
                                previousScreen.drawAligned(screenWidth >> 1, screenHeight >> 1, 3, 0);
                                if (pointerX2 == 2) {
                                    if (cursorView == null) {
                                        cursorView = new Display2(loadResourceBytes(587138769));
                                    }
                                    if (cursorView != null) {
                                        cursorView.drawAligned(screenWidth >> 1, screenHeight >> 2, 3, 0);
                                    }
                                }
                                if (enabledFlags[2]) {
                                    font.drawStringAligned(readResourceString(570361543), centerX, screenHeight - font.getLineHeight() - 5, 17);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // The loading states 2, 3 and 5 show only their text, with no HUD, popup,
                    // dialog or effects.
                    if (gameState != 2 && gameState != 3 && gameState != 5) {
                        drawOptions();
                        drawText();
                        drawTitle();
                        drawGrid();
                    }
                    if (!isMenuBusy() && livesLeft > 0) {
                        resetClip();
                        int keySize = softKeyWidgets[0].getWidth2();
                        int leftIndex = softkeysReversed ? rightKeyIndex : leftKeyIndex;
                        // In landscape with side soft keys, both icons go on the right edge: the
                        // left key near the bottom and the right key near the top, offset by its
                        // absolute offset plus one icon size.
                        if (screenWidth > screenHeight && landscapeMode) {
                            if (leftIndex != -1) {
                                softKeyWidgets[leftIndex].draw(gameCanvas.getWidth() - keySize, gameCanvas.getHeight() - leftKeyOffset - livesLeft);
                            }
                            int rightIndex;
                            if ((rightIndex = softkeysReversed ? leftKeyIndex : rightKeyIndex) != -1) {
                                softKeyWidgets[rightIndex].draw(gameCanvas.getWidth() - livesLeft, Math.abs(rightKeyOffset) + keySize);
                            }
                        } else {
                            // Otherwise the icons sit in the bottom corners, shifted by their
                            // offsets; a negative rightSoftKeyOffset moves the right icon inward.
                            if (leftIndex != -1) {
                                softKeyWidgets[leftIndex].draw(0 + leftKeyOffset, screenHeight - livesLeft);
                            }
                            int rightIndex;
                            if ((rightIndex = softkeysReversed ? leftKeyIndex : rightKeyIndex) != -1) {
                                softKeyWidgets[rightIndex].draw(screenWidth - keySize + rightKeyOffset, screenHeight - livesLeft);
                            }
                        }
                    }
                    if (paused2) {
                        resetClip();
                        fillScreen(0);
                    }
                }
                // Also reached after a back-buffer copy, so the frame counts as drawn either way.
                ready = false;
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Only the first call while running stops sound, releases input through keyReleased(-1) and
     * asks for a full clear. With stopThread true it also clears gameThread, so runLoop leaves
     * after its current pass, and sets the paused flags. blankScreen is set on every call, even
     * when already paused.
     */
    protected static void pause(boolean stopThread) {
        if (!paused) {
            if (stopThread) {
                gameThread = null;
                paused = true;
                loadBlocked = true;
                menuVisible = true;
            }
            stopAll();
            textsLoaded = true;
            releaseKey(-1);
            active3 = true;
        }
        paused2 = true;
    }

    /**
     * Does nothing unless paused. The frame clock is reset so the next delta starts near zero, and
     * a new thread is started on the canvas; runLoop's opening block makes a newer thread wait
     * until the old loop has cleared runningThread.
     */
    protected static void resume() {
        if (paused) {
            paused = false;
            loadBlocked = false;
            lastFrameTime = System.currentTimeMillis();
            lastFrameDelta = 1000L;
            (gameThread = new Thread(gameCanvas)).start();
        }
    }

    /**
     * Returns the trimmed property, or defaultValue only when the property is absent; a blank
     * value comes back as an empty string.
     */
    public static String getAppProperty(String key, String defaultValue) {
        String appProperty;
        if ((appProperty = ((MIDlet) midlet).getAppProperty(key)) == null) {
            return defaultValue;
        }
        return appProperty.trim();
    }

    /**
     * Reads the script table and keeps the steps of script scriptIndex. The stream holds a byte
     * count, then for each script a slot byte, a short step count and five bytes per step; earlier
     * scripts are read past step by step. The slot picks the animation and optional overlay, and
     * the first step starts at once.
     */
    private static void loadScript(int scriptIndex) {
        byte animSlot = 0;
        DataInputStream stream = null;
        try {
            byte scriptCount = (stream = openStream(50333416)).readByte();
            for (int script = 0; script < scriptCount; script++) {
                // animSlot keeps the last slot read, so if scriptIndex is past the end or reading
                // fails, the last script's animations are used and scriptData keeps its old
                // contents.
                animSlot = stream.readByte();
                short stepCount = stream.readShort();
                if (scriptIndex == script) {
                    // each step holds a command, a sound id and a sound parameter
                    scriptCommands = new int[stepCount * 3];
                    int pos = 0;
                    for (int step = 0; step < stepCount; step++) {
                        scriptCommands[pos] = stream.readByte();
                        scriptCommands[pos + 1] = stream.readShort();
                        scriptCommands[pos + 2] = stream.readShort();
                        pos += 3;
                    }
                    break;
                }
                for (int step = 0; step < stepCount; step++) {
                    stream.readByte();
                    stream.readShort();
                    stream.readShort();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeStream(stream);
        }
        // An overlay id of -1 means the script animation is drawn on its own at screen center.
        overlayId = overlayIds[animSlot];
        (mainSprite = new Animation(spriteIds[animSlot])).offsetX = centerX;
        mainSprite.offsetY = footerY;
        mainSprite.loop = false;
        colCount = 0;
        rowSpacing = 0;
        scriptFinished = false;
        dirty = false;
        nextScriptStep();
        // With an overlay, the script animation is drawn relative to the overlay region's center,
        // so its own position is reset to 0,0.
        if (overlayId != -1) {
            mainSprite.offsetX = 0;
            mainSprite.offsetY = 0;
            (commandMenu = new Animation(overlayId)).offsetX = centerX;
            commandMenu.offsetY = footerY;
            commandMenu.loop = false;
            animFrame = commandMenu.getImageTrack(0);
        }
    }

    /**
     * Advances the script animation by delta ms, keeps the overlay on the same frame and starts
     * the next step once the wait condition of the current one is met. An open popup takes the
     * update instead and holds the script.
     */
    private static void updateScript(int delta) {
        mainSprite.advance(delta);
        if (overlayId != -1) {
            commandMenu.setPosition(mainSprite.frame);
        }
        // When hasFlag reports this flag, the rest of the script is skipped by moving scriptPos to
        // the end and marking it done.
        if (isKeyPressed(2097152)) {
            stopTrack();
            rowSpacing = scriptCommands.length;
            scriptFinished = true;
        }
        if (isTrackActive()) {
            advanceTrack(delta);
            return;
        }
        switch (gridTop) {
            case 0:
                if (mainSprite.finished) {
                    break;
                }
                return;
            case 1:
                // In mode 1 the next step starts as soon as a sound cue was started or the
                // animation has finished; only when neither holds does the script wait.
                if (!dirty && (dirty || !mainSprite.finished)) {
                    return;
                }
                break;
            default:
                return;
        }
        nextScriptStep();
    }

    /**
     * Once the script is done, endScript runs on every call that polls this.
     */
    private static boolean isScriptDone() {
        if (scriptFinished) {
            releaseAssets();
        }
        return scriptFinished;
    }

    /**
     * Reads one triple and moves scriptPos on by 3. Command 0 loops the next segment and waits in
     * mode 1, command 1 plays it once and waits in mode 0; other commands keep the segment and
     * wait mode but still handle sound. E.g. {1,-1,0, 0,5,2} plays segment 0 once in silence, then
     * loops segment 1 with sound 5 and parameter 2.
     */
    private static void nextScriptStep() {
        if (rowSpacing >= scriptCommands.length) {
            scriptFinished = true;
            return;
        }
        int command = scriptCommands[rowSpacing];
        int soundId = scriptCommands[rowSpacing + 1];
        int soundParam = scriptCommands[rowSpacing + 2];
        rowSpacing += 3;
        dirty = false;
        switch (command) {
            case 0:
                mainSprite.setSegment(colCount);
                mainSprite.loop = true;
                colCount++;
                gridTop = 1;
                break;
            case 1:
                mainSprite.setSegment(colCount);
                mainSprite.loop = false;
                colCount++;
                gridTop = 0;
                break;
            default:
                break;
        }
        // The previous step's sound always stops, even when this step plays none; a sound id of -1
        // means silence.
        stopAll();
        if (soundId != -1) {
            dirty = true;
            initLayout(soundId, soundParam, 1);
        }
    }

    /**
     * Builds and shows a message screen and returns messageId when handled, or 0 for an unknown
     * id. Case 29 turns the pending message into case 28's text.
     */
    private static int showMessage(int messageId) {
        int result = 0;
        switch (messageId) {
            case 27:
                {
                    // The info text turns '|' into line breaks, then adds plays-left, time-left and
                    // game-limit lines only for the limits that are positive.
                    String text = replaceAll(gameTitle, "|", "\n");
                    if (itemSpacing > 0) {
                        String line = replaceAll(readResourceString(570361586), "%p", String.valueOf(activeSlot));
                        text = new StringBuffer().append(text).append(line).toString();
                    }
                    if (pageCount > 0) {
                        // Remaining time is shown in whole seconds, e.g. timeLimit 60000 and
                        // timeUsed 42500 give 17500 / 1000 = 17.
                        String line = replaceAll(readResourceString(570361555), "%t", String.valueOf((pageCount - bonusCount) / 1000));
                        text = new StringBuffer().append(text).append(line).toString();
                    }
                    if (gameLimit > 0) {
                        String line = replaceAll(readResourceString(570361581), "%g", String.valueOf(gameLimit));
                        text = new StringBuffer().append(text).append(line).toString();
                    }
                    showText(formatMessage(text, new String[]{String.valueOf(activeSlot), String.valueOf(pageCount / 1000)}), font);
                    setSoftKeys(3);
                    result = 27;
                    break;
                }
            case 28:
                // A flagSetting (Glu-Wap-Type) of "1" sets showDemoInfo, which lets confirm in
                // updateDemoState take the demo URL, and gives soft key set 3; otherwise the set
                // depends on whether the saved returnState is a menu state (300 and up).
                if (showDemoInfo = "1".equals(currentTitle)) {
                    showText(pendingMessage, font);
                    setSoftKeys(3);
                    result = 28;
                    break;
                }
                showText(pendingMessage, font);
                if (lastFrame >= 300) {
                    setSoftKeys(1);
                } else {
                    setSoftKeys(2);
                }
                result = 28;
                break;
            case 29:
                // returnState records the screen the message was opened from, so case 28 can
                // choose soft keys by it.
                pendingMessage = nextUrl;
                lastFrame = gameState;
                result = showMessage(28);
                break;
            default:
                break;
        }
        return result;
    }

/*
 * Bundles the game's shared drawing, sound, demo-limit, message-banner and camera state behind
 * static methods, so callers only ever address the class. The graphics wrappers route every call
 * through the one Graphics set by setGraphics, so that must run before any drawing. Sounds are
 * created per resource id, kept prefetched in cacheTable, then started, stopped or closed from
 * there. A message banner runs as a phase counter in activeButton: initLayout arms it,
 * advanceTrack steps it each frame, renderBanner draws it, and stopTrack cancels it. initBuffers
 * sizes the slot arrays and resets the camera values that setScroll and setRate then steer.
 */

    /**
     * Reads the demo limits and texts from application properties, using string resources as
     * defaults. menuLabels must already hold at least four entries. A limit property that is not
     * an integer makes Integer.parseInt throw NumberFormatException. When all three limits are 0,
     * gameLimit is forced to 1, so a demo is always bounded by at least one game.
     */
    private static void loadDemoSettings()
    {
        demoUrl = getAppProperty("Glu-Demo-URL", null);
        commandArgs[3] = getAppProperty("Glu-Demo-Menu", readResourceString(570361547));
        itemSpacing = Integer.parseInt(getAppProperty("Glu-Demo-Play-Limit", "0"));
        pageCount = Integer.parseInt(getAppProperty("Glu-Demo-Time-Limit", "0"));
        gameLimit = Integer.parseInt(getAppProperty("Glu-Demo-Game-Limit", "0"));

        if (itemSpacing == 0 && pageCount == 0 && gameLimit == 0)
        {
            gameLimit = 1;
        }
        
        gameTitle = getAppProperty("Glu-Demo-Info-Text", readResourceString(570361579));
        homeUrl = getAppProperty("Glu-Demo-Play-Exp", readResourceString(570361584));
        timeExpPrompt = getAppProperty("Glu-Demo-Time-Exp-Prompt", readResourceString(570361538));
        baseUrl = getAppProperty("Glu-Demo-Upgrade-Prompt", readResourceString(570361583));
        getAppProperty("Glu-Demo-Unavailable-Txt", readResourceString(570361556));
    }
    
    // Returns the state to switch to, or 0 to stay in the current one
    private static int updateDemoState(int dt)
    {
        // The result is the state to switch to, or 0 to stay. Both key flags accept either of two
        // key bits. In states 300 and above, the time and game limits are checked and both lead to
        // state 29. Below that, states 27 to 29 form the demo prompt screens.
        int next = 0;
        boolean cancelKey = isKeyPressed(0x800000) || isKeyPressed(0x200000);
        boolean confirmKey = isKeyPressed(0x10) || isKeyPressed(0x400000);

        if (gameState >= 300 && (pageCount > 0 || gameLimit > 0))
        {
            // Handle demo timer expiration
            if (pageCount > 0)
            {
                bonusCount += dt;
                // timePlayed counts up across calls. With timeLimit 60000 and dt 50, it passes the
                // limit on call 1201. The hitCount check keeps the expiry from firing while
                // hitCount is non-zero.
                if (hitCount == 0 && bonusCount > pageCount)
                {
                    nextUrl = timeExpPrompt;

                    next = 29;
                }
            }

            // Handle game count limit
            if (gameLimit > 0)
            {
                // gameOver is cleared once it has been seen, so one finished game leads to exactly
                // one switch to state 29.
                if (dirty2)
                {
                    nextUrl = timeExpPrompt;

                    next = 29;

                    dirty2 = false;
                }
            }
        }
        else
        {
            switch (gameState)
            {
                case 27:
                    if (confirmKey)
                    {
                        cursorFrame = 0;
                        cursorPos = 0;
                        stopAll();

                        // playCounted makes sure a play is charged only once. The new count is
                        // saved to slot 2 as a single byte, so a count above 127 would come back
                        // negative as a signed byte.
                        if (!locked && activeSlot > 0)
                        {
                            activeSlot--;
                            writeSaveSlot(2, new byte[]
                                          {
                                              (byte) activeSlot
                                          });
                            locked = true;
                        }

                        next = 201;
                    }
                    // Cancel is tested after confirm, so if both are held in the same call, next
                    // ends as 17.
                    if (cancelKey)
                    {
                        next = 17;
                    }
                    break;
                case 28:
                    if (confirmKey)
                    {
                        if (showDemoInfo)
                        {
                            savedUrl = demoUrl;
                        }

                        next = 32;
                    }
                    if (cancelKey)
                    {
                        // With a confirm still pending, cancel returns 34 at once, skipping the
                        // default of 17.
                        if (soundQueued)
                        {
                            return 34;
                        }
                        next = 17;
                    }
                    break;
                case 29:
                    if (confirmKey)
                    {
                        next = 28;
                    }
                    break;
            }
        }

        return next;
    }

     /**
      * Stores the Graphics that every wrapper below draws through; until it is called, each
      * wrapper throws NullPointerException.
      */
     public static void setGraphics(Graphics g)
    {
        screenGraphics = g;
    }

     public static int getColor()
    {
        return screenGraphics.getColor();
    }

    

     public static void setColor(int color)
    {
        screenGraphics.setColor(color);
    }
    
     
     public static void setFont(Font font)
    {
        screenGraphics.setFont(font);
    }

    public static int getClipX()
    {
        return screenGraphics.getClipX();
    }

    public static int getClipY()
    {
        return screenGraphics.getClipY();
    }

    public static int getClipWidth()
    {
        return screenGraphics.getClipWidth();
    }

    public static int getClipHeight()
    {
        return screenGraphics.getClipHeight();
    }

    
    public static void setClip(int x, int y, int w, int h)
    {
        screenGraphics.setClip(x, y, w, h);
    }
    
    public static void fillRect(int x, int y, int width, int height)
    {
        screenGraphics.fillRect(x, y, width, height);
    }
    
    
    /**
     * Draws count characters from offset i, anchored at the top-left corner.
     */
    public static void drawChars(char[] chars, int i, int j, int x, int y)
    {
        screenGraphics.drawChars(chars, i, j, x, y, Graphics.LEFT | Graphics.TOP);
    }
    
    private static void drawImage(Image img, int x, int y, int anchor)
    {
        screenGraphics.drawImage(img, x, y, anchor);
    }

    /**
     * Always copies from the source origin (0,0), so only the top-left width by height block of
     * the image is drawn.
     */
    private static void drawRegion(Image image, int width, int height, int transform, int x, int y)
    {
        screenGraphics.drawRegion(image, 0, 0, width, height, transform, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Makes sure a prefetched Player for id sits in cacheTable. Id 0 means no sound and is
     * ignored. When FAMGUY2.noSoundCache is set, any cached player is closed and rebuilt on every
     * call. Otherwise an existing cache entry is reused untouched.
     */
    private static void preparePlayer(int id)
    {
        if (id != 0)
        {
            if (cacheTable == null)
            {
                cacheTable = new Hashtable();
            }
            Integer key = new Integer(id);
            if ((cacheTable.get(key) == null) || (FAMGUY2.noSoundCache))
            {
                if (FAMGUY2.noSoundCache)
                {
                    closePlayer(id);
                }

                Player player = createPlayer(id);

                try
                {
                    player.prefetch();
                }
                catch (Exception _ex)
                {
                }

                if (player != null)
                {
                    cacheTable.put(key, player);
                }
            }
        }
    }

    /**
     * The bits under mask 0x1F000000 of the id choose the MIME type handed to
     * Manager.createPlayer; any value not listed falls back to audio/x-wav. Every exception is
     * swallowed, so a failed creation returns null and callers must check for it.
     */
    private static Player createPlayer(int id)
    {
        Player player = null;
        String mimeType;

        int f = id & 0x1F000000;

        if (f == 0xb000000)
        {
            mimeType = "audio/midi";
        }
        else
        {
            if (f == 0xa000000)
            {
                mimeType = "audio/mpeg";
            }
            else
            {
                if (f == 0x12000000)
                {
                    mimeType = "audio/amr";
                }
                else
                {
                    if (f == 0x10000000)
                    {
                        mimeType = "audio/adpcm";
                    }
                    else
                    {
                        mimeType = "audio/x-wav";
                    }
                }
            }
        }
        try
        {
            player = Manager.createPlayer(openResourceStream(id), mimeType);
            player.realize();

            VolumeControl volume = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            if (volume != null)
            {
                // New players start at the current volume level, so a change made by adjustVolume
                // carries over to sounds created later.
                volume.setLevel(depth);
            }
        }
        catch (Exception _ex)
        {
        }
        return player;
    }

    /**
     * Does nothing while audio is inactive or the id is 0. Depending on FAMGUY2.stopAllSounds, it
     * either silences every cached sound or only earlier playback of this same id. It then uses
     * the cached player, building one if needed, and starts it once or looping forever.
     */
    private static void playSound(int id, boolean loop)
    {
        if (!audioActive || id == 0)
        {
            return;
        }

        if (!audioActive || id == 0)
        {
            return;
        }

        if (FAMGUY2.stopAllSounds)
        {
            stopAll();
        }
        else
        {
            stopPlayer(id);
        }

        Player player;

        // With noSoundCache off, the cache is read directly, so a missing entry falls through to a
        // fresh createPlayer below; that player is not cached.
        if (!FAMGUY2.noSoundCache && cacheTable != null)
        {
            player = (Player) cacheTable.get(new Integer(id));
        }
        else
        {
            preparePlayer(id);
            player = (Player) cacheTable.get(new Integer(id));
        }

        if (null == player)
        {
            player = createPlayer(id);
        }

        // Recorded before starting, so adjustVolume acts on the most recently started sound.
        bgmPlayer = player;

        try
        {
            if (loop)
            {
                player.setLoopCount(-1);
            }
            else
            {
                player.setLoopCount(1);
            }

            player.prefetch();
            player.start();
        }
        catch (Exception _ex)
        {
        }
    }

    /**
     * Moves the volume by 10 and clamps it to 0 to 100; for example 95 raised gives 105, which is
     * stored as 100. Only the current bgmPlayer is changed; other players pick up the level when
     * they are next created.
     */
    private static void adjustVolume(boolean up)
    {
        if (up)
        {
            depth += 10;
            if (depth > 100)
            {
                depth = 100;
            }
        }
        else
        {
            depth -= 10;
            if (depth < 0)
            {
                depth = 0;
            }
        }
        try
        {
            Controllable c = (Controllable) bgmPlayer;
            VolumeControl volume = null;

            if (c != null)
            {
                volume = (VolumeControl) c.getControl("VolumeControl");
                if (volume != null)
                {
                    volume.setLevel(depth);
                }
            }
        }
        catch (Exception _ex)
        {
        }
    }

    /**
     * Stops every cached player by id; stopPlayer may also remove entries as it goes.
     */
    public static void stopAll()
    {
        if (cacheTable == null)
        {
            return;
        }
        
        Enumeration it = cacheTable.keys();
        while (it.hasMoreElements())
        {
            stopPlayer(((Integer) it.nextElement()).intValue());
        }
    }

    /**
     * Acts only on a cached player that is STARTED (400) or PREFETCHED (300) in the MMAPI Player
     * state constants. With noSoundCache off, the player is deallocated and prefetched again, so
     * it stays ready for a quick restart. With it on, the player is closed and dropped from the
     * cache.
     */
    private static void stopPlayer(int id)
    {
        if (cacheTable == null)
        {
            return;
        }

        Player player;
        
        if ((player = (Player) cacheTable.get(new Integer(id))) != null)
        {
            if (player.getState() == 400 || player.getState() == 300)
            {
                try
                {
                    player.stop();
                    
                    if (!FAMGUY2.noSoundCache)
                    {
                        player.deallocate();
                        player.prefetch();
                    }
                }
                catch (Exception _ex)
                {
                }
                if (bgmPlayer == player)
                {
                    bgmPlayer = null;
                }
                if (FAMGUY2.noSoundCache)
                {
                    closePlayer(id);
                }
            }
        }
    }

    /**
     * Vibrates for dur milliseconds only when vibration is enabled; the method is synchronized on
     * the class.
     */
    private static synchronized void playSynced(int dur)
    {
        if (!fxPending)
        {
            return;
        }
        FAMGUY2.vibrate(dur);
    }

    /**
     * Removes the player from the cache before closing it, so a later preparePlayer builds a new
     * one.
     */
    private static void closePlayer(int id)
    {
        if (id == 0)
        {
            return;
        }
        if (cacheTable == null)
        {
            return;
        }
        Player player;
        
        if ((player = (Player) cacheTable.remove(new Integer(id))) != null)
        {
            player.close();
        }
    }


    /**
     * True while any banner phase is running, from sliding in through sliding out.
     */
    private static boolean isTrackActive()
    {
        return activeButton != 0;
    }

    /**
     * Arms a banner for a resource page. It restarts the border and cursor animations and loads
     * the page text into softkeyLayout, then works out the lines. type picks both the string base
     * and the sound table. A negative track means no sound. The banner ends in phase 1, sliding
     * in.
     */
    private static void initLayout(int page, int track, int type)
    {
        borderLeft.setSequence(30, 0);
        borderLeft.restart(4);
        borderBottomLeft.setSequence(30, 0);
        borderBottomLeft.restart(5);
        borderBottom.setSequence(30, 0);
        borderBottom.restart(6);
        borderBottomRight.setSequence(30, 0);
        borderBottomRight.restart(7);
        animTimer.setSequence(30, 0);
        animTimer.restart(8);

        cursor.setSequence(30, 0);
        cursor.restart(13);
        idleTimer = 0;
        buttonY = centerButtonY;
        leftKeyY = centerButtonX;
        String message;

        if (type == 0)
        {
            message = readResourceString(page + 570360091);
        }
        else
        {
            message = readResourceString(page + 570361468);
        }

        TextBlock layout = softkeyLayout;
        layout.text = message.toCharArray();
        layout.layoutData = null;
        layout.scrollLine = 0;
        layout.resetScroll();

        layout = softkeyLayout;
        if (layout.layoutData == null)
        {
            layout.layoutData = layout.wrapText(layout.text, layout.width);
        }

        // Sums the line heights in metrics row 4 to get the text's full height.
        int totalheight = 0;

        for (int linecount = 0; linecount < layout.layoutData[4].length; linecount++)
        {
            totalheight += layout.layoutData[4][linecount];
        }

        // Short text shrinks the box. For example, with totalheight 40 and leftKeyY 100, the shift
        // is -60, so buttonY and leftKeyY both drop by 60.
        if (totalheight < leftKeyY)
        {
            int shift = totalheight - leftKeyY;
            buttonY += shift;
            leftKeyY += shift;
        }

        if (track >= 0)
        {
            if (type == 0)
            {
                depth2 = flagTable[track];
            }
            else
            {
                depth2 = portalCounts[track];
            }
        }
        else
        {
            depth2 = 0;
        }
        
        activeButton = 1;
    }

    /**
     * Clears the running command animation and its target sprite index, then leaves the suspended
     * state.
     */
    private static void resetPlayback()
    {
        activeIndex2 = -1;
        gameStatus = -1;
        activeCommand = null;
        setSuspended(false);
    }

    /**
     * Cancels the banner at once, skipping the slide-out phase and its sprite flag, and stops its
     * sound.
     */
    private static void stopTrack()
    {
        fadeTimer = 0;
        if (depth2 != 0)
        {
            stopPlayer(depth2);
        }
        activeButton = 0;
        resetPlayback();
    }

    /**
     * Steps the banner's phases by dt milliseconds, then steps the command animation. boundaryHit
     * is true while the banner is fully shown, in phases 2 and 3.
     */
    private static void advanceTrack(int dt)
    {
        idleTimer += dt;
        if (idleTimer > 1000)
        {
            idleTimer = 0;
        }

        if (activeButton == 2 || activeButton == 3)
        {
            boundaryHit = true;
        }
        else
        {
            boundaryHit = false;
        }

        switch (activeButton)
        {
            // Slides in over 400 ms. The sound starts only when the banner is fully in, then the
            // text reveal begins.
            case 1:
                fadeTimer += dt;
                if (fadeTimer >= 400)
                {
                    fadeTimer = 400;
                    if (depth2 != 0)
                    {
                        playSound(depth2, false);
                    }
                    activeButton = 2;
                }
                break;
            case 2:
                TextBlock layout = softkeyLayout;
                if (layout.layoutData == null)
                {
                    layout.layoutData = layout.wrapText(layout.text, layout.width);
                }
                int scroll;

                // In page mode, the advance key first reveals the rest of the current page; only a
                // second press, once the page is fully shown, moves to the next page. The page
                // index is capped at the last page.
                if (layout.height > 0)
                {
                    if (isKeyPressed(0x400010) || (pauseOnBlur && (keyState & 0x200000) == 0))
                    {
                        if (layout.currentLine < layout.layoutData[5][layout.scrollLine] + layout.layoutData[6][layout.scrollLine])
                        {
                            layout.currentLine = layout.layoutData[1].length;
                        }
                        else
                        {
                            int oldSelected = layout.scrollLine;

                            layout.scrollLine = Math.min((layout.layoutData[5].length - 1), layout.scrollLine + 1);

                            if (layout.scrollLine != oldSelected)
                            {
                                layout.resetScroll();
                            }
                        }
                    }
                }
                else
                {
                    // In line mode, the two keys scroll by one row. The scroll is capped so the
                    // last visibleRows rows stay filled.
                    if (isKeyPressed(0x100))
                    {
                        layout.scrollLine = Math.max(0, layout.scrollLine - 1);
                    }
                    else if (isKeyPressed(0x80))
                    {
                        layout.scrollLine = Math.min((layout.layoutData[4].length - layout.visibleLines), layout.scrollLine + 1);
                    }
                    if (backKeyHeld)
                    {
                        if (TextBlock.upIconX <= pointerX && pointerX < TextBlock.upIconX && TextBlock.upIconY <= pointerY2 && pointerY2 < TextBlock.upIconY)
                        {// Up arrow
                            layout.scrollLine = Math.max(0, layout.scrollLine - 1);
                        }
                        else if (TextBlock.downIconX <= pointerX && pointerX < TextBlock.downIconX && TextBlock.downIconY <= pointerY2 && pointerY2 < TextBlock.downIconY)
                        {// Down arrow
                            layout.scrollLine = Math.min((layout.layoutData[4].length - layout.visibleLines), layout.scrollLine + 1);
                        }
                    }

                }
                // Reveals one character for each stepWidth milliseconds that has built up, and
                // carries the remainder. With offset 10, dt 50 and stepWidth 30, scroll is 60, two
                // characters appear, and offset ends at 0.
                scroll = dt + layout.pendingOffset;

                while (layout.currentLine < layout.layoutData[1].length && layout.currentColumn <= layout.layoutData[2][layout.currentLine] && scroll >= layout.lineSpacing)
                {
                    scroll -= layout.lineSpacing;
                    ++layout.currentColumn;
                    if (layout.currentColumn >= layout.layoutData[2][layout.currentLine])
                    {
                        layout.currentColumn = 0;
                        ++layout.currentLine;
                    }
                }
                layout.pendingOffset = scroll;
                // Once all lines are shown, the leftover time is dropped so it is not spent later.
                if (layout.currentLine >= layout.layoutData[1].length)
                {
                    layout.pendingOffset = 0;
                }

                boolean completed;
                TextBlock layout2;

                // Page mode finishes only on the last page with every line revealed; line mode
                // finishes at once, because all of its text is shown together.
                if ((layout2 = softkeyLayout).height > 0)
                {
                    if ((layout2.layoutData == null) ? false
                        : (layout2.scrollLine >= layout2.layoutData[5].length - 1
                        && layout2.currentLine >= layout2.layoutData[3].length))
                    {
                        completed = true;
                    }
                    else
                    {
                        completed = false;
                    }
                }
                else
                {
                    completed = true;
                }

                if (completed)
                {
                    activeButton = 3;
                }
                break;
            case 3:
                // Waits for the advance key or a pointer release, then stops the banner sound
                // before sliding out.
                boolean advance = isKeyPressed(0x400010) || (backKeyHeld && (keyState & 0x200000) == 0);

                if (!advance)
                {
                    break;
                }
                if (depth2 != 0)
                {
                    stopPlayer(depth2);
                }
                activeButton = 4;
                break;
            // Slides out over the same 400 ms. At 0 it tags the sprite at flags2 with flag 134
            // plus the running message count, so each completed message sets the next flag number.
            case 4:
                fadeTimer -= dt;
                if (fadeTimer <= 0)
                {
                    fadeTimer = 0;
                    SpriteObject sprite;
                    if (heldKey >= 0 && (sprite = SpriteManager.sprites[heldKey]) != null)
                    {
                        sprite.markFlag(134 + pendingCount);
                        pendingCount++;
                    }
                    activeButton = 0;
                }
                break;
        }

        // After a non-looping command animation finishes, the gameStatus sprite gets flag 139 and
        // flag 140 plus commandIndex, and commandIndex moves up.
        if (activeIndex2 != -1 && activeCommand != null)
        {
            activeCommand.advance(dt);
            if (!activeCommand.loop && activeCommand.finished && gameStatus >= 0)
            {
                SpriteObject sprite;
                if ((sprite = SpriteManager.sprites[gameStatus]) != null)
                {
                    sprite.markFlag(139);
                    sprite.markFlag(140 + commandIndex);
                    commandIndex++;
                }
            }
        }
    }

    /**
     * Places the command animation, either at screen centre or offset by the camera. While a
     * banner phase is active, it draws the box, border tiles, text and blinking cursor.
     */
    private static void renderBanner()
    {
        if (activeIndex2 != -1 && activeCommand != null)
        {
            if (centered)
            {
                activeCommand.offsetX = screenWidth / 2;
                activeCommand.offsetY = screenHeight / 2;
                activeCommand.draw(0, 0);
            }
            else
            {
                activeCommand.draw(-cameraX, -cameraY);
            }
        }
        if (activeButton != 0)
        {
            TextBlock layout;                       
           
            int boxX = screenWidth - panelWidth >> 1;
            int iconX = screenWidth - iconWidth >> 1;
            // The box top moves from -buttonY, above the screen, to 0 as fadeTimer rises from 0 to
            // 400; with buttonY 120 and fadeTimer 200 it sits at -60.
            int boxY = buttonY * fadeTimer / 400 - buttonY;
            int bw = panelWidth;
            int bh = buttonY;
            int clipW = screenWidth;
            int clipH = screenHeight;
            screenGraphics.setColor(0xE67718);

            // Fills the box inside the 22-pixel border tiles on the left, right and bottom edges.
            fillRect(boxX + 22, boxY, bw - 22 - 22, bh - 22);

            // Tiles the side edges every 22 pixels down to the corners. The final tile is placed
            // flush against the corner, so any gap left by the step is covered.
            for (int y = 0; y < ((boxY + bh) - 38) - 22; y += 22)
            {
                borderLeft.paint(boxX, y);
            }

            borderLeft.paint(boxX, ((boxY + bh) - 38) - 22);
            borderBottomLeft.paint(boxX, (boxY + bh) - 38);

            // Tiles the bottom edge between the corner pieces; as with the sides, the last tile is
            // placed flush.
            int x = boxX + 40;

            while (x < (boxX + bw) - 41 - 22)
            {
                borderBottom.paint(x, (boxY + bh) - 22);
                x += 22;
            }

            borderBottom.paint((boxX + bw) - 41 - 22, (boxY + bh) - 22);
            borderBottomRight.paint(boxX + bw - 41, (boxY + bh) - 38);

            for (int y = 0; y < ((boxY + bh) - 38) - 22; y += 22)
            {
                animTimer.paint((boxX + bw) - 22, y);
            }
            animTimer.paint((boxX + bw) - 22, ((boxY + bh) - 38) - 22);

            layout = softkeyLayout;

            if (layout.layoutData == null)
            {
                layout.layoutData = layout.wrapText(layout.text, layout.width);
            }

            // The text cursor is reset to the first font and glyph, so each frame reads the layout
            // from the start.
            layout.currentFont = layout.fonts[0];
            layout.tokenIndex = 0;
            layout.charOffset = 0;
            layout.atLineEnd = false;
            layout.atLayoutEnd = false;

            // Skip the glyphs before the current page or line
            if (layout.height > 0)
            {
                // Skips the glyphs of earlier pages (page mode) or scrolled-off rows (line mode)
                // before drawing.
                while (layout.tokenIndex < layout.layoutData[5][layout.scrollLine] && layout.nextToken() != 0)
                {
                }
            }
            else
            {
                while (layout.tokenIndex < layout.scrollLine && layout.nextToken() != 0)
                {
                }
            }
            int lineStartX = iconX;
            int x_margin = 0;
            int startX = iconX;

            int startY;
            if (layout.height > 0)
            {
                startY = boxY;
            }
            else
            {
                int baseY = -layout.height;

                if (layout.visibleLines >= layout.layoutData[4].length)
                {
                    startY = boxY;
                }
                else
                {
                    // When the text needs scrolling, the visible rows are centred vertically in
                    // the space given by -scrollMode, and the up and down arrow positions are
                    // stored for pointer checks.
                    startY = boxY + (baseY - layout.visibleLines * layout.fonts[0].getLineHeight() >> 1);

                    if (layout.scrollLine > 0)
                    {
                        ((Metrics) null).paint(iconX + (layout.width >> 1), boxY);
                        TextBlock.upIconX = iconX + (layout.width >> 1);
                        TextBlock.upIconY = boxY;
                    }

                    if (layout.scrollLine < layout.layoutData[4].length - layout.visibleLines)
                    {
                        ((Metrics) null).paint(iconX + (layout.width >> 1), boxY + baseY);
                        TextBlock.downIconX = iconX + (layout.width >> 1);
                        TextBlock.downIconY = boxY + baseY;
                    }
                }
            }
            int opcode;
           
            while ((opcode = layout.nextToken()) != 0)
            {
                switch (opcode)
                {
                    // Opcode 2 draws a text run at the pen position and moves the pen right by its
                    // advance.
                    case 2:
                        layout.currentFont.renderText(layout.text, layout.segmentStart, layout.segmentLength, startX, startY, 0, 0, clipW, clipH, Graphics.TOP | Graphics.LEFT);
                        startX += layout.segmentWidth;
                        break;

                    // Opcode 5 is a line break. x_margin counts down the height still covered by
                    // an indent, and when it runs out, lines start back at iconX.
                    case 5:
                        if (x_margin > 0)
                        {
                            x_margin -= layout.segmentHeight;
                        }
                        if (x_margin <= 0)
                        {
                            lineStartX = iconX;
                        }
                        startX = lineStartX;
                        startY += layout.segmentHeight;
                        break;

                    case 6:
                        ((Display2) null).draw(iconX, startY);
                        startX = lineStartX = layout.segmentWidth;
                        x_margin = layout.segmentHeight;
                        break;

                    case 7:
                        ((Display2) null).draw(iconX + (layout.width - layout.segmentWidth) / 2, startY);
                        lineStartX = iconX;
                        startX = iconX;
                        break;

                    case 8:
                        ((Display2) null).draw(iconX + layout.width - layout.segmentWidth, startY);
                        break;

                    case 9:
                        ((Display2) null).draw(startX, startY);
                        startX += layout.segmentWidth;
                        break;

                    default:
                        break;
                }
            }

            // The cursor shows only when the banner is fully in, and blinks on for the first 750
            // ms of each 1000 ms cycle of idleTimer.
            if (400 == fadeTimer && idleTimer < 750)
            {
                cursor.paint(iconX + iconWidth, boxY + leftKeyY);
            }
        }
    }

     /**
      * Camera mode; mode 1 makes setScroll snap the last target as well as the goal.
      */
     public static final void setMode(int m)
    {
        mode = m;
    }

    // index, x coordinate, y coordinate
    private static void setSlot(int index, int x, int y)
    {
        // Indexes at or beyond capacity are silently ignored; a negative index throws
        // ArrayIndexOutOfBoundsException.
        if (index < capacity)
        {
            layerPixelX[index] = x;
            hitBoxes[index] = y;
        }
    }

    /**
     * Allocates six parallel int arrays of length size, one slot per entry, and resets every
     * camera value to 0 with speed 64. focusIndex starts at the last slot, which is -1 when size
     * is 0.
     */
    private static void initBuffers(int size)
    {
        capacity = size;
        focusIndex = size - 1;
        layerPixelX = new int[capacity];
        hitBoxes = new int[capacity];
        cachedHud = new int[capacity];
        ids = new int[capacity];
        layerTileX = new int[capacity];
        flags = new int[capacity];
        System.gc();
        cameraX = 0;
        cameraY = 0;
        shakeX = 0;
        shakeY = 0;
        lastTargetX = 0;
        lastTargetY = 0;
        goalX = 0;
        goalY = 0;
        bounce = 0;
        offsetGoalX = 0;
        speed = 64;
    }

   
    /**
     * Turns a world point into the top-left goal that centres it on screen: with screenWidth 240
     * and x 500, goalX is 380. In mode 1, the last target is moved there too.
     */
    public static void setScroll(int x, int y)
    {
        goalX = x - (screenWidth >> 1);
        goalY = y - (screenHeight >> 1);

        if (mode == 1)
        {
            lastTargetX = goalX;
            lastTargetY = goalY;
        }
    }

   
    /**
     * Stores the value as offsetGoalX and nothing else.
     */
    public static void setRate(int n)
    {
        offsetGoalX = n;
    }

/*
 * Loads, scrolls and draws a tiled game level, and also holds the resource, save-slot and string
 * helpers it needs, all as static state. buttonGO runs a numbered chain of load phases: it reads
 * the level header and layers, loads sub-level data, enables hit tables and spawns the level's
 * sprites. It then sets levelReady, and renderLevel does nothing until that flag is set.
 * updateCamera eases the camera toward its goals and follows the focused sprite. It then works
 * out, for each layer, the first tile and the pixel offset that renderLevel reads. Save data lives
 * in one record per RecordStore, and each store is named by its slot number.
 */

    /**
     * step is the easing rate in thousandths of the remaining distance, and changed forces the
     * per-layer offsets to be recomputed. The method eases toward its goals, snaps to the focused
     * sprite if there is one, clamps to the map, and then rebuilds the parallax offsets only when
     * something moved.
     */
    private static void updateCamera(int step, boolean changed) {
        // shakeX or shakeY was changed outside this method since the last call, so the layer
        // offsets are out of date.
        if (shakeX != lastTargetX || shakeY != lastTargetY) {
            shakeX = lastTargetX;
            shakeY = lastTargetY;
            changed = true;
        }
        if (shakeX != goalX) {
            shakeX = stepToward(step, shakeX, goalX);
            changed = true;
        }
        if (shakeY != goalY) {
            shakeY = stepToward(step, shakeY, goalY);
            changed = true;
        }
        if (bounce != offsetGoalX) {
            bounce = stepToward(step, bounce, offsetGoalX);
            changed = true;
        }
        SpriteObject focus;
        // follow the sprite the camera is locked on
        if (SpriteManager.focusIndex >= 0 && (focus = SpriteManager.sprites[SpriteManager.focusIndex]) != null
                && focus.data != null && focus.data[0] > 0) {
            // Positions are shifted right by 8 to get pixels; data[7] is added as a vertical
            // offset from the sprite's Y.
            int x = focus.getX() >> 8;
            int y = (focus.getY() >> 8) + focus.data[7];
            short height = focus.data[9];
            // Centers the sprite horizontally. Vertically, with screenHeight 320, a sprite 40 high
            // and speed 64, room is 280 and 64*280>>7 is 140, so the sprite's top sits 140 px
            // below the camera top and the sprite ends up centered.
            shakeX = x - (screenWidth >> 1);
            int room = screenHeight - height;
            shakeY = y - (speed * room >> 7);
        }
        if (changed) {
            int previousX = cameraX;
            cameraX = shakeX + bounce;
            cameraY = shakeY;
            // The largest camera position that keeps the screen inside the map. For example, 100
            // columns of 16 px on a 240 px screen gives 1600-240-1 = 1359.
            int maxX = levelColumns * cellWidth2 - screenWidth - 1;
            int maxY = levelRows * cellHeight2 - screenHeight - 1;
            if (cameraX > maxX) {
                cameraX = maxX;
            } else if (cameraX < 0) {
                cameraX = 0;
            }
            // camera may only scroll forward
            if ((cameraFlags & 2) != 0 && cameraX < previousX) {
                cameraX = previousX;
            }
            if (cameraY > maxY) {
                cameraY = maxY;
            } else if (cameraY < 0) {
                cameraY = 0;
            }
            int tileWidth = cellWidth2;
            int tileHeight = cellHeight2;
            // The focus layer's spare width and height make the denominators. A layer as large as
            // the focus layer scrolls with the camera, and a smaller one scrolls more slowly.
            int rangeX = layerPixelX[focusIndex] - screenWidth;
            int rangeY = hitBoxes[focusIndex] - screenHeight;
            // parallax: each layer scrolls in proportion to its size
            for (int layer = 0; layer < capacity; layer++) {
                int spanX = layerPixelX[layer] - screenWidth;
                int spanY = hitBoxes[layer] - screenHeight;
                // Example: focus layer width 1040, layer width 640, screen 240, cameraX 200. That
                // gives rangeX 800 and spanX 400, so px = 400*200/800 = 100; with 16 px tiles the
                // offset is 4 and the first column is 6.
                int px = spanX * cameraX / rangeX;
                int py = spanY * cameraY / rangeY;
                cachedHud[layer] = px % tileWidth;
                ids[layer] = py % tileHeight;
                layerTileX[layer] = px / tileWidth;
                flags[layer] = py / tileHeight;
            }
        }
        // Recorded so that the next call can spot outside changes to shakeX and shakeY.
        lastTargetX = shakeX;
        lastTargetY = shakeY;
    }

    // moves current toward target by rate/1000 of the distance, at least one step
    private static int stepToward(int rate, int current, int target) {
        int delta;
        // Example with rate 100, from 0 to 50: the delta is 5. From 48 to 50 the delta rounds to
        // 0, so the value moves by 1. With rate 0 every call moves exactly one pixel until the
        // target is reached.
        if ((delta = rate * (target - current) / 1000) != 0) {
            current += delta;
        } else if (target > current) {
            current++;
        } else if (target < current) {
            current--;
        }
        return current;
    }

    /**
     * Resets input and the layer count on every call, but builds the five buttons and their
     * Metrics only once, on an 80 px grid counted back from the bottom-right corner.
     */
    private static void initTouchButtons() {
        clearInput();
        layerCount = 0;
        actorLayerIndex = -1;
        if (menuSprites == null) {
            menuSprites = new ClickArea[5];
            menuSprites[0] = ClickArea.create(buttonColumnX(3), buttonRowY(1), 80, 80);
            menuSprites[1] = ClickArea.create(buttonColumnX(1), buttonRowY(1), 80, 80);
            menuSprites[2] = ClickArea.create(buttonColumnX(2), buttonRowY(2), 80, 80);
            menuSprites[3] = ClickArea.create(buttonColumnX(2), buttonRowY(1), 80, 80);
            menuSprites[4] = ClickArea.create(buttonColumnX(1), buttonRowY(3), 80, 80);
            ClickArea.configure(menuSprites[0], 1, 16777216 << 1);
            ClickArea.configure(menuSprites[1], 1, 16777216 << 1);
            ClickArea.configure(menuSprites[2], 1, 16777216 << 1);
            ClickArea.configure(menuSprites[3], 1, 16 << 0);
            ClickArea.configure(menuSprites[4], 1, 16 << 3);
            registerListener("FamilyGuy2Game", menuSprites);
            menuAnims = new Metrics[5];
            int i = 0;
            while (i < 5) {
                menuAnims[i] = new Metrics((byte) 0);
                i++;
            }
        }
    }

    /**
     * Runs every load phase for level levelIndex in one blocking loop, sleeping 1 ms after each
     * phase; phases with nothing to do just advance. When the loop ends it places the five
     * on-screen buttons at their in-game positions.
     */
    private static void buttonGO(int levelIndex) {
        currentIndex = levelIndex;
        loadPhase = 0;
        levelReady = false;
        while (!isLoadComplete()) {
            switch (loadPhase) {
                case 0:
                    loadPhase++;
                    break;
                case 1:
                    loadPhase++;
                    break;
                case 2:
                    DataInputStream data = null;
                    try {
                        // Header layout: layer count byte, cell width byte, cell height byte,
                        // columns short, rows short, one skipped byte, then three color bytes.
                        data = openResourceStream(50331989 + currentIndex);
                        actorLayerIndex = -1;
                        layerTypes = new byte[layerCount = data.readByte()];
                        effects = new Effect[layerCount];
                        cellWidth2 = data.readByte();
                        cellHeight2 = data.readByte();
                        levelColumns = data.readShort();
                        levelRows = data.readShort();
                        data.readByte();
                        // Each byte is masked with 0xFF so that values of 0x80 and above do not
                        // sign-extend; for example 0x12, 0x34, 0x56 gives 0x123456.
                        fontColor = (data.readByte() & 0xFF) << 16 | (data.readByte() & 0xFF) << 8
                                | data.readByte() & 0xFF;
                        // The previous level's per-layer arrays are dropped before System.gc so
                        // their memory can be reclaimed before new buffers are made.
                        layerPixelX = null;
                        hitBoxes = null;
                        cachedHud = null;
                        ids = null;
                        layerTileX = null;
                        flags = null;
                        System.gc();
                        mode = 0;
                        cameraX = cameraY = shakeX = shakeY = lastTargetX = lastTargetY = goalX = goalY = bounce = offsetGoalX = 0;
                        speed = 64;
                        int tileWidth = cellWidth2;
                        // Example: with screenWidth 240 and 16 px tiles this gives 15*16+16 = 256,
                        // or 16 tiles. With a 250 px screen the remainder adds one more tile,
                        // giving 272 px and 17 tiles.
                        mapPixelWidth = (screenWidth / tileWidth) * tileWidth + tileWidth;
                        if (screenWidth % tileWidth != 0) {
                            mapPixelWidth += tileWidth;
                        }
                        int tileHeight = cellHeight2;
                        mapPixelHeight = (screenHeight / tileHeight) * tileHeight + tileHeight;
                        if (screenHeight % tileHeight != 0) {
                            mapPixelHeight += tileHeight;
                        }
                        tilesAcross = mapPixelWidth / tileWidth;
                        tilesDown = mapPixelHeight / tileHeight;
                        initBuffers(1 << 0);
                        cameraFlags = 16 << 0;
                        initBuffers(layerCount);
                        startTrigger = data.readShort();
                        int triggerCount = data.readByte();
                        commandIndex2 = 0;
                        int trigger;
                        // Room for triggerCount pairs plus the closing (2, 0) pair; for example, 3
                        // triggers need 8 ints.
                        commands = new int[(triggerCount + 1) << 1];
                        for (trigger = 0; trigger < triggerCount; trigger++) {
                            int keyA = data.readByte();
                            int keyB = data.readByte();
                            commands[commandIndex2++] = keyA;
                            commands[commandIndex2++] = keyB;
                        }
                        commands[commandIndex2++] = 2;
                        commands[commandIndex2++] = 0;
                        // An unknown type code throws a RuntimeException, which the IOException
                        // handler below does not catch, so the load stops.
                        for (trigger = 0; trigger < layerCount; trigger++) {
                            layerTypes[trigger] = data.readByte();
                            switch (layerTypes[trigger]) {
                                case 0:
                                    effects[trigger] = new TileMap2(data);
                                    break;
                                case 1:
                                    effects[trigger] = new ShortTable(data);
                                    break;
                                case 2:
                                    effects[trigger] = new TileCollisionMap(data);
                                    actorLayerIndex = trigger;
                                    break;
                                case 3:
                                    effects[trigger] = new TileMap2(data);
                                    break;
                                case 4:
                                    effects[trigger] = new FrameTable(data);
                                    break;
                                default:
                                    throw new RuntimeException(new StringBuffer().append("LevelManager - Unknown layer type: ").append(layerTypes[trigger]).toString());
                            }
                        }
                        // The level number shown to the player comes from levelLengths and is put
                        // into the template's %0s slot by formatMessage.
                        levelNumber = levelLengths[currentIndex];
                        String format = getString(570360087);
                        String formatted = formatMessage(format, new String[]{String.valueOf(levelNumber)});
                        levelName = formatted;
                        for (trigger = 0; trigger < layerCount; trigger++) {
                            // This local capacity hides the field of the same name. Type-3 layers
                            // are sized from their own tile grid, and every other layer uses the
                            // full level size.
                            int capacity;
                            switch (layerTypes[trigger]) {
                                case 3:
                                    TileMap2 yMapType = (TileMap2) effects[trigger];
                                    capacity = yMapType.getMapWidth() * cellWidth2;
                                    int height = yMapType.getMapHeight() * cellHeight2;
                                    setSlot(trigger, capacity, height);
                                    break;
                                default:
                                    capacity = levelColumns * cellWidth2;
                                    int i1 = levelRows * cellHeight2;
                                    setSlot(trigger, capacity, i1);
                                    break;
                            }
                        }
                    } catch (IOException e) {
                        // After a read error the phase still advances, so loading carries on with
                        // whatever was read.
                        e.printStackTrace();
                    } finally {
                        closeStream(data);
                    }
                    loadPhase++;
                    break;
                case 3:
                    loadPhase++;
                    break;
                case 4:
                    loadPhase++;
                    break;
                case 5:
                    if (!gameOver) {
                        int[] levelsList;
                        int[] levelsCopy;
                        int score;
                        // The sorted copy is used only for the batch read. subLevels is filled in
                        // the original list order, so subLevels[i] always matches levelsList[i].
                        levelsList = readIntArray(623117993 + currentIndex);
                        subScreens = new Display2[levelsList.length];
                        levelsCopy = new int[levelsList.length];
                        System.arraycopy(levelsList, 0, levelsCopy, 0, levelsList.length);
                        quickSortInts(levelsCopy, 0, levelsCopy.length - 1);
                        readResourceBatch(levelsCopy);
                        archiveStream = null;
                        System.gc();
                        score = 0;
                        while (score < subScreens.length) {
                            byte[] bytes;
                            bytes = Display2.loadResourceBytes(levelsList[score]);
                            subScreens[score] = new Display2(bytes);
                            score++;
                        }
                        System.gc();
                    }
                    loadPhase++;
                    break;
                case 6:
                    if (!gameOver) {
                        int index = 0;
                        // Goes through the trigger pairs two ints at a time, including the closing
                        // (2, 0) pair, and yields after each one.
                        while (index < commandIndex2) {
                            int keyA = commands[index++];
                            int keyB = commands[index++];
                            SpriteArchetypes.enableHit(keyA, keyB);
                            System.gc();
                            sleepMillis(1L);
                        }
                    }
                    loadPhase++;
                    break;
                case 7:
                    loadPhase++;
                    break;
                case 8:
                    loadPhase++;
                    break;
                case 9:
                    // Releases the shared static tables before loadTables runs, so their memory
                    // can be reclaimed first.
                    dataBuffer = null;
                    layerTiles = null;
                    animationData = null;
                    layerCollisions = null;
                    layerFlags = null;
                    levelData = null;
                    objectData = null;
                    animData = null;
                    animFrames = null;
                    System.gc();
                    loadTables();
                    loadPhase++;
                    break;
                case 10:
                    loadPhase++;
                    break;
                case 11:
                    loadPhase++;
                    break;
                case 12:
                    loadPhase++;
                    break;
                case 13: {
                    // The sprite pool gets 64 slots plus 1 plus the sum of every layer's getKind.
                    // For example, kinds 0, 10 and 5 give 16, so init is called with 80.
                    int maxSprites = 1;
                    int layerIndex = 0;
                    while (layerIndex < layerCount) {
                        maxSprites += effects[layerIndex].getKind();
                        layerIndex++;
                    }
                    SpriteManager.release();
                    SpriteManager.init(64 + maxSprites, layerCount);
                    // The start sprite comes from startTrigger on layer 0 at 0,0. Every spawned
                    // sprite then gets the same swapFlags, clearFlags and processAnimation
                    // sequence.
                    int entryIndex = spawnObject(0, startTrigger, 0, 0);
                    SpriteObject entry = SpriteManager.sprites[entryIndex];
                    entry.swapFlags();
                    entry.clearFlags();
                    SpriteManager.processAnimation(entryIndex, entry);
                    layerIndex = 0;
                    while (layerIndex < layerCount) {
                        if (layerTypes[layerIndex] == 1) {
                            ShortTable shortTable = (ShortTable) effects[layerIndex];
                            int i = 0;
                            while (i < shortTable.count) {
                                short trigger;
                                // A trigger of -1 marks a table entry that spawns nothing.
                                if ((trigger = shortTable.thirdValues[i]) == -1) {
                                    i++;
                                    continue;
                                }
                                int spawnIndex = spawnObject(layerIndex, trigger, shortTable.firstValues[i], shortTable.secondValues[i]);
                                SpriteObject spawned = SpriteManager.sprites[spawnIndex];
                                spawned.swapFlags();
                                spawned.clearFlags();
                                SpriteManager.processAnimation(spawnIndex, spawned);
                                i++;
                            }
                        } else if (layerTypes[layerIndex] == 4) {
                            FrameTable frameTable = (FrameTable) effects[layerIndex];
                            for (int i = 0; i < frameTable.count; i++) {
                                short trigger = frameTable.valuesF[i];
                                if (trigger != -1) {
                                    int spawnIndex = spawnMovingObject(layerIndex, trigger, frameTable.valuesD[i], frameTable.valuesE[i], frameTable.flags[i], frameTable.valuesA[i], frameTable.valuesB[i], frameTable.valuesC[i]);
                                    SpriteObject sprite2 = SpriteManager.sprites[spawnIndex];
                                    sprite2.swapFlags();
                                    sprite2.clearFlags();
                                    SpriteManager.processAnimation(spawnIndex, sprite2);
                                }
                            }
                        }
                        layerIndex++;
                    }
                    loadPhase++;
                    break;
                }
                case 14: {
                    short chuoCount = 0;
                    short gooCount = 0;
                    short alienCount = 0;
                    int found = 0;
                    int indx = 0;
                    // number the sprites of type 5 within each of their groups
                    while (found < SpriteManager.activeCount) {
                        SpriteObject sprite;
                        if ((sprite = SpriteManager.sprites[indx]) != null) {
                            if (sprite.data != null && sprite.data[0] == 5) {
                                switch (sprite.data[66]) {
                                    case 1: {
                                        short[] sPlayerA = sprite.data;
                                        short count = chuoCount;
                                        chuoCount++;
                                        sPlayerA[67] = count;
                                        break;
                                    }
                                    case 2: {
                                        short[] sPlayerB = sprite.data;
                                        short count = gooCount;
                                        gooCount++;
                                        sPlayerB[67] = count;
                                        break;
                                    }
                                    case 3: {
                                        short[] sPlayerC = sprite.data;
                                        short count = alienCount;
                                        alienCount++;
                                        sPlayerC[67] = count;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            found++;
                        }
                        indx++;
                    }
                    // Marks flag 157 on each sprite that the key tables list for this level index.
                    for (int i = 0; i < keyMask; i++) {
                        SpriteObject sprite;
                        if (aimX[i] == currentIndex && (sprite = SpriteManager.findByKey(aimY[i], triggerData[i])) != null) {
                            sprite.markFlag(157);
                        }
                    }
                    loadPhase++;
                    break;
                }
                case 15:
                    // When this level is the one in defaultPick and musicTrack is not negative,
                    // the sprite at activeIndex is moved onto the flagged sprite and the camera
                    // focuses on it. Otherwise the selection is recorded. Save data is written in
                    // both cases.
                    if (defaultPick == currentIndex) {
                        short id;
                        SpriteObject o;
                        if ((id = actionCode) >= 0 && (o = SpriteManager.findFlagged(id)) != null) {
                            SpriteObject player = SpriteManager.sprites[activeIndex];
                            player.setX(o.getX());
                            player.setY(o.getY());
                            SpriteManager.focusOn(activeIndex, 0, true, true);
                        }
                    } else {
                        setSelection((short) currentIndex, (short) -1);
                    }
                    writeSaveData();
                    loadPhase++;
                    break;
                case 16:
                    // Computes the first layer offsets right after the camera reset; with step 0
                    // any easing moves at most one pixel.
                    updateCamera(0, false);
                    SpriteManager.updateVisibility(true);
                    loadPhase++;
                    break;
                case 17:
                    loadPhase++;
                    break;
                default:
                    break;
            }
            // Checked after every phase; on completion the level is marked ready and exitCode is
            // cleared.
            if (isLoadComplete()) {
                active2 = false;
                levelReady = true;
                exitCode = 0;
            }
            sleepMillis(1L);
        }
        gameOver = false;
        SpriteArchetypes.enableHit(34, 0);
        // Buttons 2 and 3 are placed at the same spot. hitBox stores the left and right lower
        // button corners followed by the shared 49 px size.
        drawMenuButton(0, 0, footerY);
        drawMenuButton(1, screenWidth - 49, footerY);
        drawMenuButton(2, 0, footerY - 49 - 20);
        drawMenuButton(3, 0, footerY - 49 - 20);
        drawMenuButton(4, screenWidth - 49, footerY - 49 - 20);
        hitBox[0] = 0;
        hitBox[1] = footerY - 49 - 20;
        hitBox[2] = screenWidth - 49;
        hitBox[3] = footerY - 49 - 20;
        hitBox[4] = 49;
    }


    /**
     * Layers are drawn in index order, each followed by its own sprites, so a layer's sprites
     * cover it but lie under later layers. Layers at or above capacity draw only their sprites.
     * Buttons 3 and 4 are drawn last.
     */
    private static void renderLevel() {
        int offX;
        int offY;
        int tileX;
        int tileY;
        int across;
        int down;
        if (!levelReady) {
            return;
        }
        int layer = 0;
        while (layer < layerCount) {
            int index = layer;
            if (layer < capacity) {
                // The sub-tile offsets are negated so the first tile starts partly off-screen to
                // the left and top.
                offX = -cachedHud[index];
                offY = -ids[index];
                tileX = layerTileX[index];
                tileY = flags[index];
                across = tilesAcross;
                down = tilesDown;
                effects[index].apply(offX, offY, tileX, tileY, across, down);
            }
            SpriteManager.renderCell(layer);
            layer++;
        }
        renderBanner();
        // Vertical shift for the buttons. For example, screenHeight 320 and coinCount 100 gives
        // 320*100/400 = 80 px.
        offY = (screenHeight * coinCount) / 400;
        for (int k = 3; k < 5; k++) {
            if (menuSprites[k].isEnabled()) {
                // A button whose key mask overlaps currentMask shows its colorTable frame;
                // otherwise it shows its buttonFrames frame.
                if ((currentMask & menuSprites[k].getActionId()) != 0) {
                    menuAnims[k].currentFrame = colorTable[k];
                } else {
                    menuAnims[k].currentFrame = menuFrameA[k];
                }
                menuAnims[k].paint(0, offY);
            }
        }
    }

    /**
     * Sets the animation and 49 px bounds of one button and moves its graphic to x, y.
     */
    private static void drawMenuButton(int index, int x, int y) {
        menuAnims[index].setSequence(34, 0);
        menuAnims[index].restart(menuFrameA[index]);
        menuSprites[index].setBounds(x, y, 49, 49);
        menuAnims[index].setOffset(x, y);
    }

    private static int buttonColumnX(int i) {
        // Counts columns back from the right edge in 80 px steps with a 20 px margin; for example,
        // width 240 and i 1 gives 140.
        return screenWidth - i * 80 - 20;
    }

    private static int buttonRowY(int i) {
        return screenHeight - i * 80 - 20;
    }

    private static int currentScriptValue() {
        // levelTimes holds two ints per entry, and this reads the first int of entry currentLevel.
        return portalPairs[currentLevel << 1];
    }

    private static void advanceScript() {
        currentLevel++;
    }

    /**
     * Calls disableHit for every hit entry of types 0 to 34, except type 30, using
     * SpriteTables.hitCounts for each count.
     */
    private static void releaseAssets() {
        int type = 0;
        while (type < 35) {
            if (type != 30) {
                int j = 0;
                while (j < SpriteArchetypes.hitCounts[type]) {
                    SpriteArchetypes.disableHit(type, j);
                    j++;
                }
            }
            type++;
        }
        System.gc();
    }

    private static void showMainMenu() {
        showTitle(cachedText3, font, true);
        menuOpen = true;
    }

    /**
     * Sorts arr[left..right] in place in ascending order. It recurses on the lower part and loops
     * on the upper part; when the split point equals left, left moves up by one so the range
     * always shrinks. j steps on after each swap, so two values equal to the pivot cannot swap
     * forever.
     */
    private static void quickSortInts(int[] arr, int left, int right) {
        int i;
        int j;
        while (left < right) {
            i = left;
            j = right;
            int pivot = arr[(left + right) / 2];
            while (i < j) {
                while (i < j && arr[i] < pivot) {
                    i++;
                }
                while (i < j && arr[j] > pivot) {
                    j--;
                }
                if (i < j) {
                    int tmp = arr[i];
                    arr[i] = arr[j];
                    arr[j] = tmp;
                    j--;
                }
            }
            if (j < i) {
                i = j;
            }
            quickSortInts(arr, left, i);
            left = i == left ? i + 1 : i;
        }
    }

    public static boolean isFlagSet(int index, int bit) {
        int[] words = spriteTable[index];
        // Example: bit 37 reads bit 5 of word 1.
        int word = bit / 32;
        int shift = bit % 32;
        if ((words[word] >> shift & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads exactly len bytes; any failure, including a short stream, is rethrown unchecked.
     */
    private static byte[] readBytes(DataInputStream is, int len) {
        try {
            byte[] buffer = new byte[len];
            is.readFully(buffer);
            return buffer;
        } catch (Throwable undeclared$) {
            throw sneakyThrow(undeclared$);
        }
    }

    /**
     * Stores value big-endian at i and i+1; for example, 0x1234 becomes 0x12 then 0x34. Returns
     * value unchanged.
     */
    private static short writeShort(byte[] buffer, int i, short value) {
        int j = i;
        buffer[j] = (byte) (value >> 8);
        j = i + 1;
        buffer[j] = (byte) value;
        return value;
    }

    public static byte[] loadResourceBytes(int id) {
        // patched resource: a base resource with a patch copied in at offset 41
        if ((id & 0x1f000000) == 100663296) {
            // The low 15 bits index indexTable: the base id is at index and the patch id at
            // index+2. The base is loaded through this same method, so it can be patched too. Ids
            // with any of bits 16 to 23 set fall through to a plain read.
            int index = id & 0x7FFF;
            if ((id & 0xff0000) == 0) {
                byte[] base;
                byte[] extra;
                base = loadResourceBytes(indexTable[index]);
                extra = readResourceBytes(indexTable[index + 2]);
                if (extra == null) {
                    return base;
                }
                // The result keeps the base length, so the patch has to fit within base.length-41
                // bytes or arraycopy throws.
                byte[] combined = new byte[base.length];
                System.arraycopy(base, 0, combined, 0, base.length);
                System.arraycopy(extra, 0, combined, 41, extra.length);
                return combined;
            }
        }
        return readResourceBytes(id);
    }

    /**
     * count is the inclusive upper index, and a negative value searches the whole array. Returns a
     * matching index or -1. Example: {2,5,9} searching for 9 checks index 1, then index 2, and
     * returns 2.
     */
    public static int binarySearch(int[] list, int value, int count) {
        if (count < 0) {
            count = list.length - 1;
        }
        int start = 0;
        while (start <= count) {
            int idx = (start + count) >> 1;
            if (value < list[idx]) {
                count = idx - 1;
            } else if (value <= list[idx]) {
                return idx;
            } else {
                start = idx + 1;
            }
        }
        return -1;
    }

    public static void sleepMillis(long i) {
        try {
            Thread.sleep(i);
        } catch (Exception e) {
            // Any exception during the sleep, such as an interrupt, clears gameThread.
            gameThread = null;
        }
    }

    private static String recordStoreName(int slot) {
        // The store name is a fixed prefix, an underscore and the slot number.
        return new StringBuffer().append(String.valueOf("famguy2")).append("_").append(String.valueOf(slot)).toString();
    }

    private static void deleteSaveSlot(int slot) {
        // Errors are ignored, so deleting a slot that does not exist does nothing.
        try {
            RecordStore.deleteRecordStore(recordStoreName(slot));
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when the store opens and holds at least one record; if it cannot be
     * opened, the slot counts as empty.
     */
    private static boolean hasSaveSlot(int slot) {
        RecordStore rs = null;
        int num = 0;
        try {
            rs = RecordStore.openRecordStore(recordStoreName(slot), false);
            num = rs.getNumRecords();
        } catch (Exception e) {
        }
        closeStore(rs);
        return num != 0;
    }

    /**
     * Returns record 1 of the slot, or null when the store or record cannot be read.
     */
    private static byte[] readSaveSlot(int slot) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName(slot), false);
            data = rs.getRecord(1);
        } catch (Exception e) {
        }
        closeStore(rs);
        return data;
    }

    /**
     * Opens the store, creating it if opening fails, and overwrites record 1. If record 1 does not
     * exist yet, InvalidRecordIDException leads to addRecord, which takes the first ID in a new
     * store. Any other failure returns false.
     */
    private static boolean writeSaveSlot(int slot, byte[] data) {
        boolean ok = false;
        RecordStore rs = null;
        String name = recordStoreName(slot);
        try {
            try {
                try {
                    rs = RecordStore.openRecordStore(name, false);
                } catch (Exception e) {
                    closeStore((RecordStore) null);
                    rs = RecordStore.openRecordStore(name, true);
                }
                rs.setRecord(1, data, 0, data.length);
                ok = true;
            } catch (InvalidRecordIDException e) {
                rs.addRecord(data, 0, data.length);
                ok = true;
            }
        } catch (Exception e) {
        }
        closeStore(rs);
        return ok;
    }

    /**
     * Accepts null and swallows close errors, so it can be called after a failed open.
     */
    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Replaces %0s, %1s and so on with params in order, then turns any %s still left into s. For
     * example, "Level %0s" with {"3"} becomes "Level 3".
     */
    private static String formatMessage(String template, String[] params) {
        String result = template;
        for (int i = 0; i < params.length; i++) {
            result = replaceAll(result, new StringBuffer().append("%").append(i).append("s").toString(), params[i]);
        }
        return replaceAll(result, "%s", "s");
    }

    /**
     * Replaces every occurrence by searching again from the start of the rebuilt string after each
     * replacement; a null newStr is treated as empty.
     */
    private static String replaceAll(String source, String oldStr, String newStr) {
        if (newStr == null) {
            newStr = "";
        }
        int start;
        while ((start = source.indexOf(oldStr)) != -1) {
            source = new StringBuffer().append(source.substring(0, start)).append(newStr).append(source.substring(start + oldStr.length())).toString();
        }
        return source;
    }

    /**
     * Copies the Vector into a String array of the same size; an element that is not a String
     * makes copyInto throw.
     */
    private static String[] vectorToStrings(Vector list) {
        String[] result = new String[list.size()];
        list.copyInto(result);
        return result;
    }

    /**
     * Case-insensitive: "true" or "1" gives true, and null or anything else gives false.
     */
    public static boolean parseBoolean(String value) {
        if (value != null) {
            value = value.toLowerCase();
            if ("true".equals(value) || "1".equals(value)) {
                return true;
            }
        }
        return false;
    }

/*
 * Runs a MIDP game's shared static layer: key and touch input, soft-key labels, countdown timers,
 * a clip stack, level loading and unloading, object spawning on a tile grid, and the animated
 * level-select screen. Device keys go through handleKey, which remaps them, turns them into bit
 * masks with mapKeyCode and records them in the pressed, held and queued masks. updateScreen reads
 * those masks each frame to move the level menu through its states, and drawScreen paints the
 * result from the same tileStartX, tileStartY and sceneFlags fields. Soft-key labels come
 * from setSoftKeys, which setMenuState calls on each menu change. Screen changes go through
 * changeScreen and the state-200 wait in updateScreen.
 */
/*
 * Every member is static, so all screens and input handlers share one set of fields, and no method
 * here relies on an instance.
 */

    /**
     * Collects each piece between separators in a Vector, then adds the tail after the last one.
     * For example, "a,,b" split on ',' gives "a", "" and "b", a text with no separator gives a
     * single piece, and a trailing separator gives a trailing empty piece.
     */
    private static String[] split(String text, int separator) {
        Vector vector = new Vector<>();
        int start;
        int indexOf;
        for (start = 0; (indexOf = text.indexOf(separator, start)) != -1; start = indexOf + 1) {
            vector.addElement(text.substring(start, indexOf));
        }
        vector.addElement(text.substring(start));
        return vectorToStrings(vector);
    }

    /**
     * A zero period makes this a one-shot timer, so updateTimer switches it off on expiry instead
     * of rearming it.
     */
    private static void startTimer(int index, int duration) {
        positions[index] = 0;
        laneCounts[index] = duration;
        unlockedLevels[index] = true;
    }

    // Counts the timer down and reports whether it ran out; periodic timers restart.
    private static boolean updateTimer(int index, int elapsed) {
        boolean expired = false;
        if (unlockedLevels[index]) {
            // Example: remaining 100 and elapsed 120 gives -20. With period 50 it rearms to 30 and
            // still reports true, and an overshoot larger than one period is not caught up within
            // the same call.
            laneCounts[index] -= elapsed;
            if (laneCounts[index] <= 0) {
                if (positions[index] > 0) {
                    laneCounts[index] += positions[index];
                } else {
                    unlockedLevels[index] = false;
                }
                expired = true;
            }
        }
        return expired;
    }

    /**
     * Goes through fillRect with the whole screen, so the result still depends on the clip that is
     * set at that moment.
     */
    private static void fillScreen(int color) {
        screenGraphics.setColor(color);
        fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Each push must be matched by a popClip, and queueSlots must have four free slots. Nothing
     * here checks either rule.
     */
    public static void pushClip() {
        queueSlots[touchSlot] = screenGraphics.getClipX();
        queueSlots[touchSlot + 1] = screenGraphics.getClipY();
        queueSlots[touchSlot + 2] = screenGraphics.getClipWidth();
        queueSlots[touchSlot + 3] = screenGraphics.getClipHeight();
        touchSlot += 4;
    }

    public static void popClip() {
        // Steps back one four-int entry and reapplies it, so pops restore clips in the reverse
        // order of the pushes.
        touchSlot -= 4;
        setClip(queueSlots[touchSlot], queueSlots[touchSlot + 1], queueSlots[touchSlot + 2], queueSlots[touchSlot + 3]);
    }

    private static void resetClip() {
        setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Touch coordinates are set to -1 rather than 0, so a cleared state cannot match a button box
     * at the screen origin.
     */
    private static void clearInput() {
        hintCount = 0;
        keyState = 0;
        cursorPos = 0;
        pointerX = -1;
        pointerY2 = -1;
        pendingTouchX = -1;
        pendingTouchY = -1;
        pauseOnBlur = false;
        backKeyHeld = false;
        clearedC = false;
    }

    // Remaps the key code, updates the key state and reports whether it is a game key.
    public static boolean handleKey(int keyCode, boolean pressed) {
        if (dialogOpen && keyTranslation != null) {
            // The loop compares each pair against the code as already rewritten, so chained pairs
            // apply in sequence. For example, A→B followed later by B→C turns A into C.
            for (int i = 0; i < keyTranslation.length; i += 2) {
                if (keyTranslation[i] == keyCode) {
                    keyCode = keyTranslation[i + 1];
                }
            }
        }
        int gameKey = mapKeyCode(keyCode);
        if (pressed) {
            // Presses that arrive before elapsed reaches itemWidth are dropped whole,
            // with no soft-key or game handling. An accepted press resets the timer to zero.
            if (elapsed < itemWidth) {
                return false;
            }
            elapsed = 0;
            // Soft keys are checked first, so they never reach the game-key masks below.
            if (handleSoftKey(keyCode)) {
                return true;
            }
            // The clear key acts as back only while a right soft-key label is shown. 10485760 is
            // the sum of the two bits the level menu treats as back, 8388608 and 2097152.
            if (keyCode == backKeyCode && rightLabelChars != spaceChars) {
                queueKey(10485760);
                return true;
            }
            pressKey(gameKey);
            queueKey(gameKey);
            // In game state 301 the press is also forwarded to the in-game handler, and actionHeld
            // records it for that state.
            if (gameState == 301) {
                pressKeys(gameKey);
                actionHeld = true;
            }
        } else {
            releaseKey(gameKey);
            if (gameState == 301) {
                releaseKeys(gameKey);
                actionHeld = false;
            }
        }
        // Release events also return true for any mapped key; only keys that map to the unmapped
        // mask 33554432 report false.
        if (gameKey != 33554432) {
            return true;
        }
        return false;
    }

    // Translates a device key code into the game's key bit mask.
    private static int mapKeyCode(int keyCode) {
        // Codes 48 to 57 are the MIDP number keys '0' to '9', and 35 and 42 are '#' and '*'. Some
        // number keys share a bit with a direction: '2' gives 262400, which is 262144 plus the up
        // bit 256, and '5' gives 16810000, which contains both bits of the fire mask 16777232.
        if (48 == keyCode) {
            return 1048576;
        }
        if (49 == keyCode) {
            return 524288;
        }
        if (50 == keyCode) {
            return 262400;
        }
        if (51 == keyCode) {
            return 131072;
        }
        if (52 == keyCode) {
            return 65600;
        }
        if (53 == keyCode) {
            return 16810000;
        }
        if (54 == keyCode) {
            return 16416;
        }
        if (55 == keyCode) {
            return 8192;
        }
        if (56 == keyCode) {
            return 4224;
        }
        if (57 == keyCode) {
            return 2048;
        }
        if (35 == keyCode) {
            return 1024;
        }
        if (42 == keyCode) {
            return 512;
        }
        // Any other code goes through the MIDP game-action lookup. If that lookup throws, the
        // action stays 0 and the key falls through to the unmapped mask.
        int gameAction = 0;
        try {
            gameAction = ((Canvas) gameCanvas).getGameAction(keyCode);
        } catch (Exception e) {}
        switch (gameAction) {
            // MIDP game actions are UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, and GAME_A to GAME_D 9
            // to 12.
            case 1:
                return 256;
            case 2:
                return 64;
            case 5:
                return 32;
            case 6:
                return 128;
            case 8:
                return 16777232;
            case 9:
                return 8;
            case 10:
                return 4;
            case 11:
                return 2;
            case 12:
                return 1;
            default:
                return 33554432;
        }
    }

    private static boolean handleSoftKey(int keyCode) {
        // A direction of 1 selects the left command and label and -1 selects the right;
        // softkeysReversed flips this mapping for both keys.
        int leftDirection = 1;
        int rightDirection = -1;
        if (softkeysReversed) {
            leftDirection = -1;
            rightDirection = 1;
        }
        int direction;
        // The negated codes are also accepted, so a soft key is recognised whether the device
        // reports its code as positive or negative.
        if (keyCode != leftAction && keyCode != -leftAction) {
            if (keyCode != rightAction && keyCode != -rightAction) {
                // Integer.MIN_VALUE is consumed as a key that calls adjustVolume(true).
                if (keyCode == Integer.MIN_VALUE) {
                    adjustVolume(true);
                    return true;
                }
                if (keyCode == Integer.MIN_VALUE) {
                    adjustVolume(false);
                    return true;
                }
                return false;
            }
            direction = rightDirection;
        } else {
            direction = leftDirection;
        }
        Command command = leftCommand;
        char[] label = leftLabelChars;
        if (direction == -1) {
            command = rightCommand;
            label = rightLabelChars;
        }
        // A soft key with no label is still consumed (the method returns true) but runs no
        // command.
        if (label != spaceChars) {
            handleCommand(command);
        }
        return true;
    }

    static boolean isKeyHeld(int key) {
        if ((cursorPos & key) != 0) {
            return true;
        }
        return false;
    }

    static boolean isKeyPressed(int key) {
        if ((hintCount & key) != 0) {
            return true;
        }
        return false;
    }

    public static void queueKey(int key) {
        keyState |= key;
    }

    public static void pressKey(int key) {
        // 4194304 and 2097152 are never added to cursorPos, though queueKey and isKeyPressed still
        // see them.
        if (key != 4194304 && key != 2097152) {
            cursorPos |= key;
        }
    }

    static void releaseKey(int key) {
        // With releaseAllKeys set, releasing any key wipes all three masks, not just the released
        // key's bits.
        if (!releaseAllKeys) {
            cursorPos &= ~key;
        } else {
            cursorPos = 0;
        }
        if (releaseAllKeys) {
            cursorPos = 0;
            keyState = 0;
            hintCount = 0;
        }
    }

    public static void handleCommand(Command command) {
        if (command != null) {
            int priority;
            // Commands are told apart only by priority. A match with leftCommandType queues 20971520
            // (16777216 plus 4194304), a match with rightCommandType queues the back pair, and any
            // other priority is ignored.
            if ((priority = command.getPriority()) == leftCommandType) {
                queueKey(20971520);
                return;
            }
            if (priority == rightCommandType) {
                queueKey(10485760);
            }
        }
    }

    private static void setSoftKeys(int mask) {
        // The low bits choose the left label: 1 gives OK and 4 gives select. Both bits together
        // (5) or neither fall through to no label.
        switch (mask & 5) {
            case 1:
                leftLabelChars = shortcutChars;
                leftKeyIndex = 0;
                break;
            case 4:
                leftLabelChars = keyChars;
                leftKeyIndex = 0;
                break;
            default:
                leftLabelChars = spaceChars;
                leftKeyIndex = -1;
                break;
        }
        // Bits 2, 8 and 16 each show the back label, and 16 marks it with type 2 instead of 1. Any
        // combination of these bits, such as 10, leaves the right key blank.
        switch (mask & 0x1a) {
            case 2:
                rightLabelChars = labelChars;
                rightKeyIndex = 1;
                break;
            case 8:
                rightLabelChars = labelChars;
                rightKeyIndex = 1;
                break;
            case 16:
                rightLabelChars = labelChars;
                rightKeyIndex = 2;
                break;
            default:
                rightLabelChars = spaceChars;
                rightKeyIndex = -1;
                break;
        }
        // Soft-key height is taken from the first entry of softKeyWidgets, so that array must be
        // filled before any call.
        livesLeft = softKeyWidgets[0].getHeight2();
    }

    private static void unloadLevel() {
        levelReady = false;
        if (!gameOver) {
            int i = 0;
            // commands holds pairs (resource id, sub-id). The double post-increment
            // consumes one pair per pass, so commandIndex2 counts ints, not pairs.
            while (i < commandIndex2) {
                SpriteArchetypes.disableHit(commands[i++], commands[i++]);
            }
            SpriteArchetypes.disableHit(34, 0);
        }
        commands = null;
        commandIndex2 = 0;
        layerCount = 0;
        layerTypes = null;
        effects = null;
        // With gameOver set, the level images and resource handles stay loaded, while map
        // data and layers are still dropped.
        if (!gameOver) {
            subScreens = null;
        }
        // -1 makes getActiveLayer return null until a layer is chosen again.
        actorLayerIndex = -1;
        SpriteManager.release();
        System.gc();
    }

    public static int getTileWidth() {
        return cellWidth2;
    }

    public static int getTileHeight() {
        return cellHeight2;
    }

    public static int getMapWidth() {
        return levelColumns * cellWidth2;
    }

    public static int getMapHeight() {
        return levelRows * cellHeight2;
    }

    private static boolean isLoadComplete() {
        // Loading is done once loadPhase reaches 18, and any larger value also counts as done.
        if (loadPhase >= 18) {
            return true;
        }
        return false;
    }

    private static int spawnObject(int type, int typeFlags, int x, int y) {
        // The low 14 bits of typeFlags are the object subtype and the upper bits are flags. Bit
        // 0x8000 selects direction 1, and its absence selects 2.
        int flags = typeFlags & ~0x3fff;
        int subtype = typeFlags & 0x3fff;
        int direction;
        if ((flags & 0x8000) != 0) {
            direction = 1;
        } else {
            direction = 2;
        }
        return SpriteManager.createSprite(type, subtype, x, y, direction, 0, 0, 0);
    }

    // Spawns an object moving along one axis, aligned to the tile grid.
    private static int spawnMovingObject(int type, int typeFlags, int x, int y, byte axis, short column, short row, short range) {
        int flags = typeFlags & ~0x3fff;
        int subtype = typeFlags & 0x3fff;
        int direction;
        if ((flags & 0x8000) != 0) {
            direction = 1;
        } else {
            direction = 2;
        }
        int index = SpriteManager.createSprite(type, subtype, x, y, direction, 0, 0, 0);
        SpriteObject object = SpriteManager.sprites[index];
        SpriteObject movingObject = object;
        // Marks the object as grid-bound. Positions are passed shifted left 8, which is the
        // object's fixed-point form.
        object.stateFlags |= 0x4000;
        if (axis == 0) {
            // Axis 0 centres x on the given column and snaps y down to its tile row. With 16-pixel
            // tiles, column 3 and y 70 give x (48 + 8) << 8 = 14336 and y 64 << 8. The offset
            // stored is the spawn row minus the given row.
            movingObject.setX(column * cellWidth2 + (cellWidth2 >> 1) << 8);
            movingObject.setY(y / cellHeight2 * cellHeight2 << 8);
            int offset = y / cellHeight2 - row;
            movingObject.data[78] = (short) offset;
        } else {
            // Any non-zero axis swaps the roles: y is centred on the given row, x is snapped to
            // its tile column, and the offset is measured in columns.
            movingObject.setX(x / cellWidth2 * cellWidth2 << 8);
            movingObject.setY(row * cellHeight2 + (cellHeight2 >> 1) << 8);
            int offset = x / cellWidth2 - column;
            movingObject.data[78] = (short) offset;
        }
        // params slots 74 to 78 hold axis, column, row, range and the starting tile offset for the
        // object's movement code.
        movingObject.data[74] = (short) axis;
        movingObject.data[75] = column;
        movingObject.data[76] = row;
        movingObject.data[77] = range;
        return index;
    }

    public static TileCollisionMap getActiveLayer() {
        if (actorLayerIndex >= 0) {
            return (TileCollisionMap) effects[actorLayerIndex];
        }
        return null;
    }

    private static void createLevelMenuSprites() {
        (hudMetricA = new Metrics((byte) 0)).setSequence(31, 0);
        // Creates one sprite per icon frame and one filled plus one empty sprite per star.
        // loadLevelMenu later sets their animations, so this must run before it.
        hudMetricList = new Metrics[dpadCodes.length];
        for (int i = 0; i < dpadCodes.length; i++) {
            hudMetricList[i] = new Metrics((byte) 0);
            hudMetricList[i].setSequence(31, 0);
        }
        (hudMetricF = new Metrics((byte) 0)).setSequence(31, 0);
        (hudMetricB = new Metrics((byte) 0)).setSequence(31, 0);
        (hudMetricC = new Metrics((byte) 0)).setSequence(31, 0);
        (hudMetricD = new Metrics((byte) 0)).setSequence(31, 0);
        (hudMetricE = new Metrics((byte) 0)).setSequence(31, 0);
        hudMetricGroupA = new Metrics[extraKeyCodes.length];
        hudMetricGroupB = new Metrics[extraKeyCodes.length];
        for (int i = 0; i < extraKeyCodes.length; i++) {
            hudMetricGroupA[i] = new Metrics((byte) 0);
            hudMetricGroupA[i].setSequence(31, 0);
            hudMetricGroupB[i] = new Metrics((byte) 0);
            hudMetricGroupB[i].setSequence(31, 1);
        }
        (hudMetricG = new Metrics((byte) 0)).setSequence(34, 0);
        (hudMetricH = new Metrics((byte) 0)).setSequence(34, 0);
    }

    private static void loadLevelMenu() {
        // These resource groups match the ones the sprites were created from. Group 34 is also the
        // one unloadLevel releases separately.
        SpriteArchetypes.enableHit(31, 0);
        SpriteArchetypes.enableHit(31, 1);
        SpriteArchetypes.enableHit(34, 0);
        (scoreMenu = new Animation(587990680)).offsetX = centerX;
        scoreMenu.offsetY = footerY;
        scoreMenu.loop = false;
        scoreMenu.setSegment(0);
        bannerAnim = scoreMenu.getImageTrack(0);
        // The menu opens on the last level recorded in scriptState.
        tileStartX = scriptState;
        (hudSprite = new Animation(587990694)).offsetX = 0;
        hudSprite.offsetY = 0;
        hudSprite.loop = false;
        hudAnim = hudSprite.getImageTrack(0);
        menuAnimC = hudSprite.getImageTrack(2);
        menuAnimE = hudSprite.getImageTrack(4);
        menuAnimF = hudSprite.getImageTrack(5);
        menuAnimB = hudSprite.getImageTrack(1);
        menuAnimD = hudSprite.getImageTrack(3);
        hudMetricA.restart(24);
        for (int i = 0; i < dpadCodes.length; i++) {
            hudMetricList[i].restart(dpadCodes[i]);
        }
        hudMetricF.restart(26);
        hudMetricB.restart(35);
        hudMetricC.restart(36);
        hudMetricD.restart(33);
        hudMetricE.restart(34);
        for (int i = 0; i < extraKeyCodes.length; i++) {
            hudMetricGroupA[i].restart(extraKeyCodes[i]);
            hudMetricGroupB[i].restart(extraKeyCodes[i]);
        }
        hudMetricH.restart(0);
        hudMetricG.restart(2);
    }

    private static void setMenuState(int newState) {
        spawnCount = newState;
        int softKeys = 0;
        switch (spawnCount) {
            case 1:
                {
                    // Soft-key mask 2 shows only back, and 3 adds OK. OK is offered only when the
                    // selected level's state is not 3, which is the same test that lets fire
                    // select it.
                    softKeys = 2;
                    int level = tileStartX;
                    if (slotStates[level] != 3) {
                        softKeys = 3;
                    }
                    break;
                }
            case 2:
                // Leaving through state 2 drops the menu's touch zones, so touch input no longer
                // reaches the closing menu.
                deactivateListener("LevelSelectMenu");
                break;
            default:
                break;
        }
        setSoftKeys(softKeys);
    }

    // Advances the current screen and returns the screen to switch to, or 0 to stay.
    private static int updateScreen(int elapsed) {
        int next = 0;
        switch (pendingState) {
            case 200:
                // State 200 is the transition wait set up by changeScreen; the pending screen is
                // returned once the transition marks itself done.
                if (menuChanged) {
                    next = menuSelection;
                }
                break;
            case 201:
                {
                    scoreMenu.advance(elapsed);
                    switch (spawnCount) {
                        case 0:
                            // State 0 waits for the intro animation of the layout to finish, then
                            // enables input.
                            if (scoreMenu.finished) {
                                scoreMenu.setSegment(1);
                                setMenuState(1);
                                // The three touch zones are made once and reused. Each later entry
                                // into state 1 only resets their bounds.
                                if (buttonList == null) {
                                    (buttonList = new ClickArea[3])[0] = ClickArea.create(0, 0, 0, 0);
                                    buttonList[1] = ClickArea.create(0, 0, 0, 0);
                                    buttonList[2] = ClickArea.create(0, 0, 0, 0);
                                    ClickArea.configure(buttonList[0], 8, 64);
                                    ClickArea.configure(buttonList[1], 8, 32);
                                    ClickArea.configure(buttonList[2], 8, 16);
                                    registerListener("LevelSelectMenu", buttonList);
                                }
                                if (buttonList != null) {
                                    int barX = bannerAnim.getX() + (bannerAnim.getWidth() >> 1) + menuAnimE.getX() + (menuAnimE.getWidth() >> 1);
                                    int barY = bannerAnim.getY() + (bannerAnim.getHeight() >> 1) + menuAnimE.getY() + (menuAnimE.getHeight() >> 1);
                                    // Zone 0 covers the top-left arrow and sends left (64), zone 1
                                    // covers the top-right arrow and sends right (32), and zone 2
                                    // is a 53-pixel square near the centre of the level bar that
                                    // sends fire (16).
                                    buttonList[0].setBounds(0, 0, 59, 59);
                                    buttonList[2].setBounds(barX - 10 - 16, barY - 10 - 16, 53, 53);
                                    buttonList[1].setBounds(screenWidth - 49 - 10, 0, 59, 59);
                                }
                                activateListener((Object) "LevelSelectMenu");
                            }
                            break;
                        case 1:
                            {
                                int back = !isKeyPressed(8388608) && !isKeyPressed(2097152) ? 0 : 1;
                                // Selection is tested before back, so a frame with both pressed
                                // selects. A level whose state is 3 swallows the press without
                                // leaving.
                                if ((!isKeyPressed(16) && !isKeyPressed(4194304) ? 0 : 1) != 0) {
                                    int level = tileStartX;
                                    if (slotStates[level] != 3) {
                                        textCount = tileStartX;
                                        spawnIndex = 23;
                                        scoreMenu.setSegment(2);
                                        hudMetricF.restart(27);
                                        setMenuState(2);
                                    }
                                    break;
                                }
                                if (back != 0) {
                                    spawnIndex = 18;
                                    scoreMenu.setSegment(2);
                                    setMenuState(2);
                                    break;
                                }
                                if (isKeyPressed(64)) {
                                    // Levels run 0 to 10. A step starts a 250 ms slide in state 3
                                    // instead of changing tileStartX at once.
                                    if (tileStartX > 0) {
                                        tileStartY = tileStartX - 1;
                                        setMenuState(3);
                                        sceneFlags = 0;
                                    }
                                    break;
                                }
                                if (isKeyPressed(32)) {
                                    if (tileStartX < 10) {
                                        tileStartY = tileStartX + 1;
                                        setMenuState(3);
                                        sceneFlags = 0;
                                    }
                                    break;
                                }
                                // Unlocks every level.
                                if (cheatsEnabled && (isKeyPressed(1048576) || isTouchButton(1))) {
                                    // scriptState becomes 10 so the menu reopens on the last level,
                                    // and the save is skipped while one is already pending.
                                    scriptState = 10;
                                    for (int level = 0; level < 11; level++) {
                                        if (slotStates[level] == 3) {
                                            slotStates[level] = 2;
                                        }
                                    }
                                    if (!hasSelection()) {
                                        setSelection((short) 0, (short) -1);
                                    }
                                    writeSaveData();
                                }
                                break;
                            }
                        case 2:
                            // The closing animation must finish before the chosen next screen (23
                            // to play, 18 for back) is returned.
                            if (scoreMenu.finished) {
                                next = spawnIndex;
                            }
                            break;
                        case 3:
                            // Once 250 ms have built up, the target becomes selected and its texts
                            // are rebuilt. For example, score 12 and target 30 give "12/30", and
                            // the record is filled into a template text.
                            if ((sceneFlags += elapsed) >= 250) {
                                tileStartX = tileStartY;
                                StringBuffer buffer = new StringBuffer();
                                int current = tileStartX;
                                statusText = buffer.append(String.valueOf(counts[current])).append("/")
                                        .append(String.valueOf(levelLengths[tileStartX])).toString();
                                detailText = formatMessage(getString(570360085), new String[]{String.valueOf(levelMoves[tileStartX])});
                                setMenuState(1);
                                sceneFlags = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            default:
                break;
        }
        return next;
    }

    private static void drawScreen() {
        if (pendingState == 201) {
            fillScreen(0);
            scoreMenu.draw();
            // Info areas are placed relative to the centre of the level panel, so they move with
            // the panel during the menu's animations.
            int panelX = bannerAnim.getX() + (bannerAnim.getWidth() >> 1);
            int panelY = bannerAnim.getY() + (bannerAnim.getHeight() >> 1);
            hudSprite.draw(panelX, panelY);
            hudMetricD.paint(panelX + menuAnimF.getX(), panelY + (menuAnimF.getY() >> 1));
            if (difficultyLevels[tileStartX] == 1) {
                hudMetricB.paint(panelX + menuAnimB.getX(), panelY + (menuAnimB.getY() >> 1));
            } else {
                hudMetricC.paint(panelX + menuAnimB.getX(), panelY + (menuAnimB.getY() >> 1));
            }
            int titleX = panelX + hudAnim.getX() + (hudAnim.getWidth() >> 1);
            int titleY = panelY + hudAnim.getY() + (hudAnim.getHeight() >> 1);
            sliderMin = 147;
            // Titles wider than the box scroll back and forth, pausing at each end.
            if (font.stringWidth(getString(levelIds2[tileStartX])) > sliderMin) {
                sliderMax = font.stringWidth(getString(levelIds2[tileStartX])) - sliderMin;
                // The title moves one pixel per sliderLimit ms and stops once it reaches half
                // the overflow in either direction, so the text stays centred. A 187-pixel title
                // has a range of 40 and swings between -20 and 20, waiting 500 ms at each end.
                if (System.currentTimeMillis() - startTime > sliderLimit + sliderValue) {
                    if (sliderValue != 0) {
                        sliderValue = 0;
                    } else if (Math.abs(sliderStep) != sliderMax >> 1) {
                        sliderStep = introDone ? sliderStep + 1 : sliderStep - 1;
                    } else {
                        sliderStep = (introDone = !introDone) ? sliderStep + 1 : sliderStep - 1;
                        sliderValue = 500;
                    }
                    startTime = System.currentTimeMillis();
                }
            } else {
                sliderStep = 0;
            }
            // The clip keeps the scrolling title inside the title box plus 5 pixels on each side,
            // and it is reset to the full screen before the rest of the panel is drawn.
            setClip(titleX - (sliderMin >> 1) - 5, titleY + 2, sliderMin + 10, font.getLineHeight() + 1);
            font.drawStringAligned(getString(levelIds2[tileStartX]), titleX + sliderStep, titleY + 2, 17);
            setClip(0, 0, screenWidth, screenHeight);
            font.drawStringAligned(detailText, titleX, titleY - 2, 33);
            int scoreX = panelX + menuAnimC.getX() + (menuAnimC.getWidth() >> 1);
            int scoreY = panelY + menuAnimC.getY() + (menuAnimC.getHeight() >> 1);
            hudMetricE.paint(scoreX, scoreY);
            font.drawStringAligned(statusText, scoreX, scoreY, 3);
            // Levels of type 2 show no stars. Otherwise stars sit a quarter of the area width
            // apart, filled or empty depending on hasStar.
            if (itemTypes2[tileStartX] != 2) {
                int starX = panelX + menuAnimD.getX() + (menuAnimD.getWidth() >> 2);
                int starY = panelY + menuAnimD.getY() + (menuAnimD.getHeight() >> 1);
                for (int star = 0; star < extraKeyCodes.length; star++) {
                    if (isBitSet(tileStartX, star + 1)) {
                        hudMetricGroupA[star].paint(starX + (offsetTable[star] >> 1), starY);
                    } else {
                        hudMetricGroupB[star].paint(starX + (offsetTable[star] >> 1), starY);
                    }
                    starX += menuAnimD.getWidth() >> 2;
                }
            }
            int barY = panelY + menuAnimE.getY() + (menuAnimE.getHeight() >> 1);
            // Each arrow is drawn only when there is a level on that side, and it sits in the
            // corner that the matching touch zone covers.
            if (tileStartX > 0) {
                hudMetricA.seekFrame(0);
                hudMetricG.paint(0, 0);
            }
            if (tileStartX < 10) {
                hudMetricA.seekFrame(2);
                hudMetricH.paint(screenWidth - 49, 0);
            }
            int barX;
            // The clip is a 135 by 32 window centred on the level bar, so icons that slide past
            // its edges are cut off.
            setClip(barX = panelX + menuAnimE.getX() + (menuAnimE.getWidth() >> 1) - 67, barY - 16, 135, 32);
            // Converts slide time into pixels over a 28-pixel icon pitch. At 125 ms the shift is
            // 14, and it is negated when moving to a higher level so the icons slide left.
            int shift = sceneFlags * 28 / 250;
            if (tileStartY > tileStartX) {
                shift = -shift;
            }
            // Draws seven slots from three levels before the selection to three after it, skipping
            // indices outside 0 to 10. The selector is hidden during a slide.
            int firstLevel = tileStartX - 2 - 1;
            int iconX = barX - 28;
            for (int level = firstLevel; level < firstLevel + 5 + 2; level++) {
                if (level >= 0 && level < 11) {
                    hudMetricList[slotStates[level]].paint(iconX + shift, barY);
                }
                if (level == tileStartX && spawnCount != 3) {
                    hudMetricF.paint(iconX, barY);
                }
                iconX += 28;
            }
        }
    }

    private static boolean isTouchButton(int button) {
        // Only a current press counts. The three hot spots are 50-pixel boxes: left of centre at
        // the top, right of centre at the top, and the bottom-left corner.
        if (pauseOnBlur) {
            switch (button) {
                case 1:
                    return isInside(pointerX, pointerY2, centerX - 50, 0, 50, 50);
                case 2:
                    return isInside(pointerX, pointerY2, centerX + 50, 0, 50, 50);
                case 3:
                    return isInside(pointerX, pointerY2, 0, screenHeight - 50, 50, 50);
                default:
                    break;
            }
        }
        return false;
    }

    private static void changeScreen(int screen) {
        // updateScreen's state 200 waits on menuChanged, then returns menuSelection. Soft keys
        // are cleared so no command fires during the transition.
        menuSelection = screen;
        menuScroll = 2;
        menuChanged = false;
        showMainMenu();
        FAMGUY2.startWorker(5, null);
        setSoftKeys(0);
    }

    // Fixed-point helpers with 10 fractional bits.
    public static final int millisToFixed(int millis) {
        // One second maps to 1024 units. For example, 500 ms becomes 512, and the division
        // truncates.
        return (int) (1024L * millis / 1000L);
    }

    public static final int interpolate(int from, int to, int fraction) {
        // fraction is a 0 to 1024 weight. interpolate(0, 100, 512) gives 50, and the long product
        // keeps large spans from overflowing.
        return from + (int) ((long) (to - from) * fraction >> 10);
    }

    public static final int fixedToInt(int value) {
        // The arithmetic shift rounds toward negative infinity, so -1 becomes -1, not 0.
        return value >> 10;
    }

    public static final int fixedDivide(int dividend, int divisor) {
        // Widens to long before shifting, so fixedDivide(3, 2) gives 1536 (1.5) without overflow.
        // A zero divisor throws ArithmeticException.
        return (int) (((long) dividend << 10) / divisor);
    }

/*
 * Holds the static state for menus, scenes and resource loading, and every method works on it
 * directly. Resource ids carry tag bits. Ids with the archive bit are read through openStream from
 * a packed archive: loadArchiveIndex reads that archive's index, and readOffset tracks how far
 * into it reading has gone. Other ids map to resource files named in hex, and indirect ids are
 * first looked up in indexTable, which loadResourceIndex fills. Two state machines run once per
 * update: updateMenuState steps the popup through pendingIndex, and updateScene steps the scene
 * flow through sceneState, returning the next state or 0. readHeader and writeHeader share one
 * field order for the save header.
 */

    /**
     * Draws steps one-pixel rows starting at y and interpolates each channel linearly, so the
     * first row has the first colour and the last row the second. For steps 3 and red 0 to 255 the
     * rows get red 0, 127 (1 * 255 / 2 in integer division) and 255. One step, or two equal
     * colours, takes the single fillRect path, which also keeps steps - 1 from being zero in the
     * divisions.
     */
    public static void fillGradient(int x, int y, int w, int steps, int r1, int g1, int b1, int r2, int g2, int b2) {
        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;
        if (steps <= 1 || (dr == 0 && dg == 0 && db == 0)) {
            screenGraphics.setColor((((r1 << 8) | g1) << 8) | b1);
            fillRect(x, y, w, steps);
            return;
        }
        for (int i = 0; i < steps; i++) {
            int color = ((r1 + i * dr / (steps - 1)) << 16) | ((g1 + i * dg / (steps - 1)) << 8) | (b1 + i * db / (steps - 1));
            screenGraphics.setColor(color);
            fillRect(x, y + i, w, 1);
        }
    }

    /**
     * Builds the two popup animations, anchors them at centerX and footerY, makes them non-looping
     * and caches the first image track of each. centerX and footerY must be set before this call,
     * since their values are copied here. Leaves the popup idle, with screenAnimations[1] as the
     * animator.
     */
    private static void initMenus() {
        screenAnimations = new Animation[2];
        screenAnimations[0] = new Animation(587990688);
        screenAnimations[1] = new Animation(587990689);
        screenInterpolators = new Interpolator[2];
        for (int i = 0; i < 2; i++) {
            screenAnimations[i].offsetX = centerX;
            screenAnimations[i].offsetY = footerY;
            screenAnimations[i].loop = false;
            screenInterpolators[i] = screenAnimations[i].getImageTrack(0);
        }
        pendingIndex = -1;
        optionIndex = 0;
        optionsChanged = true;
        overlayAnimation = screenAnimations[1];
    }

    /**
     * Records the scene to return. A non-zero scene also plays segment 2 once as the closing
     * animation, and updateMenuState hands the value back when it ends. Zero only clears the
     * result and starts no animation.
     */
    private static void setPendingScene(int scene) {
        optionIndex = scene;
        if (scene != 0) {
            reset();
            overlayAnimation.setSegment(2);
            overlayAnimation.loop = false;
            pendingIndex = 2;
        }
    }

    /**
     * Advances the popup animation by delta and returns a scene value only on the call where the
     * closing animation finishes; every other call returns 0. State 0 waits for the opening
     * segment to end, then loops segment 1, lays the text out in the frame's rectangle and places
     * the two 64 by 64 buttons. State 1 needs no work here, and state 2 waits for the closing
     * segment.
     */
    private static int updateMenuState(int delta) {
        int result = 0;
        overlayAnimation.advance(delta);
        switch (pendingIndex) {
            case 0: {
                if (overlayAnimation.finished) {
                    overlayAnimation.setSegment(1);
                    overlayAnimation.loop = true;
                    Interpolator frame = overlayAnimation.getImageTrack(0);
                    int x = frame.getX();
                    int y = frame.getY();
                    int w = frame.getWidth();
                    int h = frame.getHeight();
                    if (screenCount == 0) {
                        showAt(optionLabels, optionValue, optionFont, x, y, w, h, optionCount);
                        // Buttons are centred on the list: with headerX 40 and headerWidth 160, cx
                        // is 120 and both buttons start at x 88. The first button ends 8 pixels
                        // below top, and the second starts just below the rows.
                        int top = headerY;
                        int cx = headerX + (headerWidth >> 1);
                        int lineHeight = headerFont.getLineHeight();
                        if (headerText != null) {
                            top += lineHeight;
                        }
                        // When the row count equals itemTotal, the rows are centred vertically in
                        // the space left after the header line and a 16-pixel margin.
                        if (rowCount2 == itemTotal) {
                            top += (listHeight - (headerText != null ? lineHeight : 0) - 16 - rowCount2 * rowHeight) >> 1;
                        }
                        buttonFrames[0].setBounds(cx - 32, (top + 8) - 64, 64, 64);
                        int secondY = top + 8 + rowCount2 * rowHeight;
                        buttonFrames[1].setBounds(cx - 32, secondY, 64, 64);
                        activateListener("ScreenHandler");
                    } else {
                        showTextAt(optionTitle, optionValue, optionFont, x, y, w, h);
                        // The other mode uses the sub-text layout, and the second button goes
                        // below subRowStep lines of subFont height.
                        int top = subY;
                        int cx = subX + (subWidth >> 1);
                        int lineHeight = subFont.getLineHeight();
                        if (headerText2 != null) {
                            top += lineHeight;
                        }
                        buttonFrames[0].setBounds(cx - 32, (top + 8) - 64, 64, 64);
                        int secondY = top + 8 + subRowStep * lineHeight;
                        buttonFrames[1].setBounds(cx - 32, secondY, 64, 64);
                        activateListener("ScreenHandler");
                    }
                    // The popup now stays in state 1 until setPendingScene starts the closing
                    // segment.
                    pendingIndex = 1;
                }
                break;
            }

            case 2: {
                if (overlayAnimation.finished) {
                    result = optionIndex;
                    pendingIndex = -1;
                }
                break;
            }

        }
        return result;
    }

    /**
     * Returns the popup to idle without playing an animation and drops any pending result.
     */
    private static void resetMenus() {
        optionIndex = 0;
        pendingIndex = -1;
        overlayAnimation = screenAnimations[1];
    }

    /**
     * True in every popup state except idle, including while the popup is shown and waiting.
     */
    private static boolean isMenuActive() {
        if (pendingIndex != -1) {
            return true;
        }
        return false;
    }

    /**
     * True only during the opening (0) or closing (2) animation, not while the popup is shown in
     * state 1.
     */
    private static boolean isMenuBusy() {
        if (pendingIndex == 0 || pendingIndex == 2) {
            return true;
        }
        return false;
    }

    /**
     * Returns the recorded scene only once the popup is idle; while an animation or the popup is
     * in progress it returns 0.
     */
    private static int getPendingResult() {
        if (pendingIndex == -1) {
            return optionIndex;
        }
        return 0;
    }

    /**
     * Rebuilds the option lines. The first line always appears, with one of two state strings
     * chosen by audioActive. The second appears only when musicEnabled is false, with its state
     * chosen by fxPending, and a third appears only when titleEnabled is set.
     */
    private static void buildOptionLines() {
        Vector lines = new Vector(4);
        lines.addElement(getString(570361573) + " " + getString(audioActive ? 570361546 : 570361534));
        if (!musicEnabled) {
            lines.addElement(getString(570361568) + " " + getString(fxPending ? 570361546 : 570361534));
        }
        if (titleEnabled) {
            lines.addElement(getString(570361533));
        }
        hintLines = vectorToStrings(lines);
    }

    // exchanges block with the bytes of data starting at offset 41
    public static void swapBlock(byte[] data, byte[] block) {
        // data must hold at least 41 + block.length bytes; swapping twice with the same arrays
        // restores both.
        for (int i = 0; i < block.length; i++) {
            byte tmp = data[i + 41];
            data[i + 41] = block[i];
            block[i] = tmp;
        }
    }

    /**
     * Runs one update of the scene flow keyed by sceneState and returns the next state, or 0
     * when this call chooses no transition. Flag 2097152 acts as a skip request, and flags 4194304
     * or 16 as a held confirm. An exit or skip request stops everything first; only in state 301
     * does it then reset flags, lock the active sprite and return 25 at once.
     */
    private static int updateScene(int delta) {
        int next = 0;
        boolean skipRequested = isKeyPressed(2097152);
        boolean held = isKeyPressed(4194304) || isKeyPressed(16);
        // Lifts the suspension once no track is playing, active2 is set and activeIndex2 is -1.
        if (active2 && !isTrackActive() && activeIndex2 == -1) {
            setSuspended(false);
        }
        if (textsLoaded || skipRequested) {
            stopAll();
            if (sceneState == 301) {
                resetFlags();
                resetMasks();
                // the in-play buttons are dropped until 301 is entered again
                deactivateListener("FamilyGuy2Game");
                setSuspended(true);
                // The active sprite may be absent, so the flag marks and setMaxX(0) are applied
                // only when it exists.
                SpriteObject sprite = SpriteManager.sprites[activeIndex];
                if (sprite != null) {
                    sprite.markFlag(19);
                    sprite.markFlag(21);
                    sprite.markFlag(18);
                    sprite.markFlag(20);
                    sprite.markFlag(22);
                    sprite.setMaxX(0);
                }
                next = 25;
                return next;
            }
        }
        switch (sceneState) {
            case 300: {
                // State 300 picks 304 when a selection exists for a world other than defaultPick,
                // 305 when the world matches it, and otherwise lets the script value decide.
                if (textCount != defaultPick && hasSelection()) {
                    next = 304;
                } else if (textCount == defaultPick && hasSelection()) {
                    next = 305;
                } else {
                    next = getMenuTransition();
                }
                break;
            }

            case 301: {
                advanceTrack(delta);
                SpriteManager.advanceTime(delta);
                updateCamera(delta, false);
                // coinCount ramps toward 400 while active2 is set and back toward 0 otherwise:
                // from 380 with delta 50 it clamps to 400.
                if (active2) {
                    coinCount += delta;
                    if (coinCount > 400) {
                        coinCount = 400;
                    }
                } else {
                    coinCount -= delta;
                    if (coinCount < 0) {
                        coinCount = 0;
                    }
                }
                // Without cheat input the stored phase decides which menu follows; cheat input can
                // override it for this call.
                int nextPhase = phase;
                if (cheatsEnabled) {
                    if (debugMode) {
                        SpriteManager.flags[25] = 1;
                    }
                    // Cheat completion also updates and advances the current world, resets the
                    // pointer, stores phase 1 and calls writeSaveData.
                    if (isKeyPressed(1048576) || isTouchButton(1)) {
                        nextPhase = 1;
                        updateStatus(textCount);
                        advance(textCount);
                        resetPointer();
                        phase = 1;
                        writeSaveData();
                    } else if (isKeyPressed(2048) || isTouchButton(2)) {
                        nextPhase = 0;
                    } else if (isKeyPressed(8192) || isTouchButton(3)) {
                        // Any exception from initLayout is swallowed, so scrollY increments
                        // only when initLayout returns normally.
                        try {
                            initLayout(scrollY, -1, 0);
                            scrollY++;
                        } catch (Exception e) {
                        }
                    }
                }
                // The menu switch waits until no track is active. Phase 0 opens menu 0, phase 1
                // opens menu 1 after unloadLevel, and both lead to state 302 with the in-play
                // buttons dropped.
                if (!isTrackActive()) {
                    if (nextPhase == 0) {
                        setActiveMenu(0);
                        deactivateListener("FamilyGuy2Game");
                        next = 302;
                    } else if (nextPhase == 1) {
                        setActiveMenu(1);
                        deactivateListener("FamilyGuy2Game");
                        unloadLevel();
                        next = 302;
                    }
                }
                break;
            }

            case 302: {
                int target = 0;
                // backKeyHeld counts as confirm only here, in the waiting step of menu 1.
                boolean confirm = isKeyPressed(4194304) || isKeyPressed(16) || backKeyHeld;
                sceneScreens[activeMenuIndex].advance(delta);
                // Menu 0 plays once, sets gameOver and goes to 305. Menu 1 steps through
                // slotMode (opening, waiting for confirm, closing) and then goes to 303.
                switch (activeMenuIndex) {
                    case 0: {
                        if (sceneScreens[activeMenuIndex].finished) {
                            gameOver = true;
                            target = 305;
                        }
                        break;
                    }

                    case 1: {
                        switch (slotMode) {
                            case 0: {
                                if (sceneScreens[activeMenuIndex].finished) {
                                    sceneScreens[activeMenuIndex].setSegment(1);
                                    setSoftKeys(1);
                                    slotMode = 1;
                                }
                                break;
                            }

                            case 1: {
                                if (confirm) {
                                    sceneScreens[activeMenuIndex].setSegment(2);
                                    setSoftKeys(0);
                                    slotMode = 2;
                                }
                                break;
                            }

                            case 2: {
                                if (sceneScreens[activeMenuIndex].finished) {
                                    target = 303;
                                }
                                break;
                            }

                        }
                        break;
                    }

                }
                // reset runs only on the call that leaves state 302.
                if (target != 0) {
                    reset();
                }
                next = target;
                break;
            }

            case 303: {
                next = getPostScene();
                break;
            }

            case 304: {
                // In state 304 a held confirm takes precedence over a skip; a skip alone goes to
                // 200.
                if (held) {
                    next = getMenuTransition();
                    break;
                }
                if (skipRequested) {
                    next = 200;
                }
                break;
            }

            case 305: {
                // States 305, 307 and 308 wait for hasSave and then move to 301, 306 and 309 in
                // turn.
                if (hasSave) {
                    next = 301;
                }
                break;
            }

            case 306: {
                // States 306 and 309 run the script on every update until it reports that it has
                // finished.
                updateScript(delta);
                if (isScriptDone()) {
                    next = getMenuTransition();
                }
                break;
            }

            case 307: {
                if (hasSave) {
                    next = 306;
                }
                break;
            }

            case 308: {
                if (hasSave) {
                    next = 309;
                }
                break;
            }

            case 309: {
                updateScript(delta);
                if (isScriptDone()) {
                    next = getPostScene();
                }
                break;
            }

            case 310: {
                next = 300;
                break;
            }

            case 311: {
                // State 311 stays put until menuChanged is set, then goes to menuSelection.
                if (menuChanged) {
                    next = menuSelection;
                }
                break;
            }

        }
        return next;
    }

    /**
     * Maps the current script value to a scene state: 0 gives 307, 1 gives 305, 2 gives 308. Any
     * other value gives 0, the same value updateScene returns when it chooses no transition.
     */
    private static int getMenuTransition() {
        int next = 0;
        switch (currentScriptValue()) {
            case 0: {
                next = 307;
                break;
            }

            case 1: {
                next = 305;
                break;
            }

            case 2: {
                next = 308;
                break;
            }

        }
        return next;
    }

    /**
     * Level 15 or above goes to 17. Otherwise a script value of 2 goes through getMenuTransition,
     * which yields 308, and any other value goes to 200.
     */
    private static int getPostScene() {
        int next;
        if (currentLevel >= 15) {
            next = 17;
        } else if (currentScriptValue() == 2) {
            next = getMenuTransition();
        } else {
            next = 200;
        }
        return next;
    }

    /**
     * Reads the index resource: an int count, then that many ints into indexTable, then an
     * unsigned byte count, then two UTF strings and an int flag word for each entry. An
     * IOException is swallowed, which can leave arrays already allocated partly filled.
     */
    private static void loadResourceIndex() {
        try {
            DataInputStream in = openStream(539231925);
            indexTable = new int[in.readInt()];
            for (int i = 0; i < indexTable.length; i++) {
                indexTable[i] = in.readInt();
            }
            int count = in.readUnsignedByte();
            entryNames = new String[count];
            entryTypes = new String[count];
            entryFlags = new int[count];
            for (int i = 0; i < count; i++) {
                entryNames[i] = in.readUTF();
                entryTypes[i] = in.readUTF();
                entryFlags[i] = in.readInt();
            }
            in.close();
        } catch (IOException e) {
        }
    }

    /**
     * Searches entryNames backward from the last element and stops at index 1, so entryIndex ends
     * at 0 when none of entries 1 onward matches; the name multi selects -1 instead.
     */
    private static void findEntryByName(String name) {
        if ("multi".equals(name)) {
            entryIndex = -1;
            return;
        }
        entryIndex = entryNames.length;
        while (--entryIndex > 0 && !entryNames[entryIndex].equals(name)) {
        }
    }

    /**
     * Returns the whole resource as a byte array, or null when it cannot be opened or reading
     * fails. Archive entries come back as the buffer openStream already filled; plain files are
     * copied through copyBuffer until end of stream.
     */
    public static byte[] readResourceBytes(int id) {
        // indirect ids are resolved through the index table
        if ((id & 0x1f000000) == 100663296) {
            id = indexTable[id & 0x00007FFF];
        }
        byte[] data = null;
        DataInputStream in = openStream(id);
        if (in != null) {
            try {
                // Archive entries are already fully in memory, so the stream is closed and its
                // backing array is returned.
                if (cachedBytes != null) {
                    data = cachedBytes;
                    in.close();
                } else if (streamLength >= 0) {
                    data = readBytes(in, streamLength);
                } else {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int read;
                    while ((read = in.read(copyBuffer)) != -1) {
                        out.write(copyBuffer, 0, read);
                    }
                    data = out.toByteArray();
                    out.close();
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        return data;
    }

    /**
     * Opens a resource stream after resolving an indirect id the same way readResourceBytes does;
     * returns null when a plain resource file is absent.
     */
    public static DataInputStream openResourceStream(int id) {
        if ((id & 0x1f000000) == 100663296) {
            id = indexTable[id & 0x00007FFF];
        }
        return openStream(id);
    }

    /** Closes a resource stream, if one was opened; a failure to close is ignored. */
    static void closeStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Opens one resource and returns a stream over it, or null after an IOException or for a
     * missing plain file. Both cached fields are cleared first, so readResourceBytes never sees
     * values left by an earlier call. Archive entries are read whole into cachedBytes and served
     * from memory; other ids open a classpath resource named by the hex form of their low 15 bits.
     */
    private static DataInputStream openStream(int id) {
        streamLength = -1;
        cachedBytes = null;
        DataInputStream in = null;
        try {
            // archive entry: bits 16..23 select the archive, the low 15 bits the entry
            if ((id & 0x20000000) != 0) {
                int type = (id >>> 16) & 0x000000FF;
                id = id & 0x00007FFF;
                // Archive number 255 takes the archive from the flags of the entry chosen by
                // findEntryByName.
                if (type == 255) {
                    type = entryFlags[entryIndex] & 0x00007FFF;
                }
                if (type != exitCode) {
                    loadArchiveIndex(type);
                }
                // Linear search from the end, comparing the low 15 bits of each entry id.
                int i = entryIds.length;
                while (--i >= 0 && (entryIds[i] & 0x00007FFF) != id) {
                }
                int offset = entryOffsets[i];
                // Size comes from the next entry's start; entryOffsets has one more element than
                // entryIds, so the last entry also has an end.
                int size = entryOffsets[i + 1] - offset;
                // the archive is read forward only; reopen it to go back
                if (offset < readOffset) {
                    loadArchiveIndex(type);
                }
                int skip = offset - readOffset;
                if (skip > 0) {
                    long toSkip = skip;
                    // skip may skip fewer bytes than asked, so it repeats until the gap is
                    // consumed.
                    do {
                        toSkip -= archiveStream.skip(toSkip);
                    } while (toSkip > 0L);
                }
                if (size == 0) {
                    // An empty entry gets a one-byte zero buffer, which readResourceString turns
                    // into an empty string.
                    cachedBytes = new byte[1];
                } else {
                    cachedBytes = readBytes(archiveStream, size);
                }
                in = new DataInputStream(new ByteArrayInputStream(cachedBytes));
                // The whole entry was consumed, so the read position moves to its end.
                readOffset = entryOffsets[i + 1];
            } else {
                // For example, id 0x1A2 opens the resource /1a2, since toHexString gives lowercase
                // digits with no padding.
                String path = "/" + Integer.toHexString(id & 0x00007FFF);
                // The game's own class reads from the MIDlet jar on every host; String's class,
                // in the Java runtime's own module, does not.
                InputStream stream = Display2.class.getResourceAsStream(path);
                if (stream == null) {
                    in = null;
                } else {
                    in = new DataInputStream(stream);
                }
            }
        } catch (IOException e) {
            in = null;
        } catch (OutOfMemoryError e) {
            // Running out of memory propagates to the caller instead of becoming a null result.
            throw e;
        }
        return in;
    }

    /**
     * Opens archive id and reads its index, leaving archiveStream just past it. In the header
     * short, the top bit marks ids counted up from one base and the next bit marks 4-byte offsets.
     * The entry count, the base or the ids, each entry's offset and a final int end offset follow.
     */
    private static void loadArchiveIndex(int id) {
        try {
            if (archiveStream != null) {
                archiveStream.close();
            }
            exitCode = id & 0x00007FFF;
            archiveStream = openResourceStream(exitCode);
            int header = archiveStream.readUnsignedShort();
            boolean consecutive = (header & 0x00008000) != 0;
            boolean wideOffsets = (header & 0x00004000) != 0;
            int count = archiveStream.readUnsignedShort();
            entryIds = new int[count];
            entryOffsets = new int[count + 1];
            // readOffset counts the index bytes consumed: 4 for header and count, 2 per offset (4
            // when wide) and 4 for the end offset, then 2 for the base or 2 per stored id. With 3
            // entries, short offsets and stored ids, that is 4 + 6 + 4 + 6 = 20.
            readOffset = 4 + (count << 1) + 4;
            if (wideOffsets) {
                readOffset += count << 1;
            }
            int base = 0;
            if (consecutive) {
                base = archiveStream.readUnsignedShort();
                readOffset += 2;
            }
            for (int i = 0; i < count; i++) {
                if (consecutive) {
                    entryIds[i] = base + i;
                } else {
                    entryIds[i] = archiveStream.readUnsignedShort();
                    readOffset += 2;
                }
                // Ids are stored with the archive bit and archive number set, so readIntArray can
                // return them as full resource ids.
                entryIds[i] |= 0x20000000 | (exitCode << 16);
                entryOffsets[i] = wideOffsets ? archiveStream.readInt() : archiveStream.readUnsignedShort();
            }
            entryOffsets[count] = archiveStream.readInt();
        } catch (IOException e) {
        }
    }

    /**
     * Returns the resource as UTF-8 text; returns null for ids 0 and 32767 or on any failure, and
     * an empty string for a one-byte zero entry. In localisation test mode, an id that uses
     * archive number 255 returns its own decimal value and is not read.
     */
    private static String readResourceString(int id) {
        String result;
        if (localisationTest && (id & 0x20000000) != 0 && ((id >>> 16) & 0x000000FF) == 255) {
            result = String.valueOf(id);
        } else if (id == 0 || id == 32767) {
            result = null;
        } else {
            try {
                byte[] data = readResourceBytes(id);
                if (data.length == 1 && data[0] == 0) {
                    result = "";
                } else {
                    result = new String(data, 0, data.length, "UTF-8");
                }
            } catch (Exception e) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Reads an int list according to the id's tag. One tag reads a short count and that many ints,
     * and another returns a copy of the ids in an archive's index. Any other id, or a failed read
     * of the first kind, comes back as a one-element array holding the id itself.
     */
    private static int[] readIntArray(int id) {
        if ((id & 0x1f000000) == 83886080) {
            try {
                DataInputStream in = openResourceStream(id);
                int[] values = new int[in.readShort()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readInt();
                }
                in.close();
                return values;
            } catch (Exception e) {
            }
        }
        if ((id & 0x1f000000) == 134217728) {
            loadArchiveIndex(id);
            int[] values = new int[entryIds.length];
            // Copied, so callers cannot change entryIds, which openStream searches later.
            System.arraycopy(entryIds, 0, values, 0, entryIds.length);
            return values;
        }
        return new int[] { id };
    }

    /**
     * Reads each id in turn into the result array, with null for any read that fails.
     */
    public static byte[][] readResourceBatch(int[] ids) {
        byte[][] result = new byte[ids.length][];
        for (loadIndex = 0; loadIndex < ids.length; loadIndex++) {
            // Polls every 100 ms while loadBlocked is set before starting the next read.
            while (loadBlocked) {
                sleepMillis(100L);
            }
            result[loadIndex] = readResourceBytes(ids[loadIndex]);
            // Yields at indices 0, 5, 10 and so on, giving other threads a chance to run during
            // long batches.
            if (loadIndex % 5 == 0) {
                Thread.yield();
            }
        }
        return result;
    }

    /**
     * Selects the scene menu and restarts its sub-state. Menu 1 also restarts its opening segment
     * and builds progressText as cursorHeight over the current world's length, for example 3/10.
     */
    private static void setActiveMenu(int id) {
        activeMenuIndex = id;
        slotMode = 0;
        if (activeMenuIndex == 1) {
            sceneScreens[1].setSegment(0);
            progressText = String.valueOf(cursorHeight) + "/" + String.valueOf(levelLengths[textCount]);
        }
    }

    /**
     * Builds the two scene menu animations the same way initMenus does, caches four image tracks
     * of menu 1 and creates a normal and a hover sprite for each slot. slotOffsets must be filled
     * before this call, since its length sizes the sprite arrays and its values start the sprites.
     */
    private static void initSubMenus() {
        sceneScreens = new Animation[2];
        sceneScreens[0] = new Animation(587990683);
        sceneScreens[1] = new Animation(587990682);
        for (int i = 0; i < 2; i++) {
            sceneScreens[i].offsetX = centerX;
            sceneScreens[i].offsetY = footerY;
            sceneScreens[i].loop = false;
        }
        slotRects = new Interpolator[4];
        for (int i = 0; i < 4; i++) {
            slotRects[i] = sceneScreens[1].getImageTrack(i);
        }
        cursorSprite = new Metrics((byte) 0);
        cursorSprite.setSequence(30, 0);
        cursorSprite.restart(2);
        buttonSprites = new Metrics[slotOffsets.length];
        buttonHoverSprites = new Metrics[slotOffsets.length];
        for (int i = 0; i < slotOffsets.length; i++) {
            buttonSprites[i] = new Metrics((byte) 0);
            buttonSprites[i].setSequence(30, 0);
            buttonHoverSprites[i] = new Metrics((byte) 0);
            buttonHoverSprites[i].setSequence(30, 1);
            buttonSprites[i].restart(slotOffsets[i]);
            buttonHoverSprites[i].restart(slotOffsets[i]);
        }
    }

    /**
     * Draws level text for command 0: tile layer tag 4 draws levelName with bgLayer, and tag 5
     * draws cursorHeight with fgLayer. Returns true only when it drew something. String.valueOf
     * draws a null levelName as the text null.
     */
    public static boolean dispatchCommand(int id, int element, int x, int y) {
        boolean handled = false;
        if (id == 0) {
            int tag = SpriteArchetypes.getTileLayer(element);
            switch (tag) {
                case 4: {
                    bgLayer.drawString(String.valueOf(levelName), x, y);
                    handled = true;
                    break;
                }

                case 5: {
                    fgLayer.drawString(String.valueOf(cursorHeight), x, y);
                    handled = true;
                    break;
                }

            }
        }
        return handled;
    }

    /**
     * Reads the save header in writeHeader's field order, reading and discarding the leading
     * short. aimX, aimY and triggerData must hold keyMask elements; bitmasks, slotStates and counts
     * need at least 11, and every aimX value must be a valid index into bitmasks.
     */
    private static void readHeader(DataInputStream in) throws IOException {
        in.readShort();
        scriptWord = in.readShort();
        defaultPick = in.readShort();
        actionCode = in.readShort();
        keyMask = in.readShort();
        for (int i = 0; i < keyMask; i++) {
            aimX[i] = in.readShort();
            aimY[i] = in.readShort();
            triggerData[i] = in.readShort();
            // A positive aimY sets that bit in the entry's bitmask: aimX 2 with aimY 3 ORs 0x08
            // into bitmasks[2]. Bits are only added here, never cleared.
            if (aimY[i] > 0) {
                bitmasks[aimX[i]] = (byte) (bitmasks[aimX[i]] | (1 << aimY[i]));
            }
        }
        scriptState = in.readByte();
        for (int i = 0; i < 11; i++) {
            slotStates[i] = in.readByte();
            counts[i] = in.readShort();
        }
    }

    /**
     * Writes a leading 1, then the same fields in the order readHeader expects, so the two must
     * change together; it also sets the same bitmask bits.
     */
    private static void writeHeader(DataOutputStream out) throws IOException {
        out.writeShort(1);
        out.writeShort(scriptWord);
        out.writeShort(defaultPick);
        out.writeShort(actionCode);
        out.writeShort(keyMask);
        for (int i = 0; i < keyMask; i++) {
            out.writeShort(aimX[i]);
            out.writeShort(aimY[i]);
            out.writeShort(triggerData[i]);
            if (aimY[i] > 0) {
                bitmasks[aimX[i]] = (byte) (bitmasks[aimX[i]] | (1 << aimY[i]));
            }
        }
        out.writeByte(scriptState);
        for (int i = 0; i < 11; i++) {
            out.writeByte(slotStates[i]);
            out.writeShort(counts[i]);
        }
    }

    /**
     * Starts a fresh state: no entries and no selection (defaultPick and actionCode -1), every
     * slot at state 3 with zero count and no bits, except slot 0, which gets state 2.
     */
    private static void resetState() {
        scriptWord = 0;
        defaultPick = -1;
        actionCode = -1;
        keyMask = 0;
        for (int i = 0; i < 11; i++) {
            counts[i] = 0;
            bitmasks[i] = 0;
            slotStates[i] = 3;
        }
        scriptState = 0;
        slotStates[0] = 2;
    }

    /**
     * Sets the pair that readHeader and writeHeader store as defaultPick and actionCode.
     */
    private static void setSelection(short id, short value) {
        defaultPick = id;
        actionCode = value;
    }

/*
 * Keeps static state for four screens that draw into one shared Graphics and exclude each other: a
 * scrolling option list, a wrapped-text viewer, a blinking title line and a touch keypad grid.
 * Each show method first calls reset(), which clears every screen flag, and then sets up the
 * fields of its own screen. After that, update(deltaMs) applies key, pointer, drag and timer input
 * once per frame, and each draw method paints only when its own flag is set. When optionsChanged is
 * true, show and showText only store their arguments in the pending fields and rewind overlayAnimation.
 * Level-slot helpers read counts, levelLengths, bitmasks and itemTypes2 to fill slotStates and
 * raise scriptState.
 */

    /**
     * Returns false only when both fields hold -1, the pair that resetPointer writes; any other
     * value in either field counts as a selection.
     */
    private static boolean hasSelection() {
        if(defaultPick == -1 && actionCode == -1) {
            return false;
        }
        return true;
    }
    
    /**
     * Masks bit number bit of the slot's byte, so bit must be in 0..7. For bit 2 the mask is 4, so
     * a byte of 6 passes and a byte of 3 fails.
     */
    private static boolean isBitSet(int slot, int bit) {
        if((bitmasks[slot] & 1 << bit) == 1 << bit) {
            return true;
        }
        return false;
    }
    
    /**
     * Only the slot equal to scriptState can unlock the next one, and only below 10, so calls with an
     * older index do nothing. slotStates needs room for index 10. With enabledFlags[2] set and a
     * positive gameLimit, reaching the limit undoes the step and raises dirty2. Example: scriptState
     * 4, gameLimit 5 becomes 5, 5 >= 5, so it drops back to 4.
     */
    private static void advance(int index) {
        if(index == scriptState) {
            if(index < 10) {
                scriptState++;
                if(!enabledFlags[2]) {
                    slotStates[scriptState] = 2;
                } else {
                    if(gameLimit > 0) {
                        if(scriptState >= gameLimit) {
                            scriptState--;
                            dirty2 = true;
                            return;
                        }
                    }
                    slotStates[scriptState] = 2;
                }
            }
        }
    }
    
    /**
     * Writes 0 only when the count has reached the level length and bits 1..3 of the slot's mask
     * are all set; slots whose itemTypes2 is 2 skip the bit check. Otherwise it writes 1. Example:
     * count 7, length 7 and mask 14 give 0; mask 6 gives 1 because bit 3 is missing.
     */
    private static void updateStatus(int index) {
        int b = 1;
        int b2 = counts[index] >= levelLengths[index] ? 1 : 0;
        int b3 = 1;
        if(itemTypes2[index] != 2) {
            for(int i = 0; i < 3; i++) {
                if(!isBitSet(index, i + 1)) {
                    b3 = 0;
                    break;
                }
            }
        }
        if(b2 != 0 && b3 != 0) {
            b = 0;
        }
        slotStates[index] = (byte)b;
    }
    
    private static void resetPointer() {
        defaultPick = -1;
        actionCode = -1;
    }
    
    /**
     * Clears the whole screen to black, then centres each label in its cell, starting from areaX
     * and areaY. The cell at selRow and selCol is drawn 2 pixels right and down.
     */
    private static void drawGrid() {
        if(!tileDirty) {
            return;
        }
        screenGraphics.setColor(0);
        fillRect(0, 0, screenWidth, screenHeight);
        for(int i = 0; i < rowCount; i++) {
            // The shift binds looser than the minus, so this halves the spare height: a 30-pixel
            // cell and a 14-pixel line give 8.
            int yPad = cellHeight - bannerFont.getLineHeight() >> 1;
            int y = i * cellHeight + areaY + yPad;
            for(int j = 0; j < colCount2; j++) {
                String s = keypadLabels[i][j];
                int xPad = cellWidth - bannerFont.stringWidth(s) >> 1;
                int x = j * cellWidth + areaX + xPad;
                if(selRow == i && selCol == j) {
                    bannerFont.drawStringAligned(s, x + 2, y + 2, 20);
                } else {
                    bannerFont.drawStringAligned(s, x, y, 20);
                }
            }
        }
    }
    
    /**
     * Builds two zero-sized Buttons with margins 8 and the key values 256 and 128, the same values
     * update() tests to step the list back and forward. It registers them under the name that
     * reset() deregisters.
     */
    private static void initScreens() {
        buttonFrames = new ClickArea[2];
        buttonFrames[0] = ClickArea.create(0, 0, 0, 0);
        buttonFrames[1] = ClickArea.create(0, 0, 0, 0);
        ClickArea.configure(buttonFrames[0], 8, 256);
        ClickArea.configure(buttonFrames[1], 8, 128);
        registerListener("ScreenHandler", buttonFrames);
    }
    
    private static void update(int deltaMs) {
        if(loadingDone) {
            // The slide decays toward zero at 100 pixels per second and is clamped so it never
            // crosses zero. Example: -36 with 50 ms frames gains 5 per frame and reaches 0 on the
            // eighth frame.
            if(slideOffset != 0) {
                if((slideOffset < 0)) {
                    slideOffset += 100 * deltaMs / 1000;
                    slideOffset = Math.min(slideOffset, 0);
                } else {
                    slideOffset -= 100 * deltaMs / 1000;
                    slideOffset = Math.max(slideOffset, 0);
                }
            }
            // A held 256 moves the cursor back one option and a held 128 moves it forward; both
            // use the animated scroll.
            if(isKeyPressed(256)) {
                select(menuCursor - 1, true);
            } else if(isKeyPressed(128)) {
                select(menuCursor + 1, true);
            }
            // While pauseOnBlur is true, a pointer inside the list box records the drag start
            // and time and arms showHelp. The drag itself runs only in frames where pauseOnBlur
            // is false and clearedC is true.
            if(pauseOnBlur) {
                if(isInside(pointerX, pointerY2, headerX, headerY, headerWidth, listHeight)) {
                    dragStartY = pointerY2;
                    lastInputTime = System.currentTimeMillis();
                    showHelp = true;
                } else {
                    showHelp = false;
                }
            } else {
                if(clearedC && showHelp) {
                    // The move counts as zero while the pointer is within dragThreshold of the
                    // bottom edge.
                    int moveDelta = pointerY2 < screenHeight - dragThreshold ? pointerY2 - dragStartY : 0;
                    if(rowCount2 != itemTotal) {
                        long now = System.currentTimeMillis();
                        // drag speed in pixels per second decides how many rows to scroll
                        int speed = Math.abs(moveDelta) * 1000 / Math.max(1, (int)(now - lastInputTime));
                        lastInputTime = now;
                        if(Math.abs(moveDelta) > 0) {
                            if(moveDelta > 0) {
                                // A downward drag first snaps the cursor to the top visible row,
                                // so that each select below scrolls the window instead of moving
                                // inside it.
                                if(menuCursor != firstVisible) {
                                    menuCursor = firstVisible;
                                }
                                int steps;
                                // steps grows with the square of the move. Example: 20 pixels in
                                // 100 ms gives speed 200 and 200*20/2500 = 1 step. dragStartY
                                // catches up only when at least one step is taken, so slow drags
                                // add up across frames.
                                if((steps = speed * Math.abs(moveDelta) / 2500) != 0) {
                                    dragStartY += moveDelta;
                                    hideQueued = true;
                                }
                                for(int k = 0; k < steps; k++) {
                                    select(menuCursor - 1, true);
                                }
                            } else {
                                // An upward drag snaps the cursor to the last visible row,
                                // wrapping past the end of the array.
                                int last = (firstVisible + rowCount2 - 1) % currentOptions.length;
                                if(menuCursor != last) {
                                    menuCursor = last;
                                }
                                int steps;
                                if((steps = speed * Math.abs(moveDelta) / 2500) != 0) {
                                    dragStartY += moveDelta;
                                    hideQueued = true;
                                }
                                for(int k = 0; k < steps; k++) {
                                    select(menuCursor + 1, true);
                                }
                            }
                        }
                    } else {
                        // When every option fits, a drag longer than one line only marks hideQueued,
                        // so that drawOptions does not treat the release as a tap.
                        if(Math.abs(moveDelta) > headerFont.getLineHeight()) {
                            hideQueued = true;
                        }
                    }
                }
            }
        }
        if(textShowing) {
            // Keys scroll the text one line per frame, kept within 0..lineTotal-subRowStep.
            if(isKeyPressed(256)) {
                firstLine--;
                firstLine = Math.max(0, firstLine);
            } else if(isKeyPressed(128)) {
                firstLine = Math.min(++firstLine, lineTotal - subRowStep);
            }
            if(pauseOnBlur) {
                if(isInside(pointerX, pointerY2, subX, subY, subWidth, textHeight)) {
                    chainIndex = pointerY2;
                    dragging = true;
                } else {
                    dragging = false;
                }
            } else if(clearedC && dragging) {
                if(subRowStep != lineTotal) {
                    int dragDelta;
                    if(Math.abs(dragDelta = pointerY2 - chainIndex) > subFont.getLineHeight()) {
                        if(dragDelta > 0) {
                            firstLine--;
                            firstLine = Math.max(0, firstLine);
                        } else {
                            firstLine = Math.min(++firstLine, lineTotal - subRowStep);
                        }
                        chainIndex += dragDelta / Math.abs(dragDelta) * subFont.getLineHeight();
                    }
                }
            }
        }
        if(showingTitle) {
            // Every 200 ms menuY cycles through 0..3, so the trailing groups grow and then
            // vanish.
            if((centerY += deltaMs) >= 200) {
                centerY = 0;
                menuY = ++menuY % 4;
            }
        }
        if(tileDirty) {
            if(backKeyHeld) {
                int px = pointerX;
                int py = pointerY2;
                int hitX = px;
                if(isInside(px, py, areaX, areaY, areaWidth, areaHeight)) {
                    // This simplifies to (hitX - areaX) / cellWidth. Example: areaX 10, cellWidth
                    // 40 and a tap at 95 give column 2. isInside includes the far edge, so a tap
                    // there yields an index one past the grid, which the length check below
                    // rejects.
                    int col = (areaWidth - (areaX + areaWidth - hitX)) / cellWidth;
                    int row = (areaHeight - (areaY + areaHeight - py)) / cellHeight;
                    selCol = -1;
                    selRow = -1;
                    if(keypadLabels.length > row && keypadLabels[row].length > col) {
                        // The label's first character picks the key flag: digits 0..9 map to
                        // descending powers of two from 1048576 down to 2048, '*' to 512 and '#'
                        // to 1024. Other characters set nothing.
                        switch(keypadLabels[row][col].charAt(0)) {
                            case '0':
                                queueKey(1048576);
                                break;
                            case '1':
                                queueKey(524288);
                                break;
                            case '2':
                                queueKey(262144);
                                break;
                            case '3':
                                queueKey(131072);
                                break;
                            case '4':
                                queueKey(65536);
                                break;
                            case '5':
                                queueKey(32768);
                                break;
                            case '6':
                                queueKey(16384);
                                break;
                            case '7':
                                queueKey(8192);
                                break;
                            case '8':
                                queueKey(4096);
                                break;
                            case '9':
                                queueKey(2048);
                                break;
                            case '*':
                                queueKey(512);
                                break;
                            case '#':
                                queueKey(1024);
                                break;
                        }
                    }
                }
            }
            // While pauseOnBlur is true, the cell under the pointer becomes the one that
            // drawGrid offsets as pressed.
            if(pauseOnBlur) {
                int px = pointerX;
                int py = pointerY2;
                int hitX = px;
                if(isInside(px, py, areaX, areaY, areaWidth, areaHeight)) {
                    selCol = (areaWidth - (areaX + areaWidth - hitX)) / cellWidth;
                    selRow = (areaHeight - (areaY + areaHeight - py)) / cellHeight;
                }
            }
        }
    }
    
    /**
     * Clears all four screen flags so only the screen opened next draws, and drops the
     * "ScreenHandler" listener.
     */
    private static void reset() {
        loadingDone = false;
        textShowing = false;
        showingTitle = false;
        tileDirty = false;
        deactivateListener("ScreenHandler");
    }
    
    /**
     * All four edges are inclusive, so a box of width 10 at left 0 accepts x from 0 through 10.
     */
    private static boolean isInside(int x, int y, int left, int top, int width, int height) {
        if(x <= left + width && x >= left) {
            if(y <= top + height && y >= top) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * rowHeight is set before the optionsChanged check because showAt depends on it. The last argument
     * is stored as optionCount when deferred, and otherwise passed on as showAt's initialIndex.
     */
    private static void show(String[] options, String title, BitmapFont font, int barHeight) {
        pendingParam2 = null;
        if(cursor2 != null) {
            rowHeight = 36;
        } else {
            rowHeight = font.getLineHeight() + 5;
        }
        if(optionsChanged) {
            BitmapFont font1 = font;
            String title1 = title;
            String[] options1 = options;
            screenCount = 0;
            pendingIndex = 0;
            overlayAnimation.setSegment(0);
            optionLabels = options1;
            optionValue = title1;
            optionFont = font1;
            Display2.optionCount = barHeight;
            return;
        }
        showAt(options, title, font, 0, 0, screenWidth, screenHeight, barHeight);
    }
    
    /**
     * Rows that fit are the height left after the header line and 16 pixels of arrow space, capped
     * at the option count. Example: height 320, a 16-pixel header and rowHeight 24 give 288/24 =
     * 12, capped to 5 for five options. With state 25 the header moves up one line. An
     * initialIndex other than -1 is applied through select without animation.
     */
    private static void showAt(String[] options, String title, BitmapFont font, int x, int y, int width, int height, int initialIndex) {
        reset();
        loadingDone = true;
        currentOptions = options;
        headerText = title;
        headerFont = font;
        headerX = x;
        headerY = y;
        headerWidth = width;
        listHeight = height;
        if(gameState == 25) {
            headerY -= headerFont.getLineHeight();
        }
        itemTotal = currentOptions.length;
        int available = listHeight;
        if(headerText != null) {
            available -= headerFont.getLineHeight();
        }
        available -= 16;
        rowCount2 = Math.min(rowCount2 = available / rowHeight, itemTotal);
        firstVisible = 0;
        menuCursor = 0;
        lastCursor = 0;
        slideOffset = 0;
        showHelp = false;
        if(initialIndex != -1) {
            select(initialIndex, false);
        }
    }
    
    /**
     * Paints the header, an optional pendingParam2 line, the top arrow, the rows and the bottom
     * arrow. It also records lastCursor and handles taps, because row positions are only known
     * here.
     */
    private static void drawOptions() {
        if(!loadingDone) {
            return;
        }
        lastCursor = menuCursor;
        int y = headerY;
        int centerX = headerX + (headerWidth >> 1);
        int lineH = headerFont.getLineHeight();
        if(headerText != null) {
            headerFont.drawStringAligned(headerText, centerX, y, 17);
            y += lineH;
        }
        if(pendingParam2 != null) {
            headerFont.drawStringAligned(pendingParam2, centerX, y, 17);
            y += lineH;
        }
        if(rowCount2 == itemTotal) {
            // When every option fits, the block is centred vertically. Example: 320 - 16 - 16 -
            // 5*24 = 168, halved to 84 pixels.
            y += listHeight - (headerText != null ? lineH : 0) - 16 - rowCount2 * rowHeight >> 1;
        }
        if(itemTotal > 1) {
            if(menuMetricA != null) {
                menuMetricA.paint(centerX, y);
            }
        }
        y += 8;
        // A tap on a visible row moves the cursor there and ORs 0x400010 into keyState. Taps are
        // skipped while a slide runs. After a drag, one pass clears hideQueued instead of selecting.
        if(backKeyHeld && slideOffset == 0) {
            if(!hideQueued) {
                int hx = headerX;
                int hw = headerWidth;
                int rowY = y;
                int idx = firstVisible;
                while(true) {
                    if(idx >= firstVisible + rowCount2) {
                        break;
                    }
                    if(isInside(pointerX, pointerY2, hx, rowY, hw, rowHeight)) {
                        menuCursor = (idx + currentOptions.length) % currentOptions.length;
                        keyState |= 0x400010;
                        break;
                    }
                    rowY += rowHeight;
                    idx++;
                }
            } else {
                hideQueued = false;
            }
        }
        int visibleHeight = rowCount2 * rowHeight;
        setClip(0, y, screenWidth, visibleHeight);
        int bottom = y + visibleHeight;
        // Shifting the top by -slideOffset makes rows slide from their old position toward their
        // new one as the offset decays.
        int top = y - slideOffset;
        int allVisible = rowCount2 == itemTotal ? 1 : 0;
        // when the list scrolls, one extra row is drawn on each side for the slide animation
        int k = firstVisible - (allVisible != 0 ? 0 : 1);
        int end = firstVisible + rowCount2 + (allVisible != 0 ? 0 : 1);
        int rowTop = top - (allVisible != 0 ? 0 : rowHeight);
        for(; k < end; k++) {
            int index;
            // The highlight is drawn only when the list is at rest; the fallback bar is lineH+5
            // tall, matching rowHeight when cursor2 is absent.
            if((index = (k + currentOptions.length) % currentOptions.length) == menuCursor && slideOffset == 0) {
                if(cursor2 == null) {
                    screenGraphics.setColor(0xf2b700);
                    fillRect(headerX, rowTop, headerWidth, lineH + 5);
                } else {
                    cursor2.paint(centerX, rowTop + (rowHeight >> 1));
                }
            }
            // The comparison label is read once and then reused; the matching option blinks,
            // toggling every 400 ms.
            if(selectedLabel == null) {
                selectedLabel = readResourceString(570361549);
            }
            if(currentOptions[index].equals(selectedLabel)) {
                if(System.currentTimeMillis() - lastTick > 400L) {
                    toggleOn = !toggleOn;
                    lastTick = System.currentTimeMillis();
                }
                if(toggleOn) {
                    headerFont.drawStringAligned(currentOptions[index], centerX, rowTop + (rowHeight >> 1), 3);
                }
            } else {
                headerFont.drawStringAligned(currentOptions[index], centerX, rowTop + (rowHeight >> 1), 3);
            }
            // rowTop is not advanced after the last row, so bottom and rowTop are independent.
            if(k != end - 1) {
                rowTop += rowHeight;
            }
        }
        // Widens the clip back to the whole list box so the bottom arrow outside the rows can
        // draw.
        setClip(headerX, headerY, headerWidth, listHeight);
        if(itemTotal > 1) {
            if(menuMetricB != null) {
                menuMetricB.paint(centerX, bottom);
            }
        }
    }
    
    /**
     * A scroll is needed for jumps of more than one option, or when the wrapped target lies
     * outside the visible rows. delta is +1 when moving back and -1 when moving forward. Animated
     * moves shift the window by one row and start slideOffset at ±rowHeight. Example: window 0..4
     * and a move from 4 to 5 give slideOffset -24 and firstVisible 1.
     */
    private static void select(int index, boolean animate) {
        int needScroll = 0;
        if(Math.abs(menuCursor - index) > 1) {
            needScroll = 1;
        } else if(rowCount2 != itemTotal) {
            int wanted = (index + currentOptions.length) % currentOptions.length;
            needScroll = 1;
            for(int k = firstVisible; k < firstVisible + rowCount2; k++) {
                if((k + currentOptions.length) % currentOptions.length == wanted) {
                    needScroll = 0;
                    break;
                }
            }
        }
        int delta;
        if((delta = menuCursor - index) != 0) {
            delta /= Math.abs(delta);
        }
        int wrapped = (index + currentOptions.length) % currentOptions.length;
        if(needScroll != 0) {
            if(animate) {
                slideOffset = delta * rowHeight;
                firstVisible = ((firstVisible -= delta) + currentOptions.length) % currentOptions.length;
            } else {
                // Without animation, a forward target becomes the last visible row and a backward
                // one the top. Example: 5 rows, cursor 0, select(7,false) gives firstVisible 3 and
                // a window of 3..7.
                if(wrapped >= rowCount2) {
                    if(wrapped > menuCursor) {
                        firstVisible = wrapped - rowCount2 + 1;
                    } else {
                        firstVisible = wrapped;
                    }
                } else {
                    if(wrapped == 0) {
                        firstVisible = 0;
                    } else {
                        firstVisible = Math.max(--firstVisible, 0);
                    }
                }
            }
        }
        menuCursor = wrapped;
    }
    
    /**
     * Starts the blink counters at zero; open makes drawTitle call fillScreen(0) on every
     * frame.
     */
    private static void showTitle(String title, BitmapFont font, boolean open) {
        reset();
        showingTitle = true;
        titleText = title;
        titleFont = font;
        menuOpen = open;
        centerY = 0;
        menuY = 0;
    }
    
    private static void drawTitle() {
        if(!showingTitle) {
            return;
        }
        if(menuOpen) {
            fillScreen(0);
        }
        // The title is centred one pixel above the bottom edge, followed by menuY copies of
        // scrollChars spaced 2 pixels apart.
        int titleWidth = titleFont.stringWidth(titleText);
        int charsW = titleFont.charsWidth(scrollChars);
        int x = screenWidth - titleFont.stringWidth(titleText) >> 1;
        int y = screenHeight - titleFont.getLineHeight() - 1;
        titleFont.drawStringAligned(titleText, x, y, 20);
        int cx = x + (titleWidth + 1);
        for(int k = 0; k < menuY; k++) {
            titleFont.drawChars(scrollChars, cx, y);
            cx += charsW + 2;
        }
    }
    
    /**
     * The deferred path keeps the text in optionTitle with screenCount 1 and clears optionValue;
     * otherwise the text fills the screen.
     */
    private static void showText(String text, BitmapFont font) {
        if(optionsChanged) {
            BitmapFont font1 = font;
            String text1 = text;
            screenCount = 1;
            pendingIndex = 0;
            overlayAnimation.setSegment(0);
            optionTitle = text1;
            optionValue = null;
            optionFont = font1;
            return;
        }
        showTextAt(text, null, font, 0, 0, screenWidth, screenHeight);
    }
    
    private static void showTextAt(String text, String headerText2Value, BitmapFont font, int x, int y, int width, int height) {
        reset();
        textShowing = true;
        headerText2 = headerText2Value;
        subFont = font;
        subX = x;
        subY = y;
        subWidth = width;
        textHeight = height;
        // The line count comes from the length of the second wrapped array. Visible lines are
        // computed like the list rows: height minus the header and 16 pixels, divided by line
        // height and capped.
        lineTotal = (glyphTable = subFont.wrapLines(text, subWidth))[1].length;
        int available = textHeight;
        if(headerText2 != null) {
            available -= subFont.getLineHeight();
        }
        available -= 16;
        subRowStep = Math.min(subRowStep = available / subFont.getLineHeight(), lineTotal);
        firstLine = 0;
    }
    
    /**
     * The top arrow appears only after scrolling past the first line; the bottom arrow appears
     * only while more lines remain below.
     */
    private static void drawText() {
        if(!textShowing) {
            return;
        }
        int y = subY;
        int centerX = subX + (subWidth >> 1);
        int lineH = subFont.getLineHeight();
        setClip(subX, subY, subWidth, textHeight);
        if(headerText2 != null) {
            subFont.drawStringAligned(headerText2, centerX, y, 17);
            y += lineH;
        }
        if(firstLine != 0) {
            menuMetricA.paint(centerX, y);
        }
        y += 8;
        char[] line0 = glyphTable[0];
        char[] line1 = glyphTable[1];
        char[] line2 = glyphTable[2];
        for(int k = firstLine; k < firstLine + subRowStep; k++) {
            subFont.renderText(line0, line1[k], line2[k], centerX, y, subX, subY, subWidth, textHeight, 17);
            y += lineH;
        }
        if(subRowStep < lineTotal) {
            if(firstLine + subRowStep != lineTotal) {
                menuMetricB.paint(centerX, y);
            }
        }
    }
    
    /**
     * Keeps bit 2 of bits. For shift 0..3 the low two bits stay in place, and for 4..7 they swap.
     * The result is then XORed with shift. Example: bits 1, shift 4 gives 2, and 2 ^ 4 is 6. Bits
     * above 2 are dropped.
     */
    public static int rotateBits(int bits, int shift) {
        return shift ^ ((bits & 4) | (bits << (shift >> 2) & 2) | (bits >> (shift >> 2) & 1));
    }

/*
 * Runs a menu and intro state machine. update2 runs each frame: it reads keys, runs the current
 * state's logic and picks a next state number, and processState then switches to that state and
 * builds its screen. State numbers fall into ranges: 300 and up are scenes, 200 to 299 are a
 * second scene path, and lower numbers are menus, the intro animation and confirmation dialogs.
 * Callers are saved as packed entries in sparseIds, and pseudo-state 1 pops one to return to it.
 * Dialog state 26 takes its text from commandArgs[0] and leads to successCount or failCount
 * depending on the chosen label.
 */

  /**
   * Leaves gameState, resolves pseudo-states into real ones, then sets up the target state.
   * gameState is assigned only after the loop, so the exit steps at the top always see the old
   * state. The loop repeats only if nextState is still 1 at the end, for example when a popped
   * entry or the demo hook gives 1 again.
   */
  public static void processState(int nextState)
  {
    do
    {
      clearInput();
      // Leaving the pause menu marks transitionDone, so a dialog confirmed later in update2 frees
      // cached scenes and calls System.gc.
      if (gameState == 25) {
        transitionDone = true;
      }
      // Stays -1 unless case 1 pops an entry; show() receives it as the cursor to restore.
      int cursor = -1;
      switch (gameState)
      {
      // Leaving options saves a fixed 512-byte record to slot 0: writeBoolean writes one byte for
      // fxPending, so 511 zero bytes follow.
      case 19: 
        try
        {
          ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
          DataOutputStream data;
          (data = new DataOutputStream(stream)).writeBoolean(fxPending);
          for (int padding = 512 - stream.size(); padding-- > 0;) {
            stream.write(0);
          }
          stream.close();
          writeSaveSlot(0, stream.toByteArray());
          stream.close();
          data.close();
        }
        catch (IOException ioException)
        {
          throw new RuntimeException(ioException.toString());
        }
        break;
      // Leaving a dialog resets routing to success 0 and fail 1, so a caller that sets only
      // successCount (as state 30 does) still pops back to itself on refusal.
      case 26: 
        commandArgs[0] = null;
        successCount = 0;
        failCount = 1;
        break;
      default: 
        break;
      }
      int flags = 0;
      switch (nextState)
      {
      // Example: the entry 0x00020012 gives state 0x12 (18) with cursor 2. cursorFrame must be
      // above zero here.
      case 1: 
        // a stack entry holds the state in the low and the cursor in the high 16 bits
        int entry;
        nextState = (entry = sparseIds[--cursorFrame]) & 0xFFFF;
        cursor = entry >>> 16;
        break;
      // Opens a yes/no dialog whose answer leads to 7 or 8; update2 stores the answer in
      // audioActive and moves both on to 9.
      case 6: 
        successCount = 7;
        failCount = 8;
        commandArgs[0] = readResourceString(570360084);
        nextState = 26;
        break;
      // Each visit shows the next image in the chain; once all are shown the chain is dropped and
      // the machine goes to 17.
      case 14: 
        if (pointerX2 < screenChain.length)
        {
          previousScreen = screenChain[pointerX2];
          pointerX2++;
          break;
        }
        screenChain = null;
        pointerX2 = 0;
        previousScreen = null;
        nextState = 17;
        break;
      // Wipes save slot 1 and progress, then returns to the caller through the stack.
      case 20: 
        deleteSaveSlot(1);
        resetState();
        nextState = 1;
        break;
      // When currentTitle is "1", asks for confirmation first: yes leads to 32, which copies
      // savedUrl into pendingLaunchTarget, and no pops back. Any other title shows text state 31.
      case 30: 
        if ("1".equals(currentTitle))
        {
          savedUrl = pageTitle;
          commandArgs[0] = readResourceString(570361536);
          successCount = 32;
          nextState = 26;
          break;
        }
        nextState = 31;
        break;
      default: 
        break;
      }
      int handled = 0;
      int demoState;
      // With enabledFlags[2] set, the demo hook may replace the target. Any non-zero result other
      // than 26 skips the setup below, while 26 still goes through the dialog setup.
      if ((enabledFlags[2]) && ((demoState = showMessage(nextState)) != 0))
      {
        nextState = demoState;
        handled = demoState == 26 ? 0 : 1;
      }
      if (handled == 0) {
        if (nextState >= 300)
        {
          // Entering a scene empties the return stack, so back cannot return to menus from here.
          cursorFrame = 0;
          int scene = nextState;
          textsLoaded = false;
          sceneState = scene;
          switch (scene)
          {
          case 300: 
            currentLevel = levelIds[textCount];
            menuChanged = false;
            break;
          case 301: 
            currentLevel = levelTargets[textCount];
            advanceScript();
            phase = -1;
            reset();
            resetFlags();
            activateListener("FamilyGuy2Game");
            setSoftKeys(8);
            break;
          case 302: 
            reset();
            break;
          case 304: 
            showText(getString(570360086), font);
            setSoftKeys(3);
            break;
          case 305: 
            hasSave = false;
            textOffset = 0;
            showMainMenu();
            FAMGUY2.startWorker(4, null);
            setSoftKeys(0);
            break;
          case 306: 
          case 309: 
            advanceScript();
            reset();
            setSoftKeys(16);
            break;
          case 307: 
          case 308: 
            hasSave = false;
            textOffset = 1;
            // Reads the second entry of the pair for currentLevel; for example, level 3 reads
            // portalPairs[7].
            scrollX = portalPairs[((currentLevel << 1) + 1)];
            showMainMenu();
            FAMGUY2.startWorker(4, null);
            setSoftKeys(0);
            break;
          case 310: 
            gameOver = true;
            actionCode = -1;
            setSoftKeys(0);
            break;
          case 311: 
            changeScreen(302);
            break;
          default: 
            break;
          }
        }
        else if (nextState >= 200)
        {
          pendingState = nextState;
          reset();
          switch (pendingState)
          {
          case 200: 
            changeScreen(201);
            break;
          case 201: 
            spawnCount = 0;
            scoreMenu.setSegment(0);
            setMenuState(0);
            // Builds status text from the progress count and level length, for example "4/10".
            statusText = (counts[tileStartX] + "/" + levelLengths[tileStartX]);
            detailText = formatMessage(getString(570360085), new String[] { String.valueOf(levelMoves[tileStartX]) });
            break;
          default: 
            break;
          }
        }
        else
        {
          switch (nextState)
          {
          case 4: 
            show(entryTypes, null, font, cursor);
            flags = 1;
            break;
          case 9: 
            reset();
            // Intro setup: two renderers derived from parentScreen (arguments 60 and 79) plus
            // the original itself form the chain.
            int height = parentScreen.getHeight2();
            screenChain = new Display2[3];
            screenChain[0] = new Display2(parentScreen, 60, height);
            screenChain[1] = new Display2(parentScreen, 79, height);
            screenChain[2] = parentScreen;
            pageHeight = 0;
            // Half of screenWidth plus the image width; for example, 240 and 100 give 170. State 9
            // slides bigStep from screenWidth down to screenWidth - 170 = 70, which is lineCount.
            cursorHeight2 = (screenWidth + parentScreen.getWidth2() >> 1);
            // Half the free vertical space; for example, screenHeight 320 and height 100 give 110,
            // the bounce height in state 9.
            pageWidth = ((screenHeight - height) / 2);
            lineCount = ((screenWidth - parentScreen.getWidth2()) / 2);
            blinkTimer = pageWidth;
            playSound(184549632, false);
            break;
          case 10: 
            pageHeight = 0;
            bigStep = lineCount;
            menuX = blinkTimer;
            // Timer 1 fires every 250 ms, and state 10 shows the next chain image on each firing.
            startTimer(1, 250);
            positions[1] = 250;
            break;
          case 11: 
            previousScreen = parentScreen;
            startTimer(1, 800);
            break;
          case 12: 
            showTitle(cachedText3, font, false);
            // Starts worker 0; state 12 waits for workerThreads[0] to become null.
            FAMGUY2.startWorker(0, null);
            break;
          case 13: 
            pageHeight = 0;
            reset();
            startTimer(1, 1000);
            stopAll();
            closePlayer(184549632);
            break;
          case 17: 
            // Without a save, the main menu opens at once instead of waiting in state 17.
            if (!menuChanged) {
              changeScreen(18);
            }
            cursorFrame = 0;
            break;
          // The main menu is built from the current flags; update2 matches the chosen text against
          // the same string ids, so both lists must stay in step.
          case 18: 
            Vector entries = new Vector(20);
            if (enabledFlags[2]) {
              entries.addElement(getString(570361547));
            }
            if (hasSelection()) {
              entries.addElement(getString(570361531));
            }
            if (enabledFlags[2]) {
              entries.addElement(getString(570361537));
            } else {
              entries.addElement(getString(570361564));
            }
            if ((enabledFlags[0]) && (!currentTitle.equals("0"))) {
              entries.addElement(getString(570361549));
            }
            entries.addElement(getString(570361541));
            entries.addElement(getString(570361570));
            entries.addElement(getString(570361575));
            entries.addElement(getString(570361540));
            messageLines = vectorToStrings(entries);
            overlayAnimation = screenAnimations[0];
            show(messageLines, null, font, cursor);
            savedUrl = null;
            // flags is passed to setSoftKeys; the value 2 is added below whenever the return stack
            // holds an entry.
            flags = 3;
            cursorFrame = 0;
            break;
          case 19: 
            buildOptionLines();
            show(hintLines, null, font, cursor);
            flags = 4;
            break;
          case 21: 
            // Key names are formatted into the help text in this order.
            menuLabels[0] = getString(570361554);
            menuLabels[1] = getString(570361559);
            menuLabels[2] = getString(570361530);
            menuLabels[3] = getString(570361574);
            menuLabels[4] = getString(570361551);
            showText(formatMessage(getString(570361550), menuLabels), font);
            break;
          case 22: 
            showText(formatMessage(getString(570361557), new String[] { getString(570361542), menuTitle, getString(570361567), getString(570361529), getString(570361560), cheatsEnabled ? new StringBuffer().append("$Name: FAMGUY2_20110224-1327_J $\n\n").append(readResourceString(570361571)).toString() : "" }), font);
            break;
          case 23: 
            cursorFrame = 0;
            cursorPos = 0;
            break;
          case 25: 
            show(titleLines, null, font, cursor);
            flags = 3;
            break;
          case 26: 
            // the message text may carry a second part after '|'
            String message = commandArgs[0];
            String title = message;
            String footer = null;
            if (message != null)
            {
              int split;
              // Example: "Quit?|All progress is lost" gives the title "Quit?" and the footer after
              // the bar; without '|' the footer stays null.
              if ((split = message.indexOf('|')) != -1)
              {
                title = message.substring(0, split);
                footer = message.substring(split + 1);
              }
              commandArgs[1] = title;
              commandArgs[2] = footer;
              String label = commandArgs[1];
              String detail = commandArgs[2];
              // urlLabels holds cachedText2 and then cachedText1, and only cachedText1 counts as yes in
              // update2.
              show(urlLabels, label, font, cursor);
              pendingParam2 = detail;
            }
            flags = 1;
            break;
          case 31: 
            // Turns every '|' into a line break and puts savedUrl in place of "%0s".
            showText(replaceAll(replaceAll(readResourceString(570361569), "|", "\n"), "%0s", savedUrl), font);
            break;
          case 32: 
          case 34: 
            reset();
            cursorFrame = 0;
            break;
          case 35: 
            // Pushes the current state so back returns here; the grid is centred only when a font
            // exists.
            pushState();
            BitmapFont gridSource;
            if ((gridSource = font) != null)
            {
              areaX = (screenWidth - areaWidth >> 1);
              areaY = (screenHeight - areaHeight >> 1);
              bannerFont = gridSource;
              tileDirty = true;
            }
            setSoftKeys(2);
            break;
          default: 
            break;
          }
          if (cursorFrame > 0) {
            flags |= 2;
          }
          setSoftKeys(flags);
          active3 = true;
        }
      }
    } while (nextState == 1);
    // Stored only once no further pop is pending.
    gameState = nextState;
  }
  
  /**
   * Per-frame update. Steps run in this order: menu transition, general update, an early return
   * while a transition is busy, timer clamp, key reading, state logic that picks next, override by
   * a pending menu result, then the switch. delta is in milliseconds.
   */
  private static void update2(int delta)
  {
    if (isMenuActive()) {
      updateMenuState(delta);
    }
    update(delta);
    if ((isMenuBusy()) && (getPendingResult() == 0)) {
      return;
    }
    elapsed += delta;
    // elapsed grows with delta but never passes itemWidth.
    if (elapsed >= itemWidth) {
      elapsed = itemWidth;
    }
    // Skip and select share key mask 16, so a single press both skips the intro and confirms a
    // menu choice.
    boolean skipPressed = (isKeyPressed(16)) || (backKeyHeld);
    boolean backPressed = (isKeyPressed(8388608)) || (isKeyPressed(2097152));
    boolean selectPressed = (isKeyPressed(16)) || (isKeyPressed(4194304));
    // Set by dialogs and menu choices; audio stops on the first frame back in the main menu.
    if ((gameState == 18) && (menuVisible))
    {
      stopAll();
      menuVisible = false;
    }
    int next = 0;
    if ((gameState == 25) || (gameState == 35))
    {
      // Sequence matching: a correct key advances frameIndex and wraps to 0 after the last mask. A
      // wrong key restarts the match, or makes it 1 if that key is the sequence's first mask.
      if ((cheatsEnabled) && (hintCount != 0)) {
        if (isKeyPressed(frameTable[frameIndex]))
        {
          if (++frameIndex >= frameTable.length) {
            frameIndex = 0;
          }
        }
        else
        {
          if (isKeyPressed(frameTable[0])) {
            frameIndex = 1;
          } else {
            frameIndex = 0;
          }
        }
      }
      if (backPressed) {
        next = 301;
      }
    }
    // The menu position is reset each frame, and intro states 9 and 10 overwrite it.
    bigStep = lineCount;
    menuX = blinkTimer;
    int demoState = 0;
    if (enabledFlags[2]) {
      demoState = updateDemoState(delta);
    }
    // Priority order: demo result, then scene update, then the 200 range, then menu handling.
    if (demoState != 0) {
      next = demoState;
    } else if (gameState >= 300) {
      // In scene 301 one life is removed per 50 ms; cursorStep keeps the remainder. For example,
      // delta 70 removes one life and leaves 20. At most one is removed per frame.
      if ((livesLeft > 0) && (gameState == 301) && ((cursorStep += delta) > 50))
      {
        cursorStep -= 50;
        livesLeft -= 1;
      }
      next = updateScene(delta);
    } else if (gameState >= 200) {
      next = updateScreen(delta);
    } else {
      if (backPressed) {
        // With callers on the stack, back pops with 1; from the main menu it opens a quit dialog
        // and pushes 18 so that refusal returns there.
        if (cursorFrame > 0)
        {
          if (soundQueued) {
            soundQueued = false;
          }
          next = 1;
        }
        else if (gameState == 18)
        {
          commandArgs[0] = getString(570361535);
          if (enabledFlags[2])
          {
            pendingMessage = baseUrl;
            soundQueued = true;
            successCount = 28;
            next = 26;
          }
          else
          {
            commandArgs[0] = getString(570361535);
            successCount = 34;
            next = 26;
          }
          pushState();
        }
        else if ((enabledFlags[2]) && (backPressed) && ((gameState == 28) || (gameState == 29)))
        {
          menuVisible = true;
          next = 18;
        }
      }
      if (selectPressed)
      {
        // A choice only counts when menuCursor equals lastCursor.
        int cursor = menuCursor;
        int last = lastCursor;
        // With no option list the choice is "", which matches no label.
        String choice = currentOptions != null ? currentOptions[menuCursor] : "";
        if (last == cursor) {
          switch (gameState)
          {
          case 18: 
            if (choice.equals(getString(570361531)))
            {
              textCount = defaultPick;
              next = 23;
            }
            else if ((choice.equals(getString(570361564))) || (choice.equals(getString(570361537))))
            {
              // Demo path: goes to 29 with nextUrl set to homeUrl when itemSpacing > 0, activeSlot
              // <= 0 and not locked, and to 27 otherwise. Without the demo flag the 201 scene path
              // starts.
              if (enabledFlags[2])
              {
                int canReturn;
                if ((itemSpacing > 0) && (activeSlot <= 0) && (!locked))
                {
                  nextUrl = homeUrl;
                  canReturn = 1;
                }
                else
                {
                  canReturn = 0;
                }
                if (canReturn != 0)
                {
                  nextUrl = homeUrl;
                  next = 29;
                }
                else
                {
                  next = 27;
                }
              }
              else
              {
                next = 201;
              }
            }
            else if (choice.equals(getString(570361541)))
            {
              next = 19;
              titleEnabled = true;
            }
            else if (choice.equals(getString(570361570)))
            {
              next = 21;
            }
            else if (choice.equals(getString(570361575)))
            {
              next = 22;
            }
            else if (choice.equals(readResourceString(570361549)))
            {
              next = 30;
            }
            else if ((enabledFlags[2]) && (choice.equals(getString(570361547))))
            {
              pendingMessage = baseUrl;
              next = 28;
            }
            else
            {
              commandArgs[0] = getString(570361535);
              if (enabledFlags[2])
              {
                pendingMessage = baseUrl;
                soundQueued = true;
                successCount = 28;
                next = 26;
              }
              else
              {
                successCount = 34;
                next = 26;
              }
            }
            break;
          case 19: 
            // Reset asks for confirmation first, and yes leads to 20, which wipes the save. The
            // music choices switch sound, then the list is rebuilt and reloaded at the same
            // cursor.
            if (choice.equals(getString(570361533)))
            {
              commandArgs[0] = getString(570361527);
              successCount = 20;
              next = 26;
              break;
            }
            if (choice.startsWith(getString(570361573)))
            {
              setMusicEnabled(false);
              menuVisible = true;
            }
            if (choice.startsWith(getString(570361568))) {
              setMusicEnabled(true);
            }
            buildOptionLines();
            currentOptions = hintLines;
            select(cursor, false);
            break;
          case 25: 
            if (choice.equals(getString(570361544)))
            {
              commandArgs[0] = getString(570361566);
              successCount = 310;
              next = 26;
            }
            else if (choice.equals(getString(570361570)))
            {
              next = 21;
            }
            else if (choice.equals(getString(570361541)))
            {
              next = 19;
              titleEnabled = false;
            }
            else if (choice.equals(getString(570361532)))
            {
              commandArgs[0] = getString(570361548);
              if (enabledFlags[2])
              {
                pendingMessage = baseUrl;
                soundQueued = false;
                successCount = 28;
              }
              else
              {
                successCount = 17;
              }
              next = 26;
            }
            else
            {
              // Any unmatched pause choice resumes scene 301.
              next = 301;
            }
            releaseKey(-1);
            break;
          default: 
            break;
          }
        }
        // Every real move pushes the current state so back or a refused dialog can return; 0
        // (stay) and 1 (pop) do not push.
        if ((next != 0) && (next != 1)) {
          pushState();
        }
        // Runs whether or not the cursor check above passed.
        switch (gameState)
        {
        case 4: 
          findEntryByName(entryNames[cursor]);
          next = 5;
          break;
        case 26: 
          if ((soundQueued) && (!choice.equals(cachedText1))) {
            soundQueued = false;
          }
          // Choosing cachedText1 takes successCount; a success that leads to 17, 18 or 28 also frees
          // cached scenes if transitionDone was set when leaving pause.
          next = choice.equals(cachedText1) ? successCount : failCount;
          if (((optionMatched = choice.equals(cachedText1))) && ((successCount == 18) || (successCount == 17) || (successCount == 28)))
          {
            if (transitionDone)
            {
              transitionDone = false;
              releaseAssets();
              sceneScreens = null;
              unloadLevel();
              System.gc();
            }
            menuVisible = true;
          }
          break;
        default: 
          break;
        }
      }
      switch (gameState)
      {
      // Moves straight to 3 without processState, so loading starts next frame.
      case 2: 
        gameState = 3;
        font = new BitmapFont(-65536L);
        break;
      case 3: 
        loadResourceIndex();
        loadSettings(false);
        resizeBuffer(gameCanvas.getWidth(), gameCanvas.getHeight());
        loadSaveFlag();
        loadSaveData();
        initScreens();
        font = backLayer = new BitmapFont(2452774060041044228L);
        // Goes straight to resource loading when an entry is already selected; otherwise entry
        // list 4 is shown.
        next = entryIndex != -1 ? 5 : 4;
        break;
      case 5: 
        loadResources();
        if (enabledFlags[2])
        {
          loadDemoSettings();
          if (hasSaveSlot(2)) {
            // The first byte of slot 2 is read as a signed Java byte, so stored values above 127
            // come back negative.
            activeSlot = readSaveSlot(2)[0];
          } else {
            activeSlot = itemSpacing;
          }
        }
        next = 6;
        break;
      case 7: 
      case 8: 
        // The dialog answer from state 6 becomes audioActive.
        if ((audioActive = optionMatched) && (fxPending)) {
          fxPending = false;
        }
        next = 9;
        break;
      case 9: 
        // Each frame adds at most 200 ms, so one long stall cannot skip the slide.
        pageHeight += Math.min(delta, 200);
        if (skipPressed) {
          next = 12;
        } else if (pageHeight > 1500) {
          next = 10;
        } else {
          // swing runs from -250 to 249 every 500 ms, so swing² / 62500 is a fraction from 0 to 1
          // of pageWidth. For example, pageHeight 125 gives swing -125 and a quarter of
          // pageWidth.
          int swing = pageHeight % 500 - 250;
          menuX = (pageWidth * (swing * swing) / 62500);
          bigStep = screenWidth - cursorHeight2 + cursorHeight2 * (1500 - pageHeight) / 1500;
          previousScreen = screenChain[0];
        }
        break;
      case 10: 
        if (skipPressed)
        {
          next = 12;
        }
        else
        {
          // Each firing of timer 1 shows the next chain image; after the last one, state 11 holds
          // it.
          if (updateTimer(1, delta)) {
            pageHeight += 1;
          }
          if (pageHeight < screenChain.length) {
            previousScreen = screenChain[pageHeight];
          } else {
            next = 11;
          }
        }
        break;
      case 11: 
        if ((skipPressed) || (updateTimer(1, delta))) {
          next = 12;
        }
        break;
      case 12: 
        if (workerThreads[0] == null) {
          next = 13;
        }
        break;
      case 13: 
        if ((skipPressed) || (updateTimer(1, delta)))
        {
          parentScreen = null;
          next = 14;
        }
        else
        {
          pageHeight += delta;
        }
        break;
      case 14: 
      case 15: 
        // The first frame arms a 3 s timer; when it runs out or skip is pressed, re-entering the
        // same state makes processState show the next chain image.
        if (!unlockedLevels[0])
        {
          startTimer(0, 3000);
          break;
        }
        if ((updateTimer(0, delta)) || (skipPressed)) {
          next = gameState;
        }
        break;
      case 17: 
        // Waits until a save exists, then jumps to menuSelection.
        if (menuChanged)
        {
          next = menuSelection;
          reset();
        }
        break;
      case 23: 
        releaseAssets();
        stopAll();
        next = 300;
        break;
      case 25: 
        // Only with cheats on: a key or animation timer turns on debugMode, and a touch in the
        // top-left 20×20 corner opens grid state 35.
        if ((cheatsEnabled) && ((isKeyPressed(1048576)) || (isTouchButton(2)))) {
          debugMode = true;
        }
        if ((cheatsEnabled) && (pauseOnBlur) && (isInside(pointerX, pointerY2, 0, 0, 20, 20))) {
          next = 35;
        }
        break;
      case 32: 
        pendingLaunchTarget = savedUrl;
        next = 34;
        break;
      default: 
        break;
      }
    }
    if (getPendingResult() != 0)
    {
      // A result from the menu layer replaces next, and the menus are reset.
      next = getPendingResult();
      resetMenus();
    }
    if (next != 0)
    {
      // While a menu transition runs, the switch is stored with setPendingScene instead of being
      // applied now.
      if (isMenuActive())
      {
        setPendingScene(next);
        return;
      }
      processState(next);
    }
  }
  
  /**
   * cursorFrame must be below sparseIds.length. Example: state 25 with cursor 3 packs to 0x30019;
   * a negative cursor or one above 0xFFFF cannot be unpacked by the >>> 16 in the pop.
   */
  private static void pushState()
  {
    // the state in the low and the menu cursor in the high 16 bits
    sparseIds[(cursorFrame++)] = (gameState | menuCursor << 16);
  }
  
  /**
   * Changes audioActive and fxPending from their values before the call, then returns after
   * starting playback, stopping all sound or playing sound 184549633, whichever branch applies.
   */
  private static void setMusicEnabled(boolean enable)
  {
    boolean wasAudio = audioActive;
    boolean wasFx = fxPending;
    audioActive = ((!enable) && (!wasAudio) || (false & enable & wasAudio));
    fxPending = ((enable) && (!wasFx) || (false & wasFx));
    if ((enable) && (!wasFx))
    {
      playSynced(800);
      return;
    }
    if (!enable)
    {
      if (wasAudio)
      {
        stopAll();
        return;
      }
      playSound(184549633, false);
    }
  }
  
  private static void loadResources()
  {
    // Builds the intro renderer and prepares both sound players, which states 9 and 13 later play
    // and close by the same ids.
    parentScreen = new Display2(loadResourceBytes(33556176));
    preparePlayer(184549632);
    preparePlayer(184549633);
    cachedText3 = readResourceString(570360078);
    cachedText1 = readResourceString(570360079);
    cachedText2 = readResourceString(570360080);
    // The order matters: cachedText1, the yes answer, is the second dialog choice.
    urlLabels = new String[] { cachedText2, cachedText1 };
    shortcutChars = readResourceString(570360081).toCharArray();
    keyChars = readResourceString(570360082).toCharArray();
    labelChars = readResourceString(570360083).toCharArray();
    // font and backLayer share one instance.
    font = backLayer = new BitmapFont(2452774060041044228L);
    bgLayer = new BitmapFont(2452774068630978822L);
    fgLayer = new BitmapFont(2452774077220913416L);
    hudLayer = new BitmapFont(2452774085810848010L);
  }
  
  /**
   * Looks in the cache under the id's low 15 bits, so ids 0x8005 and 0x0005 share key 5. On a miss
   * it returns readResourceString(id) without storing the result.
   */
  private static String getString(int id)
  {
    Integer key = new Integer(id & 0x7FFF);
    Object cached;
    if ((cached = stringCache.get(key)) != null) {
      return (String)cached;
    }
    return readResourceString(id);
  }

/*
 * Static state and handlers for touch input and for a byte-coded sprite script. Each private
 * handler decodes its operands from a byte array through the SpriteObject read helpers: the first
 * read starts at pos, and later reads pass -1 to continue in sequence. It then applies the result
 * to the sprite's data array, to its flag words, or to globals in SpriteManager and in this class.
 * Conditional handlers skip script code by adding an offset to SpriteManager.rangeStart. Nested
 * conditions share conditionStack, indexed by scopeDepth, so a scope opened by a negative offset
 * must later be popped. Positions and velocities are fixed point with 8 fraction bits, and touch
 * callbacks turn pointer positions into pressKeys and releaseKeys masks.
 */
    /**
     * Records a press. After the start-up frames it re-enables drag handling by clearing
     * keyActionFired, then stores the point and sets pressHandled and dragPending; it presses no
     * keys itself.
     */
    public static final void pointerPressed(final int x, final int y) {
        if (Display2.sceneState >= 301) {
            Display2.keyActionFired = false;
        }
        Display2.pendingTouchX = x;
        Display2.pendingTouchY = y;
        Display2.pressHandled = true;
        Display2.dragPending = true;
    }
    
    /**
     * Releases every movement mask that pointerDragged can press. If boundaryHit is set and the
     * release lies above the vertical midpoint, it also presses one extra mask. Example with
     * screenHeight 320: a release at y 100 is below 160, so the extra mask is pressed.
     */
    public static final void pointerReleased(final int x, final int y) {
        if (Display2.sceneState >= 301) {
            // Failures in key handling are logged and swallowed so the position below is still
            // stored.
            try {
                releaseKeys(65600);
                releaseKeys(16416);
                releaseKeys(262400);
                releaseKeys(16810000);
                if (Display2.boundaryHit && y < Display2.screenHeight >> 1) {
                    pressKeys(16777232);
                    Display2.releaseHandled = true;
                }
            }
            catch (Exception e) {
                System.out.println("TouchManager -> pointerReleased");
            }
        }
        // Stored on every release, even before frame 301 and after a caught exception.
        Display2.pendingTouchX = x;
        Display2.pendingTouchY = y;
        Display2.pressHandled = false;
        Display2.releaseHandled = true;
    }
    
    /**
     * Turns a drag into key presses. Inside either hitBox zone it behaves as a release. Otherwise
     * the top quarter of the screen presses one mask and anything lower releases it, and the left
     * and right halves press their own masks.
     */
    public static final void pointerDragged(final int x, final int y) {
        if (Display2.keyActionFired) {
            return;
        }
        if (Display2.sceneState >= 301) {
            // Bounds are strict on all sides, so a point exactly on a zone edge falls through to
            // the movement branch.
            if (x > Display2.hitBox[0] && x < Display2.hitBox[0] + Display2.hitBox[4] && y > Display2.hitBox[1] && y < Display2.hitBox[1] + Display2.hitBox[4]) {
                pointerReleased(x, y);
            }
            else if (x > Display2.hitBox[2] && x < Display2.hitBox[2] + Display2.hitBox[4] && y > Display2.hitBox[3] && y < Display2.hitBox[3] + Display2.hitBox[4]) {
                pointerReleased(x, y);
            }
            else {
                try {
                    // Example with screenHeight 320: y below 80 presses, y above 80 releases, and
                    // y exactly 80 leaves that key unchanged.
                    if (y < Display2.screenHeight >> 2) {
                        pressKeys(262400);
                    }
                    else if (y > Display2.screenHeight >> 2) {
                        releaseKeys(262400);
                    }
                    // A point exactly on the vertical centre line presses neither side. Side
                    // presses are never released here, only in pointerReleased.
                    if (x < Display2.screenWidth >> 1) {
                        pressKeys(65600);
                    }
                    if (x > Display2.screenWidth >> 1) {
                        pressKeys(16416);
                    }
                }
                catch (Exception e) {
                    System.out.println("TouchManager -> pointerDragged");
                }
            }
        }
        Display2.pendingTouchX = x;
        Display2.pendingTouchY = y;
    }
    
    /**
     * Adds the entry only when the key is new, so an existing mapping is never replaced. Returns
     * true when it added.
     */
    private static boolean registerListener(final Object eventKey, final Object[] handlerEntry) {
        boolean b;
        if (b = !Display2.handlerMap.containsKey(eventKey)) {
            Display2.handlerMap.put(eventKey, handlerEntry);
        }
        return b;
    }
    
    /**
     * Appends the mapped entry unless it is already active, so repeated activation keeps one copy.
     * Unknown keys do nothing.
     */
    private static void activateListener(final Object eventKey) {
        Object value;
        if ((value = Display2.handlerMap.get(eventKey)) != null && !Display2.activeHandlers.contains(value)) {
            Display2.activeHandlers.addElement(value);
        }
    }
    
    /**
     * Removes the mapped entry from activeHandlers. Unknown or inactive keys leave the list
     * unchanged.
     */
    private static void deactivateListener(final Object eventKey) {
        Object value;
        if ((value = Display2.handlerMap.get(eventKey)) != null) {
            Display2.activeHandlers.removeElement(value);
        }
    }
    
    private static void resetFlags() {
        Display2.pauseOnBlur = false;
        Display2.backKeyHeld = false;
        Display2.clearedC = false;
    }
    
    /**
     * Sets or clears bits in one of five mask slots, data[58] to data[62], chosen by the group
     * operand. A non-negative bit operand ORs that bit into the slot, while a negative one zeroes
     * the whole slot. Groups 0 to 2 share stateFlags bit 0x10000, which is cleared only when all
     * three of their slots are zero. Groups 3 and 4 each own a bit, and group 3 also resets
     * data[63] to -1. Example: bit 3 in group 1 ORs 8 into data[59] and sets 0x10000.
     */
    private static void setKeyBit(final SpriteObject sprite, final byte[] script, final int pos) {
        final int bit = sprite.readByteOperand(script, pos, true);
        int group;
        // Groups 5 and above are ignored without changing anything.
        if ((group = sprite.readByteOperand(script, -1, false)) < 5) {
            if (bit >= 0) {
                final short[] masks = sprite.data;
                final int slot = group + 58;
                masks[slot] |= (short)(1 << bit);
                if (group == 0 || group == 1 || group == 2) {
                    sprite.stateFlags |= 0x10000;
                }
                else if (group == 3) {
                    sprite.stateFlags |= 0x20000;
                    sprite.data[63] = -1;
                }
                else if (group == 4) {
                    sprite.stateFlags |= 0x40000;
                }
            }
            else {
                sprite.data[group + 58] = 0;
                if (group == 0 || group == 1 || group == 2) {
                    if (sprite.data[58] == 0 && sprite.data[59] == 0 && sprite.data[60] == 0) {
                        sprite.stateFlags &= 0xFFFEFFFF;
                    }
                }
                else if (group == 3) {
                    sprite.stateFlags &= 0xFFFDFFFF;
                    sprite.data[63] = -1;
                }
                else if (group == 4) {
                    sprite.stateFlags &= 0xFFFBFFFF;
                }
            }
        }
    }
    
    /**
     * Any nonzero operand sets moveFlags bit 0x1000, and zero clears it.
     */
    private static void setLockFlag(final SpriteObject sprite, final byte[] script, final int pos) {
        if (sprite.readByteOperand(script, pos, false) != 0) {
            sprite.moveFlags |= 0x1000;
        }
        else {
            sprite.moveFlags &= 0xFFFFEFFF;
        }
    }
    
    /**
     * Places this sprite at the target's position plus a pixel offset converted to fixed point. A
     * negative target index or a failed linkPair leaves it in place. Example: shiftX 4 adds 1024
     * to the target's x.
     */
    private static void snapToSprite(final int spriteIndex, final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int targetIndex = spriteObject.readByteOperand(array, pos, true);
        final int shiftX = spriteObject.readShortOperand(array, -1, true);
        final int shiftY = spriteObject.readShortOperand(array, -1, true);
        if (targetIndex >= 0 && linkPair(spriteIndex, targetIndex, 0)) {
            final SpriteObject target = SpriteManager.sprites[targetIndex];
            spriteObject.setX(target.getX() + (shiftX << 8));
            spriteObject.setY(target.getY() + (shiftY << 8));
        }
    }
    
    /**
     * Moves this sprite to an anchor on the target. The slot's endFrame and offsetX are used as x
     * and y pixel offsets from the target, and they apply only when the slot's startFrame matches
     * the target's current tile. The requested shift is also kept in data[72] and data[73].
     */
    private static void moveRelativeToAnchor(final int spriteIndex, final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int targetIndex = spriteObject.readByteOperand(array, pos, false);
        final int entryIndex = spriteObject.readByteOperand(array, -1, false);
        final int shiftX = spriteObject.readShortOperand(array, -1, true);
        final int shiftY = spriteObject.readShortOperand(array, -1, true);
        if (linkPair(spriteIndex, targetIndex, entryIndex)) {
            final SpriteObject target = SpriteManager.sprites[targetIndex];
            final Slot entry = target.context.findEntry(entryIndex);
            if (entry != null && entry.startFrame >= 0 && entry.startFrame == target.context.getCurrentTile()) {
                final int anchorX = (target.getX() >> 8) + entry.endFrame;
                final int anchorY = (target.getY() >> 8) + entry.offsetX;
                spriteObject.data[72] = (short)shiftX;
                spriteObject.data[73] = (short)shiftY;
                // Precedence makes this (anchorX + shiftX) << 8, converting the pixel sum to fixed
                // point. Example: target x 25600 (100 px), endFrame 6 and shiftX 2 give 108 px,
                // stored as 27648.
                spriteObject.setX(anchorX + shiftX << 8);
                spriteObject.setY(anchorY + shiftY << 8);
            }
        }
    }
    
    private static void enableScripts() {
        Display2.centered = true;
    }
    
    /**
     * Limits the getMaxX value to the range from -spanX to spanX. Example: spanX 3 and maxX -7
     * give -3.
     */
    private static void clampPosition(final SpriteObject spriteObject) {
        final int spanX = spriteObject.getSpanX();
        final int maxX = spriteObject.getMaxX();
        if (maxX < -spanX) {
            spriteObject.setMaxX(-spanX);
        }
        else if (maxX > spanX) {
            spriteObject.setMaxX(spanX);
        }
    }
    
    /**
     * Records the pair data[66], data[67] for the current index once. A linear scan over the
     * keyMask triples stops at an exact match; otherwise the triple is appended. writeSaveData
     * runs in both cases.
     */
    private static void addPoint(final SpriteObject spriteObject) {
        final short pointA = spriteObject.data[66];
        final short pointB = spriteObject.data[67];
        final short level = (short)Display2.currentIndex;
        int i = 0;
        while (true) {
            if (i >= Display2.keyMask) {
                // not recorded yet: append a new entry
                Display2.aimX[Display2.keyMask] = level;
                Display2.aimY[Display2.keyMask] = pointA;
                Display2.triggerData[Display2.keyMask] = pointB;
                ++Display2.keyMask;
                break;
            }
            if (Display2.aimX[i] == level && Display2.aimY[i] == pointA && Display2.triggerData[i] == pointB) {
                break;
            }
            ++i;
        }
        writeSaveData();
    }
    
    /**
     * Jumps by the operand only when the current scope's test already passed, so an else block is
     * skipped after a taken branch. The operand is not read otherwise.
     */
    private static void conditionalOffset(final SpriteObject spriteObject, final byte[] array, final int pos) {
        if (Display2.conditionStack[Display2.scopeDepth]) {
            SpriteManager.rangeStart += spriteObject.readByteOperand(array, pos, true);
        }
    }
    
    /**
     * Jumps when groupIndex is below groupStart, that is, when an earlier countedSkip block
     * already covered the drawn value.
     */
    private static void skipIfBeforeCount(final SpriteObject spriteObject, final byte[] array, final int pos) {
        if (Display2.groupIndex < Display2.groupStart) {
            SpriteManager.rangeStart += spriteObject.readByteOperand(array, pos, true);
        }
    }
    
    private static void setMenuButtonEnabled(final SpriteObject spriteObject, final byte[] array, final int pos) {
        Display2.menuSprites[4].setEnabled(spriteObject.readByteOperand(array, pos, false) != 0);
    }
    
    /**
     * Leaves one condition scope. Each pop must match a push made by a negative offset in a jump
     * handler.
     */
    private static void popScopeOne() {
        --Display2.scopeDepth;
    }
    
    private static void popScopeTwo() {
        --Display2.scopeDepth;
    }
    
    private static void popScopeThree() {
        --Display2.scopeDepth;
    }
    
    /**
     * Passes the first operand unsigned and the second signed to initLayout, with 0 as the third
     * argument.
     */
    private static void branchOnValue(final SpriteObject spriteObject, final byte[] array, final int pos) {
        initLayout(spriteObject.readByteOperand(array, pos, false), spriteObject.readByteOperand(array, -1, true), 0);
    }
    
    private static void markHidden(final SpriteObject spriteObject) {
        spriteObject.moveFlags |= 0x8000;
    }
    
    /**
     * The raw byte at pos picks the destination. Non-negative values index the sprite's data, and
     * a negative value n maps to SpriteManager.flags[-n-1], so -1 is flags[0]. The value is
     * truncated to short.
     */
    private static void storeByteValue(final int value, final SpriteObject spriteObject, final byte[] array, final int pos) {
        byte slot;
        if ((slot = array[pos]) >= 0) {
            spriteObject.data[slot] = (short)value;
        }
        else {
            SpriteManager.flags[-slot - 1] = (short)value;
        }
    }
    
    /**
     * Test in an if/else-if chain. A negative offset opens a new scope with its flag false. If no
     * earlier test at this level passed, it reads a value, an operator and a signed operand and
     * records the result. The jump by offset is taken when the test fails or an earlier one
     * already passed. Example: operator 2 with value 5 and operand 3 passes, so execution falls
     * through.
     */
    private static void compareJump(final SpriteObject spriteObject, final byte[] array, final int pos) {
        int skip = 1;
        int offset;
        // a negative offset opens a new condition scope
        if ((offset = spriteObject.readByteOperand(array, pos, true)) < 0) {
            offset = -offset;
            Display2.conditionStack[++Display2.scopeDepth] = false;
        }
        if (!(Display2.conditionStack[Display2.scopeDepth])) {
            // The value byte is read directly at readPos and advanced past, then readValue
            // resolves it to a number.
            final int value = spriteObject.readValue(array[SpriteObject.readPos++]);
            final int operator = spriteObject.readByteOperand(array, -1, false);
            final int operand = spriteObject.readShortOperand(array, -1, true);
            boolean b = false;
            // Operators 6 and 7 compare the low 16 bits as unsigned. Any operator above 7 leaves b
            // false, so the test fails and jumps.
            switch (operator) {
                case 0: {
                    b = (value == operand);
                    break;
                }
                case 1: {
                    b = (value != operand);
                    break;
                }
                case 2: {
                    b = (value > operand);
                    break;
                }
                case 3: {
                    b = (value < operand);
                    break;
                }
                case 4: {
                    b = (value >= operand);
                    break;
                }
                case 5: {
                    b = (value <= operand);
                    break;
                }
                case 6: {
                    b = ((value & 0xFFFF) > (operand & 0xFFFF));
                    break;
                }
                case 7: {
                    b = ((value & 0xFFFF) < (operand & 0xFFFF));
                    break;
                }
            }
            skip = (b ? 0 : 1);
            Display2.conditionStack[Display2.scopeDepth] = b;
        }
        if (skip != 0) {
            SpriteManager.rangeStart += offset;
        }
    }
    
    /**
     * Same scope rules as compareJump, but it tests whether the keys selected by a 4-bit button
     * operand are held. Bits 1, 2, 4 and 8 map to masks 64, 256, 32 and 128. Example: buttons 5
     * gives mask 96.
     */
    private static void jumpIfFlagSet(final SpriteObject spriteObject, final byte[] array, final int pos) {
        int skip = 1;
        int offset;
        if ((offset = spriteObject.readByteOperand(array, pos, true)) < 0) {
            offset = -offset;
            Display2.conditionStack[++Display2.scopeDepth] = false;
        }
        if (!Display2.conditionStack[Display2.scopeDepth]) {
            final int buttons = spriteObject.readShortOperand(array, -1, false);
            // map script button bits to key masks
            int keyMask = 0;
            if ((buttons & 0x1) != 0x0) {
                keyMask = 64;
            }
            if ((buttons & 0x2) != 0x0) {
                keyMask |= 0x100;
            }
            if ((buttons & 0x4) != 0x0) {
                keyMask |= 0x20;
            }
            if ((buttons & 0x8) != 0x0) {
                keyMask |= 0x80;
            }
            // With active2 set, the test always fails, so the jump is taken.
            final boolean result = Display2.active2 ? false : isDirectionHeld(keyMask);
            skip = (result ? 0 : 1);
            Display2.conditionStack[Display2.scopeDepth] = result;
        }
        if (skip != 0) {
            SpriteManager.rangeStart += offset;
        }
    }
    
    /**
     * Inverse of jumpIfFlagSet: it passes when the selected keys are not held, and always passes
     * while active2 is set.
     */
    private static void jumpIfFlagClear(final SpriteObject spriteObject, final byte[] array, final int pos) {
        int skip = 1;
        int offset;
        if ((offset = spriteObject.readByteOperand(array, pos, true)) < 0) {
            offset = -offset;
            Display2.conditionStack[++Display2.scopeDepth] = false;
        }
        if (!Display2.conditionStack[Display2.scopeDepth]) {
            final int buttons = spriteObject.readShortOperand(array, -1, false);
            int keyMask = 0;
            if ((buttons & 0x1) != 0x0) {
                keyMask = 64;
            }
            if ((buttons & 0x2) != 0x0) {
                keyMask |= 0x100;
            }
            if ((buttons & 0x4) != 0x0) {
                keyMask |= 0x20;
            }
            if ((buttons & 0x8) != 0x0) {
                keyMask |= 0x80;
            }
            final boolean result = Display2.active2 ? true : (!isDirectionHeld(keyMask));
            skip = (result ? 0 : 1);
            Display2.conditionStack[Display2.scopeDepth] = result;
        }
        if (skip != 0) {
            SpriteManager.rangeStart += offset;
        }
    }
    
    /**
     * Weighted random choice among consecutive blocks. The first block, marked by a negative
     * offset, draws groupIndex from 0 to 127 and resets groupStart. Each block covers count values
     * from groupStart and runs only when groupIndex falls inside that range; otherwise it is
     * jumped over. Example: counts 64 and 64 with groupIndex 70 skip the first block (0 to 63) and
     * run the second (64 to 127).
     */
    private static void countedSkip(final SpriteObject spriteObject, final byte[] array, final int pos) {
        int offset = spriteObject.readByteOperand(array, pos, true);
        final int count = spriteObject.readByteOperand(array, -1, false);
        // a negative offset starts a new random group
        if (offset < 0) {
            offset = -offset;
            Display2.groupIndex = (Display2.random.nextInt() & 0x7F);
            Display2.groupStart = 0;
        }
        if (Display2.groupIndex < Display2.groupStart || Display2.groupIndex >= Display2.groupStart + count) {
            SpriteManager.rangeStart += offset;
        }
        // Advanced whether or not this block ran, so the next block's range follows on directly.
        Display2.groupStart += count;
    }
    
    /**
     * Writes left op right into a slot, using the same slot encoding as storeByteValue. The short
     * cast wraps results outside -32768 to 32767. Operators 3 and 4 use Java integer division,
     * which truncates toward zero, so -7 / 2 gives -3. Unknown operators leave the slot unchanged.
     */
    private static void arithmeticOp(final SpriteObject spriteObject, final byte[] array, final int pos) {
        int slot = array[pos];
        // Reading starts at pos + 1 because pos holds the raw slot byte, which is not read through
        // the helpers.
        final int left = spriteObject.readShortOperand(array, pos + 1, true);
        final int operator = spriteObject.readByteOperand(array, -1, false);
        final int right = spriteObject.readShortOperand(array, -1, true);
        short[] values = spriteObject.data;
        // negative slots address the global flags
        if (slot < 0) {
            slot = -slot - 1;
            values = SpriteManager.flags;
        }
        switch (operator) {
            case 0: {
                values[slot] = (short)(left + right);
                break;
            }
            case 1: {
                values[slot] = (short)(left - right);
                break;
            }
            case 2: {
                values[slot] = (short)(left * right);
                break;
            }
            case 3: {
                values[slot] = (short)(left / right);
                break;
            }
            case 4: {
                values[slot] = (short)(left % right);
                break;
            }
            case 5: {
                values[slot] = (short)(left & right);
                break;
            }
            case 6: {
                values[slot] = (short)(left | right);
                break;
            }
            case 7: {
                values[slot] = (short)(left ^ right);
                break;
            }
            case 8: {
                values[slot] = (short)Math.max(left, right);
                break;
            }
            case 9: {
                values[slot] = (short)Math.min(left, right);
                break;
            }
        }
    }
    
    /**
     * In mode 3, aims this sprite at the target's position plus a pixel offset, setting setMaxX
     * and setMaxY to a vector whose length is about moveSpeed. Other modes change nothing. The
     * last byte is read only to advance past it.
     */
    private static void moveTowardTarget(final SpriteObject sprite, final byte[] data, final int pos) {
        final int targetIndex = sprite.readShortOperand(data, pos, false);
        final int shiftX = sprite.readShortOperand(data, -1, true);
        final int shiftY = sprite.readShortOperand(data, -1, true);
        // The operand is in half pixels: shifting left 8 then right 1 gives fixed point. Example:
        // 6 becomes 768, which is 3 px.
        final int moveSpeed = sprite.readShortOperand(data, -1, true) << 8 >> 1;
        final int mode = sprite.readByteOperand(data, -1, false);
        sprite.readByteOperand(data, -1, false);
        final SpriteObject target = SpriteManager.sprites[targetIndex];
        if (mode == 3) {
            sprite.stateFlags &= 0xFFFFEFFF;
            sprite.stateFlags &= 0xFFFFDFFF;
            final int x = sprite.getX();
            final int deltaX = target.getX() + (shiftX << 8) - x;
            final int y = sprite.getY();
            final int deltaY = target.getY() + (shiftY << 8) - y;
            final int dx = deltaX >> 8;
            final int dy = deltaY >> 8;
            final int lengthSquared = dx * dx + dy * dy;
            int length;
            // A negative sum means the int overflowed, so the length is capped at 65535 instead.
            if (lengthSquared < 0) {
                length = 65535;
            }
            else if (lengthSquared == 0) {
                length = 0;
            }
            else {
                // integer square root by Newton iteration
                final int numerator = lengthSquared << 2;
                int guess = numerator;
                int next;
                while (true) {
                    next = (guess + numerator / guess) / 2;
                    if (guess <= next) {
                        break;
                    }
                    guess = next;
                }
                length = (next >>> 1);
            }
            if (length != 0) {
                // Each component is the delta times the speed in pixels divided by the length.
                // Example with the 3, 4 case and speed 3 px: 9/5 gives 1 and 12/5 gives 2, each
                // shifted back to fixed point.
                sprite.setMaxX(dx * (moveSpeed >> 8) / length << 8);
                sprite.setMaxY(dy * (moveSpeed >> 8) / length << 8);
            }
        }
    }
    
    /**
     * Sets moveFlags 0x40000 and, for each axis, sets a step of the given pixel size pointing from
     * the current position toward getMinX or getMinY. An axis already at that value keeps its
     * previous setting.
     */
    private static void moveTowardCenter(final SpriteObject sprite, final byte[] data, final int pos) {
        final int step = sprite.readShortOperand(data, pos, true);
        sprite.moveFlags |= 0x40000;
        if (sprite.getMinX() < sprite.getX()) {
            sprite.setMaxX(-step << 8);
        }
        else if (sprite.getMinX() > sprite.getX()) {
            sprite.setMaxX(step << 8);
        }
        if (sprite.getMinY() < sprite.getY()) {
            sprite.setMaxY(-step << 8);
        }
        else if (sprite.getMinY() > sprite.getY()) {
            sprite.setMaxY(step << 8);
        }
    }
    
    /**
     * Starts or updates the shared activeCommand at this sprite's pixel position and remembers the
     * sprite in gameStatus, then clears centered and suspends. If an active sprite is set, it
     * marks five flags on that sprite and zeroes its setMaxX value.
     */
    private static void startSpecialAction(final int spriteIndex, final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int keyIndex = spriteObject.readByteOperand(array, pos, false);
        final int animationId = Display2.keyCodes[keyIndex];
        final int segment = spriteObject.readByteOperand(array, -1, true);
        final boolean loop = spriteObject.readByteOperand(array, -1, false) != 0;
        final int x = spriteObject.getX() >> 8;
        final int y = spriteObject.getY() >> 8;
        if (Display2.activeIndex2 != animationId) {
            Display2.gameStatus = spriteIndex;
            Display2.activeIndex2 = animationId;
            Display2.activeCommand = new Animation(animationId);
            Display2.activeCommand.offsetX = x;
            Display2.activeCommand.offsetY = y;
        }
        Display2.activeCommand.setSegment(segment);
        Display2.activeCommand.loop = loop;
        Display2.centered = false;
        setSuspended(true);
        if (Display2.activeIndex >= 0) {
            final SpriteObject focus = SpriteManager.sprites[Display2.activeIndex];
            if (focus != null) {
                focus.markFlag(19);
                focus.markFlag(21);
                focus.markFlag(18);
                focus.markFlag(20);
                focus.markFlag(22);
                focus.setMaxX(0);
            }
        }
    }
    
    /**
     * Reads a tone index and a repeat flag, then skips a third byte. Nothing plays unless
     * audioActive is set and the table entry is nonzero. Any playing sound is stopped before the
     * new one starts, and repeat is passed on as a boolean.
     */
    private static void playTone(final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int toneIndex = spriteObject.readByteOperand(array, pos, false);
        final int repeat = spriteObject.readByteOperand(array, -1, false);
        spriteObject.readByteOperand(array, -1, false);
        if (Display2.flagTable[toneIndex] != 0 && Display2.audioActive) {
            if (Display2.flagTable[toneIndex] == 184549634 && Display2.heldKey < 0) {
                return;
            }
            if (!Display2.debugMode2 && Display2.flagTable[toneIndex] != 184549634 && Display2.flagTable[toneIndex] != 0) {
                return;
            }
            stopAll();
            playSound(Display2.flagTable[toneIndex], repeat != 0);
        }
    }
    
    private static void setVolumeScript(final SpriteObject spriteObject, final byte[] array, final int pos) {
        playSynced(spriteObject.readShortOperand(array, pos, false));
    }
    
    /**
     * Stores a value from 0 to range-1 in a slot encoded as in storeByteValue. Example: range 6
     * yields 0 to 5.
     */
    private static void randomizeValue(final SpriteObject spriteObject, final byte[] array, final int pos) {
        int slot = array[pos];
        final int range = spriteObject.readShortOperand(array, pos + 1, false);
        short[] values = spriteObject.data;
        if (slot < 0) {
            slot = -slot - 1;
            values = SpriteManager.flags;
        }
        values[slot] = (short)(Math.abs(Display2.spawnRandom.nextInt()) % range);
    }
    
    /**
     * Raises counts for currentIndex when cursorHeight beats the stored value. Mode 0 sets phase
     * 0. Any other mode advances the world through updateStatus, advance and resetPointer, sets
     * phase 1 and always saves. Otherwise saving happens only when a new best was stored.
     */
    private static void recordHighScore(final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int mode = spriteObject.readByteOperand(array, pos, false);
        final int height = Display2.cursorHeight;
        final int index = Display2.currentIndex;
        boolean b;
        if (Display2.counts[index] < height) {
            Display2.counts[index] = (short)height;
            b = true;
        }
        else {
            b = false;
        }
        if (mode == 0) {
            Display2.phase = 0;
        }
        else {
            b = true;
            updateStatus(Display2.textCount);
            advance(Display2.textCount);
            resetPointer();
            Display2.phase = 1;
        }
        if (b) {
            writeSaveData();
        }
    }
    
    /**
     * Stores the number of sprites flagged with itemId as the selection for the current index and
     * saves. stopOthersFlagged runs only afterwards, so the count is taken before any sprite is
     * stopped.
     */
    private static void consumeItem(final int itemId) {
        final int countFlagged = SpriteManager.countFlagged(itemId);
        setSelection((short)Display2.currentIndex, (short)countFlagged);
        writeSaveData();
        SpriteManager.stopOthersFlagged(itemId);
    }
    
    /**
     * Clears stateFlags bits 0x1000 and 0x2000 and sets both velocities from half-pixel operands.
     * Example: 4 becomes 512.
     */
    private static void setPositionScript(final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int velocityX = spriteObject.readShortOperand(array, pos, true) << 8 >> 1;
        final int velocityY = spriteObject.readShortOperand(array, -1, true) << 8 >> 1;
        spriteObject.stateFlags &= 0xFFFFEFFF;
        spriteObject.stateFlags &= 0xFFFFDFFF;
        spriteObject.setVelocityX(velocityX);
        spriteObject.setVelocityY(velocityY);
    }
    
    /**
     * Like setPositionScript for the y velocity only, and it clears only bit 0x2000.
     */
    private static void setXScript(final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int velocityY = spriteObject.readShortOperand(array, pos, true) << 8 >> 1;
        spriteObject.stateFlags &= 0xFFFFDFFF;
        spriteObject.setVelocityY(velocityY);
    }
    
    /**
     * Stores left and top as signed values and width and height as unsigned values in data[6] to
     * data[9].
     */
    private static void setBoundingBox(final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int left = spriteObject.readShortOperand(array, pos, true);
        final int top = spriteObject.readShortOperand(array, -1, true);
        final int width = spriteObject.readShortOperand(array, -1, false);
        final int height = spriteObject.readShortOperand(array, -1, false);
        spriteObject.data[6] = (short)left;
        spriteObject.data[7] = (short)top;
        spriteObject.data[8] = (short)width;
        spriteObject.data[9] = (short)height;
    }
    
    /**
     * Passes the camera target and three unsigned operands, the last two as booleans, to
     * SpriteManager.focusOn.
     */
    private static void triggerEvent(final int cameraTarget, final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int eventId = spriteObject.readByteOperand(array, pos, false);
        final boolean firstFlag = spriteObject.readByteOperand(array, -1, false) != 0;
        final boolean secondFlag = spriteObject.readByteOperand(array, -1, false) != 0;
        SpriteManager.focusOn(cameraTarget, eventId, firstFlag, secondFlag);
    }
    
    /**
     * A zero operand leaves its setting unchanged. The range operand scales half the screen width
     * in 128ths. Example: screenWidth 240 and range 64 give 120 * 64 >> 7 = 60.
     */
    private static void adjustSpeed(final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int range = spriteObject.readByteOperand(array, pos, false);
        final int newSpeed = spriteObject.readByteOperand(array, -1, false);
        if (range > 0) {
            SpriteManager.setFocusRange((Display2.screenWidth >> 1) * range >> 7);
        }
        if (newSpeed > 0) {
            Display2.speed = newSpeed;
        }
    }
    
    /**
     * Clears stateFlags bits 0x8000, 0x10000 and 0x20000 and the five mask slots written by
     * setKeyBit. It then stores a non-negative animation in data[57] with bit 0x8000 set; a
     * negative operand leaves data[57] at -1.
     */
    private static void resetAnimation(final SpriteObject spriteObject, final byte[] array, final int pos) {
        spriteObject.stateFlags &= 0xFFFC7FFF;
        spriteObject.data[57] = -1;
        for (int i = 58; i <= 62; ++i) {
            spriteObject.data[i] = 0;
        }
        int animation;
        if ((animation = spriteObject.readByteOperand(array, pos, true)) >= 0) {
            spriteObject.data[57] = (short)animation;
            spriteObject.stateFlags |= 0x8000;
        }
    }
    
    /**
     * Sets the drag from a half-pixel operand converted to fixed point.
     */
    private static void setHeightScript(final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int drag = spriteObject.readShortOperand(array, pos, true) << 8 >> 1;
        spriteObject.setDragX(drag);
    }
    
    private static void setOriginX(final SpriteObject spriteObject, final byte[] data, final int pos) {
        // Example: operand 10 gives 1280, stored as 0 in data[42] and 1280 in data[43].
        final int value = spriteObject.readShortOperand(data, pos, true) << 8 >> 1;
        // stored as high and low halves
        spriteObject.data[42] = (short)(value >> 16);
        spriteObject.data[43] = (short)value;
    }
    
    /**
     * Like setOriginX, but with an unsigned operand written to data[44] and data[45]. stateFlags
     * bit 0x40000000 tracks whether the value is nonzero.
     */
    private static void setOriginY(final SpriteObject spriteObject, final byte[] data, final int pos) {
        final int value = spriteObject.readShortOperand(data, pos, false) << 8 >> 1;
        spriteObject.data[44] = (short)(value >> 16);
        spriteObject.data[45] = (short)value;
        if (value != 0) {
            spriteObject.stateFlags |= 0x40000000;
        }
        else {
            spriteObject.stateFlags &= 0xBFFFFFFF;
        }
    }
    
    /**
     * A negative operand removes this sprite through removeActive. Otherwise the operand goes into
     * the sprite's data[75] and its index is appended, unless ten are already held, in which case
     * nothing changes.
     */
    private static void registerCollision(final int spriteIndex, final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int value = spriteObject.readByteOperand(array, pos, true);
        if (value < 0) {
            removeActive(spriteIndex);
        }
        else if (Display2.activeCount < 10) {
            SpriteManager.sprites[spriteIndex].data[75] = (short)value;
            Display2.activeIds[Display2.activeCount++] = (short)spriteIndex;
        }
    }
    
    private static void setActiveTarget(final int spriteIndex, final SpriteObject spriteObject, final byte[] array, final int pos) {
        if (spriteObject.readByteOperand(array, pos, false) != 0) {
            Display2.activeIndex = spriteIndex;
        }
        else {
            Display2.activeIndex = -1;
        }
    }
    
    /**
     * Clears moveFlags bits 0x10000 and 0x20000 and sets one of them for layer 0 or 1. Any other
     * value calls relinkSprite instead. pendingAnimation is set in every case.
     */
    private static void setLayer(final int spriteIndex, final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int layer = spriteObject.readByteOperand(array, pos, true);
        spriteObject.moveFlags &= 0xFFFCFFFF;
        if (layer == 0) {
            spriteObject.moveFlags |= 0x10000;
        }
        else if (layer == 1) {
            spriteObject.moveFlags |= 0x20000;
        }
        else {
            SpriteManager.relinkSprite(spriteIndex);
        }
        SpriteManager.pendingAnimation = true;
    }
    
    /**
     * Clears stateFlags bits 0x800000, 0x1000000 and 0x2000000. Mode 0 or 1 sets 0x800000, and
     * mode 1 also sets 0x1000000. It then tests overlap against the whole level rectangle, setting
     * 0x2000000 on overlap and marking flag 99 otherwise. Other modes leave all three bits
     * cleared.
     */
    private static void setPlaceMode(final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int mode = spriteObject.readByteOperand(array, pos, true);
        spriteObject.stateFlags &= 0xFC7FFFFF;
        if (mode >= 0 && mode < 2) {
            spriteObject.stateFlags |= 0x800000;
            if (mode == 1) {
                spriteObject.stateFlags |= 0x1000000;
            }
            if (spriteOverlap(spriteObject, 0, 0, Display2.levelColumns * Display2.cellWidth2, Display2.levelRows * Display2.cellHeight2, mode == 1)) {
                spriteObject.stateFlags |= 0x2000000;
            }
            else {
                spriteObject.markFlag(99);
            }
        }
    }
    
    /**
     * A negative byte leaves sortIndex unchanged.
     */
    private static void storeSortIndex(final byte[] array, final int pos) {
        byte b;
        if ((b = array[pos]) >= 0) {
            SpriteManager.sortIndex = b;
        }
    }

/*
 * Static handlers for script commands, plus shared camera, screen and playback state. Each handler
 * reads its arguments from a byte script at an offset through the sprite's read methods. It then
 * writes the result into the sprite's flag words, its numbered data slots or its limits. The
 * offset setters all scale the value the same way and split it into a high and a low short in two
 * slots. startScript resets the command cursor and counters before touching the active sprite.
 */
    private static void applyPathMode(SpriteObject sprite, byte[] script, int offset)
    {
        int mode = sprite.readByteOperand(script, offset, true);
        int shift = sprite.readByteOperand(script, -1, true);
        // All three path bits are cleared first, so a mode outside 0..1 leaves them clear and
        // pathMode unchanged.
        sprite.stateFlags &= ~0x700000;
        if (mode >= 0 && mode < 2)
        {
            sprite.stateFlags |= 0x100000;
            if (mode == 1)
            {
                sprite.stateFlags |= 0x200000;
            }

            // The sprite is tested against the camera rectangle. The result picks between setting
            // 0x400000 and marking flag 92.
            if (spriteOverlap(sprite, cameraX, cameraY, screenWidth, screenHeight, mode == 1))
            {
                sprite.stateFlags |= 0x400000;
            }
            else
            {
                sprite.markFlag(92);
            }

            // -1 selects all four directions
            sprite.pathMode = shift == -1 ? 15 : 1 << shift;
        }
    }

    private static void setPartOffsetA(SpriteObject sprite, byte[] script, int offset)
    {
        // The arithmetic shifts give value times 128 with the sign kept, while bits above the low
        // 24 are lost. For example, 3 becomes 768 and then 384, so data[29] gets 0 and data[33]
        // gets 384.
        int value = sprite.readShortOperand(script, offset, true) << 8 >> 1;
        SpriteObject spriteRef = sprite;
        // high half and low half are stored in separate slots
        sprite.data[29] = (short) (value >> 16);
        spriteRef.data[33] = (short) value;
    }

    private static void setPartOffsetB(SpriteObject sprite, byte[] script, int offset)
    {
        int value = sprite.readShortOperand(script, offset, true) << 8 >> 1;
        SpriteObject spriteRef = sprite;
        sprite.data[28] = (short) (value >> 16);
        spriteRef.data[32] = (short) value;
    }

    private static void setPartOffsetC(SpriteObject sprite, byte[] script, int offset)
    {
        int value = sprite.readShortOperand(script, offset, true) << 8 >> 1;
        SpriteObject spriteRef = sprite;
        sprite.data[30] = (short) (value >> 16);
        spriteRef.data[34] = (short) value;
    }

    private static void clearJumpFlag(SpriteObject sprite, byte[] script, int offset)
    {
        int value = sprite.readShortOperand(script, offset, true) << 8 >> 1;
        sprite.stateFlags &= ~0x2000;
        // Bit 0x100 is cleared only when both 0x40 and 0x80 are set. Otherwise moveFlags is left
        // alone and only the 0x2000 state bit is dropped.
        if ((sprite.moveFlags & 0x40) != 0 && (sprite.moveFlags & 0x80) != 0)
        {
            sprite.moveFlags &= ~0x100;
        }

        sprite.setMaxY(value);
    }

    private static void setPartOffsetD(SpriteObject sprite, byte[] script, int offset)
    {
        int value = sprite.readShortOperand(script, offset, true) << 8 >> 1;
        SpriteObject spriteRef = sprite;
        sprite.data[46] = (short) (value >> 16);
        spriteRef.data[47] = (short) value;
    }

    private static void setFlagG(SpriteObject sprite, byte[] script, int offset)
    {
        // Any nonzero argument sets the bit, and zero clears it.
        if (sprite.readByteOperand(script, offset, false) != 0)
        {
            sprite.stateFlags |= 0x80000;
        }
        else
        {
            sprite.stateFlags &= ~0x80000;
        }

    }

    private static void setTimerFromScript(int timerId, SpriteObject sprite, byte[] script, int offset)
    {
        // The first value read is passed as the last argument, after the value read next.
        int first = sprite.readShortOperand(script, offset, false);
        // an offset of -1 continues reading after the previous value
        SpriteManager.setTimer(timerId, sprite.readShortOperand(script, -1, false), first);
    }

    private static void startScript(int key)
    {
        // The command cursor and pending count restart at zero for the new key.
        commandIndex = 0;
        heldKey = key;
        pendingCount = 0;
        setSuspended(true);
        SpriteObject sprite;
        // A negative activeIndex or an empty slot skips the sprite updates, but the counters above
        // are still reset.
        if (activeIndex >= 0 && (sprite = SpriteManager.sprites[activeIndex]) != null)
        {
            sprite.markFlag(19);
            sprite.markFlag(21);
            sprite.markFlag(18);
            sprite.markFlag(20);
            sprite.markFlag(22);
            sprite.setMaxX(0);
        }
    }

    private static void clearActiveButton()
    {
        resetPlayback();
    }

    private static void setMoveFlag(SpriteObject sprite, byte[] script, int offset)
    {
        if (sprite.readByteOperand(script, offset, false) != 0)
        {
            sprite.moveFlags |= 0x80000;
        }
        else {
            sprite.moveFlags &= ~0x80000;
        }

    }

    /**
     * The unchecked cast lets a checked exception be thrown without declaring it. The call never
     * returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
