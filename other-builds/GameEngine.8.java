/*
 * Holds the game's shared static state, draws a stage-select panel, runs a per-frame scene state
 * machine, and provides fixed-point helpers, a gradient fill and a resource loader. updateScene is
 * called each frame with the elapsed milliseconds and returns the next state code, where 0 means
 * stay. renderStage draws state 201 from the same static fields, such as currentStage, lastStage
 * and maxStage. Resources are named by int ids: tagged ids are first mapped through resourceIndex,
 * ids with bit 29 set are read from a packed file through an entry table and a forward-only
 * stream, and other ids are read from classpath files. Loaded bytes are kept in a cache keyed by
 * the resolved id, and loadResourceTables must run before tagged ids or pack index 255 are
 * resolved.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameEngine {
    private Image image;
    private Image[] frameImages;
    public int[] frameIds;
    private static int[] bitTable = {0, 0, 0, 184549634, 0, 0, 0, 0};
    public static final byte[] keyCodes = {6, 17, 50, 57, 66, 68, 74, 76, 81};
    public static byte[] stateBytes;
    public static short[][] tileMap;
    public static byte[] dataBuffer;
    public static short[][] collisionTable;
    public static int activeIndex;
    private static boolean firstRun = true;
    private static int frameCounter;
    private static int bgColor;
    private static int FLAG_UP = 1;
    private static int FLAG_LEFT = 2;
    private static int FLAG_RIGHT = 4;
    private static int FLAG_DOWN = 8;
    private static int FLAG_FIRE = 16;
    public static int adjustedX;
    private static int frameTick;
    private static int colCount;
    private static int elapsedTicks;
    private static int pageIndex;
    private static int idleThreshold = 0;
    private static int hoverIndex = 0;
    private static int focusIndex = 0;
    private static boolean soundOn = true;
    public static int screenHeight;
    public static int screenWidth;
    public static int cursorX3;
    public static int centerX2;

    private static long lastTickTime;
    private static Thread gameThread2;
    private static String bundleName;
    private static String langCode;
    private static int cacheMisses = 0;
    private static int cacheLimit = 0;
    private static boolean canUseSpecial;
    public static boolean isPaused = false;
    private static boolean frameReady = true;
    public static boolean ignoreNotify = false;
    private static String playerName;
    private static int gameLevel;
    private static boolean isGameOver = false;
    private static boolean dirty2;
    private static boolean demoFinished;
    private static Graphics graphics;
    private static boolean hasFocus;
    private static boolean isMuted;
    private static Player musicPlayer;
    private static Hashtable cache;
    private static ScrollList layoutCache;
    private static int bonusValue;
    private static int loaded;
    private static int sceneState;
    private static Drawable commandMenu;
    private static Drawable enemyIcon;
    private static Drawable coinIcon;
    private static Drawable helpMenu;
    private static Drawable enemyTable;
    private static int animTimer;
    private static int pendingSaveSlot;
    public static int hoveredItem;
    private static int animTick;
    public static int cameraX;
    private static int mapWidth;
    private static int levelIndex;
    private static char[] charBuffer;
    private static boolean isEnding;
    private static int[] enemyCounts;
    private static int[] enemyOffsets;
    private static Actor currentMap;
    private static Sprite2 itemRecord;
    private static Actor cameraTarget;
    private static Sprite2 bossSprite;
    private static Sprite2 enemySprite;
    private static Sprite2 hintSprite;
    private static Sprite2 mapRecord;
    private static Sprite2 markerSprite;
    private static Sprite2 signSprite;
    private static Drawable leftArrow;
    private static Drawable enemyMarkerA;
    private static Drawable enemyMarkerB;
    private static Drawable doorIndex;
    private static Drawable chestIndex;
    private static Drawable[] numberGlyphs;
    private static Drawable portalIndex;
    private static Drawable[] enemyAnimA;
    private static Drawable[] enemyAnimB;
    private static int currentStage;
    private static int lastStage;
    private static int selectedCount;
    private static int maxStage;
    private static String scoreLabel;
    private static String detailLine;
    private static int gameState;
    /**
     * shakeOffset through lastShakeTime hold the state of the back-and-forth scroll that
     * renderStage applies to a name wider than its box.
     */
    private static int shakeOffset;
    private static int shakeAmplitude;
    private static int healthBarWidth;
    private static int shakeInterval;
    private static int shakeTimer;
    private static boolean shakeDirection;
    private static long lastShakeTime;
    private static int[] enemyTypes;
    private static int[] enemyStates;
    private static int[] modes;
    private static int[] stageUnlocks;
    private static int pendingOption;
    private static int actionMode;
    private static boolean exitRequested2;
    private static Actor[] mapArray;
    private static Sprite2[] playerFrames;
    private static Actor activePlayer;
    private static int dialogIndex;
    private static int playerPending;
    private static boolean isPlayerActive;
    private static String[] menuItems;
    private static boolean isGameWon;
    private static boolean isMenuDone;
    private static int currentState;
    private static int currentLevel;
    private static int retryCount;
    /**
     * Set to -1 by openResource and to the cached array's length by openResourceStream; it
     * describes the most recently opened stream.
     */
    private static int cachedLength;
    private static int currentFileIndex;
    /**
     * Position reached in dataStream, the end offset of the last packed entry read; openResource
     * skips forward from it.
     */
    private static int headerSize;
    private static int[] entryIds;
    /**
     * Entry start offsets, looked up by the index of the matching entryIds element; the element
     * after an entry's start is its end.
     */
    private static int[] entryOffsets;
    private static DataInputStream dataStream;
    /**
     * Bytes of the most recently opened packed entry or cached resource, shared with whatever
     * stream was built over them.
     */
    private static byte[] cachedBytes;
    private static byte[] copyBuffer;
    private static Hashtable resourceCache;
    private static String[] levelNames;
    private static String[] helpItems;
    private static int[] resourceFlags;
    private static int[] resourceIndex;
    private static int currentIndex;
    private static int activeSlot2;
    private static Actor[] fonts;
    private static int pageStep;
    private static short lastPlayerX;
    private static byte[] slotStates;
    private static TextFont labelFont;
    private static boolean isDebugMode;


    /**
     * Does anything only when gameState is 201. Every element is placed relative to the centre of
     * itemRecord shifted 5 pixels left, so moving that record moves the whole panel.
     */
    private static void renderStage() {
        if (gameState == 201) {
            fillScreen(0);
            currentMap.draw();

            int offsetX = itemRecord.getX() + (itemRecord.getWidth() >> 1) - 5;
            int offsetY = itemRecord.getY() + (itemRecord.getHeight() >> 1);
            Actor ld;
            // cameraTarget is shifted by the panel offset, drawn, then shifted back, so its stored
            // position is unchanged for other code that uses it.
            ld = cameraTarget;
            ld.x += offsetX;
            ld.y += offsetY;
            ld.draw();
            ld.x -= offsetX;
            ld.y -= offsetY;

            doorIndex.draw(offsetX + signSprite.getX(), offsetY + (signSprite.getY() >> 1));

            // An enemyStates value of 1 shows marker A, and any other value shows marker B.
            if (enemyStates[currentStage] == 1) {
                enemyMarkerA.draw(offsetX + enemySprite.getX(), offsetY + (enemySprite.getY() >> 1));
            } else {
                enemyMarkerB.draw(offsetX + enemySprite.getX(), offsetY + (enemySprite.getY() >> 1));
            }

            // name text, scrolled back and forth when it is wider than its box
            int textX = offsetX + bossSprite.getX() + (bossSprite.getWidth() >> 1);
            int textY = offsetY + bossSprite.getY() + (bossSprite.getHeight() >> 1);
            // The name box is 100 pixels wide. A wider name sets shakeAmplitude to the overflow,
            // and shakeOffset then moves one pixel per shakeInterval ms until its size reaches
            // half of that, so a 130-pixel name scrolls between -15 and 15.
            healthBarWidth = 100;
            if (labelFont.stringWidth(getText2(enemyTypes[currentStage])) > healthBarWidth) {
                shakeAmplitude = labelFont.stringWidth(getText2(enemyTypes[currentStage])) - healthBarWidth;
                if (System.currentTimeMillis() - lastShakeTime > (long)(shakeInterval + shakeTimer)) {
                    // A nonzero shakeTimer means the 500 ms end pause has just run out; it is
                    // cleared without moving, so the next step waits only the normal interval.
                    if (shakeTimer != 0) {
                        shakeTimer = 0;
                    } else if (Math.abs(shakeOffset) != shakeAmplitude >> 1) {
                        shakeOffset = (shakeDirection ? shakeOffset + 1 : shakeOffset - 1);
                    } else {
                        // At either end the direction flips, one step is taken the other way, and
                        // a 500 ms pause is added to the next wait.
                        shakeOffset = (shakeDirection = !shakeDirection) ? shakeOffset + 1 : shakeOffset - 1;
                        shakeTimer = 500;
                    }
                    lastShakeTime = System.currentTimeMillis();
                }
            } else {
                // A name that fits is drawn centred with no scroll.
                shakeOffset = 0;
            }
            // The clip keeps the scrolling name inside the box plus 5 pixels on each side. The
            // full-screen clip is restored before the detail line, which is drawn with its bottom
            // just above the name (anchor 33 is HCENTER|BOTTOM).
            setClip(textX - (healthBarWidth >> 1) - 5, textY + 2, healthBarWidth + 10, labelFont.getHeight() + 1);
            labelFont.drawString(getText2(enemyTypes[currentStage]), textX + shakeOffset, textY + 2, 17);
            setClip(0, 0, screenWidth, screenHeight);
            labelFont.drawString(detailLine, textX, textY - 2, 33);

            int labelX = offsetX + hintSprite.getX() + (hintSprite.getWidth() >> 1);
            int labelY = offsetY + hintSprite.getY() + (hintSprite.getHeight() >> 1);
            chestIndex.draw(labelX, labelY);
            labelFont.drawString(scoreLabel, labelX, labelY, 3);

            // Stages with mode 2 show no enemy list. Otherwise one icon is drawn for each
            // enemyCounts entry in quarter-width columns, and isFlagSet2 with the 1-based index
            // picks animation A or B.
            if (modes[currentStage] != 2) {
                int listX = offsetX + mapRecord.getX() + (mapRecord.getWidth() >> 2);
                int listY = offsetY + mapRecord.getY() + (mapRecord.getHeight() >> 1);
                for (int i = 0; i < enemyCounts.length; ++i) {
                    if (isFlagSet2(currentStage, i + 1)) {
                        enemyAnimA[i].draw(listX + (enemyOffsets[i] >> 1), listY);
                    } else {
                        enemyAnimB[i].draw(listX + (enemyOffsets[i] >> 1), listY);
                    }
                    listX += mapRecord.getWidth() >> 2;
                }
            }

            // level index nav buttons
            int navX = offsetX + markerSprite.getX();
            int navY = offsetY + markerSprite.getY() + (markerSprite.getHeight() >> 1);
            // The left arrow (frame 0) appears only above stage 0, and the right arrow (frame 2)
            // only below stage 6, matching stages 0 through 6.
            if (currentStage > 0) {
                leftArrow.setFrame(0);
                leftArrow.draw(navX, navY);
            }
            if (currentStage < 6) {
                leftArrow.setFrame(2);
                leftArrow.draw(navX + markerSprite.getWidth(), navY);
            }

            // level index numbers
            int numbersX;
            // A 101-pixel window centred on the marker, enough for five 21-pixel number slots.
            setClip(numbersX = offsetX + markerSprite.getX() + (markerSprite.getWidth() >> 1) - 50, navY - 12, 101, 25);
            // maxStage scales the slide: a value of 250 shifts the numbers one full 21-pixel slot
            // and 125 shifts them 10. The sign flips when the move is toward a lower stage.
            int numberXOffset = maxStage * 21 / 250;
            if (lastStage > currentStage) {
                numberXOffset = -numberXOffset;
            } // this is the "slide" effect
            // Iteration starts three stages below the current one and one slot left of the window,
            // so the current stage lands 42 pixels right of the window's left edge. Indices
            // outside 0..6 draw no number.
            int numberState = currentStage - 2 - 1;
            int numberX = numbersX - 21;
            for (int i = numberState; i < numberState + 5 + 2; ++i) { // 5 visible positions and 2 ghost positions
                if (i >= 0 && i < 7) {
                    numberGlyphs[slotStates[i]].draw(numberX + numberXOffset, navY);
                }
                // The selection frame is drawn without the slide offset, so it stays put while the
                // numbers slide under it; it is hidden when selectedCount is 3.
                if (i == currentStage && selectedCount != 3) {
                    portalIndex.draw(numberX, navY);
                }
                numberX += 21;
            }
        }
    }

    /**
     * Stores the state that updateScene's state 311 returns once exitRequested2 is set. Clearing
     * the flag here makes that state wait, then the menu is shown, screen 5 is selected and
     * charset 0 is applied.
     */
    private static void enterState(int option) {
        pendingOption = option;
        actionMode = 2;
        exitRequested2 = false;
        showMenu();
        FAMGUY2.changeScreen(5, null);
        applyCharsets(0);
    }

    // Fixed-point helpers with 10 fractional bits.
    public static final int millisToFixed(int millis) {
        // One second maps to 1024, so 500 ms gives 512; the long product avoids overflow for large
        // inputs.
        return (int)(1024L * (long)millis / 1000L);
    }

    /**
     * fraction runs from 0 to 1024 across the range, so from 0 to 200 with 512 gives 100. The
     * product is taken in long before the shift.
     */
    public static final int lerpFixed(int from, int to, int fraction) {
        return from + (int)((long)(to - from) * (long)fraction >> 10);
    }

    /**
     * An arithmetic shift rounds toward negative infinity, so 1.5 in fixed point (1536) gives 1,
     * and -512 gives -1.
     */
    public static final int fixedToInt(int value) {
        return value >> 10;
    }

    /**
     * For example, 1 and 4 give 256, a quarter. A zero denominator throws ArithmeticException.
     */
    public static final int intToFixed(int numerator, int denominator) {
        return (int)(((long)numerator << 10) / (long)denominator);
    }

    /**
     * Fills one-pixel rows whose channels move linearly from the first colour on the top row to
     * the second on the bottom row. Channels are not clamped, so the inputs should lie in 0..255;
     * with height 3 and red going 0 to 255, the rows get 0, 127 and 255.
     */
    public static void fillGradientRect(int x, int y, int width, int height, int r1, int g1, int b1, int r2, int g2, int b2) {
        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;
        // A single row or two equal colours take one fillRect in the first colour, which also
        // keeps steps from being 0 in the division.
        if (height > 1 && (dr != 0 || dg != 0 || db != 0)) {
            int steps = height - 1;
            for (int row = 0; row < height; ++row) {
                int color = ((row * dr / steps) + r1) << 16
                        | ((row * dg / steps) + g1) << 8
                        | ((row * db / steps) + b1);
                graphics.setColor(color);
                fillRect(x, y + row, width, 1);
            }
        } else {
            graphics.setColor(r1 << 16 | g1 << 8 | b1);
            fillRect(x, y, width, height);
        }
    }

    /**
     * Builds two non-looping actors at (centerX2, cursorX3), keeps frame 0 of each, and resets the
     * phase so that isPhaseActive is false and actor 1 is active. It must run before setPhase,
     * which animates activePlayer.
     */
    private static void initPlayers() {
        mapArray = new Actor[2];
        mapArray[0] = new Actor(588186301);
        mapArray[1] = new Actor(588186302);
        playerFrames = new Sprite2[2];

        for (int i = 0; i < 2; ++i) {
            mapArray[i].x = centerX2;
            mapArray[i].y = cursorX3;
            mapArray[i].looping = false;
            playerFrames[i] = mapArray[i].getFrame(0);
        }
        dialogIndex = -1;
        playerPending = 0;
        isPlayerActive = true;
        activePlayer = mapArray[1];
    }

    /**
     * Phase 0 only stores the value. A nonzero phase clears input, plays animation 2 on
     * activePlayer once, and sets dialogIndex to 2, so both isPhaseActive and isPhaseRunning
     * become true.
     */
    private static void setPhase(int phase) {
        playerPending = phase;
        if (phase != 0) {
            resetInput();
            activePlayer.setAnimation(2);
            activePlayer.looping = false;
            dialogIndex = 2;
        }
    }

    private static void resetPhase() {
        playerPending = 0;
        dialogIndex = -1;
        activePlayer = mapArray[1];
    }

    private static boolean isPhaseActive() {
        return dialogIndex != -1;
    }

    private static boolean isPhaseRunning() {
        return dialogIndex == 0 || dialogIndex == 2;
    }

    /**
     * Reports the stored phase only while no phase is running; during one it reports 0.
     */
    private static int getPendingPhase() {
        return dialogIndex == -1 ? playerPending : 0;
    }

    /**
     * The first line is always present, labelled by hasFocus. The second appears only when
     * frameReady is false and is labelled by isMuted, and the third only in debug mode, giving one
     * to three items.
     */
    private static void buildMenuItems() {
        Vector vector = new Vector(4);
        vector.addElement(new StringBuffer().append(getText2(570360091)).append(" ")
                .append(hasFocus ? getText2(570360086) : getText2(570360087)).toString());

        if (!frameReady) {
            vector.addElement(new StringBuffer().append(getText2(570360096)).append(" ")
                    .append(isMuted ? getText2(570360086) : getText2(570360087)).toString());
        }

        if (isDebugMode) {
            vector.addElement(getText2(570360097));
        }

        menuItems = vectorToArray(vector);
    }

    /**
     * Exchanges block's contents with buffer[41] onward, so each array ends up with the other's
     * bytes. buffer needs at least 41 plus block.length elements, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static void swapBytes(byte[] buffer, byte[] block) {
        for (int i = 0; i < block.length; ++i) {
            byte tmp = buffer[i + 41];
            buffer[i + 41] = block[i];
            block[i] = tmp;
        }
    }

    /**
     * State 302 indexes fonts, so it must be filled again before that state runs.
     */
    private static void releaseCaches() {
        fonts = null;
        releaseResources();
        System.gc();
    }

    /**
     * Advances the scene state machine for currentState by deltaTime ms, reading input through
     * hasFlag bits, and returns the next state code or 0 to stay.
     */
    private static int updateScene(int deltaTime) {
        boolean backPressed = hasFlag(2097152);
        // Counts as confirm when either of two input flags is held.
        int confirmPressed = !hasFlag(4194304) && !hasFlag(16) ? 0 : 1;
        if (firstRun && !isLoaded() && pendingSaveSlot == -1) {
            setActive(false);
        }
        // A win or the back press in state 301 stops all sounds, reactivates, sends the active
        // object its event sequence, resets its state, and returns 25 before the switch. In other
        // states, back falls through to the switch.
        if (isGameWon || backPressed) {
            stopAllSounds();
            if (currentState == 301) {
                setActive(true);
                Sprite sprite;
                if ((sprite = World.objects[activeIndex]) != null) {
                    sprite.handleEvent(19);
                    sprite.handleEvent(21);
                    sprite.handleEvent(18);
                    sprite.handleEvent(20);
                    sprite.handleEvent(22);
                    sprite.setState(0);
                }
                return 25;
            }
        }
        int next = 0;
        switch (currentState) {
            // Goes to 304 only when a link exists and currentLevel differs from lastPlayerX; every
            // other case goes to 305.
            case 300 -> {
                if (currentLevel != lastPlayerX && hasLink()) {
                    next = 304;
                } else if (currentLevel == lastPlayerX && hasLink()) {
                    next = 305;
                } else {
                    next = 305;
                }
            }
            case 301 -> {
                // animTimer wraps back to 0 once it passes 1000 ms.
                if ((animTimer += deltaTime) > 1000) {
                    animTimer = 0;
                }
                // loaded is a sub-state. At 1, sceneState counts up to 400 ms, then the bonus
                // sound starts; at 2, text is revealed; at 3, the code waits for confirm; at 4, it
                // counts back down to 0. Any other value idles.
                switch (loaded) {
                    case 1 -> {
                        if ((sceneState += deltaTime) >= 400) {
                            sceneState = 400;
                            if (bonusValue != 0) {
                                playSound(bonusValue, false);
                            }
                            loaded = 2;
                        }
                    }
                    case 2 -> {
                        ScrollList list;
                        // The layout is computed once, on first use.
                        if ((list = layoutCache).layout == null) {
                            list.layout = list.computeLayout(list.text, list.lineWidth);
                        }
                        // In paged text, the first confirm reveals the rest of the page and the
                        // next confirm moves to the next page, stopping at the last. Unpaged text
                        // scrolls by rows with two flags, clamped to 0 through rows minus
                        // visibleRows.
                        if (list.pageCount > 0) {
                            if (hasFlag(4194320)) {
                                if (list.revealIndex < list.layout[5][list.page] + list.layout[6][list.page]) {
                                    list.revealIndex = list.layout[1].length;
                                } else {
                                    int previousPage = list.page;
                                    list.page = Math.min(list.layout[5].length - 1, list.page + 1);
                                    if (list.page != previousPage) {
                                        list.onPageChanged();
                                    }
                                }
                            }
                        } else if (hasFlag(256)) {
                            list.page = Math.max(0, list.page - 1);
                        } else if (hasFlag(128)) {
                            list.page = Math.max(0, Math.min(list.layout[4].length - list.visibleRows, list.page + 1));
                        }
                        // Time carries over between frames. Each stepTime consumed adds one
                        // revealStep, and reaching the item's count in layout[2] moves to the next
                        // item; with stepTime 50, delta 120 and no carry, two steps run and 20 ms
                        // is kept.
                        int time = deltaTime + list.timeAccum;
                        while (list.revealIndex < list.layout[1].length && list.revealStep <= list.layout[2][list.revealIndex]
                                && time >= list.stepTime) {
                            time -= list.stepTime;
                            list.revealStep++;
                            if (list.revealStep >= list.layout[2][list.revealIndex]) {
                                list.revealStep = 0;
                                list.revealIndex++;
                            }
                        }
                        list.timeAccum = time;
                        if (list.revealIndex >= list.layout[1].length) {
                            list.timeAccum = 0;
                        }
                        ScrollList current;
                        boolean finished;
                        // The text counts as done when it is unpaged, or when it is on the last
                        // page with every item revealed; then the scene waits for confirm.
                        if ((current = layoutCache).pageCount > 0) {
                            if (current.layout == null) {
                                finished = false;
                            } else if (current.page < current.layout[5].length - 1 || current.revealIndex < current.layout[3].length) {
                                finished = false;
                            } else {
                                finished = true;
                            }
                        } else {
                            finished = true;
                        }
                        if (finished) {
                            loaded = 3;
                        }
                    }
                    case 3 -> {
                        // Confirm stops the bonus sound and starts the 400 ms count-down.
                        if (hasFlag(4194320)) {
                            if (bonusValue != 0) {
                                stopSound(bonusValue);
                            }
                            loaded = 4;
                        }
                    }
                    case 4 -> {
                        if ((sceneState -= deltaTime) <= 0) {
                            sceneState = 0;
                            Sprite sprite;
                            // Each finished count-down sends event 134 plus animTick to the
                            // hovered object and then increments animTick, so successive dialogues
                            // send successive events.
                            if (hoveredItem >= 0 && (sprite = World.objects[hoveredItem]) != null) {
                                sprite.handleEvent(134 + animTick);
                                ++animTick;
                            }
                            loaded = 0;
                        }
                    }
                    default -> {
                    }
                }
                // The world and the view update every frame, whatever the sub-state.
                World.update(deltaTime);
                updateView(deltaTime, false);
                // choice starts from mapWidth. Flag 1048576 applies and saves progress and picks
                // 1, flag 2048 picks 0, and flag 8192 calls setupMenus, with retryCount
                // incremented only when that call does not throw.
                int choice = mapWidth;
                if (canUseSpecial) {
                    if (isPaused) {
                        World.flags[25] = 1;
                    }
                    if (hasFlag(1048576)) {
                        choice = 1;
                        applyFlags();
                        advancePath(currentLevel);
                        updateStepState(currentLevel);
                        clearLinks();
                        mapWidth = 1;
                        saveState();
                    } else if (hasFlag(2048)) {
                        choice = 0;
                    } else if (hasFlag(8192)) {
                        try {
                            setupMenus(retryCount, -1);
                            retryCount++;
                        } catch (Exception e) {
                            // a failed attempt is ignored
                        }
                    }
                }
                // The scene is left for 302 only when nothing is loading and choice is 0 or 1;
                // choice 1 also releases resources.
                if (!isLoaded()) {
                    if (choice == 0) {
                        setPhase2(0);
                        next = 302;
                    } else if (choice == 1) {
                        setPhase2(1);
                        releaseResources();
                        next = 302;
                    }
                }
            }
            // Updates the active font actor. Slot 0 sets isEnding and goes to 305 when its
            // animation ends. Slot 1 waits for that end, switches to animation 1 and charset 1,
            // waits for confirm, plays animation 2 with charset 0, and goes to 303 when that
            // finishes.
            case 302 -> {
                int result = 0;
                int pressed = !hasFlag(4194304) && !hasFlag(16) ? 0 : 1;
                fonts[activeSlot2].update(deltaTime);
                switch (activeSlot2) {
                    case 0:
                        if (fonts[activeSlot2].finished) {
                            isEnding = true;
                            result = 305;
                        }
                        break;
                    case 1:
                        switch (pageStep) {
                        case 0:
                            if (fonts[activeSlot2].finished) {
                                fonts[activeSlot2].setAnimation(1);
                                applyCharsets(1);
                                pageStep = 1;
                            }
                            break;
                        case 1:
                            if (pressed != 0) {
                                fonts[activeSlot2].setAnimation(2);
                                applyCharsets(0);
                                pageStep = 2;
                            }
                            break;
                        case 2:
                            if (fonts[activeSlot2].finished) {
                                result = 303;
                            }
                            break;
                        default:
                            break;
                        }
                        break;
                    default:
                        break;
                }

                next = result;
                // Input is cleared on leaving, so the press that ended this state does not act in
                // the next one.
                if (result != 0) {
                    resetInput();
                }
            }
            case 303 -> {
                // Level 7 and above go to 17. Otherwise stageUnlocks at twice levelIndex decides:
                // 2 leads to 305 and anything else to 200, so level 3 reads entry 6.
                next = levelIndex >= 7 ? 17 : (stageUnlocks[levelIndex << 1] == 2 ? 305 : 200);
            }
            case 304 -> {
                // Confirm is checked first, so it wins when back is held at the same time.
                if (confirmPressed != 0) {
                    next = 305;
                } else if (backPressed) {
                    next = 200;
                }
            }
            case 305 -> {
                if (isMenuDone) {
                    next = 301;
                }
            }
            case 310 -> {
                next = 300;
            }
            // Waits for exitRequested2, then returns the state stored by enterState.
            case 311 -> {
                if (exitRequested2) {
                    next = pendingOption;
                }
            }
            default -> {
            }
        }

        return next;
    }

    /**
     * Reads an int count followed by that many ints into resourceIndex. It then reads an unsigned
     * byte count (0 to 255), and for each entry two UTF strings and an int. An IOException ends
     * reading quietly, leaving any later entries null or zero.
     */
    private static void loadResourceTables() {
        try {
            DataInputStream stream;
            resourceIndex = new int[(stream = openResource(538641102)).readInt()];
            for (int i = 0; i < resourceIndex.length; i++) {
                resourceIndex[i] = stream.readInt();
            }
            int count;
            levelNames = new String[count = stream.readUnsignedByte()];
            helpItems = new String[count];
            resourceFlags = new int[count];
            for (int i = 0; i < count; i++) {
                levelNames[i] = stream.readUTF();
                helpItems[i] = stream.readUTF();
                resourceFlags[i] = stream.readInt();
            }
            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * "multi" selects -1. Other names are searched from the end of levelNames toward the start,
     * and a name that matches nothing selects 0. The cache is cleared because ids with pack index
     * 255 resolve through resourceFlags of the current selection.
     */
    private static void selectResourceByName(String name) {
        if ("multi".equals(name)) {
            currentIndex = -1;
        } else {
            currentIndex = levelNames.length;
            while (--currentIndex > 0 && !levelNames[currentIndex].equals(name)) {
            }
        }

        resourceCache.clear();
    }

    /**
     * Returns the cached array when there is one. Otherwise it takes the packed entry's bytes from
     * cachedBytes or copies the stream through copyBuffer until the end, and caches the result
     * under the resolved id. It returns null when the resource is absent or reading throws an
     * IOException.
     */
    public static byte[] loadResourceBytes(int id) {
        // ids with this tag are indices into the resource index table
        if ((id & 520093696) == 100663296) {
            id = resourceIndex[id & 32767];
        }

        Object cached;
        if ((cached = getCached(id)) instanceof byte[]) {
            return (byte[]) cached;
        }
        byte[] bytes = null;
        DataInputStream stream;
        if ((stream = openResource(id)) != null) {
            try {
                if (cachedBytes != null) {
                    bytes = cachedBytes;
                    stream.close();
                } else if (cachedLength >= 0) {
                    bytes = readBytes(stream, cachedLength);
                } else {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    int read;
                    while ((read = stream.read(copyBuffer)) != -1) {
                        out.write(copyBuffer, 0, read);
                    }

                    bytes = out.toByteArray();
                    out.close();
                    stream.close();
                }

                putCached(id, bytes);
            } catch (IOException e) {
            }
        }

        return bytes;
    }

    /**
     * A cached array is published through cachedBytes and cachedLength and wrapped in a fresh
     * stream over the same bytes. Uncached resources are opened without being cached.
     */
    public static DataInputStream openResourceStream(int id) {
        if ((id & 520093696) == 100663296) {
            id = resourceIndex[id & 32767];
        }

        Object cached;
        if ((cached = getCached(id)) instanceof byte[]) {
            cachedLength = (cachedBytes = (byte[]) cached).length;
            return new DataInputStream(new ByteArrayInputStream(cachedBytes));
        }
        return openResource(id);
    }

    private static DataInputStream openResource(int id) {
        try {
            // Both fields are reset on every call, so callers must read them right after opening.
            cachedLength = -1;
            cachedBytes = null;
            if ((id & 536870912) != 0) {
                // packed entry: pack file index in bits 16..23, entry id in the low 15 bits
                int fileIndex = id >>> 16 & 255;
                int entryId = id & 32767;
                // Pack index 255 means the pack named by the low 15 bits of the current
                // selection's resourceFlags entry.
                if (fileIndex == 255) {
                    fileIndex = resourceFlags[currentIndex] & 32767;
                }

                // The entry table is reloaded only when the pack file changes.
                if (fileIndex != currentFileIndex) {
                    loadEntryTable(fileIndex);
                }

                // Searches from the end for the entry whose low 15 bits match.
                int entry = entryIds.length;
                while (--entry >= 0 && (entryIds[entry] & 32767) != entryId) {
                }

                // An entry's length is the next start minus its own, so starts of 100 and 160 give
                // 60 bytes.
                int offset = entryOffsets[entry];
                int length = entryOffsets[entry + 1] - offset;
                // An entry that starts before the current read position cannot be reached by
                // skipping forward, so the entry table is loaded again first.
                if (offset < headerSize) {
                    loadEntryTable(fileIndex);
                }

                int skip;
                if ((skip = offset - headerSize) > 0) {
                    long remaining = skip;
                    // skip may skip fewer bytes than asked, so it is repeated until the whole
                    // distance is covered.
                    while ((remaining -= dataStream.skip(remaining)) > 0L) {
                    }
                }

                // An empty entry still gets a one-byte array, so cachedBytes is never null on this
                // path.
                if (length == 0) {
                    cachedBytes = new byte[1];
                } else {
                    cachedBytes = readBytes(dataStream, length);
                }

                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(cachedBytes));
                // The read position is now the end of this entry, which the next packed read skips
                // forward from.
                headerSize = entryOffsets[entry + 1];
                return stream;
            }
            String path;
            InputStream in;
            // The classpath name is a slash plus the lowercase hex of the low 15 bits, so id 0x1A
            // gives "/1a"; the method returns null when no such resource exists.
            if ((in = (path = new StringBuffer().append("/").append(Integer.toHexString(id & 32767)).toString())
                    .getClass().getResourceAsStream(path)) != null) {
                return new DataInputStream(in);
            }
            return null;
        } catch (Throwable thrown) {
            // Any failure, checked IOException included, reaches the caller as an unchecked throw
            // rather than a null result.
            throw rethrowUnchecked(thrown);
        }
    }
}
