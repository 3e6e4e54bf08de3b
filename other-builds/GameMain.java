/**
 * Runs the front-end screens as a numbered state machine. update reads keys and touch, ticks
 * timers and sub-modules, and picks a next state. changeState enters that state by running exit
 * actions for the old state, rewriting some targets, and setting up the new one. render draws
 * whatever the current state shows. States 300 and up go to GameStateMachine and 200–299 to
 * SceneLoaderA. Lower states (boot, locale choice, splash animation, loading, menus, text prompts)
 * are handled here. Everything is static, and a stack of packed state/option ints lets a target of
 * 1 return to an earlier menu.
 */
public class GameMain {
    /**
     * Names for some values of state; every other state appears below as a bare number.
     */
    public static final int STATE_INIT = 2;
    public static final int STATE_LOAD_RESOURCES = 3;
    public static final int STATE_CHOOSE_LOCALE = 4;
    public static final int STATE_LOAD_ASSETS = 5;
    public static final int STATE_MAIN_MENU = 18;
    public static final int STATE_SHOW_ABOUT = 22;
    public static final int STATE_SHOW_TEXT = 26;

    static final int VISIBLE_SLOTS = 7;
    /**
     * Slot 0 holds the raw "title|message" text for the text screen, which splits it into slot 1
     * (title) and slot 2 (message).
     */
    public static final String[] textSlots = new String[VISIBLE_SLOTS];
    public static boolean paused = false;
    /**
     * Starting at STATE_INIT makes the first update switch to STATE_LOAD_RESOURCES and create a
     * placeholder font.
     */
    public static int state = STATE_INIT;

    /**
     * Font for every list, prompt and label. It is a placeholder until STATE_LOAD_RESOURCES and
     * initResources replace it with defaultFont.
     */
    public static Font2 font;
    public static Font2 defaultFont;
    public static Font2 smallFont;
    public static Font2 titleFont;
    public static Font2 boldFont;

    /**
     * True when the last text-screen answer was StringTable.labelA. States 7 and 8 also copy it
     * into SoundManager.soundEnabled.
     */
    public static boolean inMenu;
    /**
     * State entered when the text screen is answered with labelA; any other answer goes to
     * defaultNextState. Leaving the text screen resets both to 0 and 1.
     */
    public static int returnState;
    public static int defaultNextState = 1;
    public static int menuMode;
    /**
     * Carries Screen.propertyValue from state 30 into state 31's template or into Screen.titleText
     * in state 32.
     */
    public static String pendingText;
    private static boolean skipIntro = false;
    public static boolean reconnecting = false;
    private static boolean soundMuted = false;

    /**
     * Each entry packs a state in its low 16 bits and the option index selected when it was pushed
     * above them. Only ten entries fit, so at most ten pushes may be outstanding.
     */
    public static int[] stateStack = new int[10];
    public static int stackDepth = 0;

    /**
     * Milliseconds toward the next one-row shrink of the soft-key bar in state 301.
     */
    private static int animTimer;
    /**
     * Splash draw position. update resets it to baseX/baseY every frame and state 9 then moves it.
     */
    private static int drawX;
    private static int drawY;
    /**
     * Half of screen width plus image width, set when entering state 9. It is the distance the
     * sliding splash travels.
     */
    private static int centerOffsetX;
    /**
     * Vertical margin around the splash image, used as the bounce height in state 9.
     */
    private static int spinAmplitude;
    /**
     * Shared counter: milliseconds in states 9 and 13, and the frame index in state 10.
     */
    private static int count;
    private static int baseX;
    private static int baseY;

    /**
     * Splash image loaded by initResources. State 9 crops it, and it is released when state 13
     * finishes.
     */
    private static SpriteImage mainImage;
    private static SpriteImage currentImage;
    /**
     * Loaded on first use by render and kept afterwards.
     */
    public static SpriteImage logoImage = null;
    /**
     * Holds the three splash crops from state 9 setup, or the frames filled in by loadAssets.
     * Entering state 14 steps through the array.
     */
    private static SpriteImage[] frameImages;

    /**
     * loadedCount and totalCount feed the progress percentage shown in state 12.
     */
    private static int loadedCount;
    private static int totalCount;
    private static int frameIndex;
    /**
     * Options for the text screen, in order labelB then labelA. It is built by initResources.
     */
    private static String[] menuItems;

    public static boolean musicOn = true;
    /**
     * Set when returning to a menu. The main menu consumes it on its next update to stop all
     * sounds.
     */
    public static boolean refreshNeeded;
    /**
     * Raised whenever the pause menu (25) is left. A later labelA answer that returns to state 18,
     * 17 or 28 clears it and unloads GameStateMachine.
     */
    public static boolean exitRequested = false;

