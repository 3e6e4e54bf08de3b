/**
 * Drives the top-level game flow as an integer state machine. setState runs a state's entry
 * actions, tick returns the state to move to (0 means stay), and drawState renders the current
 * state. Level states chain through LevelState: nextLevelState maps a level entry to play (305) or
 * one of two cutscene states (307, 308). These three start task 4 and wait for transitionDone,
 * which loadScreen sets. updateThreshold watches for a three-key sequence.
 */
public class GameStateMachine
{
    public static boolean rewardReady = false;
    public static boolean paused = false;
    public static final int centerX = Screen.screenWidth >> 1;
    public static final int centerY = Screen.screenHeight >> 1;
    public static boolean transitionDone = false;
    public static int state = 0;
    public static int selectedLevel;
    /**
     * 0 makes loadScreen set up and enter the level screen, and 1 makes it load the cutscene
     * numbered loadLevel.
     */
    public static int startMode;
    public static int loadLevel;
    /**
     * Dialog index shown by the third key in state 301. It grows by one per successful show.
     */
    static int retryCount = 0;
    /**
     * Key masks that must be newly pressed in this order to set rewardReady.
     */
    private static final int[] thresholds = {
        4096, 16384, 262144
    };
    private static int thresholdIndex = 0;

    public static void loadScreen()
    {
        GameMain.logoImage = null;
        DialogManager.closeDialog();
        if(startMode == 0)
        {
            GameScreenManager.init();
            GameScreenManager.enterGame(selectedLevel);
            CallScreen.load();
        } else
        if(startMode == 1)
            CutscenePlayer.loadScene(loadLevel);
        // This is set after either branch, and also when startMode is neither 0 nor 1, so the
        // waiting states can move on.
        transitionDone = true;
    }

    public static void unload()
    {
        CutscenePlayer.stop();
        CallScreen.unload();
        LevelManager.unload();
        Screen.release();
    }

    public static void setState(int newState)
    {
        paused = false;
        state = newState;
        switch(state)
        {
        case 300:
            LevelState.selectLevel(selectedLevel);
            SceneController.reset();
            break;

        // Entering play selects the level by id, steps one entry forward, clears the mode to -1
        // and activates the in-game touch group.
        case 301:
            LevelState.selectLevelById(selectedLevel);
            LevelState.advanceLevel();
            LevelState.setMode(-1);
            ScreenManager.dispose();
            TouchManager.reset();
            GameScreenManager.saveRecord();
            SoftKeyHandler.setLabels(8);
            break;

        case 302:
            ScreenManager.dispose();
            break;

        case 304:
            ListBox.show(StringTable.getString(570360095), null, GameMain.font);
            SoftKeyHandler.setLabels(3);
            break;

        // 307 and 308 differ only in their follow-up states in tick. Both load the entry's second
        // table value as the cutscene.
        case 307:
            transitionDone = false;
            startMode = 1;
            loadLevel = LevelState.getLevelHeight();
            GameUtils.showTitleScreen();
            FAMGUY2.runTask(4, null);
            SoftKeyHandler.setLabels(0);
            break;

        case 308:
            transitionDone = false;
            startMode = 1;
            loadLevel = LevelState.getLevelHeight();
            GameUtils.showTitleScreen();
            FAMGUY2.runTask(4, null);
            SoftKeyHandler.setLabels(0);
            break;

        case 305:
            transitionDone = false;
            startMode = 0;
            GameUtils.showTitleScreen();
            FAMGUY2.runTask(4, null);
            SoftKeyHandler.setLabels(0);
            break;

        // 306 and 309 step to the next level entry before their cutscene updates.
        case 306:
            LevelState.advanceLevel();
            ScreenManager.dispose();
            SoftKeyHandler.setLabels(16);
            break;

        case 309:
            LevelState.advanceLevel();
            ScreenManager.dispose();
            SoftKeyHandler.setLabels(16);
            break;

        case 310:
            LevelManager.persistent = true;
            GameProgress.resetProgress();
            SoftKeyHandler.setLabels(0);
            break;

        case 311:
            SceneController.enter(302, 2);
            break;
        }
    }

