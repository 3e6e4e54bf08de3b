/*
 * Runs a MIDP game's shared static layer: key and touch input, soft-key labels, countdown timers,
 * a clip stack, level loading and unloading, object spawning on a tile grid, and the animated
 * level-select screen. Device keys go through handleKey, which remaps them, turns them into bit
 * masks with mapKeyCode and records them in the pressed, held and queued masks. updateScreen reads
 * those masks each frame to move the level menu through its states, and drawScreen paints the
 * result from the same selectedLevel, targetLevel and scrollProgress fields. Soft-key labels come
 * from setSoftKeys, which setMenuState calls on each menu change. Screen changes go through
 * changeScreen and the state-200 wait in updateScreen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so all screens and input handlers share one set of fields, and no method
 * here relies on an instance.
 */
public final class Display2 {
    private Image image;
    private static int[] saveFlags = {0, 0, 0, 0, 184549634, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0};
    private static int[] anchorFlags = {587990684, 587990691};
    public static short[][] worldGrid;
    private static int frameCount;
    private static int lastFrame;
    private static int FLAG_2 = 2;
    private static int FLAG_4 = 4;
    private static int FLAG_8 = 8;
    private static int FLAG_16 = 16;
    public static int modeFlags;
    private static int state;
    private static int musicMuted;
    private static int musicPlaying;
    private static int transitionDebounce;
    private static GameCanvas canvas;
    private static int counter = 0;
    public static int screenHeight;
    public static int screenWidth;
    public static int centerY;
    public static int centerX;
    private static String currentText = null;
    private static long startTime;
    private static long lastTickTime;
    private static long pauseTime;
    public static Thread mainThread;
    private static Thread workerThread;
    private static String messageText;
    public static boolean isRunning;
    private static boolean cheatsEnabled;
    public static boolean stateFlag = false;
    public static int currentValue;
    private static boolean enabled = true;
    private static int keyRepeatTimer = 0;
    private static int keyRepeatDelay;
    private static int[] bufferValues;
    private static Layout mainLayout;
    private static boolean initialized;
    private static String titleText;
    private static String subtitleText;
    private static String infoText;
    private static String extraText;
    private static boolean needsRepaint;
    private static Graphics graphics;
    private static Sprite cursorSprite;
    private static Sprite backgroundSprite;
    private static Sprite iconSprite;
    private static Sprite overlaySprite;
    public static int activeIndex;
    /**
     * Clip rectangles are pushed as four ints (x, y, width, height), so clipStackTop is the next
     * free slot and stays a multiple of four.
     */
    private static int[] intBuffer;
    /**
     * timerActive, timerRemaining and timerPeriod are parallel arrays that share one index per
     * timer; remaining and period are in the same units that callers pass as elapsed.
     */
    private static boolean[] timerActive;
    private static int[] timerRemaining;
    private static int[] timerPeriod;
    private static int[] clipStack;
    private static int clipStackTop;
    /**
     * pressedKeys, heldKeys and queuedKeys use the bit layout that mapKeyCode returns, so one key
     * can set several bits at once.
     */
    private static int pressedKeys;
    private static int heldKeys;
    private static int queuedKeys;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int clearKey;
    private static boolean softKeysSwapped;
    private static boolean resetOnRelease;
    private static Command leftCommand;
    private static Command rightCommand;
    private static char[] leftLabel;
    private static char[] rightLabel;
    private static char[] selectLabel;
    private static char[] backLabel;
    private static char[] okLabel;
    private static Display2[] softKeyFonts;
    private static int leftLabelType;
    private static int rightLabelType;
    private static int okPriority;
    private static int backPriority;
    private static boolean keyRemapEnabled;
    /**
     * Holds flat pairs, source key code then replacement, and handleKey scans it only while
     * keyRemapEnabled is set.
     */
    private static int[] keyRemap;
    private static final char[] noLabel;
    private static int softKeyHeight;
    private static boolean keyDown;
    private static int loadStep;
    private static int[] loadedResources;
    private static int loadedResourceCount;
    private static boolean levelLoaded;
    public static Display2[] levelImages;
    private static int tileWidth;
    private static int tileHeight;
    private static int mapColumns;
    private static int mapRows;
    private static int mapDataLength;
    private static byte[] mapData;
    private static MapLayer[] layers;
    private static int activeLayerIndex;
    private static boolean keepResources;
    private static int[] levelIconFrames;
    private static int[] starFrames;
    private static int[] starWidths;
    private static Layout levelMenuLayout;
    private static LayoutArea levelPanel;
    private static Layout infoLayout;
    private static LayoutArea titleArea;
    private static LayoutArea lockArea;
    private static LayoutArea scoreArea;
    private static LayoutArea starsArea;
    private static LayoutArea levelBarArea;
    private static LayoutArea medalArea;
    private static Sprite arrowSprite;
    private static Sprite unlockedSprite;
    private static Sprite lockedSprite;
    private static Sprite medalSprite;
    private static Sprite scoreSprite;
    private static Sprite[] levelIcons;
    private static Sprite selectorSprite;
    private static Sprite[] starSprites;
    private static Sprite[] emptyStarSprites;
    private static Sprite leftArrow;
    private static Sprite rightArrow;
    private static int selectedLevel;
    private static int targetLevel;
    private static int menuState;
    private static int nextScreen;
    /**
     * Milliseconds into the 250 ms slide between two levels on the level bar; drawScreen turns it
     * into a pixel offset.
     */
    private static int scrollProgress;
    private static String scoreText;
    private static String recordText;
    private static int screenState;
    private static TouchZone[] touchZones;
    private static int titleScroll;
    private static int titleScrollRange;
    private static int titleWidth;
    private static int titleScrollDelay;
    private static int titleScrollPause;
    private static boolean titleScrollForward;
    private static long lastScrollTime;
    private static int[] levelTargets;
    private static int[] levelTitleIds;
    private static int[] levelUnlocked;
    private static int[] levelTypes;
    private static int[] levelRecords;
    private static int pendingScreen;
    private static int transitionStep;
    private static boolean transitionDone;
    private static int chosenLevel;
    private static byte lastLevel;
    private static short[] levelScores;
    /**
     * One entry per level (0 to 10). The value picks that level's icon in levelIcons, and a value
     * of 3 blocks selection in the menu.
     */
    private static byte[] levelStates;
    public static int gameState;
    private static GameFont font;
    private static int touchX;
    private static int touchY;
    private static int releaseX;
    private static int releaseY;
    private static boolean touchPressed;
    private static boolean touchDragged;
    private static boolean touchReleased;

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
        return toStringArray(vector);
    }

    /**
     * A zero period makes this a one-shot timer, so updateTimer switches it off on expiry instead
     * of rearming it.
     */
    private static void startTimer(int index, int duration) {
        timerPeriod[index] = 0;
        timerRemaining[index] = duration;
        timerActive[index] = true;
    }

    // Counts the timer down and reports whether it ran out; periodic timers restart.
    private static boolean updateTimer(int index, int elapsed) {
        boolean expired = false;
        if (timerActive[index]) {
            // Example: remaining 100 and elapsed 120 gives -20. With period 50 it rearms to 30 and
            // still reports true, and an overshoot larger than one period is not caught up within
            // the same call.
            timerRemaining[index] -= elapsed;
            if (timerRemaining[index] <= 0) {
                if (timerPeriod[index] > 0) {
                    timerRemaining[index] += timerPeriod[index];
                } else {
                    timerActive[index] = false;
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
        graphics.setColor(color);
        fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Each push must be matched by a popClip, and clipStack must have four free slots. Nothing
     * here checks either rule.
     */
    public static void pushClip() {
        clipStack[clipStackTop] = graphics.getClipX();
        clipStack[clipStackTop + 1] = graphics.getClipY();
        clipStack[clipStackTop + 2] = graphics.getClipWidth();
        clipStack[clipStackTop + 3] = graphics.getClipHeight();
        clipStackTop += 4;
    }

    public static void popClip() {
        // Steps back one four-int entry and reapplies it, so pops restore clips in the reverse
        // order of the pushes.
        clipStackTop -= 4;
        setClip(clipStack[clipStackTop], clipStack[clipStackTop + 1], clipStack[clipStackTop + 2], clipStack[clipStackTop + 3]);
    }

    private static void resetClip() {
        setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Touch coordinates are set to -1 rather than 0, so a cleared state cannot match a button box
     * at the screen origin.
     */
    private static void clearInput() {
        pressedKeys = 0;
        queuedKeys = 0;
        heldKeys = 0;
        touchX = -1;
        touchY = -1;
        releaseX = -1;
        releaseY = -1;
        touchPressed = false;
        touchDragged = false;
        touchReleased = false;
    }

    // Remaps the key code, updates the key state and reports whether it is a game key.
    public static boolean handleKey(int keyCode, boolean pressed) {
        if (keyRemapEnabled && keyRemap != null) {
            // The loop compares each pair against the code as already rewritten, so chained pairs
            // apply in sequence. For example, A→B followed later by B→C turns A into C.
            for (int i = 0; i < keyRemap.length; i += 2) {
                if (keyRemap[i] == keyCode) {
                    keyCode = keyRemap[i + 1];
                }
            }
        }
        int gameKey = mapKeyCode(keyCode);
        if (pressed) {
            // Presses that arrive before keyRepeatTimer reaches keyRepeatDelay are dropped whole,
            // with no soft-key or game handling. An accepted press resets the timer to zero.
            if (keyRepeatTimer < keyRepeatDelay) {
                return false;
            }
            keyRepeatTimer = 0;
            // Soft keys are checked first, so they never reach the game-key masks below.
            if (handleSoftKey(keyCode)) {
                return true;
            }
            // The clear key acts as back only while a right soft-key label is shown. 10485760 is
            // the sum of the two bits the level menu treats as back, 8388608 and 2097152.
            if (keyCode == clearKey && rightLabel != noLabel) {
                queueKey(10485760);
                return true;
            }
            pressKey(gameKey);
            queueKey(gameKey);
            // In game state 301 the press is also forwarded to the in-game handler, and keyDown
            // records it for that state.
            if (gameState == 301) {
                onGameKeyPressed(gameKey);
                keyDown = true;
            }
        } else {
            releaseKey(gameKey);
            if (gameState == 301) {
                onGameKeyReleased(gameKey);
                keyDown = false;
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
            gameAction = ((Canvas) canvas).getGameAction(keyCode);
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
        // softKeysSwapped flips this mapping for both keys.
        int leftDirection = 1;
        int rightDirection = -1;
        if (softKeysSwapped) {
            leftDirection = -1;
            rightDirection = 1;
        }
        int direction;
        // The negated codes are also accepted, so a soft key is recognised whether the device
        // reports its code as positive or negative.
        if (keyCode != leftSoftKey && keyCode != -leftSoftKey) {
            if (keyCode != rightSoftKey && keyCode != -rightSoftKey) {
                // Integer.MIN_VALUE is consumed as a key that calls setInterrupted(true).
                if (keyCode == Integer.MIN_VALUE) {
                    setInterrupted(true);
                    return true;
                }
                if (keyCode == Integer.MIN_VALUE) {
                    setInterrupted(false);
                    return true;
                }
                return false;
            }
            direction = rightDirection;
        } else {
            direction = leftDirection;
        }
        Command command = leftCommand;
        char[] label = leftLabel;
        if (direction == -1) {
            command = rightCommand;
            label = rightLabel;
        }
        // A soft key with no label is still consumed (the method returns true) but runs no
        // command.
        if (label != noLabel) {
            handleCommand(command);
        }
        return true;
    }

    private static boolean isKeyHeld(int key) {
        if ((heldKeys & key) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isKeyPressed(int key) {
        if ((pressedKeys & key) != 0) {
            return true;
        }
        return false;
    }

    public static void queueKey(int key) {
        queuedKeys |= key;
    }

    public static void pressKey(int key) {
        // 4194304 and 2097152 are never added to heldKeys, though queueKey and isKeyPressed still
        // see them.
        if (key != 4194304 && key != 2097152) {
            heldKeys |= key;
        }
    }

    private static void releaseKey(int key) {
        // With resetOnRelease set, releasing any key wipes all three masks, not just the released
        // key's bits.
        if (!resetOnRelease) {
            heldKeys &= ~key;
        } else {
            heldKeys = 0;
        }
        if (resetOnRelease) {
            heldKeys = 0;
            queuedKeys = 0;
            pressedKeys = 0;
        }
    }

    public static void handleCommand(Command command) {
        if (command != null) {
            int priority;
            // Commands are told apart only by priority. A match with okPriority queues 20971520
            // (16777216 plus 4194304), a match with backPriority queues the back pair, and any
            // other priority is ignored.
            if ((priority = command.getPriority()) == okPriority) {
                queueKey(20971520);
                return;
            }
            if (priority == backPriority) {
                queueKey(10485760);
            }
        }
    }

    private static void setSoftKeys(int mask) {
        // The low bits choose the left label: 1 gives OK and 4 gives select. Both bits together
        // (5) or neither fall through to no label.
        switch (mask & 5) {
            case 1:
                leftLabel = okLabel;
                leftLabelType = 0;
                break;
            case 4:
                leftLabel = selectLabel;
                leftLabelType = 0;
                break;
            default:
                leftLabel = noLabel;
                leftLabelType = -1;
                break;
        }
        // Bits 2, 8 and 16 each show the back label, and 16 marks it with type 2 instead of 1. Any
        // combination of these bits, such as 10, leaves the right key blank.
        switch (mask & 0x1a) {
            case 2:
                rightLabel = backLabel;
                rightLabelType = 1;
                break;
            case 8:
                rightLabel = backLabel;
                rightLabelType = 1;
                break;
            case 16:
                rightLabel = backLabel;
                rightLabelType = 2;
                break;
            default:
                rightLabel = noLabel;
                rightLabelType = -1;
                break;
        }
        // Soft-key height is taken from the first entry of softKeyFonts, so that array must be
        // filled before any call.
        softKeyHeight = softKeyFonts[0].getHeight();
    }

    private static void unloadLevel() {
        levelLoaded = false;
        if (!keepResources) {
            int i = 0;
            // loadedResources holds pairs (resource id, sub-id). The double post-increment
            // consumes one pair per pass, so loadedResourceCount counts ints, not pairs.
            while (i < loadedResourceCount) {
                ResourceManager.release(loadedResources[i++], loadedResources[i++]);
            }
            ResourceManager.release(34, 0);
        }
        loadedResources = null;
        loadedResourceCount = 0;
        mapDataLength = 0;
        mapData = null;
        layers = null;
        // With keepResources set, the level images and resource handles stay loaded, while map
        // data and layers are still dropped.
        if (!keepResources) {
            levelImages = null;
        }
        // -1 makes getActiveLayer return null until a layer is chosen again.
        activeLayerIndex = -1;
        ObjectManager.reset();
        System.gc();
    }

    public static int getTileWidth() {
        return tileWidth;
    }

    public static int getTileHeight() {
        return tileHeight;
    }

    public static int getMapWidth() {
        return mapColumns * tileWidth;
    }

    public static int getMapHeight() {
        return mapRows * tileHeight;
    }

    private static boolean isLoadComplete() {
        // Loading is done once loadStep reaches 18, and any larger value also counts as done.
        if (loadStep >= 18) {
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
        return ObjectManager.create(type, subtype, x, y, direction, 0, 0, 0);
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
        int index = ObjectManager.create(type, subtype, x, y, direction, 0, 0, 0);
        GameObject object = ObjectManager.objects[index];
        GameObject movingObject = object;
        // Marks the object as grid-bound. Positions are passed shifted left 8, which is the
        // object's fixed-point form.
        object.flags |= 0x4000;
        if (axis == 0) {
            // Axis 0 centres x on the given column and snaps y down to its tile row. With 16-pixel
            // tiles, column 3 and y 70 give x (48 + 8) << 8 = 14336 and y 64 << 8. The offset
            // stored is the spawn row minus the given row.
            movingObject.setX(column * tileWidth + (tileWidth >> 1) << 8);
            movingObject.setY(y / tileHeight * tileHeight << 8);
            int offset = y / tileHeight - row;
            movingObject.params[78] = (short) offset;
        } else {
            // Any non-zero axis swaps the roles: y is centred on the given row, x is snapped to
            // its tile column, and the offset is measured in columns.
            movingObject.setX(x / tileWidth * tileWidth << 8);
            movingObject.setY(row * tileHeight + (tileHeight >> 1) << 8);
            int offset = x / tileWidth - column;
            movingObject.params[78] = (short) offset;
        }
        // params slots 74 to 78 hold axis, column, row, range and the starting tile offset for the
        // object's movement code.
        movingObject.params[74] = (short) axis;
        movingObject.params[75] = column;
        movingObject.params[76] = row;
        movingObject.params[77] = range;
        return index;
    }

    public static TileLayer getActiveLayer() {
        if (activeLayerIndex >= 0) {
            return (TileLayer) layers[activeLayerIndex];
        }
        return null;
    }

    private static void createLevelMenuSprites() {
        (arrowSprite = new Sprite((byte) 0)).load(31, 0);
        // Creates one sprite per icon frame and one filled plus one empty sprite per star.
        // loadLevelMenu later sets their animations, so this must run before it.
        levelIcons = new Sprite[levelIconFrames.length];
        for (int i = 0; i < levelIconFrames.length; i++) {
            levelIcons[i] = new Sprite((byte) 0);
            levelIcons[i].load(31, 0);
        }
        (selectorSprite = new Sprite((byte) 0)).load(31, 0);
        (unlockedSprite = new Sprite((byte) 0)).load(31, 0);
        (lockedSprite = new Sprite((byte) 0)).load(31, 0);
        (medalSprite = new Sprite((byte) 0)).load(31, 0);
        (scoreSprite = new Sprite((byte) 0)).load(31, 0);
        starSprites = new Sprite[starFrames.length];
        emptyStarSprites = new Sprite[starFrames.length];
        for (int i = 0; i < starFrames.length; i++) {
            starSprites[i] = new Sprite((byte) 0);
            starSprites[i].load(31, 0);
            emptyStarSprites[i] = new Sprite((byte) 0);
            emptyStarSprites[i].load(31, 1);
        }
        (leftArrow = new Sprite((byte) 0)).load(34, 0);
        (rightArrow = new Sprite((byte) 0)).load(34, 0);
    }

    private static void loadLevelMenu() {
        // These resource groups match the ones the sprites were created from. Group 34 is also the
        // one unloadLevel releases separately.
        ResourceManager.load(31, 0);
        ResourceManager.load(31, 1);
        ResourceManager.load(34, 0);
        (levelMenuLayout = new Layout(587990680)).x = centerX;
        levelMenuLayout.y = centerY;
        levelMenuLayout.autoPlay = false;
        levelMenuLayout.setState(0);
        levelPanel = levelMenuLayout.getArea(0);
        // The menu opens on the last level recorded in lastLevel.
        selectedLevel = lastLevel;
        (infoLayout = new Layout(587990694)).x = 0;
        infoLayout.y = 0;
        infoLayout.autoPlay = false;
        titleArea = infoLayout.getArea(0);
        scoreArea = infoLayout.getArea(2);
        levelBarArea = infoLayout.getArea(4);
        medalArea = infoLayout.getArea(5);
        lockArea = infoLayout.getArea(1);
        starsArea = infoLayout.getArea(3);
        arrowSprite.setAnimation(24);
        for (int i = 0; i < levelIconFrames.length; i++) {
            levelIcons[i].setAnimation(levelIconFrames[i]);
        }
        selectorSprite.setAnimation(26);
        unlockedSprite.setAnimation(35);
        lockedSprite.setAnimation(36);
        medalSprite.setAnimation(33);
        scoreSprite.setAnimation(34);
        for (int i = 0; i < starFrames.length; i++) {
            starSprites[i].setAnimation(starFrames[i]);
            emptyStarSprites[i].setAnimation(starFrames[i]);
        }
        rightArrow.setAnimation(0);
        leftArrow.setAnimation(2);
    }

    private static void setMenuState(int newState) {
        menuState = newState;
        int softKeys = 0;
        switch (menuState) {
            case 1:
                {
                    // Soft-key mask 2 shows only back, and 3 adds OK. OK is offered only when the
                    // selected level's state is not 3, which is the same test that lets fire
                    // select it.
                    softKeys = 2;
                    int level = selectedLevel;
                    if (levelStates[level] != 3) {
                        softKeys = 3;
                    }
                    break;
                }
            case 2:
                // Leaving through state 2 drops the menu's touch zones, so touch input no longer
                // reaches the closing menu.
                removeTouchGroup("LevelSelectMenu");
                break;
            default:
                break;
        }
        setSoftKeys(softKeys);
    }

    // Advances the current screen and returns the screen to switch to, or 0 to stay.
    private static int updateScreen(int elapsed) {
        int next = 0;
        switch (screenState) {
            case 200:
                // State 200 is the transition wait set up by changeScreen; the pending screen is
                // returned once the transition marks itself done.
                if (transitionDone) {
                    next = pendingScreen;
                }
                break;
            case 201:
                {
                    levelMenuLayout.update(elapsed);
                    switch (menuState) {
                        case 0:
                            // State 0 waits for the intro animation of the layout to finish, then
                            // enables input.
                            if (levelMenuLayout.finished) {
                                levelMenuLayout.setState(1);
                                setMenuState(1);
                                // The three touch zones are made once and reused. Each later entry
                                // into state 1 only resets their bounds.
                                if (touchZones == null) {
                                    (touchZones = new TouchZone[3])[0] = TouchZone.create(0, 0, 0, 0);
                                    touchZones[1] = TouchZone.create(0, 0, 0, 0);
                                    touchZones[2] = TouchZone.create(0, 0, 0, 0);
                                    TouchZone.bindKey(touchZones[0], 8, 64);
                                    TouchZone.bindKey(touchZones[1], 8, 32);
                                    TouchZone.bindKey(touchZones[2], 8, 16);
                                    addTouchGroup("LevelSelectMenu", touchZones);
                                }
                                if (touchZones != null) {
                                    int barX = levelPanel.getX() + (levelPanel.getWidth() >> 1) + levelBarArea.getX() + (levelBarArea.getWidth() >> 1);
                                    int barY = levelPanel.getY() + (levelPanel.getHeight() >> 1) + levelBarArea.getY() + (levelBarArea.getHeight() >> 1);
                                    // Zone 0 covers the top-left arrow and sends left (64), zone 1
                                    // covers the top-right arrow and sends right (32), and zone 2
                                    // is a 53-pixel square near the centre of the level bar that
                                    // sends fire (16).
                                    touchZones[0].setBounds(0, 0, 59, 59);
                                    touchZones[2].setBounds(barX - 10 - 16, barY - 10 - 16, 53, 53);
                                    touchZones[1].setBounds(screenWidth - 49 - 10, 0, 59, 59);
                                }
                                activateTouchGroup((Object) "LevelSelectMenu");
                            }
                            break;
                        case 1:
                            {
                                int back = !isKeyPressed(8388608) && !isKeyPressed(2097152) ? 0 : 1;
                                // Selection is tested before back, so a frame with both pressed
                                // selects. A level whose state is 3 swallows the press without
                                // leaving.
                                if ((!isKeyPressed(16) && !isKeyPressed(4194304) ? 0 : 1) != 0) {
                                    int level = selectedLevel;
                                    if (levelStates[level] != 3) {
                                        chosenLevel = selectedLevel;
                                        nextScreen = 23;
                                        levelMenuLayout.setState(2);
                                        selectorSprite.setAnimation(27);
                                        setMenuState(2);
                                    }
                                    break;
                                }
                                if (back != 0) {
                                    nextScreen = 18;
                                    levelMenuLayout.setState(2);
                                    setMenuState(2);
                                    break;
                                }
                                if (isKeyPressed(64)) {
                                    // Levels run 0 to 10. A step starts a 250 ms slide in state 3
                                    // instead of changing selectedLevel at once.
                                    if (selectedLevel > 0) {
                                        targetLevel = selectedLevel - 1;
                                        setMenuState(3);
                                        scrollProgress = 0;
                                    }
                                    break;
                                }
                                if (isKeyPressed(32)) {
                                    if (selectedLevel < 10) {
                                        targetLevel = selectedLevel + 1;
                                        setMenuState(3);
                                        scrollProgress = 0;
                                    }
                                    break;
                                }
                                // Unlocks every level.
                                if (cheatsEnabled && (isKeyPressed(1048576) || isTouchButton(1))) {
                                    // lastLevel becomes 10 so the menu reopens on the last level,
                                    // and the save is skipped while one is already pending.
                                    lastLevel = 10;
                                    for (int level = 0; level < 11; level++) {
                                        if (levelStates[level] == 3) {
                                            levelStates[level] = 2;
                                        }
                                    }
                                    if (!hasPendingSave()) {
                                        saveGame((short) 0, (short) -1);
                                    }
                                    refreshLevels();
                                }
                                break;
                            }
                        case 2:
                            // The closing animation must finish before the chosen next screen (23
                            // to play, 18 for back) is returned.
                            if (levelMenuLayout.finished) {
                                next = nextScreen;
                            }
                            break;
                        case 3:
                            // Once 250 ms have built up, the target becomes selected and its texts
                            // are rebuilt. For example, score 12 and target 30 give "12/30", and
                            // the record is filled into a template text.
                            if ((scrollProgress += elapsed) >= 250) {
                                selectedLevel = targetLevel;
                                StringBuffer buffer = new StringBuffer();
                                int current = selectedLevel;
                                scoreText = buffer.append(String.valueOf(levelScores[current])).append("/")
                                        .append(String.valueOf(levelTargets[selectedLevel])).toString();
                                recordText = formatText(getText(570360085), new String[]{String.valueOf(levelRecords[selectedLevel])});
                                setMenuState(1);
                                scrollProgress = 0;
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
        if (screenState == 201) {
            fillScreen(0);
            levelMenuLayout.draw();
            // Info areas are placed relative to the centre of the level panel, so they move with
            // the panel during the menu's animations.
            int panelX = levelPanel.getX() + (levelPanel.getWidth() >> 1);
            int panelY = levelPanel.getY() + (levelPanel.getHeight() >> 1);
            infoLayout.draw(panelX, panelY);
            medalSprite.draw(panelX + medalArea.getX(), panelY + (medalArea.getY() >> 1));
            if (levelUnlocked[selectedLevel] == 1) {
                unlockedSprite.draw(panelX + lockArea.getX(), panelY + (lockArea.getY() >> 1));
            } else {
                lockedSprite.draw(panelX + lockArea.getX(), panelY + (lockArea.getY() >> 1));
            }
            int titleX = panelX + titleArea.getX() + (titleArea.getWidth() >> 1);
            int titleY = panelY + titleArea.getY() + (titleArea.getHeight() >> 1);
            titleWidth = 147;
            // Titles wider than the box scroll back and forth, pausing at each end.
            if (font.stringWidth(getText(levelTitleIds[selectedLevel])) > titleWidth) {
                titleScrollRange = font.stringWidth(getText(levelTitleIds[selectedLevel])) - titleWidth;
                // The title moves one pixel per titleScrollDelay ms and stops once it reaches half
                // the overflow in either direction, so the text stays centred. A 187-pixel title
                // has a range of 40 and swings between -20 and 20, waiting 500 ms at each end.
                if (System.currentTimeMillis() - lastScrollTime > titleScrollDelay + titleScrollPause) {
                    if (titleScrollPause != 0) {
                        titleScrollPause = 0;
                    } else if (Math.abs(titleScroll) != titleScrollRange >> 1) {
                        titleScroll = titleScrollForward ? titleScroll + 1 : titleScroll - 1;
                    } else {
                        titleScroll = (titleScrollForward = !titleScrollForward) ? titleScroll + 1 : titleScroll - 1;
                        titleScrollPause = 500;
                    }
                    lastScrollTime = System.currentTimeMillis();
                }
            } else {
                titleScroll = 0;
            }
            // The clip keeps the scrolling title inside the title box plus 5 pixels on each side,
            // and it is reset to the full screen before the rest of the panel is drawn.
            setClip(titleX - (titleWidth >> 1) - 5, titleY + 2, titleWidth + 10, font.getHeight() + 1);
            font.drawString(getText(levelTitleIds[selectedLevel]), titleX + titleScroll, titleY + 2, 17);
            setClip(0, 0, screenWidth, screenHeight);
            font.drawString(recordText, titleX, titleY - 2, 33);
            int scoreX = panelX + scoreArea.getX() + (scoreArea.getWidth() >> 1);
            int scoreY = panelY + scoreArea.getY() + (scoreArea.getHeight() >> 1);
            scoreSprite.draw(scoreX, scoreY);
            font.drawString(scoreText, scoreX, scoreY, 3);
            // Levels of type 2 show no stars. Otherwise stars sit a quarter of the area width
            // apart, filled or empty depending on hasStar.
            if (levelTypes[selectedLevel] != 2) {
                int starX = panelX + starsArea.getX() + (starsArea.getWidth() >> 2);
                int starY = panelY + starsArea.getY() + (starsArea.getHeight() >> 1);
                for (int star = 0; star < starFrames.length; star++) {
                    if (hasStar(selectedLevel, star + 1)) {
                        starSprites[star].draw(starX + (starWidths[star] >> 1), starY);
                    } else {
                        emptyStarSprites[star].draw(starX + (starWidths[star] >> 1), starY);
                    }
                    starX += starsArea.getWidth() >> 2;
                }
            }
            int barY = panelY + levelBarArea.getY() + (levelBarArea.getHeight() >> 1);
            // Each arrow is drawn only when there is a level on that side, and it sits in the
            // corner that the matching touch zone covers.
            if (selectedLevel > 0) {
                arrowSprite.setFrame(0);
                leftArrow.draw(0, 0);
            }
            if (selectedLevel < 10) {
                arrowSprite.setFrame(2);
                rightArrow.draw(screenWidth - 49, 0);
            }
            int barX;
            // The clip is a 135 by 32 window centred on the level bar, so icons that slide past
            // its edges are cut off.
            setClip(barX = panelX + levelBarArea.getX() + (levelBarArea.getWidth() >> 1) - 67, barY - 16, 135, 32);
            // Converts slide time into pixels over a 28-pixel icon pitch. At 125 ms the shift is
            // 14, and it is negated when moving to a higher level so the icons slide left.
            int shift = scrollProgress * 28 / 250;
            if (targetLevel > selectedLevel) {
                shift = -shift;
            }
            // Draws seven slots from three levels before the selection to three after it, skipping
            // indices outside 0 to 10. The selector is hidden during a slide.
            int firstLevel = selectedLevel - 2 - 1;
            int iconX = barX - 28;
            for (int level = firstLevel; level < firstLevel + 5 + 2; level++) {
                if (level >= 0 && level < 11) {
                    levelIcons[levelStates[level]].draw(iconX + shift, barY);
                }
                if (level == selectedLevel && menuState != 3) {
                    selectorSprite.draw(iconX, barY);
                }
                iconX += 28;
            }
        }
    }

    private static boolean isTouchButton(int button) {
        // Only a current press counts. The three hot spots are 50-pixel boxes: left of centre at
        // the top, right of centre at the top, and the bottom-left corner.
        if (touchPressed) {
            switch (button) {
                case 1:
                    return isInside(touchX, touchY, centerX - 50, 0, 50, 50);
                case 2:
                    return isInside(touchX, touchY, centerX + 50, 0, 50, 50);
                case 3:
                    return isInside(touchX, touchY, 0, screenHeight - 50, 50, 50);
                default:
                    break;
            }
        }
        return false;
    }

    private static void changeScreen(int screen) {
        // updateScreen's state 200 waits on transitionDone, then returns pendingScreen. Soft keys
        // are cleared so no command fires during the transition.
        pendingScreen = screen;
        transitionStep = 2;
        transitionDone = false;
        clearScreenState();
        FAMGUY2.postEvent(5, null);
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
}