    /**
     * Leaves the current state and enters targetState. Target 1 pops the state stack, and the pop
     * repeats while the result is still 1. Targets 6, 14, 20 and 30 are rewritten before entry,
     * and the rules module may then redirect the target. The chosen state's setup ends with
     * soft-key labels and a repaint request, and state is assigned last. Because of that, code
     * running during setup still sees the old state.
     */
    public static void changeState(int targetState) {
        SoftKeyHandler.resetSoftKeys();
        // Any exit from the pause menu, including to a dialog opened from it, marks an exit
        // request.
        if (state == 25) {
            exitRequested = true;
        }
        int selectedOptionIndex = -1;
        // Exit actions for the state being left: the toggle menu saves its settings, and the text
        // screen clears its text and restores its default return targets.
        switch (state) {
            case 19:
                Screen.saveSettings();
                break;
            case STATE_SHOW_TEXT:
                textSlots[0] = null;
                returnState = 0;
                defaultNextState = 1;
                break;
            default:
                break;
        }
        int extraWorkMask = 0;
        // Target rewrites. Target 1 depends on an earlier pushState, because it decrements
        // stackDepth without checking it.
        switch (targetState) {
            case 1: {
                // Entries hold the state in the low 16 bits and the selected option above them.
                int popped = stateStack[--stackDepth];
                targetState = popped & 0xFFFF;
                // For example, a popped 0x00020012 gives target 18 with option 2 reselected when
                // the list reopens.
                selectedOptionIndex = popped >>> 16;
                break;
            }
            // State 6 is never entered itself. It becomes a text prompt whose labelA answer leads
            // to 7 and any other answer to 8. Both of those set sound from inMenu, so this prompt
            // decides whether sound is on.
            case 6:
                returnState = 7;
                defaultNextState = 8;
                textSlots[0] = ResourceLoader.getString(570360093);
                targetState = STATE_SHOW_TEXT;
                break;
            case 14:
                // Each request for state 14 shows the next frame. After the last frame the frames
                // are freed and the flow moves on to 17.
                if (frameIndex < frameImages.length) {
                    currentImage = frameImages[frameIndex];
                    frameIndex++;
                } else {
                    frameImages = null;
                    frameIndex = 0;
                    currentImage = null;
                    targetState = 17;
                }
                break;
            case 20:
                // After the saved store is deleted and progress reset, the target becomes 1, which
                // pops back to the state pushed before the delete prompt.
                SaveStore.deleteStore(1);
                GameProgress.reset();
                targetState = 1;
                break;
            case 30:
                // When the property flag is "1", a confirmation prompt comes first and its labelA
                // answer leads to 32. Otherwise state 31 shows the value at once.
                if ("1".equals(Screen.propertyFlag)) {
                    pendingText = Screen.propertyValue;
                    textSlots[0] = ResourceLoader.getString(570361569);
                    returnState = 32;
                    targetState = STATE_SHOW_TEXT;
                } else {
                    pendingText = Screen.propertyValue;
                    targetState = 31;
                }
                break;
            default:
                break;
        }
        boolean redirected = false;
        if (Screen.features[2]) {
            // The rules module may replace the target; any replacement other than the text screen is taken as is.
            int redirect = Rules.redirectState(targetState);
            if (redirect != 0) {
                targetState = redirect;
                // redirected stays false when the rules module returns the text screen, so the
                // text screen's setup below still runs.
                redirected = redirect != STATE_SHOW_TEXT;
            }
        }
        if (!redirected) {
            // Dispatch by range: 300 and up belong to GameStateMachine and also clear the stack,
            // 200–299 belong to SceneLoaderA, and lower states are set up here.
            if (targetState >= 300) {
                stackDepth = 0;
                GameStateMachine.setState(targetState);
            } else if (targetState >= 200) {
                SceneLoaderA.setState(targetState);
            } else {
                switch (targetState) {
                    case STATE_CHOOSE_LOCALE:
                        // extraWorkMask selects the soft-key label set passed to
                        // SoftKeyHandler.setLabels. selectedOptionIndex is -1 unless the target
                        // came from a stack pop.
                        OptionList.open(ResourceLoader.descriptions, null, font, selectedOptionIndex);
                        extraWorkMask = 1;
                        break;
                    case 9: {
                        // Splash setup: crops 109 and 147 pixels wide plus the whole image make
                        // three frames of growing width.
                        ScreenManager.dispose();
                        int frameHeight = mainImage.getHeight();
                        frameImages = new SpriteImage[3];
                        frameImages[0] = new SpriteImage(mainImage, 0, 0, 109, frameHeight);
                        frameImages[1] = new SpriteImage(mainImage, 0, 0, 147, frameHeight);
                        frameImages[2] = mainImage;
                        count = 0;
                        // The shift binds after the addition, so the sum is halved. For example,
                        // screen 240 and image 200 give 220, and baseX is (240-200)/2 = 20.
                        centerOffsetX = Screen.screenWidth + mainImage.getWidth() >> 1;
                        spinAmplitude = (Screen.screenHeight - frameHeight) / 2;
                        baseX = (Screen.screenWidth - mainImage.getWidth()) / 2;
                        baseY = spinAmplitude;
                        SoundManager.play(184549632, false);
                        break;
                    }
                    case 10:
                        // count now indexes frameImages, and timer 1 paces each frame step in
                        // update.
                        count = 0;
                        drawX = baseX;
                        drawY = baseY;
                        PhaseTimer.startDelay(1, 250);
                        break;
                    case 11:
                        currentImage = mainImage;
                        PhaseTimer.startTimer(1, 800);
                        break;
                    case 12:
                        // Shows the loading view with labelC while update tracks progress toward
                        // completion.
                        LoadingView.show(StringTable.labelC, font, false);
                        FAMGUY2.setScene(0, null);
                        break;
                    case 13:
                        // count restarts so render can grow the covering bands from zero. The
                        // splash sound is stopped and unloaded here.
                        count = 0;
                        ScreenManager.dispose();
                        PhaseTimer.startTimer(1, 1000);
                        SoundManager.stopAll();
                        SoundManager.unload(184549632);
                        break;
                    case 17:
                        // Asks the scene controller to enter at most once. update then polls
                        // isLoaded and takes its nextState.
                        if (!SceneController.isLoaded()) {
                            SceneController.enter(18, 2);
                        }
                        stackDepth = 0;
                        break;
                    case STATE_MAIN_MENU:
                        // The main menu is the root of the stack, so its depth is cleared.
                        MenuLabels.buildMainMenu();
                        TransitionManager.selectSlot(0);
                        OptionList.open(MenuLabels.mainMenuItems, null, font, selectedOptionIndex);
                        pendingText = null;
                        extraWorkMask = 3;
                        stackDepth = 0;
                        break;
                    case 19:
                        // Toggle menu shared by the main and pause menus. It is saved when left.
                        MenuLabels.buildToggleMenu();
                        OptionList.open(MenuLabels.toggleMenuItems, null, font, selectedOptionIndex);
                        extraWorkMask = 4;
                        break;
                    case 21:
                        // If any label lookup throws, the message is printed and controlLabels
                        // keeps whatever it already held.
                        try {
                            Screen.controlLabels[0] = StringTable.getString(570361587);
                            Screen.controlLabels[1] = StringTable.getString(570361592);
                            Screen.controlLabels[2] = StringTable.getString(570361563);
                            Screen.controlLabels[3] = StringTable.getString(570361607);
                            Screen.controlLabels[4] = StringTable.getString(570361584);
                        } catch (Exception e) {
                            System.out.println("Cannot read controls to replace");
                        }
                        ListBox.show(Text.format(StringTable.getString(570361583), Screen.controlLabels), null, font);
                        break;
                    case STATE_SHOW_ABOUT:
                        ListBox.show(Text.format(StringTable.getString(570361590),
                                new String[]{StringTable.getString(570361575), Screen.version, StringTable.getString(570361600),
                                StringTable.getString(570361562), StringTable.getString(570361593),
                                Screen.showBuildInfo
                                ? new StringBuffer().append("$Name: FAMGUY2_20101122-0346_J $\n\n")
                                .append(ResourceLoader.getString(570361604)).toString() : ""}), null, font);
                        break;
                    case 23:
                        // Clears the stack and held keys. The next update unloads the scene loader
                        // and jumps to 300.
                        stackDepth = 0;
                        SoftKeyHandler.keyState = 0;
                        break;
                    case 25:
                        // Pause menu list; the option index is restored when it is reached by a
                        // pop.
                        OptionList.open(MenuLabels.pauseMenuItems, null, font, selectedOptionIndex);
                        extraWorkMask = 3;
                        break;
                    case STATE_SHOW_TEXT: {
                        // The text is "title|message"; without a separator it is all title.
                        String textToShow = textSlots[0];
                        String title = textToShow;
                        String message = null;
                        if (textToShow != null) {
                            // For example, "Quit|Are you sure?" gives title "Quit" and message
                            // "Are you sure?". Null text opens nothing, but the soft keys still
                            // use mask 1.
                            int index = textToShow.indexOf('|');
                            if (index != -1) {
                                title = textToShow.substring(0, index);
                                message = textToShow.substring(index + 1);
                            }
                            textSlots[1] = title;
                            textSlots[2] = message;
                            OptionList.show(menuItems, textSlots[1], textSlots[2], font, selectedOptionIndex);
                        }
                        extraWorkMask = 1;
                        break;
                    }
                    case 31:
                        // Each "|" in the template becomes a line break, and "%0s" is replaced by
                        // pendingText.
                        ListBox.show(Text.replace(Text.replace(ResourceLoader.getString(570361602), "|", "\n"), "%0s", pendingText), null, font);
                        break;
                    case 32:
                    case 34:
                        // States 32 and 34 close all open screens and clear the stack.
                        ScreenManager.dispose();
                        stackDepth = 0;
                        break;
                    case 35:
                        // state still holds the previous state here, so back from the keypad can
                        // return to it.
                        pushState();
                        KeypadView.show(font);
                        SoftKeyHandler.setLabels(2);
                        break;
                    default:
                        break;
                }
                // Bit 2 is added whenever there is a stacked state to return to.
                if (stackDepth > 0) {
                    extraWorkMask |= 2;
                }
                SoftKeyHandler.setLabels(extraWorkMask);
                Screen.repaintNeeded = true;
            }
        }
        // A 1 here came from the delete path or a popped entry, so the call recurses to pop again
        // instead of storing 1.
        if (targetState == 1) {
            changeState(targetState);
        } else {
            state = targetState;
        }
    }