    public static int tick(int elapsedMs)
    {
        int tgtState = 0;
        boolean skipTitle = SoftKeyHandler.isNewlyPressed(0x200000);
        boolean confirm = false;
        if(SoftKeyHandler.isNewlyPressed(0x400000) || SoftKeyHandler.isNewlyPressed(16))
            confirm = true;
        if(ActorPicker.paused && !DialogManager.isActive() && !DialogManager.hasDialog())
            ActorPicker.setActive(false);
        // When paused or the skip key is pressed in state 301, the level is abandoned. Touch and
        // the picker are reset, the buttons are deactivated, the picked actor gets five events and
        // target x 0, and 25 is returned without running the switch. In other states only sound
        // stops.
        if(paused || skipTitle)
        {
            SoundManager.stopAll();
            if(state == 301)
            {
                TouchManager.reset();
                ActorPicker.reset();
                GameScreenManager.loadRecord();
                ActorPicker.setActive(true);
                Sprite playerActor = ActorLayerManager.actors[ActorPicker.pickedIndex];
                // The null check skips the event calls when the picked slot is empty.
                if(playerActor != null)
                {
                    playerActor.setEvent(19);
                    playerActor.setEvent(21);
                    playerActor.setEvent(18);
                    playerActor.setEvent(20);
                    playerActor.setEvent(22);
                    playerActor.setTargetX(0);
                }
                return 25;
            }
        }
        switch(state)
        {
        default:
            break;

        case 300:
            // A progress cursor on another level shows the 304 prompt, and one on this level goes
            // straight to play. With no cursor, the level's table entry decides.
            if(LevelState.isPending(selectedLevel))
                tgtState = 304;
            else
            if(LevelState.isFinished(selectedLevel))
                tgtState = 305;
            else
                tgtState = nextLevelState(selectedLevel);
            break;

        case 304: 
            // Any tap inside the full screen counts as confirm.
            if(TouchManager.pressedThisFrame)
            {
                int screenWidth = Screen.screenWidth;
                int screenHeight = Screen.screenHeight;
                if(ScreenManager.inBounds(TouchManager.lastPointerX, TouchManager.lastPointerY, 0, 0, screenWidth, screenHeight))
                    confirm = true;
            }
            // Confirm takes priority over skip, and skip goes to state 200.
            if(confirm == true)
                tgtState = nextLevelState(selectedLevel);
            else
            if(skipTitle == true)
                tgtState = 200;
            break;

        case 302: 
            // CallScreen returns the next state, or 0 while it is still running.
            tgtState = CallScreen.update(elapsedMs);
            if(tgtState != 0)
                ScreenManager.dispose();
            break;

        case 303: 
            tgtState = nextStateAfterLevel(selectedLevel);
            break;

        case 301: 
            GameScreenManager.update(elapsedMs);
            // country starts as the stored mode. -1, set on entry, keeps play going, while 0 or 1
            // ends the level.
            int country = LevelState.getMode();
            if(Screen.touchPending)
            {
                // While the touch is held, bucket flag 25 is set to 1 on each tick.
                if(Screen.touchHeld)
                    ActorLayerManager.bucketFlags[25] = 1;
                // Key 0x100000 or scene key 1 records progress for this level and stores mode 1.
                // Storing the mode keeps the exit pending if a dialog delays it.
                if(SoftKeyHandler.isNewlyPressed(0x100000) || SceneLoaderA.isPressedKey(1))
                {
                    country = 1;
                    GameProgress.updateState(selectedLevel);
                    GameProgress.advance(selectedLevel);
                    GameProgress.clearCursor();
                    LevelState.setMode(1);
                    Screen.consumeInput();
                } else
                if(SoftKeyHandler.isNewlyPressed(2048) || SceneLoaderA.isPressedKey(2))
                    country = 0;
                else
                if(SoftKeyHandler.isNewlyPressed(8192) || SceneLoaderA.isPressedKey(3))
                    try
                    {
                        // If showText throws, the exception is swallowed and retryCount does not
                        // grow.
                        DialogManager.showText(retryCount, -1, 0);
                        retryCount++;
                    }
                    catch(Exception e) { }
            }
            // While a dialog is active, the state stays 301 and no exit is taken.
            if(DialogManager.isActive())
                break;
            if(country == 0)
            {
                CallScreen.enter(0);
                GameScreenManager.loadRecord();
                tgtState = 302;
            } else
            if(country == 1)
            {
                // Mode 1 also unloads the level before entering the call screen.
                CallScreen.enter(1);
                GameScreenManager.loadRecord();
                LevelManager.unload();
                tgtState = 302;
            }
            break;

        case 307: 
            if(transitionDone)
                tgtState = 306;
            break;

        case 308: 
            if(transitionDone)
                tgtState = 309;
            break;

        case 306:
            CutscenePlayer.update(elapsedMs);
            if(CutscenePlayer.isFinished())
                tgtState = nextLevelState(selectedLevel);
            break;

        case 309:
            CutscenePlayer.update(elapsedMs);
            if(CutscenePlayer.isFinished())
                tgtState = nextStateAfterLevel(selectedLevel);
            break;

        case 310:
            // 310 resets progress on entry, then returns to level selection.
            tgtState = 300;
            break;

        case 305:
            if(transitionDone)
                tgtState = 301;
            break;

        case 311:
            // 311 waits for SceneController to load, then moves to the state it names.
            if(SceneController.isLoaded())
                tgtState = SceneController.getSceneId();
            break;
        }
        return tgtState;
    }

