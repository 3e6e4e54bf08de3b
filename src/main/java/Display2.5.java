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
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Display2 {
    private Image image;
    private static int[] headerIds = {0, 0, 0, 0, 184549634, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0};
    private static int[] extraIds = {587990684, 587990691};
    public static short[][] tileData;
    public static short[][] tileLinks;
    /**
     * frameCounter and the FLAG_ constants below are not read by any method here.
     */
    private static int frameCounter;
    private static int FLAG_1 = 1;
    private static int FLAG_2 = 2;
    private static int FLAG_4 = 4;
    private static int FLAG_8 = 8;
    private static int FLAG_16 = 16;
    /**
     * Only index 2 is read here: when set, the splash screens draw one more text line near the
     * bottom.
     */
    private static boolean[] optionFlags = new boolean[3];
    private static GameCanvas canvas;
    public static FAMGUY2 midlet;
    /**
     * Frame gap in ms beyond which runLoop calls pause(false); 0 turns the check off.
     */
    private static int pauseThreshold = 0;
    /**
     * minSleep is used when timingMode is 0, frameSleep for any other timingMode.
     */
    private static int minSleep = 0;
    private static int frameSleep = 0;
    public static Thread[] workerThreads = new Thread[7];
    /**
     * Set by runLoop before each repaint and cleared at the end of paint, so a second paint of the
     * same frame returns early.
     */
    private static boolean needsRepaint = true;
    /**
     * Starts true, so runLoop only sleeps in 50 ms steps until resume clears it.
     */
    private static boolean paused = true;
    /**
     * Set by pause and cleared at the start of each frame; while set, paint wipes the whole frame
     * to black as its last step.
     */
    private static boolean blankScreen = false;
    public static int screenHeight;
    public static int screenWidth;
    public static int centerY;
    public static int centerX;
    /**
     * When true, runLoop renders into backBuffer first, and paint copies that image whenever
     * graphics is not backGraphics.
     */
    private static boolean doubleBuffered;
    /**
     * Inserted into the level hint text by format, one name per placeholder.
     */
    private static String[] keyNames = {"Up/2", "Left/4", "Right/6", "OK/5", "Down/8"};
    /**
     * When non-null at exit, the loop passes it to GameCanvas.launch before the midlet is
     * destroyed.
     */
    private static String exitUrl = null;
    /**
     * Time of the last frame start; resume resets it so the first delta after a pause is short.
     */
    private static long lastFrameTime;
    private static long frameDelta;
    private static long elapsedTime;
    /**
     * 0 selects the minSleep path at the end of each frame, any other value the fixed frameSleep.
     */
    private static int timingMode = 0;
    public static Thread gameThread;
    /**
     * The thread now inside runLoop, or null; a newer thread waits for it to be cleared before
     * starting its own loop.
     */
    private static Thread runningThread;
    private static String flagSetting;
    private static String textValue;
    private static int titleOffsetX = 0;
    private static int titleOffsetY = 0;
    public static boolean optionEnabled = false;
    private static String statusText;
    private static boolean redrawBackground = true;
    private static int overlayIndex;
    /**
     * Script steps as triples of command, sound id and sound parameter, read by nextScriptStep at
     * scriptPos.
     */
    private static int[] scriptData;
    private static Animation scriptAnim;
    private static int overlayAnimId;
    private static int segmentIndex;
    private static int scriptPos;
    /**
     * 0 waits for a one-shot segment to finish, 1 also continues on a sound cue; other values hold
     * the script.
     */
    private static int waitMode;
    private static boolean scriptDone;
    /**
     * Set when the current step started a sound.
     */
    private static boolean hasCue;
    private static Animation overlayAnim;
    private static Region overlayRegion;
    private static String resultText;
    private static int scoreTarget;
    private static int score;
    private static int timeLimit;
    private static int timeUsed;
    private static int goal;
    private static String pendingMessage;
    private static String messageText;
    private static boolean messageShown;
    private static int returnState;
    private static boolean finalMessage;
    private static Graphics graphics;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static boolean rotated;
    private static Sprite spriteA;
    private static Sprite spriteB;
    /**
     * colorTable, offsetTable and the other fields left uncommented are not read by the methods
     * here.
     */
    private static int[] colorTable;
    private static int[] offsetTable;
    private static int lastInput;
    /**
     * Filled between frames and copied into lastInput at the start of each update, then cleared.
     */
    private static int pendingInput;
    private static int leftSoftKeyCode;
    private static int rightSoftKeyCode;
    private static boolean swapSoftKeys;
    private static int leftSoftKeyOffset;
    private static int rightSoftKeyOffset;
    /**
     * Soft-key icons, indexed by leftSoftKeyIndex and rightSoftKeyIndex; index 0's width is also
     * the side of each soft key's touch zone.
     */
    private static Display2[] softKeyImages;
    /**
     * -1 means the soft key is hidden and neither drawn nor touchable.
     */
    private static int leftSoftKeyIndex;
    private static int rightSoftKeyIndex;
    /**
     * A value of 0 or less stops soft keys from being drawn.
     */
    private static int softKeyBarHeight;
    private static boolean leftSoftKeyArmed;
    private static boolean rightSoftKeyArmed;
    private static boolean inputLocked;
    private static int softKeyMarginX;
    private static int softKeyMarginY;
    /**
     * Non-zero values are added to every touch button's size and position on each frame they are
     * tested.
     */
    private static int touchPadding;
    private static boolean sideSoftKeys;
    private static int menuBackColor;
    /**
     * A value of 2 for a level hides its stars on the level detail screen.
     */
    private static int[] levelStates;
    private static int[] scriptAnimIds;
    private static int[] overlayAnimIds;
    private static Animation backdropAnim;
    private static boolean wasInterrupted;
    private static int menuMode;
    private static int selectedLevel;
    private static boolean suspended;
    private static int loadingMessageIndex;
    private static int[] starIds;
    private static int[] starWidths;
    private static int menuPage;
    private static Animation[] menuAnims;
    private static Region[] menuRegions;
    private static int menuDetail;
    private static Sprite scoreIcon;
    private static Sprite[] starOnSprites;
    private static Sprite[] starOffSprites;
    private static String scoreLabel;
    /**
     * Below 200 boot and splash screens, 200 to 299 gameplay, 300 and up menus and scripted
     * scenes; 34 exits the application.
     */
    public static int gameState;
    private static BitmapFont font;
    private static BitmapFont titleFont;
    private static int splashX;
    private static int splashY;
    private static int progress;
    private static int logoX;
    private static int logoY;
    private static Display2 logoImage;
    private static Display2 splashImage;
    private static Display2 titleImage;
    private static int splashStep;
    private static boolean stoppedByUser;
    private static String loadingText;
    private static int touchX;
    private static int touchY;
    /**
     * The pending touch fields are written between frames and copied into touchX, touchY,
     * touchPressed, touchReleased and touchDown once per frame, so one update sees a single
     * consistent touch state.
     */
    private static int pendingTouchX;
    private static int pendingTouchY;
    private static boolean touchPressed;
    private static boolean touchReleased;
    private static boolean touchDown;
    private static boolean pendingPress;
    private static boolean pendingRelease;
    private static boolean pendingDown;
    /**
     * Stack of Object[] arrays of TouchButton; the last layer, and within it the last button, is
     * tested first.
     */
    private static Vector touchLayers;
    private static boolean touchHandled;

    /**
     * Runs frames until gameThread no longer names the calling thread, for example after
     * pause(true) clears it or resume starts a newer thread. Each pass waits until 10 ms have
     * passed, updates if not paused, repaints and sleeps.
     */
    public static void runLoop() {
        Thread self = Thread.currentThread();
        synchronized (canvas) {
            // wait for an earlier loop to end, unless this thread has been replaced meanwhile
            while (runningThread != null) {
                if (gameThread != self) {
                    return;
                }
                sleep(50L);
            }
            // Holding the canvas lock while claiming stops two threads from both finding
            // runningThread null and both entering the loop.
            runningThread = self;
        }
        do {
            blankScreen = false;
            long now;
            long delta;
            // Busy-waits until at least 10 ms have passed since the last frame, which caps the
            // loop near 100 frames per second; now and delta come from the same clock reading.
            while ((delta = (now = System.currentTimeMillis()) - lastFrameTime) < 10L) {}
            lastFrameTime = now;
            // A long stall, such as the device suspending the application, triggers pause(false):
            // sound stops and the screen blanks, but paused stays false.
            if (pauseThreshold > 0 && delta > pauseThreshold) {
                pause(false);
            }
            // A gap over one second is replaced by the previous frame's delta, so game logic never
            // jumps more than a second; resume seeds frameDelta with 1000 for this case.
            if (delta > 1000L) {
                delta = frameDelta;
            }
            frameDelta = delta;
            if (paused) {
                sleep(50L);
            } else {
                // paint locks on the same object, so updating and drawing never run at the same
                // time.
                synchronized (midlet) {
                    // While the screen is in the wrong orientation nothing is updated; paint shows
                    // only the notice text.
                    if (!GameCanvas.wrongOrientation) {
                        int deltaMs = (int) delta;
                        touchPressed = pendingPress;
                        touchReleased = pendingRelease;
                        // Press and release are one-shot events, cleared once copied, while
                        // touchDown is a level copied as it stands.
                        pendingPress = false;
                        pendingRelease = false;
                        touchX = pendingTouchX;
                        touchY = pendingTouchY;
                        touchDown = pendingDown;
                        // Only the first button found under the pointer, in top-down order across
                        // all layers, counts as hit; every later button tested this frame gets hit
                        // 0.
                        int hitFound = 0;
                        for (int layer = touchLayers.size() - 1; layer >= 0; layer--) {
                            Object[] buttons;
                            for (int index = (buttons = (Object[]) touchLayers.elementAt(layer)).length - 1; index >= 0; index--) {
                                TouchButton button = (TouchButton) buttons[index];
                                if (touchPadding != 0) {
                                    button.width += 2 * touchPadding;
                                    button.height += touchPadding;
                                    button.x -= touchPadding;
                                }
                                int curX = touchX;
                                int curY = touchY;
                                int pointX = curX;
                                int elapsed = deltaMs;
                                TouchButton target = button;
                                if (button.active && Math.abs(pointX - target.lastX) <= 5) {
                                    Math.abs(curY - target.lastY);
                                }
                                // A draggable button moves by the pointer's change since the last
                                // frame, e.g. lastX 100 and touchX 108 moves it 8 px right.
                                if (target.draggable) {
                                    target.x += pointX - target.lastX;
                                    target.y += curY - target.lastY;
                                }
                                // buttons of type 9 fire once after being held for half a second
                                if (target.type == 9 && target.holdTime >= 0) {
                                    // A holdTime of -1 latches the button so the long press fires
                                    // only once until something resets it to 0 or above. With 20
                                    // ms frames it fires on the 25th frame, when holdTime reaches
                                    // 500.
                                    target.holdTime += elapsed;
                                    if (target.holdTime >= 500) {
                                        onLongPress(0);
                                        target.holdTime = -1;
                                    }
                                }
                                // Every button stores the pointer position each frame, hit or not,
                                // so the next frame's drag offset is measured from here.
                                target.lastX = pointX;
                                target.lastY = curY;
                                int hit;
                                if (hitFound == 0) {
                                    int hitX0 = touchX;
                                    int hitY = touchY;
                                    int hitX = hitX0;
                                    TouchButton box = button;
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
                                boolean pressedNow = inside != 0 && touchDown;
                                TouchButton btn = button;
                                // changed is 1 only on the frame the pressed state flips, which
                                // lets type 0 and 1 buttons clear active just once on release.
                                int changed = button.pressed != pressedNow ? 1 : 0;
                                btn.pressed = pressedNow;
                                switch (btn.type) {
                                    // Type 0 holds its key down while pressed and releases it once
                                    // the pointer leaves or lifts.
                                    case 0:
                                        {
                                            int key = btn.keyCode;
                                            if (btn.pressed) {
                                                keyPressed(key);
                                                break;
                                            }
                                            if (changed != 0 && !btn.pressed) {
                                                btn.active = false;
                                            }
                                            if (isKeyHeld(key)) {
                                                keyReleased(key);
                                            }
                                            break;
                                        }
                                    // Type 1 acts like type 0 but also sends keyClicked on
                                    // release; release and click only happen while inputLocked is
                                    // false.
                                    case 1:
                                        {
                                            int key = btn.keyCode;
                                            if (!btn.pressed && !inputLocked) {
                                                if (changed != 0 && !btn.pressed) {
                                                    btn.active = false;
                                                }
                                                if (isKeyHeld(key)) {
                                                    keyReleased(key);
                                                    keyClicked(key);
                                                }
                                                break;
                                            }
                                            keyPressed(key);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                // A press inside the hit button is sent to it and marks
                                // touchHandled.
                                if (touchPressed && inside != 0) {
                                    TouchButton.dispatch(button, 0);
                                    touchHandled = true;
                                }
                                if (touchReleased && inside != 0) {
                                    TouchButton.dispatch(button, inside != 0 ? 1 : 2);
                                }
                            }
                        }
                        lastInput = pendingInput;
                        pendingInput = 0;
                        // A press in a bottom corner arms that soft key and clears touchPressed,
                        // so updateGame does not also see it. With a 240x320 screen, 20 px icons
                        // and 5 px margins, the left zone is x ≤ 25 and y ≥ 295.
                        if (touchPressed) {
                            int keySize = softKeyImages[0].getWidth();
                            int leftShown = leftSoftKeyIndex != -1 ? 1 : 0;
                            int rightShown = rightSoftKeyIndex != -1 ? 1 : 0;
                            // With swapped soft keys, each corner is live only if the key drawn
                            // there is shown.
                            if (swapSoftKeys) {
                                int swap = leftShown;
                                leftShown = rightShown;
                                rightShown = swap;
                            }
                            if (leftShown != 0 && touchX <= keySize + softKeyMarginX && touchY >= screenHeight - (keySize + softKeyMarginY)) {
                                leftSoftKeyArmed = true;
                                touchPressed = false;
                            }
                            if (rightShown != 0 && touchX >= screenWidth - (keySize + softKeyMarginX) && touchY >= screenHeight - (keySize + softKeyMarginY)) {
                                rightSoftKeyArmed = true;
                                touchPressed = false;
                            }
                        }
                        // A soft key fires only when the release also falls in the zone it was
                        // armed in; if the left key is armed, the right zone is not checked for
                        // that release.
                        if (touchReleased) {
                            int keyCode = 0;
                            int keySize = softKeyImages[0].getWidth();
                            if (leftSoftKeyArmed) {
                                if (touchX <= keySize + softKeyMarginX && touchY >= screenHeight - (keySize + softKeyMarginY)) {
                                    keyCode = leftSoftKeyCode;
                                    leftSoftKeyArmed = false;
                                }
                            } else if (rightSoftKeyArmed && touchX >= screenWidth - (keySize + softKeyMarginX) && touchY >= screenHeight - (keySize + softKeyMarginY)) {
                                keyCode = rightSoftKeyCode;
                                rightSoftKeyArmed = false;
                            }
                            if (keyCode != 0) {
                                handleSoftKey(keyCode);
                            }
                        }
                        // The game update gets the clamped delta, so a frame never advances more
                        // than about a second.
                        updateGame((int) delta);
                    }
                }
                // The exit state is handled outside the midlet lock; gameThread is cleared first,
                // so this loop ends after the current frame.
                if (gameState == 34) {
                    gameThread = null;
                    stopSound();
                    if (exitUrl != null) {
                        GameCanvas.launch(midlet, exitUrl);
                        // After launching the exit URL, the midlet is only destroyed for the "dor"
                        // variant.
                        if (FAMGUY2.variant.equals("dor")) {
                            ((MIDlet) midlet).notifyDestroyed();
                        }
                    } else {
                        ((MIDlet) midlet).notifyDestroyed();
                    }
                }
            }
            if (!paused) {
                needsRepaint = true;
                // In double-buffered mode the frame is drawn into the back buffer here, and the
                // canvas repaint below only copies it to the screen.
                if (doubleBuffered && backGraphics != null) {
                    graphics = backGraphics;
                    paint();
                }
                ((Canvas) canvas).repaint();
                ((Canvas) canvas).serviceRepaints();
            }
            long sleepTime = frameSleep;
            if (timingMode == 0) {
                // Since delta is always at least 10 here, -delta is negative, and this sleeps
                // minSleep whenever minSleep is non-negative.
                sleepTime = Math.max(0L - delta, minSleep);
            }
            // elapsedTime counts every frame's delta, paused frames included.
            elapsedTime += delta;
            if (sleepTime > 0L) {
                sleep(sleepTime);
            }
        } while (gameThread == runningThread);
        // Clearing this lets a thread waiting at the top of a newer runLoop call take over.
        runningThread = null;
    }

    /**
     * Draws the current frame into graphics, which is either the back buffer or whatever graphics
     * the caller installed. The layers are backdrop, then the screen chosen by gameState, then
     * HUD, popups and dialogs, then the soft keys and the optional blanking.
     */
    public static void paint() {
        // The orientation notice needs no game state: seven centered lines before state 5, or one
        // loading line after it, laid out on twice the canvas size with one eighth of that height
        // between lines.
        if (GameCanvas.wrongOrientation) {
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            int doubleWidth = width << 1;
            int doubleHeight = height << 1;
            graphics.setColor(0);
            fillRect(0, 0, doubleWidth, doubleHeight);
            int lineStep = doubleHeight / 8;
            if (font != null) {
                if (gameState < 5) {
                    font.drawString(Messages.lines[0], doubleWidth >> 1, lineStep, 3);
                    int y2 = lineStep + lineStep;
                    font.drawString(Messages.lines[1], doubleWidth >> 1, y2, 3);
                    int y3 = y2 + lineStep;
                    font.drawString(Messages.lines[2], doubleWidth >> 1, y3, 3);
                    int y4 = y3 + lineStep;
                    font.drawString(Messages.lines[3], doubleWidth >> 1, y4, 3);
                    int y5 = y4 + lineStep;
                    font.drawString(Messages.lines[4], doubleWidth >> 1, y5, 3);
                    int y6 = y5 + lineStep;
                    font.drawString(Messages.lines[5], doubleWidth >> 1, y6, 3);
                    font.drawString(Messages.lines[6], doubleWidth >> 1, y6 + lineStep, 3);
                    return;
                }
                font.drawString(Messages.lines[loadingMessageIndex], doubleWidth >> 1, doubleHeight >> 1, 3);
            }
            return;
        }
        try {
            synchronized (midlet) {
                // When graphics is not the back buffer, the frame was already rendered by runLoop
                // and only needs copying, so the needsRepaint check is skipped.
                if (doubleBuffered && graphics != backGraphics) {
                    drawImage(backBuffer, 0, 0, 0);
                } else {
                    if (!needsRepaint) {
                        return;
                    }
                    // A full black clear happens once after it is requested; the splash and logo
                    // states ask for it again on every frame.
                    if (redrawBackground) {
                        resetClip();
                        clearScreen(0);
                        redrawBackground = false;
                    }
                    if (hasBackdrop()) {
                        // In state 18 the title sits at a quarter of the screen height, with
                        // titleOffsetY doubled when the canvas is not taller than wide; on a
                        // 320x240 canvas with offset 10 that is 60 + 20 = 80.
                        if (gameState == 18) {
                            resetClip();
                            clearScreen(8144282);
                            if (titleImage == null) {
                                titleImage = new Display2(loadResource(587138769));
                            }
                            if (titleImage != null) {
                                titleImage.drawAnchored((screenWidth >> 1) + titleOffsetX,
                                        (screenHeight >> 2) + ((canvas.getWidth() < canvas.getHeight() ? 1 : 0) == 0 ? titleOffsetY + titleOffsetY : titleOffsetY), 3,
                                        0);
                            }
                        }
                        backdropAnim.draw();
                    }
                    if (gameState >= 300) {
                        // Menu mode 305 draws nothing in this block; only the backdrop and the
                        // overlays below appear.
                        if (menuMode != 305) {
                            switch (menuMode) {
                                case 301:
                                    clearScreen(menuBackColor);
                                    drawMenuBackground();
                                    break;
                                case 302:
                                    clearScreen(menuBackColor);
                                    drawMenuBackground();
                                    menuAnims[menuPage].draw();
                                    // The level detail panel uses four regions: 0 for the title, 1
                                    // for the score icon and label a quarter width left and right
                                    // of center, 2 for stars and 3 for the control hint.
                                    if (menuPage != 0 && menuDetail == 1) {
                                        int level = selectedLevel;
                                        int titleX = menuRegions[0].getX() + (menuRegions[0].getWidth() >> 1);
                                        int titleY = menuRegions[0].getY() + (menuRegions[0].getHeight() >> 1);
                                        titleFont.drawString(getString(570360088), titleX, titleY, 3);
                                        int scoreWidth = menuRegions[1].getWidth();
                                        int scoreX = menuRegions[1].getX() + (menuRegions[1].getWidth() >> 1);
                                        int scoreY = menuRegions[1].getY() + (menuRegions[1].getHeight() >> 1);
                                        scoreIcon.draw(scoreX - (scoreWidth >> 2), scoreY);
                                        titleFont.drawString(scoreLabel, scoreX + (scoreWidth >> 2), scoreY, 3);
                                        if (levelStates[level] != 2) {
                                            // Stars start a quarter of the region width in and
                                            // step by a quarter width, each centered by half its
                                            // own width.
                                            int starX = menuRegions[2].getX() + (menuRegions[2].getWidth() >> 2);
                                            int starY = menuRegions[2].getY() + (menuRegions[2].getHeight() >> 1);
                                            for (int star = 0; star < starIds.length; star++) {
                                                if (hasStar(level, star + 1)) {
                                                    starOnSprites[star].draw(starX + (starWidths[star] >> 1), starY);
                                                } else {
                                                    starOffSprites[star].draw(starX + (starWidths[star] >> 1), starY);
                                                }
                                                starX += menuRegions[2].getWidth() >> 2;
                                            }
                                        }
                                        int hintX = menuRegions[3].getX() + (menuRegions[3].getWidth() >> 1);
                                        int hintY = menuRegions[3].getY() + (menuRegions[3].getHeight() >> 1);
                                        // The hint text's placeholders are filled with keyNames
                                        // before it is split.
                                        String line1 = format(getString(570360090), keyNames);
                                        String line2 = null;
                                        // a '|' splits the hint into two lines
                                        for (int pos = 0; pos < line1.length(); pos++) {
                                            if (line1.charAt(pos) == '|') {
                                                line2 = line1.substring(pos + 1, line1.length());
                                                line1 = line1.substring(0, pos - 1);
                                                break;
                                            }
                                        }
                                        font.drawString(line1, hintX, hintY, 3);
                                        if (line2 != null) {
                                            font.drawString(line2, hintX, hintY + font.getHeight(), 3);
                                        }
                                    }
                                    break;
                                case 306:
                                case 309:
                                    // With an overlay, the script animation was placed at 0,0 by
                                    // loadScript and is drawn centered in the overlay's first
                                    // region on a black screen.
                                    if (overlayAnimId != -1) {
                                        clearScreen(0);
                                        int regionX = overlayRegion.getX() + (overlayRegion.getWidth() >> 1);
                                        int regionY = overlayRegion.getY() + (overlayRegion.getHeight() >> 1);
                                        scriptAnim.draw(regionX, regionY);
                                    } else {
                                        scriptAnim.draw();
                                    }
                                    if (isPopupShown()) {
                                        drawPopup();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (gameState >= 200) {
                        paintGameScreen();
                    } else {
                        if (!hasBackdrop()) {
                            clearScreen(0);
                        }
                        switch (gameState) {
                            case 2:
                            case 3:
                            case 5:
                                resetClip();
                                clearScreen(0);
                                graphics.setColor(16777215);
                                if (font != null) {
                                    // Loading state 5 caches the loading text on first use and
                                    // adds "..."; states 2 and 3 show only the dots.
                                    if (gameState == 5) {
                                        if (loadingText == null) {
                                            loadingText = loadString(570360078);
                                        }
                                        font.drawString(new StringBuffer().append(loadingText).append("...").toString(), centerX, screenHeight / 2, 17);
                                        break;
                                    }
                                    font.drawString("...", centerX, screenHeight / 2, 17);
                                }
                                break;
                            case 4:
                                // Entering state 4 in landscape switches paint to the orientation
                                // notice from the next frame.
                                if (canvas.getWidth() > canvas.getHeight()) {
                                    GameCanvas.wrongOrientation = true;
                                }
                                break;
                            case 9:
                            case 10:
                            case 11:
                                redrawBackground = true;
                                if (splashImage != null) {
                                    splashImage.draw(splashX, splashY);
                                }
                                break;
                            case 12:
                                redrawBackground = true;
                                logoImage.draw(logoX, logoY);
                                break;
                            case 13:
                                {
                                    redrawBackground = true;
                                    graphics.setColor(0);
                                    logoImage.draw(logoX, logoY);
                                    // cover the logo with lines that grow with the progress
                                    int lineCount = (logoImage.getHeight() * progress << 2) / 1000 / 10 / 3 + 1;
                                    for (int row = 0; row < 10; row++) {
                                        int logoWidth = logoImage.getWidth();
                                        int rowY = splashY + logoImage.getHeight() * row / 10;
                                        for (int line = 0; line < lineCount; line++) {
                                            int startX = splashX;
                                            int endX = splashX + logoWidth;
                                            graphics.drawLine(startX, rowY + line, endX, rowY + line);
                                        }
                                    }
                                    break;
                                }
                            case 14:
                            case 15:
                                splashImage.drawAnchored(screenWidth >> 1, screenHeight >> 1, 3, 0);
                                if (splashStep == 2) {
                                    if (titleImage == null) {
                                        titleImage = new Display2(loadResource(587138769));
                                    }
                                    if (titleImage != null) {
                                        titleImage.drawAnchored(screenWidth >> 1, screenHeight >> 2, 3, 0);
                                    }
                                }
                                if (optionFlags[2]) {
                                    font.drawString(loadString(570361543), centerX, screenHeight - font.getHeight() - 5, 17);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // The loading states 2, 3 and 5 show only their text, with no HUD, popup,
                    // dialog or effects.
                    if (gameState != 2 && gameState != 3 && gameState != 5) {
                        renderHud();
                        renderPopup();
                        renderDialog();
                        renderEffects();
                    }
                    if (!softKeysHidden() && softKeyBarHeight > 0) {
                        resetClip();
                        int keySize = softKeyImages[0].getWidth();
                        int leftIndex = swapSoftKeys ? rightSoftKeyIndex : leftSoftKeyIndex;
                        // In landscape with side soft keys, both icons go on the right edge: the
                        // left key near the bottom and the right key near the top, offset by its
                        // absolute offset plus one icon size.
                        if (screenWidth > screenHeight && sideSoftKeys) {
                            if (leftIndex != -1) {
                                softKeyImages[leftIndex].draw(canvas.getWidth() - keySize, canvas.getHeight() - leftSoftKeyOffset - softKeyBarHeight);
                            }
                            int rightIndex;
                            if ((rightIndex = swapSoftKeys ? leftSoftKeyIndex : rightSoftKeyIndex) != -1) {
                                softKeyImages[rightIndex].draw(canvas.getWidth() - softKeyBarHeight, Math.abs(rightSoftKeyOffset) + keySize);
                            }
                        } else {
                            // Otherwise the icons sit in the bottom corners, shifted by their
                            // offsets; a negative rightSoftKeyOffset moves the right icon inward.
                            if (leftIndex != -1) {
                                softKeyImages[leftIndex].draw(0 + leftSoftKeyOffset, screenHeight - softKeyBarHeight);
                            }
                            int rightIndex;
                            if ((rightIndex = swapSoftKeys ? leftSoftKeyIndex : rightSoftKeyIndex) != -1) {
                                softKeyImages[rightIndex].draw(screenWidth - keySize + rightSoftKeyOffset, screenHeight - softKeyBarHeight);
                            }
                        }
                    }
                    if (blankScreen) {
                        resetClip();
                        clearScreen(0);
                    }
                }
                // Also reached after a back-buffer copy, so the frame counts as drawn either way.
                needsRepaint = false;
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
                suspended = true;
                stoppedByUser = true;
            }
            stopSound();
            wasInterrupted = true;
            keyReleased(-1);
            redrawBackground = true;
        }
        blankScreen = true;
    }

    /**
     * Does nothing unless paused. The frame clock is reset so the next delta starts near zero, and
     * a new thread is started on the canvas; runLoop's opening block makes a newer thread wait
     * until the old loop has cleared runningThread.
     */
    protected static void resume() {
        if (paused) {
            paused = false;
            suspended = false;
            lastFrameTime = System.currentTimeMillis();
            frameDelta = 1000L;
            (gameThread = new Thread(canvas)).start();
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
        try {
            DataInputStream stream;
            byte scriptCount = (stream = openStream(50333416)).readByte();
            for (int script = 0; script < scriptCount; script++) {
                // animSlot keeps the last slot read, so if scriptIndex is past the end or reading
                // fails, the last script's animations are used and scriptData keeps its old
                // contents.
                animSlot = stream.readByte();
                short stepCount = stream.readShort();
                if (scriptIndex == script) {
                    // each step holds a command, a sound id and a sound parameter
                    scriptData = new int[stepCount * 3];
                    int pos = 0;
                    for (int step = 0; step < stepCount; step++) {
                        scriptData[pos] = stream.readByte();
                        scriptData[pos + 1] = stream.readShort();
                        scriptData[pos + 2] = stream.readShort();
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
        }
        // An overlay id of -1 means the script animation is drawn on its own at screen center.
        overlayAnimId = overlayAnimIds[animSlot];
        (scriptAnim = new Animation(scriptAnimIds[animSlot])).x = centerX;
        scriptAnim.y = centerY;
        scriptAnim.looping = false;
        segmentIndex = 0;
        scriptPos = 0;
        scriptDone = false;
        hasCue = false;
        nextScriptStep();
        // With an overlay, the script animation is drawn relative to the overlay region's center,
        // so its own position is reset to 0,0.
        if (overlayAnimId != -1) {
            scriptAnim.x = 0;
            scriptAnim.y = 0;
            (overlayAnim = new Animation(overlayAnimId)).x = centerX;
            overlayAnim.y = centerY;
            overlayAnim.looping = false;
            overlayRegion = overlayAnim.getRegion(0);
        }
    }

    /**
     * Advances the script animation by delta ms, keeps the overlay on the same frame and starts
     * the next step once the wait condition of the current one is met. An open popup takes the
     * update instead and holds the script.
     */
    private static void updateScript(int delta) {
        scriptAnim.update(delta);
        if (overlayAnimId != -1) {
            overlayAnim.setFrame(scriptAnim.frame);
        }
        // When hasFlag reports this flag, the rest of the script is skipped by moving scriptPos to
        // the end and marking it done.
        if (hasFlag(2097152)) {
            skipScript();
            scriptPos = scriptData.length;
            scriptDone = true;
        }
        if (isPopupShown()) {
            updatePopup(delta);
            return;
        }
        switch (waitMode) {
            case 0:
                if (scriptAnim.finished) {
                    break;
                }
                return;
            case 1:
                // In mode 1 the next step starts as soon as a sound cue was started or the
                // animation has finished; only when neither holds does the script wait.
                if (!hasCue && (hasCue || !scriptAnim.finished)) {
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
        if (scriptDone) {
            endScript();
        }
        return scriptDone;
    }

    /**
     * Reads one triple and moves scriptPos on by 3. Command 0 loops the next segment and waits in
     * mode 1, command 1 plays it once and waits in mode 0; other commands keep the segment and
     * wait mode but still handle sound. E.g. {1,-1,0, 0,5,2} plays segment 0 once in silence, then
     * loops segment 1 with sound 5 and parameter 2.
     */
    private static void nextScriptStep() {
        if (scriptPos >= scriptData.length) {
            scriptDone = true;
            return;
        }
        int command = scriptData[scriptPos];
        int soundId = scriptData[scriptPos + 1];
        int soundParam = scriptData[scriptPos + 2];
        scriptPos += 3;
        hasCue = false;
        switch (command) {
            case 0:
                scriptAnim.setSegment(segmentIndex);
                scriptAnim.looping = true;
                segmentIndex++;
                waitMode = 1;
                break;
            case 1:
                scriptAnim.setSegment(segmentIndex);
                scriptAnim.looping = false;
                segmentIndex++;
                waitMode = 0;
                break;
            default:
                break;
        }
        // The previous step's sound always stops, even when this step plays none; a sound id of -1
        // means silence.
        stopSound();
        if (soundId != -1) {
            hasCue = true;
            playSound(soundId, soundParam, 1);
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
                    // The result text turns '|' into line breaks, then adds score, time-left and
                    // goal lines only for the limits that are positive.
                    String text = replaceAll(resultText, "|", "\n");
                    if (scoreTarget > 0) {
                        String line = replaceAll(loadString(570361586), "%p", String.valueOf(score));
                        text = new StringBuffer().append(text).append(line).toString();
                    }
                    if (timeLimit > 0) {
                        // Remaining time is shown in whole seconds, e.g. timeLimit 60000 and
                        // timeUsed 42500 give 17500 / 1000 = 17.
                        String line = replaceAll(loadString(570361555), "%t", String.valueOf((timeLimit - timeUsed) / 1000));
                        text = new StringBuffer().append(text).append(line).toString();
                    }
                    if (goal > 0) {
                        String line = replaceAll(loadString(570361581), "%g", String.valueOf(goal));
                        text = new StringBuffer().append(text).append(line).toString();
                    }
                    showText(format(text, new String[]{String.valueOf(score), String.valueOf(timeLimit / 1000)}), font);
                    setSoftKeys(3);
                    result = 27;
                    break;
                }
            case 28:
                // A flagSetting of "1" makes this the final message with soft key set 3; otherwise
                // the set depends on whether the saved returnState is a menu state (300 and up).
                if (finalMessage = "1".equals(flagSetting)) {
                    showText(messageText, font);
                    setSoftKeys(3);
                    result = 28;
                    break;
                }
                showText(messageText, font);
                if (returnState >= 300) {
                    setSoftKeys(1);
                } else {
                    setSoftKeys(2);
                }
                result = 28;
                break;
            case 29:
                // returnState records the screen the message was opened from, so case 28 can
                // choose soft keys by it.
                messageText = pendingMessage;
                returnState = gameState;
                result = showMessage(28);
                break;
            default:
                break;
        }
        return result;
    }
}