    /**
     * Per-frame logic with elapsed time dt. Input is read only when no transition is running or a
     * finished one has a result. A next state comes from the rules module, the delegated range
     * owner, key and selection handling, or the per-state work. A transition result overrides it.
     * It is then entered directly or handed to the active transition.
     */
    public static void update(int dt) {
        if (TransitionManager.isActive()) {
            TransitionManager.updateTransition(dt);
        }
        ScreenManager.tickAll(dt);
        if (!TransitionManager.isRunning() || TransitionManager.getResult() != 0) {
            // Idle time accumulates but is clamped at Screen.idleLimit.
            Screen.idleTime += dt;
            if (Screen.idleTime >= Screen.idleLimit) {
                Screen.idleTime = Screen.idleLimit;
            }
            // Accept is key 16 or a touch release; back is either of two keys.
            boolean ok = SoftKeyHandler.isNewlyPressed(16) || TouchManager.releasedThisFrame;
            boolean back = SoftKeyHandler.isNewlyPressed(8388608) || SoftKeyHandler.isNewlyPressed(2097152);
            boolean menu = SoftKeyHandler.isNewlyPressed(16) || SoftKeyHandler.isNewlyPressed(4194304);
            if (state == STATE_MAIN_MENU && refreshNeeded) {
                SoundManager.stopAll();
                refreshNeeded = false;
            }
            int nextState = 0;
            // In the pause menu and the keypad, back always resumes with state 301.
            if (state == 25 || state == 35) {
                if (Screen.showBuildInfo) {
                    GameStateMachine.updateThreshold();
                }
                if (back) {
                    nextState = 301;
                }
            }
            // Resetting every frame means only states that animate move the splash away from its
            // centred position.
            drawX = baseX;
            drawY = baseY;
            int ruleState = 0;
            if (Screen.features[2]) {
                // A nonzero rules result wins over all other handling this frame.
                ruleState = Rules.tickRules(dt);
            }
            if (ruleState != 0) {
                nextState = ruleState;
            } else if (state >= 300) {
                // While state 301 runs, the soft-key bar loses one row per 50 ms. For example, dt
                // 120 from 0 removes one row and carries 70, because at most one 50 is taken per
                // frame.
                if (SoftKeyHandler.softKeyBarHeight > 0 && state == 301) {
                    animTimer += dt;
                    if (animTimer > 50) {
                        animTimer -= 50;
                        SoftKeyHandler.softKeyBarHeight--;
                    }
                }
                nextState = GameStateMachine.tick(dt);
            } else if (state >= 200) {
                nextState = SceneLoaderA.tick(dt);
            } else {
                // Back pops when something is stacked. With an empty stack on the main menu it
                // opens an exit prompt instead.
                if (back) {
                    if (stackDepth > 0) {
                        if (reconnecting) {
                            reconnecting = false;
                        }
                        nextState = 1;
                    } else if (state == STATE_MAIN_MENU) {
                        textSlots[0] = StringTable.getString(570361568);
                        if (Screen.features[2]) {
                            Rules.activePage = Rules.listPage;
                            reconnecting = true;
                            returnState = 28;
                            nextState = STATE_SHOW_TEXT;
                        } else {
                            textSlots[0] = StringTable.getString(570361568);
                            returnState = 34;
                            nextState = STATE_SHOW_TEXT;
                        }
                        // Pushing the main menu lets the non-labelA answer (defaultNextState 1)
                        // pop back to it.
                        pushState();
                    } else if (Screen.features[2] && back && (state == 28 || state == 29)) {
                        refreshNeeded = true;
                        nextState = STATE_MAIN_MENU;
                    }
                }
                // Options are told apart by comparing their text with string-table entries, so
                // labels must match the lookups exactly. Unmatched main-menu items fall through to
                // the exit prompt.
                if (SelectionState.selectionMade) {
                    int selectedIndex = OptionList.getSelectedIndex();
                    String selectedText = OptionList.getSelectedItem();
                    switch (state) {
                        case STATE_MAIN_MENU:
                            if (selectedText.equals(StringTable.getString(570361564))) {
                                GameStateMachine.selectedLevel = GameProgress.getCursorX();
                                nextState = 23;
                            } else if (selectedText.equals(StringTable.getString(570361597)) || selectedText.equals(StringTable.getString(570361570))) {
                                if (Screen.features[2]) {
                                    if (Rules.isAvailable()) {
                                        Rules.activeView = Rules.detailView;
                                        nextState = 29;
                                    } else {
                                        nextState = 27;
                                    }
                                } else {
                                    nextState = 201;
                                }
                            } else if (selectedText.equals(StringTable.getString(570361574))) {
                                // Both menus open the same toggle menu and differ only in the
                                // musicOn value they set.
                                nextState = 19;
                                musicOn = true;
                            } else if (selectedText.equals(StringTable.getString(570361603))) {
                                nextState = 21;
                            } else if (selectedText.equals(StringTable.getString(570361608))) {
                                nextState = STATE_SHOW_ABOUT;
                            } else if (selectedText.equals(ResourceLoader.getString(570361582))) {
                                nextState = 30;
                            } else if (Screen.features[2] && selectedText.equals(StringTable.getString(570361580))) {
                                menuMode = 1;
                                Rules.activePage = Rules.listPage;
                                nextState = 28;
                            } else {
                                textSlots[0] = StringTable.getString(570361568);
                                if (Screen.features[2]) {
                                    Rules.activePage = Rules.listPage;
                                    reconnecting = true;
                                    returnState = 28;
                                    nextState = STATE_SHOW_TEXT;
                                } else {
                                    returnState = 34;
                                    nextState = STATE_SHOW_TEXT;
                                }
                            }
                            break;
                        case 19:
                            // One entry asks to confirm deletion, whose labelA answer leads to 20.
                            // Every other entry is toggled in place: the list is rebuilt and the
                            // same index reselected.
                            if (selectedText.equals(StringTable.getString(570361566))) {
                                textSlots[0] = StringTable.getString(570361560);
                                returnState = 20;
                                nextState = STATE_SHOW_TEXT;
                            } else {
                                // Matched by prefix, not by equality like the other entries.
                                if (selectedText.startsWith(StringTable.getString(570361606))) {
                                    setMusic(false);
                                    refreshNeeded = true;
                                }
                                MenuLabels.buildToggleMenu();
                                OptionList.setItems(MenuLabels.toggleMenuItems);
                                OptionList.setSelectedIndex(selectedIndex);
                            }
                            break;
                        case 25:
                            if (selectedText.equals(StringTable.getString(570361577))) {
                                textSlots[0] = StringTable.getString(570361599);
                                returnState = 310;
                                nextState = STATE_SHOW_TEXT;
                            } else if (selectedText.equals(StringTable.getString(570361603))) {
                                nextState = 21;
                            } else if (selectedText.equals(StringTable.getString(570361574))) {
                                nextState = 19;
                                musicOn = false;
                            } else if (selectedText.equals(StringTable.getString(570361565))) {
                                textSlots[0] = StringTable.getString(570361581);
                                if (Screen.features[2]) {
                                    Rules.activePage = Rules.listPage;
                                    reconnecting = false;
                                    returnState = 28;
                                } else {
                                    returnState = 17;
                                }
                                nextState = STATE_SHOW_TEXT;
                            } else {
                                // Any pause item not matched above resumes with state 301.
                                nextState = 301;
                            }
                            SoftKeyHandler.removeHeldKey(-1);
                            break;
                        default:
                            break;
                    }
                    // Every real transition pushes the current state and its option index so a
                    // later 1 can return to it. A 1 pops instead.
                    if (nextState != 0 && nextState != 1) {
                        pushState();
                    }
                    // Handles the states whose answer overrides nextState: locale choice and the
                    // text screen.
                    switch (state) {
                        case STATE_CHOOSE_LOCALE:
                            // The chosen index matches the position in ResourceLoader.names
                            // because the list was opened from ResourceLoader.descriptions.
                            ResourceLoader.selectLocale(ResourceLoader.names[selectedIndex]);
                            nextState = STATE_LOAD_ASSETS;
                            break;
                        case STATE_SHOW_TEXT:
                            if (reconnecting && !selectedText.equals(StringTable.labelA)) {
                                reconnecting = false;
                            }
                            // For example, the exit prompt from the main menu goes to 28 or 34 on
                            // labelA and otherwise to 1, which pops back to the menu.
                            nextState = selectedText.equals(StringTable.labelA) ? returnState : defaultNextState;
                            inMenu = selectedText.equals(StringTable.labelA);
                            if (inMenu && (returnState == STATE_MAIN_MENU || returnState == 17 || returnState == 28)) {
                                if (exitRequested) {
                                    exitRequested = false;
                                    GameStateMachine.unload();
                                }
                                refreshNeeded = true;
                            }
                            break;
                        default:
                            break;
                    }
                    // Cleared so each selection is handled only once.
                    SelectionState.selectionMade = false;
                }
                // Per-state work run every frame for the current state.
                switch (state) {
                    case STATE_INIT:
                        // Assigned directly rather than through changeState. The placeholder font
                        // lets render show "..." while loading.
                        state = STATE_LOAD_RESOURCES;
                        font = new Font2(-65536L);
                        break;
                    case STATE_LOAD_RESOURCES:
                        ResourceLoader.init();
                        Screen.setMode(false);
                        Screen.setDimensions(Screen.buffer.getWidth(), Screen.buffer.getHeight());
                        Screen.computeLayout();
                        Screen.initBuffers();
                        ScreenManager.init();
                        defaultFont = new Font2(2453055573672526093L);
                        font = defaultFont;
                        // A locale of -1 means none has been chosen yet, so the chooser is shown
                        // first.
                        if (ResourceLoader.currentLocale == -1) {
                            nextState = STATE_CHOOSE_LOCALE;
                        } else {
                            nextState = STATE_LOAD_ASSETS;
                        }
                        break;
                    case STATE_LOAD_ASSETS:
                        initResources();
                        if (Screen.features[2]) {
                            Rules.loadData();
                            Rules.initState();
                        }
                        nextState = 6;
                        break;
                    case 7:
                    case 8:
                        SoundManager.soundEnabled = inMenu;
                        // Enabling sound turns effects off, so both are not on together.
                        if (SoundManager.soundEnabled && SoundManager.effectsEnabled) {
                            SoundManager.effectsEnabled = false;
                        }
                        nextState = 9;
                        break;
                    case 9: {
                        // Each frame adds at most 200 ms. The slide ends after 1500 ms, and accept
                        // skips straight to loading.
                        count += Math.min(dt, 200);
                        if (ok) {
                            nextState = 12;
                            break;
                        }
                        if (count > 1500) {
                            nextState = 10;
                            break;
                        }
                        // t is the square of the distance from mid-cycle, ranging 0 to 62500. For
                        // example, count 250 gives drawY 0 and count 0 or 500 gives spinAmplitude,
                        // so the image bounces every 500 ms.
                        int t = count % 500 - 250;
                        t *= t;
                        drawY = spinAmplitude * t / 62500;
                        // drawX runs from screenWidth at count 0 toward screenWidth -
                        // centerOffsetX at 1500. With screen 240 and image 200 that is from 240 to
                        // 20, which equals baseX.
                        drawX = Screen.screenWidth - centerOffsetX + centerOffsetX * (1500 - count) / 1500;
                        currentImage = frameImages[0];
                        break;
                    }
                    case 10:
                        if (ok) {
                            nextState = 12;
                            break;
                        }
                        // count moves up one frame per timer-1 tick. After the third frame the
                        // state moves to 11.
                        if (PhaseTimer.tick(1, dt)) {
                            ++count;
                        }
                        if (count < frameImages.length) {
                            currentImage = frameImages[count];
                        } else {
                            nextState = 11;
                        }
                        break;
                    case 11:
                        if (ok || PhaseTimer.tick(1, dt)) {
                            nextState = 12;
                        }
                        break;
                    case 12:
                        // An empty first slot in Screen.loadedItems means loading is done.
                        // Otherwise, for example, loadedCount 1 and loadIndex 0 with totalCount 2
                        // give 100/3 = 33 percent.
                        if (Screen.loadedItems[0] == null) {
                            LoadingView.progress = 100;
                            nextState = 13;
                        } else {
                            LoadingView.progress = (loadedCount + ResourceLoader.loadIndex) * 100 / (totalCount + 1);
                        }
                        break;
                    case 13:
                        // The band effect keeps growing until timer 1 fires or accept is pressed.
                        // Then the splash image is released.
                        if (!ok && !PhaseTimer.tick(1, dt)) {
                            count += dt;
                            break;
                        }
                        mainImage = null;
                        nextState = 14;
                        break;
                    case 14:
                    case 15:
                        // The first frame starts a 3000 timer. On expiry or accept the same state
                        // is requested again, which for 14 shows the next frame.
                        if (!PhaseTimer.isRunning(0)) {
                            PhaseTimer.startTimer(0, 3000);
                        } else {
                            if (PhaseTimer.tick(0, dt) || ok) {
                                nextState = state;
                            }
                        }
                        break;
                    case 17:
                        if (SceneController.isLoaded()) {
                            nextState = SceneController.nextState();
                            ScreenManager.dispose();
                        }
                        break;
                    case 23:
                        SceneLoaderA.unload();
                        SoundManager.stopAll();
                        nextState = 300;
                        break;
                    case 25:
                        // Build info is requested only when Screen.showBuildInfo is set. A touch
                        // in the 20×20 top-left area opens the keypad.
                        if (Screen.showBuildInfo && (SoftKeyHandler.isNewlyPressed(1048576) || SceneLoaderA.checkInput(2))) {
                            Screen.buildInfoRequested = true;
                        }
                        if (Screen.showBuildInfo && TouchManager.pressed && ScreenManager.hitTest(TouchManager.touchX, TouchManager.touchY, 0, 0, 20, 20)) {
                            nextState = 35;
                        }
                        break;
                    case 32:
                        // Shows the property value as the title before closing the screens in 34.
                        Screen.titleText = pendingText;
                        nextState = 34;
                        break;
                    default:
                        break;
                }
            }
            // A finished transition supplies the state to enter and is reset so it is used once.
            if (TransitionManager.getResult() != 0) {
                nextState = TransitionManager.getResult();
                TransitionManager.resetTransition();
            }
            if (nextState != 0) {
                // While a transition is active the state is handed to it rather than entered now.
                if (TransitionManager.isActive()) {
                    TransitionManager.startTimedTransition(nextState);
                } else {
                    changeState(nextState);
                }
            }
        }
    }

