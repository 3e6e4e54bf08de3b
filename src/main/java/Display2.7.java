/*
 * Loads, scrolls and draws a tiled game level, and also holds the resource, save-slot and string
 * helpers it needs, all as static state. buttonGO runs a numbered chain of load phases: it reads
 * the level header and layers, loads sub-level data, enables hit tables and spawns the level's
 * sprites. It then sets levelReady, and renderLevel does nothing until that flag is set.
 * updateCamera eases the camera toward its goals and follows the focused sprite. It then works
 * out, for each layer, the first tile and the pixel offset that renderLevel reads. Save data lives
 * in one record per RecordStore, and each store is named by its slot number.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class Display2 {
    private Image image;
    private Image[] frameImages;
    public int[] frameIndices;
    private int flags2;
    private static int[] flagTable = {0, 0, 0, 0, 184549634, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0};
    private static int[] keyCodes = {587990684, 587990691};

    public static final byte[] markerIds = {6, 17, 50, 57, 66, 68, 74, 76, 81};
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
    private static boolean active2 = true;
    private static int currentMask;
    private static int lastMask;
    private static int FLAG_1 = 1;
    private static int FLAG_2 = 2;
    private static int FLAG_4 = 4;
    private static int FLAG_8 = 8;
    public static int coinCount2;

    private static int cameraY;
    private static Metrics animatorB;

    public static FAMGUY2 midlet;
    public static Thread[] workerThreads = new Thread[7];

    public static Object[] cacheEntries;
    private static boolean ready = true;
    public static int screenHeight;
    public static int screenWidth;
    public static int footerY;
    public static int centerX;

    private static boolean hasBackBuffer;
    private static String[] menuLabels = {"Up/2", "Left/4", "Right/6", "OK/5", "Down/8"};
    private static long lastFrameTime;

    public static Thread gameThread;
    private static String currentTitle;
    public static boolean debugOverlay = false;
    private static boolean dirty;
    private static String gameTitle;
    private static boolean dirty2;
    private static Graphics graphics;
    private static Player bgmPlayer;
    private static Hashtable cacheTable;
    private static int mode;
    public static int cameraX2;
    public static int cameraY2;

    /**
     * shakeX and shakeY hold the camera position before the bounce offset is added. lastTargetX
     * and lastTargetY keep their values from the end of the last updateCamera call, so any outside
     * write to shakeX or shakeY shows up as a difference on the next call.
     */
    private static int shakeX;
    private static int shakeY;
    private static int lastTargetX;
    private static int lastTargetY;
    /**
     * The targets that stepToward eases toward: goalX and goalY for shakeX and shakeY, and
     * offsetGoalX for bounce, which is added only to the X axis.
     */
    private static int goalX;
    private static int goalY;
    private static int bounce;
    private static int offsetGoalX;
    /**
     * Sets where the followed sprite sits vertically, in 128ths of the free screen height;
     * buttonGO resets it to 64, which puts the sprite in the middle.
     */
    private static int speed;
    /**
     * Size in pixels of the tile area drawn each frame: it covers the screen plus enough extra
     * tiles for any sub-tile scroll offset.
     */
    private static int mapPixelWidth;
    private static int mapPixelHeight;

    private static int tilesAcross;
    private static int tilesDown;
    private static int capacity;
    /**
     * Index of the layer whose size sets the full scroll range; every other layer's parallax is
     * scaled against it.
     */
    private static int focusIndex;
    /**
     * Per-layer arrays: layerPixelX and hitBoxes are read as each layer's pixel width and height.
     * updateCamera fills cachedHud and ids with the sub-tile X and Y offsets, and layerTileX and
     * flags with the first tile column and row.
     */
    private static int[] layerPixelX;
    private static int[] hitBoxes;
    private static int[] cachedHud;
    private static int[] ids;
    private static int[] layerTileX;
    private static int[] flags;
    /**
     * Bit 2 stops the camera from scrolling left; buttonGO sets the value to 16, which leaves that
     * bit clear.
     */
    private static int cameraFlags;
    private static Button[] menuSprites;
    private static Metrics[] menuAnims;
    private static int coinCount;
    private static final int[] buttonFrames;
    private static final int[] colorTable;
    private static int[] hitBox;
    private static int currentLevel;
    private static int currentIndex;
    private static int loadPhase;
    /**
     * Trigger pairs read from the level header, stored flat as key A then key B, and ended by the
     * pair (2, 0); commandIndex2 counts the ints used.
     */
    private static int[] commands;
    private static int commandIndex2;
    private static boolean levelReady;
    public static Display2[] subLevels;
    private static int cellWidth2;
    private static int cellHeight2;
    private static int levelColumns;
    private static int levelRows;
    private static int layerCount;
    private static int startTrigger;
    /**
     * Layer type codes as read from the level: 0 and 3 are TileMap, 1 is ShortTable, 2 is
     * TileCollisionMap and 4 is FrameTable.
     */
    private static byte[] layerTypes;
    private static Effect[] layers;
    /**
     * Index of the last type-2 layer that was read, or -1 when the level has none.
     */
    private static int actorLayerIndex;
    private static int fontColor;
    private static int levelNumber;
    private static String levelName;

    private static boolean gameOver;
    private static int[] levelLengths;

    private static int[] levelTimes;
    private static int exitCode;
    private static DataInputStream archiveStream;
    private static int[] indexTable;
    /**
     * Packed bit sets, 32 flags per int, read by isFlagSet.
     */
    private static int[][] tileFlags;
    private static short defaultPick;
    private static short musicTrack;
    /**
     * entryCount is the number of used entries in the parallel arrays keysA, keysB and keysC,
     * which load phase 14 reads.
     */
    private static short entryCount;
    private static short[] keysA;
    private static short[] keysB;
    private static short[] keysC;
    private static boolean menuOpen;
    private static BitmapFont font;
    private static String cachedTitle;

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
        if (SpriteManager.cameraTarget >= 0 && (focus = SpriteManager.sprites[SpriteManager.cameraTarget]) != null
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
            int previousX = cameraX2;
            cameraX2 = shakeX + bounce;
            cameraY2 = shakeY;
            // The largest camera position that keeps the screen inside the map. For example, 100
            // columns of 16 px on a 240 px screen gives 1600-240-1 = 1359.
            int maxX = levelColumns * cellWidth2 - screenWidth - 1;
            int maxY = levelRows * cellHeight2 - screenHeight - 1;
            if (cameraX2 > maxX) {
                cameraX2 = maxX;
            } else if (cameraX2 < 0) {
                cameraX2 = 0;
            }
            // camera may only scroll forward
            if ((cameraFlags & 2) != 0 && cameraX2 < previousX) {
                cameraX2 = previousX;
            }
            if (cameraY2 > maxY) {
                cameraY2 = maxY;
            } else if (cameraY2 < 0) {
                cameraY2 = 0;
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
                // Example: focus layer width 1040, layer width 640, screen 240, cameraX2 200. That
                // gives rangeX 800 and spanX 400, so px = 400*200/800 = 100; with 16 px tiles the
                // offset is 4 and the first column is 6.
                int px = spanX * cameraX2 / rangeX;
                int py = spanY * cameraY2 / rangeY;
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
        resetInput();
        layerCount = 0;
        actorLayerIndex = -1;
        if (menuSprites == null) {
            menuSprites = new Button[5];
            menuSprites[0] = Button.create(buttonColumnX(3), buttonRowY(1), 80, 80);
            menuSprites[1] = Button.create(buttonColumnX(1), buttonRowY(1), 80, 80);
            menuSprites[2] = Button.create(buttonColumnX(2), buttonRowY(2), 80, 80);
            menuSprites[3] = Button.create(buttonColumnX(2), buttonRowY(1), 80, 80);
            menuSprites[4] = Button.create(buttonColumnX(1), buttonRowY(3), 80, 80);
            Button.addFlag(menuSprites[0], 1, 16777216 << 1);
            Button.addFlag(menuSprites[1], 1, 16777216 << 1);
            Button.addFlag(menuSprites[2], 1, 16777216 << 1);
            Button.addFlag(menuSprites[3], 1, 16 << 0);
            Button.addFlag(menuSprites[4], 1, 16 << 3);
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
        while (!isLoadDone()) {
            switch (loadPhase) {
                case 0:
                    loadPhase++;
                    break;
                case 1:
                    loadPhase++;
                    break;
                case 2:
                    try {
                        DataInputStream data;
                        // Header layout: layer count byte, cell width byte, cell height byte,
                        // columns short, rows short, one skipped byte, then three color bytes.
                        data = openResourceStream(50331989 + currentIndex);
                        actorLayerIndex = -1;
                        layerTypes = new byte[layerCount = data.readByte()];
                        layers = new Effect[layerCount];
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
                        cameraX2 = cameraY2 = shakeX = shakeY = lastTargetX = lastTargetY = goalX = goalY = bounce = offsetGoalX = 0;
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
                                    layers[trigger] = new TileMap(data);
                                    break;
                                case 1:
                                    layers[trigger] = new ShortTable(data);
                                    break;
                                case 2:
                                    layers[trigger] = new TileCollisionMap(data);
                                    actorLayerIndex = trigger;
                                    break;
                                case 3:
                                    layers[trigger] = new TileMap(data);
                                    break;
                                case 4:
                                    layers[trigger] = new FrameTable(data);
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
                                    TileMap yMapType = (TileMap) layers[trigger];
                                    capacity = yMapType.width * cellWidth2;
                                    int height = yMapType.height * cellHeight2;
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
                        subLevels = new Display2[levelsList.length];
                        levelsCopy = new int[levelsList.length];
                        System.arraycopy(levelsList, 0, levelsCopy, 0, levelsList.length);
                        quickSortInts(levelsCopy, 0, levelsCopy.length - 1);
                        readResourceBatch(levelsCopy);
                        archiveStream = null;
                        System.gc();
                        score = 0;
                        while (score < subLevels.length) {
                            byte[] bytes;
                            bytes = Display2.loadResourceBytes(levelsList[score]);
                            subLevels[score] = new Display2(bytes);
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
                            SpriteTables.enableHit(keyA, keyB);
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
                        maxSprites += layers[layerIndex].getKind();
                        layerIndex++;
                    }
                    SpriteManager.release();
                    SpriteManager.init(64 + maxSprites, layerCount);
                    // The start sprite comes from startTrigger on layer 0 at 0,0. Every spawned
                    // sprite then gets the same swapFlags, clearFlags and processAnimation
                    // sequence.
                    int entryIndex = spawnSprite(0, startTrigger, 0, 0);
                    SpriteObject entry = SpriteManager.sprites[entryIndex];
                    entry.swapFlags();
                    entry.clearFlags();
                    SpriteManager.processAnimation(entryIndex, entry);
                    layerIndex = 0;
                    while (layerIndex < layerCount) {
                        if (layerTypes[layerIndex] == 1) {
                            ShortTable shortTable = (ShortTable) layers[layerIndex];
                            int i = 0;
                            while (i < shortTable.count) {
                                short trigger;
                                // A trigger of -1 marks a table entry that spawns nothing.
                                if ((trigger = shortTable.thirdValues[i]) == -1) {
                                    i++;
                                    continue;
                                }
                                int spawnIndex = spawnSprite(layerIndex, trigger, shortTable.firstValues[i], shortTable.secondValues[i]);
                                SpriteObject spawned = SpriteManager.sprites[spawnIndex];
                                spawned.swapFlags();
                                spawned.clearFlags();
                                SpriteManager.processAnimation(spawnIndex, spawned);
                                i++;
                            }
                        } else if (layerTypes[layerIndex] == 4) {
                            FrameTable frameTable = (FrameTable) layers[layerIndex];
                            for (int i = 0; i < frameTable.count; i++) {
                                short trigger = frameTable.valuesF[i];
                                if (trigger != -1) {
                                    int spawnIndex = createFrameSprite(layerIndex, trigger, frameTable.valuesD[i], frameTable.valuesE[i], frameTable.flags[i], frameTable.valuesA[i], frameTable.valuesB[i], frameTable.valuesC[i]);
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
                    for (int i = 0; i < entryCount; i++) {
                        SpriteObject sprite;
                        if (keysA[i] == currentIndex && (sprite = SpriteManager.findByKey(keysB[i], keysC[i])) != null) {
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
                        if ((id = musicTrack) >= 0 && (o = SpriteManager.findFlagged(id)) != null) {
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
            if (isLoadDone()) {
                active2 = false;
                levelReady = true;
                exitCode = 0;
            }
            sleepMillis(1L);
        }
        gameOver = false;
        SpriteTables.enableHit(34, 0);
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
                layers[index].draw(offX, offY, tileX, tileY, across, down);
            }
            SpriteManager.renderCell(layer);
            layer++;
        }
        renderBanner();
        // Vertical shift for the buttons. For example, screenHeight 320 and coinCount 100 gives
        // 320*100/400 = 80 px.
        offY = (screenHeight * coinCount) / 400;
        for (int k = 3; k < 5; k++) {
            if (menuSprites[k].visible) {
                // A button whose key mask overlaps currentMask shows its colorTable frame;
                // otherwise it shows its buttonFrames frame.
                if ((currentMask & menuSprites[k].keyMask) != 0) {
                    menuAnims[k].currentFrame = colorTable[k];
                } else {
                    menuAnims[k].currentFrame = buttonFrames[k];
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
        menuAnims[index].restart(buttonFrames[index]);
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
        return levelTimes[currentLevel << 1];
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
                while (j < SpriteTables.hitCounts[type]) {
                    SpriteTables.disableHit(type, j);
                    j++;
                }
            }
            type++;
        }
        System.gc();
    }

    private static void showMainMenu() {
        showTitle(cachedTitle, font, true);
        menuOpen = true;
    }

    /**
     * Sorts arr[left..right] in place in ascending order. It recurses on the lower part and loops
     * on the upper part; when the split point equals left, left moves up by one so the range
     * always shrinks.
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
        int[] words = tileFlags[index];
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
            throw rethrowUnchecked(undeclared$);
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

}
