/*
 * Runs the front-end screen flow as a numbered state machine kept in static fields. updateGame is
 * called with the elapsed milliseconds each frame. It advances dialogs and timers, reads input
 * bits, animates the intro sequence, and maps the current screenState and any chosen menu entry to
 * a next state. That next state is either handed to runStateMachine at once or, while hasFocus()
 * holds, stored with setPhase and read back through getPhase on a later call. runStateMachine
 * handles leaving the old screen, sets up the new one by range (300 and above, 200 to 299, below
 * 200) and stores it in screenState, while back navigation relies on pushState and state 1 sharing
 * stateStack, with idleTicks as its depth.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameEngine {
    private Image image;
    public int[] values;
    private int mode;
    private static int[] bitTable = {0, 0, 0, 184549634, 0, 0, 0, 0};
    public static short[][] tileMap;
    public static byte[] extraData;
    private static int frameCounter;
    private static int bgColor;
    private static int fadeStep;
    private static int FLAG_UP = 1;
    private static int FLAG_LEFT = 2;
    private static int storedValue;
    private static int savedValue;
    private static int spareValue;
    private static int extraValue;
    /**
     * Only indexes 0 and 2 are read here. Index 2 enables the nextState redirect, handleInput and
     * the extra menu entries; index 0, together with bundleName, gates one menu entry.
     */
    private static boolean[] featureFlags = new boolean[3];
    private static GameCanvas canvas;
    private static int idleThreshold = 0;
    private static int hoverIndex = 0;
    private static int focusIndex = 0;
    public static Thread[] workerThreads = new Thread[7];
    private static boolean soundOn = true;
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Default labels. State 21 overwrites all five slots with getText2 results before formatting
     * them into its message.
     */
    private static String[] keyControlTable = {"Up/2", "Left/4", "Right/6", "OK/5", "Down/8"};
    private static String pendingCommand = null;
    private static long frameDelay;
    private static String bundleName;
    private static String langCode;
    private static int cacheHits = 0;
    private static boolean canUseSpecial;
    public static boolean isPaused = false;
    private static boolean frameReady = true;
    private static String playerName;
    private static boolean dirty = true;
    private static int gameLevel;
    private static int elapsedTime = 0;
    private static int limit;
    private static boolean isGameOver = false;
    private static String lastMenuName;
    private static String helpMenuText;
    private static String lastKeyName;
    private static int playsLeft;
    private static int playsTotal;
    private static String footerText;
    private static String hintText;
    private static boolean demoFinished;
    private static Image backBuffer;
    private static boolean soundEnabled;
    private static boolean isMuted;
    private static Player musicPlayer;
    private static Drawable commandMenu;
    private static Drawable enemyIcon;
    private static Drawable coinIcon;
    private static Drawable helpMenu;
    private static Drawable enemyTable;
    public static int cameraX;
    private static int mapWidth;
    private static int levelIndex;
    private static boolean[] loadedFlags;
    private static int[] pauseDurations;
    private static int activeFlags;
    private static int cursorX2;
    private static char[] alternateCharset;
    private static char[] extendedCharset;
    private static char[] fallbackCharset;
    private static int fontHeight;
    private static boolean isEnding;
    private static Actor currentMap;
    private static int currentStage;
    private static int selectedCount;
    private static String scoreLabel;
    private static String detailLine;
    private static int gameState;
    private static int[] levelValues;
    private static int[] nextStepArray;
    private static int[] levelArray;
    private static int[] heightArray;
    private static int pendingOption;
    private static boolean exitRequested2;
    private static int animPhase;
    private static Actor[] mapArray;
    private static Actor activePlayer;
    private static int dialogIndex;
    private static int dialogFlags;
    private static String[] listItems;
    private static String messageText;
    private static String textB;
    private static TextFont backLayer;
    private static String[] activeMenuItems;
    private static String[] mainMenuItems;
    private static String[] menuItems;
    private static boolean isGameWon;
    private static boolean isMenuDone;
    private static int currentState;
    private static int currentLevel;
    /**
     * Input bits that must be pressed in order on screens 25 and 35; patternIndex is the position
     * reached so far.
     */
    private static final int[] keyPattern;
    private static int patternIndex;
    private static boolean cacheDisabled;
    private static Hashtable resourceCache;
    private static String[] levelNames;
    private static String[] helpItems;
    private static int currentIndex;
    private static short lastPlayerX;
    private static short lastPlayerY;
    private static short[] mapHeights;
    private static String[] backupItems;
    private static int currentMenuId;
    private static String pendingText;
    /**
     * Slot 0 holds the pending prompt text in title|message form. Slots 1 and 2 receive the split
     * title and message when state 26 is set up, and leaving screen 26 clears slot 0.
     */
    private static String[] commandBuffer;
    /**
     * Written by runStateMachine only after setup finishes, so during setup it still names the
     * screen being left.
     */
    public static int screenState;
    private static TextFont currentScreen;
    private static TextFont gameLayer;
    private static TextFont labelFont;
    private static TextFont hudLayer;
    private static TextFont fadeLayer;
    private static boolean isSelectionMade;
    /**
     * Screen 26 goes to returnState when the backCommand entry is chosen and to defaultState for
     * the other entry. Leaving 26 resets them to 0 and 1, so a prompt whose default was not set
     * pops the back stack.
     */
    private static int returnState;
    private static int defaultState;
    private static String lastDemoUrl;
    private static boolean isBackAllowed;
    /**
     * Each entry packs a screen number in the low 16 bits and its selected entry above them;
     * idleTicks counts the entries in use.
     */
    private static int[] stateStack;
    private static int idleTicks;
    private static int scoreTimer;
    private static int effectX;
    private static int effectY;
    private static int centerX;
    /**
     * Half the free height around the intro image; it is both the bounce amplitude of screen 9 and
     * the resting y stored in baseX2.
     */
    private static int spacingX;
    /**
     * Reused by the intro screens: elapsed milliseconds in screens 9 and 13, frame index into
     * childTable in screen 10.
     */
    private static int effectWidth;
    private static int baseY2;
    /**
     * baseY2 holds the horizontally centred x of the intro image and baseX2 its vertical resting
     * position, and effectX and effectY are reset to them each frame.
     */
    private static int baseX2;
    private static GameEngine effectScreen;
    private static GameEngine currentView;
    /**
     * Frames shown in turn by the intro. Each entry into state 14 moves childIndex one step
     * through them.
     */
    private static GameEngine[] childTable;
    private static int childIndex;
    private static String[] keyNames;
    private static boolean isDebugMode;
    private static boolean exitRequested;
    /**
     * Set whenever screen 25 is left. A later backCommand answer on prompt 26 that returns to 17,
     * 18 or 28 consumes it and calls releaseCaches.
     */
    private static boolean needsReset;
    /**
     * Overrides keyed by the low 15 bits of a text id, consulted by getText2 before getText.
     */
    private static Hashtable stringTable;
    private static String backCommand;
    private static String nextCommand;
    private static String loadingText;

    /**
     * Enters the given state and any state it chains to. The loop repeats while the working state
     * is 1, so a setup step that sets state to 1, as 20 does, pops back to the previous screen
     * within the same call.
     */
    public static void runStateMachine(int state) {
        try {
            do {
                clearFlags2();
                // screenState still names the screen being left here, so this first part acts on
                // leaving a screen rather than entering one.
                if (screenState == 25) {
                    needsReset = true;
                }
                int selection = -1;
                switch (screenState) {
                    case 19:
                        {
                            // Leaving screen 19 saves the mute setting as save slot 0: one boolean
                            // followed by zeros up to 512 bytes.
                            ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
                            DataOutputStream dataStream;
                            (dataStream = new DataOutputStream(stream)).writeBoolean(isMuted);
                            // pad the record to a fixed size of 512 bytes
                            int padding = 512 - stream.size();
                            // After the one-byte boolean, padding starts at 511, and the
                            // post-decrement check writes exactly that many zeros, for 512 bytes
                            // in total. DataOutputStream writes straight into the byte stream
                            // here, so size() already counts the boolean.
                            while (true) {
                                int remaining = padding;
                                padding = remaining - 1;
                                if (remaining <= 0) {
                                    break;
                                }
                                stream.write(0);
                            }
                            stream.close();
                            writeSave(0, stream.toByteArray());
                            stream.close();
                            dataStream.close();
                            break;
                        }
                    case 26:
                        // Leaving the prompt clears its text and restores returnState 0 and
                        // defaultState 1, so the next prompt starts from these defaults.
                        commandBuffer[0] = null;
                        returnState = 0;
                        defaultState = 1;
                        break;
                    default:
                        break;
                }
                int options = 0;
                // The second switch rewrites the target before its setup runs below.
                switch (state) {
                    case 1:
                        {
                            // pop the previous screen and its selected entry
                            int entry;
                            // Example: an entry of 18 | 3 << 16 restores screen 18, and selection
                            // 3 is passed to openList so the menu reopens on that item. The
                            // unsigned shift keeps the high part non-negative.
                            state = (entry = stateStack[--idleTicks]) & 0xffff;
                            selection = entry >>> 16;
                            break;
                        }
                    case 6:
                        // State 6 becomes a two-choice prompt in which the backCommand entry leads
                        // to 7 and the other entry to 8.
                        returnState = 7;
                        defaultState = 8;
                        commandBuffer[0] = getText(570360084);
                        state = 26;
                        break;
                    case 14:
                        // Each entry into state 14 shows the next intro frame. Once all frames are
                        // used, the table is dropped and the flow continues at 17.
                        if (childIndex < childTable.length) {
                            currentView = childTable[childIndex];
                            childIndex++;
                            break;
                        }
                        childTable = null;
                        childIndex = 0;
                        currentView = null;
                        state = 17;
                        break;
                    case 20:
                        // After the reset, setting state to 1 makes the loop pop back to the
                        // screen that opened the confirmation.
                        resetProgress(1);
                        commitReset();
                        state = 1;
                        break;
                    case 30:
                        // With bundleName "1", prompt 26 is shown first and the backCommand answer
                        // continues at 32. Any other value shows message screen 31 directly.
                        if ("1".equals(bundleName)) {
                            lastDemoUrl = langCode;
                            commandBuffer[0] = getText(570360119);
                            returnState = 32;
                            state = 26;
                            break;
                        }
                        lastDemoUrl = langCode;
                        state = 31;
                        break;
                    default:
                        break;
                }
                int handled = 0;
                int redirected;
                // A non-zero result from nextState replaces the target and skips the setup below,
                // except for 26, whose list still has to be opened.
                if (featureFlags[2] && (redirected = nextState(state)) != 0) {
                    state = redirected;
                    handled = redirected == 26 ? 0 : 1;
                }
                if (handled == 0) {
                    // States from 300 up empty the back stack by zeroing its depth and record the
                    // state in currentState.
                    if (state >= 300) {
                        idleTicks = 0;
                        int newState = state;
                        isGameWon = false;
                        currentState = newState;
                        switch (newState) {
                            case 300:
                                {
                                    int level = currentLevel;
                                    levelIndex = nextStepArray[level];
                                    exitRequested2 = false;
                                    break;
                                }
                            case 301:
                                {
                                    int level = currentLevel;
                                    // levelIndex becomes levelArray[currentLevel] + 1, so a stored
                                    // 3 gives 4.
                                    levelIndex = (levelIndex = levelArray[level]) + 1;
                                    mapWidth = -1;
                                    resetInput();
                                    applyCharsets(8);
                                    break;
                                }
                            case 302:
                                resetInput();
                                break;
                            case 304:
                                showMessage(getText2(570360121), currentScreen);
                                applyCharsets(3);
                                break;
                            case 305:
                                isMenuDone = false;
                                showMenu();
                                FAMGUY2.notifyState(4, null);
                                applyCharsets(0);
                                break;
                            case 310:
                                isEnding = true;
                                lastPlayerY = -1;
                                applyCharsets(0);
                                break;
                            case 311:
                                // 311 is set up as 302 through enterState.
                                enterState(302);
                                break;
                            default:
                                break;
                        }
                    } else if (state >= 200) {
                        // States 200 to 299 are stored in gameState, and 200 continues as 201.
                        gameState = state;
                        resetInput();
                        switch (gameState) {
                            case 200:
                                enterState(201);
                                break;
                            case 201:
                                {
                                    selectedCount = 0;
                                    currentMap.setAnimation(0);
                                    setState(0);
                                    StringBuffer buffer = new StringBuffer();
                                    int stage = currentStage;
                                    // scoreLabel reads current/total, giving "3/10" when
                                    // mapHeights[stage] is 3 and levelValues[stage] is 10.
                                    scoreLabel = buffer.append(String.valueOf(mapHeights[stage])).append("/")
                                            .append(String.valueOf(levelValues[currentStage])).toString();
                                    detailLine = formatString(getText2(570360120), new String[]{String.valueOf(heightArray[currentStage])});
                                    break;
                                }
                            default:
                                break;
                        }
                    } else {
                        switch (state) {
                            case 4:
                                // options collects bits for applyCharsets. The list screens set 1,
                                // 3 or 4, and bit 2 is added below whenever the stack is
                                // non-empty.
                                openList(helpItems, null, currentScreen, selection);
                                options = 1;
                                break;
                            case 9:
                                {
                                    resetInput();
                                    int height = effectScreen.getHeight();
                                    (childTable = new GameEngine[3])[0] = new GameEngine(effectScreen, 60, height);
                                    childTable[1] = new GameEngine(effectScreen, 79, height);
                                    childTable[2] = effectScreen;
                                    effectWidth = 0;
                                    // Because + binds before >>, this is half of screenWidth plus
                                    // the image width. For a 240-pixel-wide screen and a
                                    // 100-pixel-wide image, centerX is 170 and baseY2 is 70, which
                                    // is exactly where the slide in screen 9 ends.
                                    centerX = screenWidth + effectScreen.getWidth() >> 1;
                                    spacingX = (screenHeight - height) / 2;
                                    baseY2 = (screenWidth - effectScreen.getWidth()) / 2;
                                    baseX2 = spacingX;
                                    playSound(184549632, false);
                                    break;
                                }
                            case 10:
                                effectWidth = 0;
                                // Screen 10 shows the frames at the resting position and advances
                                // one every 250 ms on timer 1, with effectWidth as the frame
                                // index.
                                effectX = baseY2;
                                effectY = baseX2;
                                startTimer(1, 250);
                                pauseDurations[1] = 250;
                                break;
                            case 11:
                                currentView = effectScreen;
                                startTimer(1, 800);
                                break;
                            case 12:
                                // Screen 12 shows the loading text, and updateGame waits there
                                // until workerThreads[0] is null.
                                openTextBox(loadingText, currentScreen, false);
                                FAMGUY2.notifyState(0, null);
                                break;
                            case 13:
                                effectWidth = 0;
                                resetInput();
                                startTimer(1, 1000);
                                // Screen 13 stops sound and releases the sound prepared first in
                                // initGameData, then waits one second on timer 1.
                                stopAllSounds();
                                releasePlayer(184549632);
                                break;
                            case 17:
                                // If exitRequested2 is already set, screen 17 stays so that
                                // updateGame can move to pendingOption. Otherwise it hands over to
                                // 18 through enterState.
                                if (!exitRequested2) {
                                    enterState(18);
                                }
                                idleTicks = 0;
                                break;
                            case 18:
                                {
                                    // Entries are recognised later by their text, so order only
                                    // affects display. Each entry added here needs a matching
                                    // branch in updateGame, or choosing it falls through to the
                                    // prompt built from text 570360100.
                                    Vector vector = new Vector(20);
                                    if (featureFlags[2]) {
                                        vector.addElement(getText2(570360538));
                                    }
                                    if (hasLink()) {
                                        vector.addElement(getText2(570360089));
                                    }
                                    if (featureFlags[2]) {
                                        vector.addElement(getText2(570360530));
                                    } else {
                                        vector.addElement(getText2(570360088));
                                    }
                                    if (featureFlags[0] && !bundleName.equals("0")) {
                                        vector.addElement(getText2(570360117));
                                    }
                                    vector.addElement(getText2(570360103));
                                    vector.addElement(getText2(570360104));
                                    vector.addElement(getText2(570360105));
                                    vector.addElement(getText2(570360107));
                                    activeMenuItems = vectorToArray(vector);
                                    activePlayer = mapArray[0];
                                    openList(activeMenuItems, null, currentScreen, selection);
                                    lastDemoUrl = null;
                                    options = 3;
                                    idleTicks = 0;
                                    break;
                                }
                            case 19:
                                buildMenuItems();
                                openList(menuItems, null, currentScreen, selection);
                                options = 4;
                                break;
                            case 21:
                                // The defaults are replaced on every entry, so the labels follow
                                // the current string table.
                                keyControlTable[0] = getText2(570360112);
                                keyControlTable[1] = getText2(570360114);
                                keyControlTable[2] = getText2(570360115);
                                keyControlTable[3] = getText2(570360116);
                                keyControlTable[4] = getText2(570360113);
                                showMessage(formatString(getText2(570360085), keyControlTable), currentScreen);
                                break;
                            case 22:
                                // The last argument is a fixed literal line plus text 570360106
                                // only when canUseSpecial is set; otherwise it is an empty string.
                                showMessage(formatString(getText2(570360111),
                                        new String[]{getText2(570360110), playerName, getText2(570360098), getText2(570360092),
                                        getText2(570360093),
                                        canUseSpecial
                                        ? new StringBuffer().append("$Name: FAMGUY2_20101118-0315_J $\n\n")
                                        .append(getText(570360106)).toString() : ""}), currentScreen);
                                break;
                            case 23:
                                idleTicks = 0;
                                cursorX2 = 0;
                                break;
                            case 25:
                                openList(mainMenuItems, null, currentScreen, selection);
                                options = 3;
                                break;
                            case 26:
                                {
                                    // the command text is "title|message"
                                    String command;
                                    String title = command = commandBuffer[0];
                                    String message = null;
                                    if (command != null) {
                                        int indexOf;
                                        // 124 is '|'. "Save?|Data lost" gives title "Save?" and
                                        // message "Data lost", while text without a '|' becomes
                                        // the whole title and leaves the message null.
                                        if ((indexOf = command.indexOf(124)) != -1) {
                                            title = command.substring(0, indexOf);
                                            message = command.substring(indexOf + 1);
                                        }
                                        commandBuffer[1] = title;
                                        commandBuffer[2] = message;
                                        // keyNames holds nextCommand then backCommand, the two
                                        // answers checked when this screen is left.
                                        openList(keyNames, commandBuffer[1], currentScreen, selection);
                                        pendingText = message;
                                    }
                                    options = 1;
                                    break;
                                }
                            case 31:
                                // Each '|' in the text becomes a line break and %0s is replaced by
                                // lastDemoUrl.
                                showMessage(replaceText(replaceText(getText(570360118), "|", "\n"), "%0s", lastDemoUrl), currentScreen);
                                break;
                            case 32:
                            case 34:
                                resetInput();
                                idleTicks = 0;
                                break;
                            default:
                                break;
                        }
                        if (idleTicks > 0) {
                            options |= 2;
                        }
                        applyCharsets(options);
                        dirty = true;
                    }
                }
            } while (state == 1);
            // Assigned only after all setup, so the code above can still read the screen being
            // left.
            screenState = state;
        } catch (Throwable error) {
            // Every Throwable, including an IOException from the save stream, goes through
            // rethrowUnchecked. The throw statement means the compiler needs no further return
            // path.
            throw rethrowUnchecked(error);
        }
    }

    /**
     * Advances one frame by delta milliseconds and picks the next state, where 0 means stay, 1
     * means go back and any other value is a screen number.
     */
    private static void updateGame(int delta) {
        // While hasFocus holds, an overlay dialog advances. Step 0 waits for activePlayer's
        // animation to end, then opens a list (animPhase 0) or a message inside activePlayer's
        // rectangle 0 and moves to step 1. Step 2 waits for the animation again and ends at -1.
        if (hasFocus()) {
            activePlayer.tick(delta);
            switch (dialogIndex) {
                case 0:
                    if (activePlayer.finished) {
                        activePlayer.setAnimation(1);
                        activePlayer.locked = true;
                        Sprite2 rect;
                        int x = (rect = activePlayer.getRect(0)).getX();
                        int y = rect.getY();
                        int width = rect.getWidth();
                        int height = rect.getHeight();
                        if (animPhase == 0) {
                            initList(listItems, textB, backLayer, x, y, width, height, dialogFlags);
                        } else {
                            initMessage(messageText, textB, backLayer, x, y, width, height);
                        }
                        dialogIndex = 1;
                    }
                    break;
                case 2:
                    if (activePlayer.finished) {
                        dialogIndex = -1;
                    }
                    break;
                default:
                    break;
            }
        }
        // Timers advance even on frames that the suspend check below cuts short.
        updateTimers(delta);
        // A suspended engine with no pending phase does nothing more this frame. A pending phase
        // still lets the frame run, so the transition at the end happens.
        if (isSuspended() && getPhase() == 0) {
            return;
        }
        // elapsedTime stops at limit instead of growing past it.
        if ((elapsedTime += delta) >= limit) {
            elapsedTime = limit;
        }
        // Input bit 16 counts as both skip and select. Back comes from either of two bits, and
        // select also accepts a second bit.
        int skipPressed = hasFlag(16) ? 1 : 0;
        int backPressed = !hasFlag(8388608) && !hasFlag(2097152) ? 0 : 1;
        int selectPressed = !hasFlag(16) && !hasFlag(4194304) ? 0 : 1;
        // Sounds stop once on screen 18 after exitRequested was raised, and the flag is cleared so
        // this does not repeat.
        if (screenState == 18 && exitRequested) {
            stopAllSounds();
            exitRequested = false;
        }
        int next = 0;
        if (screenState == 25 || screenState == 35) {
            if (canUseSpecial && activeFlags != 0) {
                // track progress through the secret key sequence
                int restart;
                // Example with a four-key pattern: at index 2 a matching key moves to 3, and the
                // fourth match wraps to 0. A wrong key equal to the first pattern key restarts at
                // 1, and any other wrong key restarts at 0. Tracking runs only on frames where
                // activeFlags is non-zero, so other frames keep the position.
                if (hasFlag(keyPattern[patternIndex])) {
                    if (++patternIndex >= keyPattern.length) {
                        restart = 0;
                        patternIndex = restart;
                    }
                } else {
                    if (hasFlag(keyPattern[0])) {
                        restart = 1;
                    } else {
                        restart = 0;
                    }
                    patternIndex = restart;
                }
            }
            // Back on 25 or 35 targets 301, but handleInput or a pending phase can still override
            // it.
            if (backPressed != 0) {
                next = 301;
            }
        }
        // The intro position is reset to its resting point each frame, and screen 9 overwrites it
        // below while sliding.
        effectX = baseY2;
        effectY = baseX2;
        int inputState = 0;
        if (featureFlags[2]) {
            inputState = handleInput(delta);
        }
        // A non-zero result from handleInput wins over all per-screen logic for this frame.
        if (inputState != 0) {
            next = inputState;
        } else if (screenState >= 300) {
            // On screen 301, fontHeight drops by at most one per frame for every 50 ms, and
            // scoreTimer keeps the remainder. For example, starting at 0, a delta of 120 gives one
            // step and leaves 70.
            if (fontHeight > 0 && screenState == 301 && (scoreTimer += delta) > 50) {
                scoreTimer -= 50;
                fontHeight--;
            }
            next = updateScene(delta);
        } else if (screenState >= 200) {
            next = handleFrame(delta);
        } else {
            if (backPressed != 0) {
                // With entries on the stack, back pops one through state 1.
                if (idleTicks > 0) {
                    if (isBackAllowed) {
                        isBackAllowed = false;
                    }
                    next = 1;
                } else if (screenState == 18) {
                    commandBuffer[0] = getText2(570360100);
                    if (featureFlags[2]) {
                        hintText = lastMenuName;
                        isBackAllowed = true;
                        returnState = 28;
                        next = 26;
                    } else {
                        commandBuffer[0] = getText2(570360100);
                        returnState = 34;
                        next = 26;
                    }
                    pushState();
                } else if (featureFlags[2] && backPressed != 0 && (screenState == 28 || screenState == 29)) {
                    exitRequested = true;
                    next = 18;
                }
            }
            if (selectPressed != 0) {
                // The index is read before the branches below, which may rebuild the list.
                int selected = currentMenuId;
                String item = getSelectedItem();
                switch (screenState) {
                    case 18:
                        // Choices are recognised by comparing the item's text with getText2
                        // results, so these texts must differ from one another.
                        if (item.equals(getText2(570360089))) {
                            currentLevel = lastPlayerX;
                            next = 23;
                            break;
                        }
                        // Texts 570360088 and 570360530 share one path. With featureFlags[2] it
                        // goes to 29 when isPlayLimitReached, otherwise to 27, and without that
                        // flag straight to 201.
                        if (!item.equals(getText2(570360088)) && !item.equals(getText2(570360530))) {
                            if (item.equals(getText2(570360103))) {
                                next = 19;
                                isDebugMode = true;
                                break;
                            }
                            if (item.equals(getText2(570360104))) {
                                next = 21;
                                break;
                            }
                            if (item.equals(getText2(570360105))) {
                                next = 22;
                                break;
                            }
                            if (item.equals(getText2(570360117))) {
                                next = 30;
                                break;
                            }
                            if (featureFlags[2] && item.equals(getText2(570360538))) {
                                hintText = lastMenuName;
                                next = 28;
                                break;
                            }
                            // Any item not matched above, such as the last entry added in state
                            // 18, opens the prompt with text 570360100.
                            commandBuffer[0] = getText2(570360100);
                            if (featureFlags[2]) {
                                hintText = lastMenuName;
                                isBackAllowed = true;
                                returnState = 28;
                                next = 26;
                                break;
                            }
                            returnState = 34;
                            next = 26;
                            break;
                        }
                        if (featureFlags[2]) {
                            if (isPlayLimitReached()) {
                                footerText = helpMenuText;
                                next = 29;
                                break;
                            }
                            next = 27;
                            break;
                        }
                        next = 201;
                        break;
                    case 19:
                        // Text 570360097 asks for confirmation first, and the backCommand answer
                        // leads to 20, which resets progress.
                        if (item.equals(getText2(570360097))) {
                            commandBuffer[0] = getText2(570360101);
                            returnState = 20;
                            next = 26;
                            break;
                        }
                        // Items starting with text 570360091 or 570360096 flip a setting through
                        // setAudioFocus. The list is then rebuilt and the same index reselected,
                        // without changing screen.
                        if (item.startsWith(getText2(570360091))) {
                            setAudioFocus(false);
                            exitRequested = true;
                        }
                        if (item.startsWith(getText2(570360096))) {
                            setAudioFocus(true);
                        }
                        buildMenuItems();
                        backupItems = menuItems;
                        selectItem(selected, false);
                        break;
                    case 25:
                        if (item.equals(getText2(570360109))) {
                            commandBuffer[0] = getText2(570360102);
                            returnState = 310;
                            next = 26;
                        } else if (item.equals(getText2(570360104))) {
                            next = 21;
                        } else if (item.equals(getText2(570360103))) {
                            next = 19;
                            isDebugMode = false;
                        } else if (item.equals(getText2(570360094))) {
                            commandBuffer[0] = getText2(570360099);
                            if (featureFlags[2]) {
                                hintText = lastMenuName;
                                isBackAllowed = false;
                                returnState = 28;
                            } else {
                                returnState = 17;
                            }
                            next = 26;
                        } else {
                            // Any other entry on screen 25 returns to scene state 301.
                            next = 301;
                        }
                        resetInput2();
                        break;
                    default:
                        break;
                }
                // Only real screen changes are pushed, because 0 keeps the screen and 1 already
                // pops.
                if (next != 0 && next != 1) {
                    pushState();
                }
                switch (screenState) {
                    case 4:
                        // Screen 4 selects the resource named at the chosen index and continues at
                        // 5.
                        selectResourceByName(levelNames[selected]);
                        next = 5;
                        break;
                    case 26:
                        if (isBackAllowed && !item.equals(backCommand)) {
                            isBackAllowed = false;
                        }
                        // Choosing backCommand goes to returnState, for example 20 after the reset
                        // question, while nextCommand goes to defaultState, which is 1 unless the
                        // caller set it.
                        next = item.equals(backCommand) ? returnState : defaultState;
                        // isSelectionMade records whether backCommand was picked, and states 7 and
                        // 8 copy it into soundEnabled.
                        if ((isSelectionMade = item.equals(backCommand)) && (returnState == 18 || returnState == 17 || returnState == 28)) {
                            if (needsReset) {
                                needsReset = false;
                                releaseCaches();
                            }
                            exitRequested = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            switch (screenState) {
                case 2:
                    // Screen 2 switches to 3 directly without runStateMachine, so 3 runs on the
                    // next frame.
                    screenState = 3;
                    currentScreen = new TextFont(-65536L);
                    break;
                case 3:
                    loadSystemSettings();
                    setBusy(false);
                    setScreenSize(canvas.getWidth(), canvas.getHeight());
                    loadBooleanState();
                    loadState();
                    // A currentIndex of -1 routes the flow through the selection list of screen 4
                    // before 5.
                    currentScreen = gameLayer = new TextFont(2452492585064268036L);
                    if (currentIndex == -1) {
                        next = 4;
                        break;
                    }
                    next = 5;
                    break;
                case 5:
                    // initGameData must run here, before any screen that uses keyNames,
                    // backCommand or the text fonts.
                    initGameData();
                    if (featureFlags[2]) {
                        prepareExtras();
                        startExtras();
                    }
                    next = 6;
                    break;
                case 7:
                case 8:
                    // soundEnabled follows the answer to the state-6 prompt, and an answer that
                    // enables sound also clears isMuted.
                    if ((soundEnabled = isSelectionMade) && isMuted) {
                        isMuted = false;
                    }
                    next = 9;
                    break;
                case 9:
                    {
                        // Frame time is capped at 200 ms, so one long stall cannot skip most of
                        // the 1.5-second slide.
                        effectWidth += Math.min(delta, 200);
                        if (skipPressed != 0) {
                            next = 12;
                            break;
                        }
                        if (effectWidth > 1500) {
                            next = 10;
                            break;
                        }
                        // bounce vertically while sliding in from the right
                        int phase = effectWidth % 500 - 250;
                        // 62500 is 250 squared, so effectY runs from spacingX at phase ±250 down
                        // to 0 at phase 0. An effectWidth of 750 gives 0 and 500 gives spacingX,
                        // so the bounce repeats every 500 ms.
                        effectY = spacingX * (phase * phase) / 62500;
                        // effectX moves linearly from screenWidth at 0 ms to screenWidth - centerX
                        // at 1500 ms, which equals baseY2; with the earlier numbers that is 240 -
                        // 170 = 70.
                        effectX = screenWidth - centerX + centerX * (1500 - effectWidth) / 1500;
                        currentView = childTable[0];
                        break;
                    }
                case 10:
                    if (skipPressed != 0) {
                        next = 12;
                        break;
                    }
                    // Each expiry of timer 1 advances one frame, and pauseDurations[1] was set to
                    // the same 250 ms on entry.
                    if (tickTimer(1, delta)) {
                        effectWidth++;
                    }
                    if (effectWidth < childTable.length) {
                        currentView = childTable[effectWidth];
                        break;
                    }
                    next = 11;
                    break;
                case 11:
                    if (skipPressed == 0 && !tickTimer(1, delta)) {
                        break;
                    }
                    next = 12;
                    break;
                case 12:
                    // The loading screen is left only once the first worker thread slot has been
                    // cleared.
                    if (workerThreads[0] == null) {
                        next = 13;
                    }
                    break;
                case 13:
                    if (skipPressed == 0 && !tickTimer(1, delta)) {
                        // effectWidth keeps counting milliseconds while the timer runs.
                        effectWidth += delta;
                        break;
                    }
                    // The intro image is dropped before the frame sequence of state 14 starts.
                    effectScreen = null;
                    next = 14;
                    break;
                case 14:
                case 15:
                    // Screens 14 and 15 restart the 3-second timer on every frame until
                    // loadedFlags[0] is set. After that, the timer or a skip re-enters the same
                    // state, which in 14 shows the next frame.
                    if (!loadedFlags[0]) {
                        startTimer(0, 3000);
                        break;
                    }
                    if (!tickTimer(0, delta) && skipPressed == 0) {
                        break;
                    }
                    next = screenState;
                    break;
                case 17:
                    if (exitRequested2) {
                        // Screen 17 waits for exitRequested2 and then moves to pendingOption.
                        next = pendingOption;
                        resetInput();
                    }
                    break;
                case 23:
                    // Indexes are released and sounds stopped before scene state 300 is entered.
                    releaseIndexes();
                    stopAllSounds();
                    next = 300;
                    break;
                case 25:
                    if (canUseSpecial && hasFlag(1048576)) {
                        isPaused = true;
                    }
                    break;
                case 32:
                    // The stored text becomes pendingCommand before the flow moves to 34.
                    pendingCommand = lastDemoUrl;
                    next = 34;
                    break;
                default:
                    break;
            }
        }
        // A pending phase overrides whatever this frame chose and is cleared.
        if (getPhase() != 0) {
            next = getPhase();
            resetPhase();
        }
        if (next != 0) {
            // While hasFocus holds, the transition is deferred through setPhase and read back with
            // getPhase on a later frame; otherwise the state is entered now.
            if (hasFocus()) {
                setPhase(next);
                return;
            }
            runStateMachine(next);
        }
    }

    // Saves the current screen and its selected entry so that a back action can restore them.
    private static void pushState() {
        // Example: screen 19 with item 2 selected stores 19 | 2 << 16, which is 131091, and state
        // 1 in runStateMachine unpacks the same layout. Scene states 300 and up reset the depth to
        // 0.
        stateStack[idleTicks++] = screenState | currentMenuId << 16;
    }

    /**
     * With toggleMuted true only isMuted flips, and with false only soundEnabled flips.
     */
    private static void setAudioFocus(boolean toggleMuted) {
        boolean wasSoundEnabled = soundEnabled;
        boolean wasMuted = isMuted;
        // soundEnabled stays the same when toggleMuted is true and is inverted when it is false;
        // the next line inverts isMuted when toggleMuted is true and keeps it otherwise.
        soundEnabled = !toggleMuted && !wasSoundEnabled || true & toggleMuted & wasSoundEnabled;
        isMuted = toggleMuted && !wasMuted || true & !toggleMuted & wasMuted;
        // Turning mute on vibrates for 800 ms and stops there, while turning mute off does nothing
        // further.
        if (toggleMuted && !wasMuted) {
            vibrate(800);
            return;
        }
        // Flipping sound off stops all sounds, and flipping it on plays the second sound prepared
        // in initGameData.
        if (!toggleMuted) {
            if (wasSoundEnabled) {
                stopAllSounds();
                return;
            }
            playSound(184549633, false);
        }
    }

    /**
     * Loads the texts, fonts, intro image and sounds used by the menus; screen 5 of updateGame
     * calls it.
     */
    private static void initGameData() {
        // cacheDisabled is set before the first load and resourceCache is cleared at the end, so
        // resourceCache ends empty after these loads.
        cacheDisabled = true;
        effectScreen = new GameEngine(loadResource(33555165));
        removeCached(33555165);
        // The first sound is played in screen 9 and released in screen 13; the second is played by
        // setAudioFocus.
        prepareSound(184549632);
        prepareSound(184549633);
        loadingText = getText(570360078);
        backCommand = getText(570360079);
        nextCommand = getText(570360080);
        // Order matters here, with index 0 as nextCommand and index 1 as backCommand, the two
        // answers of prompt 26.
        keyNames = new String[]{nextCommand, backCommand};
        fallbackCharset = getText(570360081).toCharArray();
        alternateCharset = getText(570360082).toCharArray();
        extendedCharset = getText(570360083).toCharArray();
        currentScreen = gameLayer = new TextFont(2452492585064268036L);
        hudLayer = new TextFont(2452492593654202630L);
        fadeLayer = new TextFont(2452492602244137224L);
        labelFont = new TextFont(2452492610834071818L);
        resourceCache.clear();
    }

    // Prefers an override from the string table, falling back to the packed text.
    private static String getText2(int id) {
        // Only the low 15 bits key the override table, so ids that differ only above bit 14 share
        // one override, while getText still receives the full id.
        Integer integer = new Integer(id & 0x7fff);
        Object cached;
        if ((cached = stringTable.get(integer)) != null) {
            return (String) cached;
        }
        return getText(id);
    }
}