    /**
     * Draws the current frame. During a transition in the main menu it paints a background and
     * logo behind it. Ranges 300+ and 200–299 are drawn by their owners, and low states draw boot
     * text, the splash animation or menu footers. Open screens are overlaid last.
     */
    public static void render() {
        if (TransitionManager.isActive()) {
            if (state == STATE_MAIN_MENU) {
                ClipUtil.resetClip();
                ClipUtil.clear(8144282);
                if (logoImage == null) {
                    logoImage = new SpriteImage(AssetLoader.loadAsset(587138802));
                }
                if (logoImage != null) {
                    // The logo is centred horizontally at a quarter of the height, and in portrait
                    // the vertical offset is added twice.
                    logoImage.drawAnchored((Screen.screenWidth >> 1) + Screen.offsetX, (Screen.screenHeight >> 2) + (!Screen.isLandscape() ? Screen.offsetY + Screen.offsetY : Screen.offsetY), 3, 0);
                }
            }
            TransitionManager.renderTransition();
        }
        if (state >= 300) {
            GameStateMachine.drawState();
        } else if (state >= 200) {
            SceneLoaderA.drawState();
        } else {
            // The screen is cleared only without a transition, so the transition frame stays
            // visible.
            if (!TransitionManager.isActive()) {
                ClipUtil.clear(0);
            }
            switch (state) {
                case STATE_INIT:
                case STATE_LOAD_RESOURCES:
                case STATE_LOAD_ASSETS:
                    ClipUtil.resetClip();
                    ClipUtil.clear(0);
                    ScreenGraphics.setColor(0x00FFFFFF);
                    if (font != null) {
                        // Boot states show "...", and while loading assets labelC is added in
                        // front. It is fetched on demand if initResources has not set it yet.
                        if (state == STATE_LOAD_ASSETS) {
                            if (StringTable.labelC == null) {
                                StringTable.labelC = ResourceLoader.getString(570360087);
                            }
                            font.drawString(StringTable.labelC + "...", Screen.centerX, Screen.screenHeight / 2, 17);
                        } else {
                            font.drawString("...", Screen.centerX, Screen.screenHeight / 2, 17);
                        }
                    }
                    break;
                case 9:
                case 10:
                case 11:
                    Screen.repaintNeeded = true;
                    // Draws the frame and position chosen by the state-9/10 logic in update.
                    if (currentImage != null) {
                        currentImage.draw(drawX, drawY);
                    }
                    break;
                case 12:
                    Screen.repaintNeeded = true;
                    mainImage.draw(baseX, baseY);
                    break;
                case 13: {
                    Screen.repaintNeeded = true;
                    ScreenGraphics.setColor(0);
                    mainImage.draw(baseX, baseY);
                    final int DIV_HEIGHT = 10;
                    // Bands drawn over the image grow thicker as the count advances.
                    int H = mainImage.getHeight() * count * 4 / 1000 / DIV_HEIGHT / 3 + 1;
                    for (int i = 0; i < DIV_HEIGHT; ++i) {
                        int w = mainImage.getWidth();
                        int Y = drawY + mainImage.getHeight() * i / DIV_HEIGHT;
                        for (int j = 0; j < H; ++j) {
                            ScreenGraphics.drawLine(drawX, Y + j, drawX + w, Y + j);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                    currentImage.drawAnchored(Screen.screenWidth >> 1, Screen.screenHeight >> 1, 3, 0);
                    // frameIndex is 2 while the second frame is shown, because it is advanced
                    // after each frame is picked.
                    if (frameIndex == 2) {
                        if (logoImage == null) {
                            logoImage = new SpriteImage(AssetLoader.loadAsset(587138802));
                        }
                        if (logoImage != null) {
                            logoImage.drawAnchored(Screen.screenWidth >> 1, Screen.screenHeight >> 2, 3, 0);
                        }
                    }
                    if (Screen.features[2]) {
                        font.drawString(ResourceLoader.getString(570361576), Screen.centerX, Screen.screenHeight - font.getHeight() - 5, 17);
                    }
                    break;
                case 27:
                case 28:
                case 29:
                    // Help line built from the control labels filled in state 21.
                    font.drawString(Text.format(StringTable.getString(570360099), Screen.controlLabels), Screen.centerX, Screen.screenHeight - 50, 3);
                    break;
                default:
                    break;
            }
        }
        // Boot states draw only their own text; every other state gets the screen overlays.
        if (state != STATE_INIT && state != STATE_LOAD_RESOURCES && state != STATE_LOAD_ASSETS) {
            ScreenManager.drawAll();
        }
    }

    /**
     * Packs the current state with the current option index above 16 bits. For example, state 25
     * with option 3 becomes 0x30019. Callers keep the depth within ten entries.
     */
    public static void pushState() {
        stateStack[stackDepth++] = state | (OptionList.getSelectedIndex() << 16);
    }

    /**
     * Called here only with off false. In that case sound flips and effects are cleared, and the
     * splash sound then stops if sound was on or plays if it was off.
     */
    private static void setMusic(boolean off) {
        boolean b = SoundManager.soundEnabled;
        boolean e = SoundManager.effectsEnabled;
        SoundManager.soundEnabled = !off && !b || false & off & b;
        SoundManager.effectsEnabled = off && !e || false & !off & e;
        if (off && !e) {
            SoundManager.reset(800);
        } else if (!off) {
            if (b) {
                SoundManager.stopAll();
            } else {
                SoundManager.play(184549633, false);
            }
        }
    }

    /**
     * Loads the splash image without caching and then drops its cache entry. It preloads both
     * splash sounds, fetches the prompt and soft-key labels, and builds every font. The cache is
     * cleared once these are held in fields.
     */
    public static void initResources() {
        ResourceLoader.noCache = true;
        mainImage = new SpriteImage(AssetLoader.loadAsset(33556209));
        ResourceLoader.uncache(33556209);
        SoundManager.preload(184549632);
        SoundManager.preload(184549633);
        StringTable.labelC = ResourceLoader.getString(570360087);
        StringTable.labelA = ResourceLoader.getString(570360088);
        StringTable.labelB = ResourceLoader.getString(570360089);
        // The order labelB then labelA is the order of the text screen's options.
        menuItems = new String[]{StringTable.labelB, StringTable.labelA};
        SoftKeyHandler.okLabel = ResourceLoader.getString(570360090).toCharArray();
        SoftKeyHandler.leftAltLabel = ResourceLoader.getString(570360091).toCharArray();
        SoftKeyHandler.rightAltLabel = ResourceLoader.getString(570360092).toCharArray();
        defaultFont = new Font2(2453055573672526093L);
        font = defaultFont;
        titleFont = new Font2(2453055582262460687L);
        boldFont = new Font2(2453055590852395281L);
        smallFont = new Font2(2453055599442329875L);
        ResourceLoader.clearCache();
    }

    /**
     * Loads the frames that state 14 steps through and the keyed sounds, then sets up game
     * modules. loadedCount grows by one per frame for the loading percentage, against a fixed
     * totalCount of 2.
     */
    public static void loadAssets() {
        MiscUtils.sleep(20L);
        int[] frameIds = ResourceLoader.loadKeyset(623052488);
        totalCount = 2;
        loadedCount = 0;
        StringTable.preloadStrings();
        MiscUtils.sleep(20L);
        frameImages = new SpriteImage[frameIds.length];
        for (int i = 0; i < frameIds.length; ++i) {
            frameImages[i] = new SpriteImage(AssetLoader.loadAsset(frameIds[i]));
            ++loadedCount;
        }
        int[] soundIds = ResourceLoader.loadKeyset(623052489);
        for (int i = 0; i < soundIds.length; ++i) {
            SoundManager.preload(soundIds[i]);
        }
        MiscUtils.sleep(20L);
        LevelState.reset();
        MenuLabels.init();
        SpriteArchetypes.init();
        MiscUtils.sleep(20L);
        TransitionManager.init();
        SceneLoaderA.init();
        DialogManager.init();
        ScreenManager.createCursors();
    }
}