    public static void drawState()
    {
        if(state == 305)
            return;
        switch(state)
        {
        default:
            break;

        case 304:
            String txt = Text.wrap(StringTable.getString(570360099), Screen.textWidth);
            // Wraps the prompt to the text width and draws it 50 pixels above the screen bottom.
            GameMain.font.drawString(txt, Screen.textX, Screen.screenHeight - 20 - 30, 3);
            break;

        case 302:
            // 302 and 301 clear to the level's color key before drawing the game, and 302 adds the
            // call screen on top.
            ClipUtil.clear(LevelManager.colorKey);
            GameScreenManager.draw();
            CallScreen.draw();
            break;

        case 301:
            ClipUtil.clear(LevelManager.colorKey);
            GameScreenManager.draw();
            break;

        case 306:
        case 309:
            CutscenePlayer.draw();
            break;
        }
    }

    /**
     * Maps the current entry's first table value to the state that handles it: 0 gives 307, 1
     * gives 305 and 2 gives 308. Any other value gives 0, which means stay.
     */
    private static int nextLevelState(int country)
    {
        int result = 0;
        switch(LevelState.getLevelWidth())
        {
        case 0:
            result = 307;
            break;

        case 1:
            result = 305;
            break;

        case 2:
            result = 308;
            break;
        }
        return result;
    }

    private static int nextStateAfterLevel(int country)
    {
        int result;
        // Returns 17 once the index reaches 15. Otherwise it returns the entry's own state when
        // its first value is 2, and 200 in all other cases.
        if(LevelState.isLastLevel())
            result = 17;
        else
        if(LevelState.getLevelWidth() == 2)
            result = nextLevelState(country);
        else
            result = 200;
        return result;
    }

    // advances through the key sequence in thresholds; completing it sets rewardReady
    public static final void updateThreshold()
    {
        // With no keys held, progress is kept, so gaps between presses are allowed.
        if(SoftKeyHandler.lastKeys == 0)
            return;
        if(SoftKeyHandler.isNewlyPressed(thresholds[thresholdIndex]))
        {
            thresholdIndex++;
            if(thresholdIndex >= thresholds.length)
            {
                thresholdIndex = 0;
                rewardReady = true;
            }
        } else
        {
            // A wrong key restarts the sequence but counts it as step one if it is the first key.
            // For example, 4096 then 4096 leaves the index at 1.
            thresholdIndex = SoftKeyHandler.isNewlyPressed(thresholds[0]) ? 1 : 0;
        }
    }

}
