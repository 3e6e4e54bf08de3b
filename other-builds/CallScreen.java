/**
 * Runs two full-screen animations. load builds them and enter picks one and resets the state.
 * update advances the animation each frame and returns nonzero when the caller should move on.
 * draw renders the animation and overlays text on the second one. Screen 0 plays once and returns
 * 0x131 at its end. Screen 1 plays sequence 0, then holds in sequence 1 until a confirm key or a
 * touch release, then plays sequence 2 and returns 0x12f. load must run before enter, update or
 * draw, because they all index the screens array that load fills.
 */
public class CallScreen {
    /**
     * Sequence ids played by the three digit animators, one per key slot; the same id is used for
     * the on and off variant of a slot.
     */
    public static int[] keyIds = {11, 12, 10};
    /**
     * Horizontal nudges for each key slot, halved when drawn: -39 >> 1 gives -20 (the arithmetic
     * shift rounds down) and 36 >> 1 gives 18.
     */
    public static int[] keyOffsets = {-39, 0, 36};
    private static int currentScreen;
    private static FrameSequence [] screens;
    private static SlopedTile[] buttons;
    private static int state;
    private static SpriteAnimator labelBox;
    private static SpriteAnimator[] digitsOn;
    private static SpriteAnimator[] digitsOff;
    /**
     * Built once by enter as "collected/total", for example "3/10", so draw does not rebuild the
     * string each frame.
     */
    private static String countText;

    /**
     * Screen 1 restarts its intro sequence and takes a fresh snapshot of the count. Screen 0 is
     * not restarted here, so it continues from its current time.
     */
    public static void enter(int screen) {
        currentScreen = screen;
        state = 0;
        if(currentScreen == 1) {
            screens[1].startSequence(0, false);
            countText = "" + CollisionSystem.collectedCount + "/" + LevelTable.widths[GameStateMachine.selectedLevel];
        }
    }
    
    public static void load() {
        screens = new FrameSequence[2];
        screens[0] = new FrameSequence(50333374);
        screens[1] = new FrameSequence(50333373);
        for(int s = 0; s < 2; s++) {
            screens[s].x = Screen.originX;
            screens[s].y = Screen.originY;
            // With wrap off, advance clamps at the last tick and reports finished instead of
            // looping, which is what update waits for.
            screens[s].wrap = false;
        }
        buttons = new SlopedTile[4];
        // Takes the first four SlopedTile frames of screen 1 in stream order; draw uses them as
        // layout boxes for its four overlay rows.
        for(int i = 0; i < 4; i++) {
            buttons[i] = screens[1].getSpriteByIndex(i);
        }
        labelBox = new SpriteAnimator();
        labelBox.setIds(30, 0);
        labelBox.playSequence(2);
        // The on and off animators differ only in the second setIds argument (0 against 1), so
        // each key slot can swap its look without changing sequence.
        digitsOn = new SpriteAnimator[keyIds.length];
        digitsOff = new SpriteAnimator[keyIds.length];
        for(int i = 0; i < keyIds.length; i++) {
            digitsOn[i] = new SpriteAnimator();
            digitsOn[i].setIds(30, 0);
            digitsOff[i] = new SpriteAnimator();
            digitsOff[i].setIds(30, 1);
            digitsOn[i].playSequence(keyIds[i]);
            digitsOff[i].playSequence(keyIds[i]);
        }
    }

    public static void unload() {
        screens = null;
    }

    public static int update(int delta) {
        int result = 0;
        boolean ready;
        boolean finished;
        // Any of the two soft-key codes or a touch release in this frame counts as the confirm
        // input.
        if(!SoftKeyHandler.isNewlyPressed(4194304) && !SoftKeyHandler.isNewlyPressed(16) && !TouchManager.releasedThisFrame) {
            ready = false;
        } else {
             ready = true;
        }
        // The animation advances before the state check, so finished reflects this frame's delta
        // even in states that ignore it.
        finished = screens[currentScreen].advance(delta);
        switch(currentScreen) {
        case 0:
            if(finished) {
                SpriteLevel.persistent = true;
                result = 0x131;
            }
            break;
        case 1:
            switch(state) {
            case 0:
                if(finished) {
                    // Intro done: move to the waiting loop and switch the soft-key labels to set
                    // 1.
                    screens[currentScreen].startSequence(1, false);
                    SoftKeyHandler.setLabels(1);
                    state = 1;
                }
                break;
            case 1:
                // In the waiting state the animation's end is ignored; only the confirm input
                // moves on, and the labels go back to set 0.
                if(ready) {
                    screens[currentScreen].startSequence(2, false);
                    SoftKeyHandler.setLabels(0);
                    state = 2;
                }
                break;
            case 2:
                if(finished)
                    result = 0x12f;
                break;
            }
            break;
        }
        return result;
    }

    public static void draw() {
        screens[currentScreen].render();
        // The overlay exists only while screen 1 waits for input (state 1).
        if(currentScreen == 0 || state != 1) {
            return;
        }
        int level = GameStateMachine.selectedLevel;
        int x = buttons[0].getX() + (buttons[0].getWidth() >> 1);
        int y = buttons[0].getY() + (buttons[0].getHeight() >> 1);
        FontCache.labelFont.drawString(StringTable.getString(570360097), x, y, 3);
        int labelWidth = buttons[1].getWidth();
        buttons[1].getHeight();
        x = buttons[1].getX() + (buttons[1].getWidth() >> 1);
        y = buttons[1].getY() + (buttons[1].getHeight() >> 1);
        // The icon sits a quarter of the box width left of centre and the count a quarter right:
        // with width 80 and centre 100, the icon is at 80 and the text at 120.
        labelBox.renderAt(x - (labelWidth >> 2), y);
        FontCache.labelFont.drawString(countText, x + (labelWidth >> 2), y, 3);
        // The key row is skipped for levels whose flagsB entry is 2.
        if(LevelTable.flagsB[level] != 2) {
            // Slots start a quarter into box 2 and step by a quarter width. With left 0 and width
            // 120, the slots land at 30-20=10, 60+0=60 and 90+18=108.
            x = buttons[2].getX() + (buttons[2].getWidth() >> 2);
            y = buttons[2].getY() + (buttons[2].getHeight() >> 1);
            for(int k = 0; k < keyIds.length; k++) {
                // Progress flags 1 to 3 match key slots 0 to 2; a set flag shows the on variant.
                if(ProgressStore.hasFlag(level, k + 1)) {
                    digitsOn[k].renderAt(x + (keyOffsets[k] >> 1), y);
                } else {
                    digitsOff[k].renderAt(x + (keyOffsets[k] >> 1), y);
                }
                x += buttons[2].getWidth() >> 2;
            }
        }
        x = buttons[3].getX() + (buttons[3].getWidth() >> 1);
        y = buttons[3].getY() + (buttons[3].getHeight() >> 1);
        String s = Text.format(StringTable.getString(570360099), Screen.textArgument);
        String s1 = null;
        // a '|' splits the text into two lines
        for(int i = 0; i < s.length(); i++) {
            if(s.charAt(i) == '|') {
                s1 = s.substring(i + 1, s.length());
                s = s.substring(0, i - 1);
                break;
            }
        }
        FontCache.textFont.drawString(s, x, y, 3);
        if(s1 != null) {
            // The part after '|' is drawn one text-font height lower, at the same x.
            FontCache.textFont.drawString(s1, x, y + FontCache.textFont.getHeight(), 3);
        }
    }
}
