/*
 * Loads a level in staged steps and holds its layers, cell geometry and sprite assets. setLevel
 * sets loadStep to zero, and each call to step runs one stage. The stages read the header and
 * layers, load sprite images and archetype characters unless persistent is set, create actors from
 * the start cell and the layer tables, number grouped actors, restore the saved cursor position
 * and run a first camera update. Many stages only advance the counter, which spreads the work over
 * several calls. When loadStep reaches 18 the level is marked ready. unload frees archetypes,
 * sprites and layers, and Camera draws layers through scrollLayer.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class LevelManager {
    private static int currentLevel;
    /**
     * Index of the next loading stage; 18 or more means loading is done.
     */
    private static int loadStep;
    /**
     * Flat list of (type, index) archetype pairs read from the level plus a final (2, 0) pair;
     * cellPairCount counts ints, not pairs.
     */
    private static int[] cellPairs;
    private static int cellPairCount;
    public static boolean loading = false;
    public static boolean levelReady = false;
    public static SpriteImage[] levelSprites;
    private static boolean fixedCamera;
    public static int replayMode;
    public static int[] pendingLayers;
    public static int[] pendingMeta;
    private static int cellWidth;
    private static int cellHeight;
    private static int mapCols;
    private static int mapRows;
    private static int layerCount;
    /**
     * Cell code of the first actor created in stage 13, on layer 0 at the origin.
     */
    private static int startCell;
    private static byte[] layerTypes;
    private static Effect[] layers;
    /**
     * Index of the last type-2 layer read, or -1 when there is none; getScrollLayer returns null
     * for -1.
     */
    private static int scrollLayerIndex = -1;
    public static int reserved1;
    public static int reserved2;
    public static int reserved3;
    public static int colorKey;
    public static int levelNumber;
    public static String levelTitle;
    /**
     * When set, unload and stages 5 and 6 keep the sprite images and archetypes already loaded
     * instead of dumping and reloading them.
     */
    public static boolean persistent = false;
    public static void init() {
        // unload runs first so the previous level's assets are released before the counters are
        // zeroed.
        unload();
        layerCount = 0;
        scrollLayerIndex = -1;
        replayMode = 0;
    }
    public static void unload() {
        levelReady = false;
        if (!persistent) {
            // Each pass consumes two ints, a type and an index, so cellPairCount is always even
            // here.
            for (int idx = 0; idx < cellPairCount; ) {
                SpriteArchetypes.dumpArchetypeCharacter2(cellPairs[idx++], cellPairs[idx++]);
            }
            // Archetype type 34 index 0 is dumped in addition to the listed pairs.
            SpriteArchetypes.dumpArchetypeCharacter2(34, 0);
        }
        cellPairs = null;
        cellPairCount = 0;
        layerCount = 0;
        layerTypes = null;
        layers = null;
        // levelSprites survives when persistent, matching stage 5, which then skips reloading.
        if (!persistent) levelSprites = null;
        scrollLayerIndex = -1;
        pendingLayers = null;
        pendingMeta = null;
        ActorLayerManager.release();
        System.gc();
    }
    public static int getCurrentLevel() {
        return currentLevel;
    }
    public static int getLayerCount() {
        return layerCount;
    }
    public static int getCellWidth() {
        return cellWidth;
    }
    public static int getCellHeight() {
        return cellHeight;
    }
    public static int getWidthPx() {
        // Example: 100 columns of 16-pixel cells give 1600 pixels.
        return mapCols * cellWidth;
    }
    public static int getHeightPx() {
        return mapRows * cellHeight;
    }
    /**
     * Requests a level transition. Loading then proceeds one stage
     * per call to step().
     */
    public static void setLevel(final int level) {
        currentLevel = level;
        fixedCamera = false;
        loadStep = 0;
        loading = true;
        levelReady = false;
    }
    /**
     * Returns true once all 18 loading steps have completed.
     */
    public static boolean isLoaded() {
        return loadStep >= 18;
    }
    public static void onIdle() {}
    /**
     * Each call performs the work for the current loadStep and advances it by one, so 18 calls
     * after setLevel complete a load.
     */
    public static void step(int dt) {
        switch (loadStep) {
            case 0:
            case 1:
                loadStep++;
                break;
            case 2: try {
                // The stream id is a fixed base plus currentLevel, so each level is read from its
                // own consecutive id.
                final DataInputStream data = ResourceLoader.openStream(50331998 + currentLevel);
                replayMode = 0;
                pendingLayers = null;
                pendingMeta = null;
                scrollLayerIndex = -1;
                // The header is read in a fixed order: layer count, cell width, cell height,
                // columns, rows, a camera byte and three colour bytes, followed later by the start
                // cell and the pair list.
                layerCount = data.readByte();
                layerTypes = new byte[layerCount];
                layers = new Effect[layerCount];
                cellWidth = data.readByte();
                cellHeight = data.readByte();
                mapCols = data.readShort();
                mapRows = data.readShort();
                fixedCamera = data.readByte() == 0;
                // Packs three bytes as 0xRRGGBB; masking with 0xFF stops negative bytes from
                // sign-extending, so bytes -1, 0 and 16 give 0xFF0010.
                colorKey = (data.readByte() & 0xFF) << 16 | (data.readByte() & 0xFF) << 8 | (data.readByte() & 0xFF);
                // The camera is rebuilt only after the cell sizes are read, because Camera.init
                // derives its tile counts from them; allocate then sizes the per-layer arrays to
                // layerCount.
                Camera.release();
                Camera.init();
                Camera.allocate(layerCount);
                startCell = data.readShort();
                final byte pairTotal = data.readByte();
                cellPairCount = 0;
                // Addition binds tighter than the shift, so this makes room for pairTotal pairs
                // plus the extra one: 3 pairs give 8 ints.
                cellPairs = new int[pairTotal + 1 << 1];
                for (int idx = 0; idx < pairTotal; ++idx) {
                    final byte type = data.readByte();
                    final byte index = data.readByte();
                    cellPairs[cellPairCount++] = type;
                    cellPairs[cellPairCount++] = index;
                }
                // This appended pair is loaded with the others in stage 6 and dumped in unload.
                cellPairs[cellPairCount++] = 2;
                cellPairs[cellPairCount++] = 0;
                for (int idx = 0; idx < layerCount; ++idx) {
                    layerTypes[idx] = data.readByte();
                    // The type byte picks the layer class. Types 0 and 3 both build a TileMap2,
                    // and any other value throws a RuntimeException, which the IOException handler
                    // below does not catch.
                    switch (layerTypes[idx]) {
                        case 0: layers[idx] = new TileMap2(data);
                        break;
                        case 1: layers[idx] = new TripleTable(data);
                        break;
                        case 2: layers[idx] = new TileMap(data);
                        // When several type-2 layers exist, the last one becomes the scroll layer.
                        scrollLayerIndex = idx;
                        break;
                        case 3: layers[idx] = new TileMap2(data);
                        break;
                        case 4: layers[idx] = new FrameDataTable(data);
                        break;
                        default: throw new RuntimeException(new StringBuffer()
                            .append("LevelManager - Unknown layer type: ").append(layerTypes[idx]).toString());
                    }
                }
                levelNumber = ResourceTables.widths[currentLevel];
                levelTitle = Text.format(StringTable.getString(570360096), new String[] {String.valueOf(levelNumber)});
                // Gives Camera each layer's pixel size: type 3 layers use their own map size, and
                // all others use the full map, so the last layer read sets the parallax reference.
                for (int idx = 0; idx < layerCount; ++idx) {
                    switch (layerTypes[idx]) {
                        case 3: {
                            final TileMap2 m2 = (TileMap2)layers[idx];
                            Camera.setEntityPos(idx, m2.getMapWidth() * cellWidth, m2.getMapHeight() * cellHeight);
                        }
                        break;
                        default: Camera.setEntityPos(idx, getWidthPx(), getHeightPx());
                    }
                }
            } catch (IOException e) {
                // An IOException is only printed, and loadStep still advances, so loading
                // continues with whatever was read.
                e.printStackTrace();
            }
            loadStep++;
            break;
            case 3:
            case 4:
                loadStep++;
                break;
            case 5:
                if (!persistent) {
                    // The keys are copied and sorted for the bulk load, while the unsorted keys
                    // keep the order of levelSprites entries.
                    final int[] keys = ResourceLoader.loadKeyset(623052490 + currentLevel);
                    levelSprites = new SpriteImage[keys.length];
                    final int[] sortedKeys = new int[keys.length];
                    System.arraycopy(keys, 0, sortedKeys, 0, keys.length);
                    GameUtils.sort(sortedKeys);
                    // noCache is cleared only while these assets load and is set back afterwards;
                    // each key is uncached right after its SpriteImage is built.
                    ResourceLoader.noCache = false;
                    ResourceLoader.loadBytesArray(sortedKeys);
                    ResourceLoader.aggregateStream = null;
                    System.gc();
                    for (int idx = 0; idx < levelSprites.length; ) {
                        levelSprites[idx] = new SpriteImage(AssetLoader.loadAsset(keys[idx]));
                        ResourceLoader.uncache(keys[idx++]);
                    }
                    ResourceLoader.uncacheAll(keys);
                    ResourceLoader.noCache = true;
                    System.gc();
                }
                loadStep++;
                break;
            case 6:
                if (!persistent) {
                    ResourceLoader.noCache = false;
                    // Loads each listed pair, including the appended (2, 0), with a garbage
                    // collection and a 1 ms sleep between loads.
                    for (int idx = 0; idx < cellPairCount; ) {
                        SpriteArchetypes.loadArchetypeCharacterDefault(cellPairs[idx++], cellPairs[idx++]);
                        System.gc();
                        MiscUtils.sleep(1L);
                    }
                    ResourceLoader.noCache = true;
                }
                loadStep++;
                break;
            case 7:
            case 8:
                loadStep++;
                break;
            case 9:
                // Sprite data is released and then reloaded from a fixed id on every level load.
                SpriteDataLoader.releaseData();
                SpriteDataLoader.load(50333458, null);
                loadStep++;
                break;
            case 10:
            case 11:
            case 12:
                loadStep++;
                break;
            case 13: {
                    // The actor count starts at 1 for the start cell and adds each layer's
                    // getType() value, and 64 spare slots are added: two layers returning 10 and 5
                    // give setup(80, 2).
                    int n=1;
                    for (int i=0;i<layerCount;i++) n+=layers[i].getType();
                    ActorLayerManager.release();
                    ActorLayerManager.setup(n+64,layerCount);
                }
                {
                    // Every actor created in this stage goes through the same sequence:
                    // swapEventBits, clearEventBits, then fireActorEvents with its handle.
                    int h = createCell(0, startCell, 0, 0);
                    Sprite sp = ActorLayerManager.actors[h];
                    sp.swapEventBits();
                    sp.clearEventBits();
                    ActorLayerManager.fireActorEvents(h, sp);
                }
                // With replayMode 0, actors come from the level's tables; otherwise each
                // pendingLayers entry is handed to applyPending instead.
                if (replayMode == 0) {
                    for (int i = 0; i < layerCount; i++) {
                        if (layerTypes[i] == 1) {
                            final TripleTable table = (TripleTable)layers[i];
                            for (int j = 0; j < table.getType(); j++) {
                                final short z = table.getZ(j);
                                // Entries whose z is -1 are skipped and create no actor.
                                if (z != -1) {
                                    final int actor = createCell(i, z, table.getX(j), table.getY(j));
                                    final Sprite sp = ActorLayerManager.actors[actor];
                                    sp.swapEventBits();
                                    sp.clearEventBits();
                                    ActorLayerManager.fireActorEvents(actor, sp);
                                }
                            }
                        } else if (layerTypes[i] == 4) {
                            final FrameDataTable frame = (FrameDataTable)layers[i];
                            for (int k = 0; k < frame.getType(); k++) {
                                final short valueC = frame.getValueC(k);
                                if (valueC != -1) {
                                    // Entries from frame tables go through createTileCell, which
                                    // snaps the actor to the cell grid and records the entry's
                                    // origin in its attrs.
                                    final int actor = createTileCell(i, valueC, frame.getValueA(k), frame.getValueB(k), frame.getType(k), frame.getOriginX(k), frame.getOriginY(k), frame.getOriginZ(k));
                                    final Sprite sp = ActorLayerManager.actors[actor];
                                    sp.swapEventBits();
                                    sp.clearEventBits();
                                    ActorLayerManager.fireActorEvents(actor, sp);
                                }
                            }
                        }
                    }
                }
                else {
                    for (int i = 0; i < pendingLayers.length; i++) {
                        applyPending(i, pendingLayers[i]);
                    }
                }
                loadStep++;
                break;
            case 14: {
                    short group0Count = 0;
                    short group1Count = 0;
                    short group2Count = 0;
                    int processed = 0;
                    // The loop scans the actor array until it has seen activeCount non-null
                    // actors, so null gaps are skipped and the bound is the count, not the array
                    // length.
                    for (int arrayIdx = 0; processed < ActorLayerManager.activeCount; ++arrayIdx) {
                        final Sprite sp = ActorLayerManager.actors[arrayIdx];
                        if (sp != null) {
                            // Actors with attrs[0] equal to 5 and attrs[66] equal to 1, 2 or 3 get
                            // a sequence number within that group in attrs[67], in array order
                            // from 0: three group-2 actors get 0, 1 and 2.
                            if (sp.attrs != null && sp.attrs[0] == 5) {
                                switch (sp.attrs[66]) {
                                    case 1: {
                                        final short[] attrs = sp.attrs;
                                        final int n = 67;
                                        short val = (short)group0Count;
                                        group0Count = (short)(val + 1);
                                        attrs[n] = val;
                                        break;
                                    }
                                    case 2: {
                                        final short[] attrs2 = sp.attrs;
                                        final int n2 = 67;
                                        short val = (short)group1Count;
                                        group1Count = (short)(val + 1);
                                        attrs2[n2] = val;
                                        break;
                                    }
                                    case 3: {
                                        final short[] attrs3 = sp.attrs;
                                        final int n3 = 67;
                                        short val = (short)group2Count;
                                        group2Count = (short)(val + 1);
                                        attrs3[n3] = val;
                                        break;
                                    }
                                    }
                            }
                            ++processed;
                        }
                    }
                    // Each progress entry whose kind equals the current level looks up its actor
                    // by level and value and, if found, receives event 157.
                    for (int pi = 0; pi < GameProgress.getEntryCount(); ++pi) {
                        if (GameProgress.getEntryKind(pi) == currentLevel) {
                            final Sprite sp = ActorLayerManager.findActorByKey(GameProgress.getEntryLevel(pi), GameProgress.getEntryValue(pi));
                            if (sp != null) sp.setEvent(157);
                        }
                    }
                }
                loadStep++;
                break;
            case 15:
                // When the saved cursor belongs to this level and holds an index, the picked actor
                // is moved onto that flagged actor and activated; otherwise the cursor is reset to
                // this level with -1.
                if (GameProgress.getCursorX() == currentLevel) {
                    final short savedIndex = GameProgress.getCursorY();
                    if (savedIndex >= 0) {
                        final Sprite sp = ActorLayerManager.findFlagged(savedIndex);
                        if (sp != null) {
                            final Sprite next = ActorLayerManager.actors[ActorPicker.getPickedIndex()];
                            next.setPosX(sp.getPosX());
                            next.setPosY(sp.getPosY());
                            ActorLayerManager.activateActor(ActorPicker.getPickedIndex(), 0, true, true);
                        }
                    }
                } else {
                    GameProgress.setCursor((short)currentLevel, (short)-1);
                }
                Screen.refresh();
                loadStep++;
                break;
            case 16:
                // This first camera update passes dt 0 and force false; update still recomputes
                // the scroll when its targets differ from the offsets.
                Camera.update(0, false);
                ActorLayerManager.updateVisibility(true);
                loadStep++;
                break;
            case 17:
                loadStep++;
                break;
        }
        // The stage that raises loadStep to 18 also marks the level ready, ends loading and turns
        // picking off.
        if (isLoaded()) {
            ActorPicker.picking = false;
            levelReady = true;
            loading = false;
            ResourceLoader.currentAggregate = 0;
        }
    }

    /**
     * The low 14 bits of the code give the archetype index, and bit 15 selects kind 1 rather than
     * 2: 0x8005 gives index 5 with kind 1, and 0x0005 gives index 5 with kind 2.
     */
    private static int createCell(final int layer, final int cellCode, final int x, final int y) {
        final int flagBits = cellCode & ~0x3FFF;
        final int index = cellCode & 0x3FFF;
        final int kind = ((flagBits & 0x8000) != 0) ? 1 : 2;
        int extra1 = 0, extra2 = 0, extra3 = 0;
        if ((flagBits & 0x4000) != 0) {
            extra1 = 0;
            extra2 = 0;
            extra3 = 0;
        }
        return ActorLayerManager.addActor(layer, index, x, y, kind, extra1, extra2, extra3);
    }

    private static int createTileCell(final int layer, final int cellCode, final int x, final int y, final byte type, final short col, final short row, final short extra) {
        final int flagBits = cellCode & ~0x3FFF;
        final int index = cellCode & 0x3FFF;
        final int kind = ((flagBits & 0x8000) != 0) ? 1 : 2;
        int extra1 = 0, extra2 = 0, extra3 = 0;
        if ((flagBits & 0x4000) != 0) {
            extra1 = 0;
            extra2 = 0;
            extra3 = 0;
        }
        final int actor = ActorLayerManager.addActor(layer, index, x, y, kind, extra1, extra2, extra3);
        final Sprite sp = ActorLayerManager.actors[actor];
        // Marks the actor with state bit 0x4000 before its position is snapped to the grid below.
        sp.stateFlags |= 0x4000;
        if (type == 0) {
            // The shift applies to the whole sum: col 3 with 16-pixel cells gives (48 + 8) << 8,
            // the column centre in fixed point, while y snaps down to the top of its cell.
            sp.setPosX(col * cellWidth + (cellWidth >> 1) << 8);
            sp.setPosY((y / cellHeight) * cellHeight << 8);
            // Example: y 100 with 16-pixel cells lies in row 6, so a row of 4 stores 2 in
            // attrs[78].
            final int delta = y / cellHeight - row;
            sp.attrs[78] = (short)delta;
        } else {
            // For a non-zero type the axes swap: x snaps to its cell, y is centred on the given
            // row, and attrs[78] holds the column difference instead.
            sp.setPosX((x / cellWidth) * cellWidth << 8);
            sp.setPosY(row * cellHeight + (cellHeight >> 1) << 8);
            final int delta = x / cellWidth - col;
            sp.attrs[78] = (short)delta;
        }
        // attrs 74 to 77 keep the entry's type, column, row and extra value.
        sp.attrs[74] = type;
        sp.attrs[75] = col;
        sp.attrs[76] = row;
        sp.attrs[77] = extra;
        return actor;
    }
    public static TileMap getScrollLayer() {
        if (scrollLayerIndex >= 0) {
            return (TileMap)layers[scrollLayerIndex];
        }
        return null;
    }
    /**
     * Passes the translation, start tile and tile counts straight to the layer's apply; Camera
     * supplies negated sub-cell offsets here.
     */
    public static void scrollLayer(int layer, final int translateX, final int translateY, final int repeatStartX, final int repeatStartY, final int repeatEndX, final int repeatEndY) {
        layers[layer].apply(translateX, translateY, repeatStartX, repeatStartY, repeatEndX, repeatEndY);
    }

    private static void applyPending(int i, int value) {
    }
}
