/*
 * Holds the static state for menus, scenes and resource loading, and every method works on it
 * directly. Resource ids carry tag bits. Ids with the archive bit are read through openStream from
 * a packed archive: loadArchiveIndex reads that archive's index, and readOffset tracks how far
 * into it reading has gone. Other ids map to resource files named in hex, and indirect ids are
 * first looked up in indexTable, which loadResourceIndex fills. Two state machines run once per
 * update: updateMenuState steps the popup through pendingIndex, and updateScene steps the scene
 * flow through frameCounter, returning the next state or 0. readHeader and writeHeader share one
 * field order for the save header.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class Display2 {

    private Image image;
    private static int[] anims = {0, 0, 0, 0, 184549634, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0};
    private static int[] ids = {587990684, 587990691};
    public static short[][] levelData;
    public static short[][] animData;
    public static int activeIndex;
    private static boolean active2 = true;
    private static int currentMask;
    private static int FLAG_8 = 8;
    private static int cameraY;
    private static int activeCount;
    private static int cursorHeight;
    private static int lastY = 0;
    private static int frameDelay = 0;
    private static int waitCounter = 0;
    public static int footerY;
    public static int centerX;
    private static int scrollValue = 0;
    private static String currentTitle;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static boolean cheatsEnabled;
    public static boolean debugMode = false;
    private static boolean musicEnabled = true;
    public static boolean demoMode = false;
    private static String menuTitle;
    private static int baseOffset;
    private static int selectionCounter = 0;
    private static int colCount;
    private static boolean paused;
    private static Animation commandMenu;
    private static Interpolator animFrame;
    private static int bonusCount;
    private static boolean needsRepaint;
    private static Graphics graphics;
    private static boolean audioActive;
    private static boolean fxPending;
    private static Player bgmPlayer;
    private static Hashtable cacheTable;
    private static SoftkeyLayout softkeyLayout;
    private static Metrics borderBottomRight;
    private static Metrics animTimer;
    private static Metrics cursor;
    public static int gameStatus;
    private static int activeIndex2;
    public static int cameraX2;
    public static int cameraY2;
    private static int[] hitBoxes;
    private static int[] cachedHud;
    private static Button[] menuSprites;
    /**
     * Ramped by delta in scene state 301 and clamped to 0..400.
     */
    private static int coinCount;
    private static int phase;
    private static int currentLevel;
    private static int[] positions;
    private static String levelName;
    private static boolean introFinished;
    private static int[] levelLengths;
    private static int fallbackScene;
    private static boolean hasSave;
    private static int menuMode;
    private static Animation[] menuScreens;
    private static Interpolator[] menuFrames;
    private static Animation animator;
    /**
     * Popup state: -1 idle, 0 opening animation, 1 shown and waiting, 2 closing animation.
     */
    private static int pendingIndex;
    /**
     * Scene value that updateMenuState hands back once the closing animation ends;
     * getPendingResult exposes it only while pendingIndex is -1.
     */
    private static int pendingResult;
    private static int barHeight;
    private static String[] menuLabels2;
    private static String pendingTitle;
    private static String pendingText;
    private static BitmapFont pendingFont;
    private static boolean menusReady;
    private static String[] optionLines;
    private static boolean exitRequested;
    private static boolean hasEnded;
    /**
     * Scene state that updateScene switches on; the shown cases run from 300 to 311.
     */
    private static int frameCounter;
    private static int currentWorld;
    private static int retryCount;
    /**
     * Reset to -1 by every openStream call; readResourceBytes reads exactly this many bytes only
     * when it is not negative.
     */
    private static int streamLength;
    private static boolean localisationTest;
    /**
     * Index of the entry readResourceBatch is reading; it is static, so during a batch its value
     * shows how far the batch has got.
     */
    private static int loadIndex;
    /**
     * While true, readResourceBatch polls every 100 ms before its next read.
     */
    private static boolean loadBlocked;
    /**
     * Number of the archive open in archiveStream; openStream reloads the index only when a
     * request names a different archive.
     */
    private static int exitCode;
    /**
     * Byte position reached in archiveStream, counted from the start of the archive including its
     * index; entryOffsets are compared against it.
     */
    private static int readOffset;
    /**
     * Ids of the open archive's entries, with the archive bit and archive number already ORed in;
     * openStream matches only their low 15 bits.
     */
    private static int[] entryIds;
    /**
     * Start offset of each entry plus one final end offset, so entry i spans entryOffsets[i] to
     * entryOffsets[i + 1].
     */
    private static int[] entryOffsets;
    private static DataInputStream archiveStream;
    /**
     * Bytes of the last archive entry read by openStream, or null after a plain file was opened;
     * when set, readResourceBytes returns this array directly.
     */
    private static byte[] cachedBytes;
    private static byte[] copyBuffer;
    private static String[] entryNames;
    private static String[] entryTypes;
    private static int[] entryFlags;
    /**
     * The low 15 bits of an indirect id index this table, which loadResourceIndex fills.
     */
    private static int[] indexTable;
    /**
     * Entry chosen by findEntryByName, or -1 for the name multi; openStream uses that entry's
     * flags when an archive number is 255.
     */
    private static int entryIndex;
    private static int[] slotOffsets;
    private static int activeMenuIndex;
    private static Animation[] sceneScreens;
    private static Interpolator[] slotRects;
    /**
     * Sub-state of scene menu 1: 0 opening, 1 waiting for confirm, 2 closing.
     */
    private static int slotMode;
    private static Metrics cursorSprite;
    private static Metrics[] buttonSprites;
    private static Metrics[] buttonHoverSprites;
    private static String progressText;
    private static short headerFlags;
    private static short defaultPick;
    private static short musicTrack;
    private static short entryCount;
    private static short[] keysA;
    private static short[] keysB;
    private static short[] keysC;
    private static byte maxLevel;
    private static short[] counts;
    private static byte[] bitmasks;
    private static byte[] slotStates;
    private static Button[] rects;
    private static String headerText;
    private static BitmapFont headerFont;
    private static int headerX;
    private static int headerY;
    private static int headerWidth;
    private static int listHeight;
    private static int rowCount2;
    private static int FAMILY_LEN;
    private static int rowHeight;
    private static String headerText2;
    private static BitmapFont subFont;
    private static int subX;
    private static int subY;
    private static int subWidth;
    private static int subRowStep;
    private static BitmapFont bgLayer;
    private static BitmapFont fgLayer;
    private static boolean hasNotice;
    private static boolean backKeyHeld;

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
            graphics.setColor((((r1 << 8) | g1) << 8) | b1);
            fillRect(x, y, w, steps);
            return;
        }
        for (int i = 0; i < steps; i++) {
            int color = ((r1 + i * dr / (steps - 1)) << 16) | ((g1 + i * dg / (steps - 1)) << 8) | (b1 + i * db / (steps - 1));
            graphics.setColor(color);
            fillRect(x, y + i, w, 1);
        }
    }

    /**
     * Builds the two popup animations, anchors them at centerX and footerY, makes them non-looping
     * and caches the first image track of each. centerX and footerY must be set before this call,
     * since their values are copied here. Leaves the popup idle, with menuScreens[1] as the
     * animator.
     */
    private static void initMenus() {
        menuScreens = new Animation[2];
        menuScreens[0] = new Animation(587990688);
        menuScreens[1] = new Animation(587990689);
        menuFrames = new Interpolator[2];
        for (int i = 0; i < 2; i++) {
            menuScreens[i].offsetX = centerX;
            menuScreens[i].offsetY = footerY;
            menuScreens[i].loop = false;
            menuFrames[i] = menuScreens[i].getImageTrack(0);
        }
        pendingIndex = -1;
        pendingResult = 0;
        menusReady = true;
        animator = menuScreens[1];
    }

    /**
     * Records the scene to return. A non-zero scene also plays segment 2 once as the closing
     * animation, and updateMenuState hands the value back when it ends. Zero only clears the
     * result and starts no animation.
     */
    private static void setPendingScene(int scene) {
        pendingResult = scene;
        if (scene != 0) {
            reset();
            animator.setSegment(2);
            animator.loop = false;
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
        animator.advance(delta);
        switch (pendingIndex) {
            case 0: {
                if (animator.finished) {
                    animator.setSegment(1);
                    animator.loop = true;
                    Interpolator frame = animator.getImageTrack(0);
                    int x = frame.getX();
                    int y = frame.getY();
                    int w = frame.getWidth();
                    int h = frame.getHeight();
                    if (menuMode == 0) {
                        showAt(menuLabels2, pendingText, pendingFont, x, y, w, h, barHeight);
                        // Buttons are centred on the list: with headerX 40 and headerWidth 160, cx
                        // is 120 and both buttons start at x 88. The first button ends 8 pixels
                        // below top, and the second starts just below the rows.
                        int top = headerY;
                        int cx = headerX + (headerWidth >> 1);
                        int lineHeight = headerFont.getLineHeight();
                        if (headerText != null) {
                            top += lineHeight;
                        }
                        // When the row count equals FAMILY_LEN, the rows are centred vertically in
                        // the space left after the header line and a 16-pixel margin.
                        if (rowCount2 == FAMILY_LEN) {
                            top += (listHeight - (headerText != null ? lineHeight : 0) - 16 - rowCount2 * rowHeight) >> 1;
                        }
                        rects[0].setBounds(cx - 32, (top + 8) - 64, 64, 64);
                        int secondY = top + rowCount2 * rowHeight;
                        rects[1].setBounds(cx - 32, secondY, 64, 64);
                        activateListener("ScreenHandler");
                    } else {
                        showTextAt(pendingTitle, pendingText, pendingFont, x, y, w, h);
                        // The other mode uses the sub-text layout, and the second button goes
                        // below subRowStep lines of subFont height.
                        int top = subY;
                        int cx = subX + (subWidth >> 1);
                        int lineHeight = subFont.getLineHeight();
                        if (headerText2 != null) {
                            top += lineHeight;
                        }
                        rects[0].setBounds(cx - 32, (top + 8) - 64, 64, 64);
                        int secondY = top + subRowStep * lineHeight;
                        rects[1].setBounds(cx - 32, secondY, 64, 64);
                        activateListener("ScreenHandler");
                    }
                    // The popup now stays in state 1 until setPendingScene starts the closing
                    // segment.
                    pendingIndex = 1;
                }
                break;
            }

            case 2: {
                if (animator.finished) {
                    result = pendingResult;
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
        pendingResult = 0;
        pendingIndex = -1;
        animator = menuScreens[1];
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
            return pendingResult;
        }
        return 0;
    }

    /**
     * Rebuilds the option lines. The first line always appears, with one of two state strings
     * chosen by audioActive. The second appears only when musicEnabled is false, with its state
     * chosen by fxPending, and a third appears only when hasNotice is set.
     */
    private static void buildOptionLines() {
        Vector lines = new Vector(4);
        lines.addElement(getString(570361573) + " " + getString(audioActive ? 570361546 : 570361534));
        if (!musicEnabled) {
            lines.addElement(getString(570361568) + " " + getString(fxPending ? 570361546 : 570361534));
        }
        if (hasNotice) {
            lines.addElement(getString(570361533));
        }
        optionLines = vectorToStrings(lines);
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
     * Runs one update of the scene flow keyed by frameCounter and returns the next state, or 0
     * when this call chooses no transition. Flag 2097152 acts as a skip request, and flags 4194304
     * or 16 as a held confirm. An exit or skip request stops everything first; only in state 301
     * does it then reset flags, lock the active sprite and return 25 at once.
     */
    private static int updateScene(int delta) {
        int next = 0;
        boolean skipRequested = isFlag(2097152);
        boolean held = isFlag(4194304) || isFlag(16);
        // Lifts the suspension once no track is playing, active2 is set and activeIndex2 is -1.
        if (active2 && !isTrackActive() && activeIndex2 == -1) {
            setSuspended(false);
        }
        if (exitRequested || skipRequested) {
            stopAll();
            if (frameCounter == 301) {
                resetFlags();
                resetMasks();
                switchScene("FamilyGuy2Game");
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
        switch (frameCounter) {
            case 300: {
                // State 300 picks 304 when a selection exists for a world other than defaultPick,
                // 305 when the world matches it, and otherwise lets the script value decide.
                if (currentWorld != defaultPick && hasSelection()) {
                    next = 304;
                } else if (currentWorld == defaultPick && hasSelection()) {
                    next = 305;
                } else {
                    next = getMenuTransition();
                }
                break;
            }

            case 301: {
                updateGame(delta);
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
                    if (isFlag(1048576) || isInputHeld(1)) {
                        nextPhase = 1;
                        updateStatus(currentWorld);
                        advance(currentWorld);
                        resetPointer();
                        phase = 1;
                        writeSaveData();
                    } else if (isFlag(2048) || isInputHeld(2)) {
                        nextPhase = 0;
                    } else if (isFlag(8192) || isInputHeld(3)) {
                        // Any exception from initLayout is swallowed, so retryCount increments
                        // only when initLayout returns normally.
                        try {
                            initLayout(retryCount, -1, 0);
                            retryCount++;
                        } catch (Exception e) {
                        }
                    }
                }
                // The menu switch waits until no track is active. Phase 0 opens menu 0, phase 1
                // opens menu 1 after prepareScene, and both lead to state 302.
                if (!isTrackActive()) {
                    if (nextPhase == 0) {
                        setActiveMenu(0);
                        switchScene("FamilyGuy2Game");
                        next = 302;
                    } else if (nextPhase == 1) {
                        setActiveMenu(1);
                        switchScene("FamilyGuy2Game");
                        prepareScene();
                        next = 302;
                    }
                }
                break;
            }

            case 302: {
                int target = 0;
                // backKeyHeld counts as confirm only here, in the waiting step of menu 1.
                boolean confirm = isFlag(4194304) || isFlag(16) || backKeyHeld;
                sceneScreens[activeMenuIndex].advance(delta);
                // Menu 0 plays once, sets introFinished and goes to 305. Menu 1 steps through
                // slotMode (opening, waiting for confirm, closing) and then goes to 303.
                switch (activeMenuIndex) {
                    case 0: {
                        if (sceneScreens[activeMenuIndex].finished) {
                            introFinished = true;
                            target = 305;
                        }
                        break;
                    }

                    case 1: {
                        switch (slotMode) {
                            case 0: {
                                if (sceneScreens[activeMenuIndex].finished) {
                                    sceneScreens[activeMenuIndex].setSegment(1);
                                    setBlock(1);
                                    slotMode = 1;
                                }
                                break;
                            }

                            case 1: {
                                if (confirm) {
                                    sceneScreens[activeMenuIndex].setSegment(2);
                                    setBlock(0);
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
                // States 305, 307 and 308 wait for hasEnded and then move to 301, 306 and 309 in
                // turn.
                if (hasEnded) {
                    next = 301;
                }
                break;
            }

            case 306: {
                // States 306 and 309 run the script on every update until it reports that it has
                // finished.
                updateScript(delta);
                if (checkScriptFinished()) {
                    next = getMenuTransition();
                }
                break;
            }

            case 307: {
                if (hasEnded) {
                    next = 306;
                }
                break;
            }

            case 308: {
                if (hasEnded) {
                    next = 309;
                }
                break;
            }

            case 309: {
                updateScript(delta);
                if (checkScriptFinished()) {
                    next = getPostScene();
                }
                break;
            }

            case 310: {
                next = 300;
                break;
            }

            case 311: {
                // State 311 stays put until hasSave is set, then goes to fallbackScene.
                if (hasSave) {
                    next = fallbackScene;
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
                InputStream stream = path.getClass().getResourceAsStream(path);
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
            progressText = String.valueOf(cursorHeight) + "/" + String.valueOf(levelLengths[currentWorld]);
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
            int tag = SpriteTables.getTileLayer(element);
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
     * short. keysA, keysB and keysC must hold entryCount elements; bitmasks, slotStates and counts
     * need at least 11, and every keysA value must be a valid index into bitmasks.
     */
    private static void readHeader(DataInputStream in) throws IOException {
        in.readShort();
        headerFlags = in.readShort();
        defaultPick = in.readShort();
        musicTrack = in.readShort();
        entryCount = in.readShort();
        for (int i = 0; i < entryCount; i++) {
            keysA[i] = in.readShort();
            keysB[i] = in.readShort();
            keysC[i] = in.readShort();
            // A positive keysB sets that bit in the entry's bitmask: keysA 2 with keysB 3 ORs 0x08
            // into bitmasks[2]. Bits are only added here, never cleared.
            if (keysB[i] > 0) {
                bitmasks[keysA[i]] = (byte) (bitmasks[keysA[i]] | (1 << keysB[i]));
            }
        }
        maxLevel = in.readByte();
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
        out.writeShort(headerFlags);
        out.writeShort(defaultPick);
        out.writeShort(musicTrack);
        out.writeShort(entryCount);
        for (int i = 0; i < entryCount; i++) {
            out.writeShort(keysA[i]);
            out.writeShort(keysB[i]);
            out.writeShort(keysC[i]);
            if (keysB[i] > 0) {
                bitmasks[keysA[i]] = (byte) (bitmasks[keysA[i]] | (1 << keysB[i]));
            }
        }
        out.writeByte(maxLevel);
        for (int i = 0; i < 11; i++) {
            out.writeByte(slotStates[i]);
            out.writeShort(counts[i]);
        }
    }

    /**
     * Starts a fresh state: no entries and no selection (defaultPick and musicTrack -1), every
     * slot at state 3 with zero count and no bits, except slot 0, which gets state 2.
     */
    private static void resetState() {
        headerFlags = 0;
        defaultPick = -1;
        musicTrack = -1;
        entryCount = 0;
        for (int i = 0; i < 11; i++) {
            counts[i] = 0;
            bitmasks[i] = 0;
            slotStates[i] = 3;
        }
        maxLevel = 0;
        slotStates[0] = 2;
    }

    /**
     * Sets the pair that readHeader and writeHeader store as defaultPick and musicTrack.
     */
    private static void setSelection(short id, short value) {
        defaultPick = id;
        musicTrack = value;
    }

}
