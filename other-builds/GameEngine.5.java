/*
 * Holds the game's shared static state and drives frame painting, sound playback, demo-limit
 * handling and thin wrappers over the current Graphics. render() paints under a lock on the
 * MIDlet: it chooses what to draw from gameState ranges, then overlays lists, messages and soft
 * keys. The Graphics set by setGraphics must be in place before any draw call. Sounds are cached
 * as Players in a Hashtable keyed by resource id; prepareSound and createPlayer build them,
 * stopSound and releasePlayer stop or close them, and the last one started is kept for volume
 * changes. Demo limits are read from application properties by loadDemoSettings, counted down in
 * handleInput and save slot 2, and turned into message states by ani.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Each instance holds one Image and a transform value; the static members hold the engine state
 * that all callers share.
 */
public final class GameEngine
{
    private Image                  image;
    private int                    imageTransform;

    // sound played when a menu is opened, indexed by menu
    private static int[]           menuSounds        =
    {
        0, 0, 0, 184549634, 0, 0, 0, 0
    };
    public static short[][]        tileMap;
    public static byte[]           dataBytes;
    public static short[][]        shortTables;
    public static byte[][]         byteTables;
    private static boolean         initialized1      = true;
    private static int             layoutX;
    private static int             layoutY;
    private static int             layoutWidth;
    private static int             layoutHeight;
    private static int             speedLevel        = 2;
    public static int              scoreValue;
    public static int              levelValue;
    private static int             tickCounter;
    /**
     * Only index 2 is read here: when it is set, render draws an extra text line near the bottom
     * in states 14 and 15.
     */
    private static boolean[]       licenseFlags      = new boolean[3];
    private static GameCanvas      engineCanvas;
    public static FAMGUY2          midlet;
    public static Thread[]         cursorThreads     = new Thread[7];
    /**
     * Set when a frame should be painted; render returns early while it is false and clears it
     * after each paint.
     */
    private static boolean         repaintPending    = true;
    /**
     * True while no game thread runs; startGameThread only starts one while this is set, and
     * pauseApp(true) sets it again.
     */
    private static boolean         stopped           = true;
    /**
     * Once set, render blanks the whole screen black as the last step of each paint.
     */
    private static boolean         paused            = false;
    public static int              screenHeight;
    public static int              screenWidth;
    public static int              viewX;
    public static int              viewY;
    /**
     * When set, render only copies offscreenImage to the screen whenever the current Graphics is
     * not the offscreen one.
     */
    private static boolean         doubleBuffered;

    /**
     * Substituted by formatString into the instruction text drawn on the level panel.
     */
    private static String[]        keyNames          =
    {
        "Up/2", "Left/4", "Right/6", "OK/5", "Down/8"
    };
    private static long            startTime;
    private static long            lastFrameTime;
    private static int             busyCounter2      = 0;
    public static Thread           gameThread;
    private static String          bundleName;
    private static String          menuTitle;
    /**
     * Added to the logo's x position in state 18.
     */
    private static int             trialFailCount    = 0;
    /**
     * Vertical offset for the logo in state 18, doubled when the canvas is wider than tall.
     */
    private static int             staleStateCount   = 0;
    private static boolean         suspended         = true;
    private static String          playerName;
    /**
     * Acts as a clear-once request: render fills the screen black and resets it; states 9 to 13
     * and pauseApp set it again.
     */
    private static boolean         allowMoves        = true;
    private static int             retryCount        = 0;
    private static int             lastHitType;
    private static boolean         demoLocked        = false;
    private static String          demoUrl;
    private static String          lastMenuName;
    private static String          infoText;
    private static String          playExpiredText;
    private static String          lastKeyName;
    /**
     * Demo play limit read from the application properties; zero means no play limit.
     */
    private static int             listTop;
    /**
     * Plays still allowed, loaded from save slot 2 or taken from listTop, and written back each
     * time one is used.
     */
    private static int             playsLeft;
    /**
     * Demo time limit, compared with elapsedTime and shown divided by 1000; zero disables it.
     */
    private static int             timeLimit;
    /**
     * Accumulates the delta passed to handleInput while a time limit applies.
     */
    private static int             elapsedTime;
    /**
     * Demo game limit; loadDemoSettings sets it to 1 when no limit of any kind is configured.
     */
    private static int             gameLimit;
    /**
     * Text for the limit-reached message, copied into messageText by ani(29).
     */
    private static String          footerText;
    private static String          messageText;
    /**
     * Set once a play has been used, so playsLeft drops at most once while it stays set and
     * isPlayLimitReached stays false.
     */
    private static boolean         dirty2;
    /**
     * Game state saved by ani(29); ani(28) picks applyCharsets(1) when it is 300 or more, else
     * applyCharsets(2).
     */
    private static int             frameIndex;
    /**
     * Records whether bundleName equals "1" when ani(28) runs; handleInput then copies demoUrl
     * into lastDemoUrl on select.
     */
    private static boolean         backgroundDirty;
    /**
     * When set together with a game limit, handleInput returns state 29 once and clears it.
     */
    private static boolean         leaderboardActive;
    private static Graphics        graphics;
    private static Image           offscreenImage;
    private static Graphics        offscreenGraphics;
    /**
     * playSound does nothing while this is false.
     */
    private static boolean         soundEnabled;
    private static boolean         notificationsEnabled;
    /**
     * Last Player started by playSound; adjustVolume applies new levels to it and stopSound clears
     * it when stopping that Player.
     */
    private static Player          musicPlayer;
    /**
     * Cached Players keyed by Integer resource id, created lazily by prepareSound.
     */
    private static Hashtable       soundPlayers;
    /**
     * Playback level kept within 0..100 by adjustVolume and applied to each new Player.
     */
    private static int             volume;
    /**
     * Scroll list reused by setupMenus for each menu text.
     */
    private static ScrollList      layoutCache;
    /**
     * Set by setupMenus from menuSounds, or 0 when no sound index is given.
     */
    private static int             bitSet;
    /**
     * Nonzero once setupMenus has run; read by isLoaded.
     */
    private static int             loaded;
    private static int             posX;
    private static int             hudTopY;
    private static int             baseX;
    private static int             baseY;
    private static Animation       interactionsIcon;
    private static Animation       triviaIcon;
    private static Animation       mumIcon;
    private static Animation       webIcon;
    private static Animation       favoriteIcon;
    private static Animation       okIcon;
    private static int             menuScroll;
    private static int             frameIndex2;
    public static int              cameraX;
    public static int              cameraY;
    private static int             queueSize;
    private static int             readPos;
    private static int             writePos;
    private static int             lastId;
    private static int             maxSize;
    private static int             hitCount;
    private static int             missCount;
    private static int             sampleCount;
    private static int             cacheLimit2;
    private static int             queueCapacity;
    private static int             maxIndex;
    /**
     * Six parallel arrays of queueCapacity entries, allocated together by initQueue; only keys and
     * values are written here, by setQueueEntry.
     */
    private static int[]           queueKeys;
    private static int[]           queueValues;
    private static int[]           queueStamps;
    private static int[]           queueFlags;
    private static int[]           queueCosts;
    private static int[]           queueHits;
    private static int             cursorX2;
    /**
     * Swaps which of leftKey and rightKey render draws in the default position and which in the
     * other.
     */
    private static boolean         keysSwapped;
    private static int             softKeyInset;
    private static int             dialogKeyY;
    /**
     * Soft key images; the width of entry 0 sets the spacing used for both keys.
     */
    private static GameEngine[]    softKeys;
    /**
     * Index into softKeys for the left key, or -1 for none.
     */
    private static int             leftKey;
    private static int             rightKey;
    /**
     * Soft keys are only drawn while this is positive.
     */
    private static int             fontHeight;
    /**
     * Together with a landscape screen, moves both soft keys to the right edge.
     */
    private static boolean         hcenterCoded;
    private static int             backgroundColor;
    /**
     * Per-level state; medals are drawn for a level unless its entry is 2.
     */
    private static int[]           levelStates;
    private static Screen          activeScreen;
    private static boolean         pinTemp;
    private static int             subState;
    private static int             selectedLevel;
    private static boolean         threadStopped;
    /**
     * Its length sets how many medal icons render draws.
     */
    private static int[]           medalScores;
    /**
     * Per medal, half of this value offsets the icon within its quarter-width slot.
     */
    private static int[]           cursorHeight;
    private static int             activeFlags;
    private static Screen[]        screens;
    private static Panel[]         panels;
    private static int             menuPage;
    private static Animation       levelIcon;
    /**
     * Icons for earned medals, indexed like medalScores.
     */
    private static Animation[]     cursorPixelY;
    /**
     * Icons for medals not yet earned, indexed like medalScores.
     */
    private static Animation[]     lockedIcons;
    private static String          levelName;
    private static String[]        menuLabels;
    /**
     * Picks what render paints: 300 and up are overlays, 200 to 299 the stage, lower values
     * loading and transition screens.
     */
    public static int              gameState;
    private static BitmapFont      bodyFont;
    private static BitmapFont      levelTitle;
    private static String          lastDemoUrl;
    /**
     * Lets back in state 28 lead to state 34 instead of 17.
     */
    private static boolean         backAllowed;
    private static int             idleTicks;
    private static int             effectX;
    private static int             effectY;
    private static int             effectProgress;
    private static int             effectDrawX;
    private static int             effectDrawY;
    private static GameEngine      effectImage;
    private static GameEngine      target;
    private static GameEngine      logoSprite;
    /**
     * Value 2 makes states 14 and 15 paint the logo over a filled screen.
     */
    private static int             transitionMode;
    private static boolean         exitRequested;
    private static String          loadingLabel;


    /**
     * Paints one frame while holding the MIDlet's lock, so painting cannot interleave with other
     * code locked on it. Any exception is printed and the rest of the frame is dropped, leaving
     * repaintPending set.
     */
    public static void render()
    {
        try
        {
            synchronized (midlet)
            {
                // In double-buffered mode, a call made with the screen Graphics only copies the
                // offscreen image; the scene itself is painted when the offscreen Graphics is
                // current.
                if (doubleBuffered && graphics != offscreenGraphics)
                {
                    drawImage(offscreenImage, 0, 0, 0);
                }
                else
                {
                    // Nothing was requested; leaving here keeps the previous frame on screen.
                    if (!repaintPending)
                    {
                        return;
                    }
                    // One black clear, requested by the initial value, by states 9 to 13 or by
                    // pauseApp.
                    if (allowMoves)
                    {
                        resetClip();
                        fillScreen(0);
                        allowMoves = false;
                    }
                    // With a phase active, the active screen paints first and the state-specific
                    // drawing goes on top of it.
                    if (isPhaseActive())
                    {
                        // State 18 draws the logo on a filled background before the screen; the
                        // logo is loaded once and kept.
                        if (gameState == 18)
                        {

                            resetClip();
                            fillScreen(8144282);
                            if (logoSprite == null)
                                logoSprite = new GameEngine(loadResource(
                                    587137758));

                            // Anchor 1 | 2 is HCENTER | VCENTER. x is half the screen width plus
                            // trialFailCount; y is a quarter of the height plus staleStateCount,
                            // or twice it in landscape. Example: a 240x320 portrait canvas with
                            // staleStateCount 4 gives y = 80 + 4 = 84.
                            if (logoSprite != null)
                                logoSprite.drawWithTransform(
                                    (screenWidth >> 1)
                                        + trialFailCount,
                                    (screenHeight >> 2)
                                        + ((engineCanvas
                                            .getWidth() < engineCanvas
                                            .getHeight()) ? staleStateCount
                                            : staleStateCount + staleStateCount),
                                    1 | 2, 0);

                        }
                        activeScreen.paint();
                    }

                    if (gameState >= 300)
                    {
                        // Substate 305 paints nothing here.
                        if (subState != 305)
                        {
                            switch (subState)
                            {
                                case 301:
                                    fillScreen(backgroundColor);
                                    paintOverlay();
                                    break;

                                // Draws background, overlay and the current screen, then on page 1
                                // of any screen but 0 fills four panels: a title, the level icon
                                // and name, the medals, and the key instructions.
                                case 302:
                                {
                                    fillScreen(backgroundColor);
                                    paintOverlay();
                                    screens[activeFlags]
                                        .paint();

                                    if (activeFlags != 0 && menuPage == 1)
                                    {

                                        // Each panel's center is its x or y plus half its size.
                                        int curLevel = selectedLevel;
                                        int sx = panels[0]
                                            .getX()
                                            + (panels[0].getWidth() >> 1);
                                        int sy = panels[0]
                                            .getY()
                                            + (panels[0].getHeight() >> 1);
                                        levelTitle
                                            .drawString(
                                                getText2(570360123),
                                                sx,
                                                sy,
                                                1 | 2);


                                        int panelWidth = panels[1].getWidth();
                                        sx = panels[1]
                                            .getX()
                                            + (panels[1].getWidth() >> 1);
                                        sy = panels[1]
                                            .getY()
                                            + (panels[1].getHeight() >> 1);
                                        // Icon and name sit a quarter of panel 1's width left and
                                        // right of its center; with width 200 centered at 100 they
                                        // land at 50 and 150.
                                        levelIcon
                                            .draw(
                                                sx - (panelWidth >> 2),
                                                sy);
                                        levelTitle
                                            .drawString(levelName, sx + (panelWidth >> 2),
                                                sy, 1 | 2);

                                        // Levels whose state is 2 show no medals.
                                        if ((levelStates[curLevel]) != 2)
                                        {

                                            // Medal slots start a quarter of the panel width in
                                            // and step a quarter width each, so at x 0 and width
                                            // 200 the first three land at 50, 100 and 150 before
                                            // each icon's own offset.
                                            sx = panels[2].getX()
                                                + (panels[2].getWidth() >> 2);
                                            sy = panels[2].getY()
                                                + (panels[2].getHeight() >> 1);

                                            for (int i = 0; i < medalScores.length; i++)
                                            {
                                                // Flag i+1 of the level decides between the earned
                                                // and the locked icon.
                                                if ((isFlagSet2(
                                                    curLevel, i + 1)))
                                                {

                                                    cursorPixelY[i]
                                                        .draw(sx
                                                            + (cursorHeight[i] >> 1),
                                                            sy);
                                                }
                                                else
                                                {

                                                    lockedIcons[i]
                                                        .draw(
                                                            sx
                                                                + (cursorHeight[i] >> 1),
                                                            sy);
                                                }

                                                sx += panels[2].getWidth() >> 2;

                                            }
                                        }


                                        sx = (panels[3].getX() + ((panels[3].getWidth()) >> 1));
                                        sy = (panels[3].getY() + ((panels[3].getHeight()) >> 1));

                                        // The instruction text gets the key names filled in, then
                                        // is split at the first '|' into two lines, the second
                                        // drawn one font height lower.
                                        String s = formatString(
                                            getText2(570360125),
                                            keyNames);
                                        String s1 = null;
                                        // the text may hold a second line after '|'
                                        for (int i = 0; i < s.length(); i++)
                                        {
                                            if (s.charAt(i) == '|')
                                            {
                                                s1 = s.substring(i + 1,
                                                    s.length());
                                                s = s.substring(0, i - 1);
                                                break;
                                            }
                                        }
                                        bodyFont.drawString(s, sx, sy, 1 | 2);
                                        if (s1 != null)
                                        {
                                            bodyFont.drawString(s1, sx, sy
                                                + (bodyFont.getHeight()),
                                                1 | 2);
                                        }
                                    }
                                    break;
                                }

                                default:
                                    break;
                            }
                        }
                    }
                    else if (gameState >= 200)
                    {
                        // States 200 to 299 are painted by renderStage alone.
                        renderStage();

                    }
                    else
                    {
                        // Without an active phase, the lower states start from a black screen.
                        if (!isPhaseActive())
                            fillScreen(0);

                        switch (gameState)
                        {
                            // Loading states clear to black and draw text centered at half height:
                            // state 5 shows its label followed by "...", fetched once and cached,
                            // the others show only "..."; nothing is drawn before bodyFont exists.
                            case 2:
                            case 3:
                            case 5:
                                resetClip();
                                fillScreen(0);
                                graphics.setColor(16777215);
                                if (bodyFont != null)
                                {


                                    if (gameState == 5)
                                    {
                                        if (loadingLabel == null)
                                        {
                                            loadingLabel = getText(570360078);
                                        }
                                        bodyFont.drawString(loadingLabel + "...", viewY,
                                            (screenHeight / 2),
                                            Graphics.HCENTER | Graphics.TOP);

                                    }
                                    else
                                    {
                                        String loadingText = "...";
                                        bodyFont.drawString(loadingText, viewY,
                                            (screenHeight / 2),
                                            Graphics.HCENTER | Graphics.TOP);
                                    }
                                }
                                break;

                            // States 9 to 13 request a full clear for the next frame and draw the
                            // effect image where it stands.
                            case 9:
                            case 10:
                            case 11:
                                allowMoves = true;
                                if (target != null)
                                    target.draw(effectX, effectY);

                                break;

                            case 12:
                                allowMoves = true;
                                effectImage.draw(effectDrawX, effectDrawY);
                                break;
                            case 13:
                            {
                                allowMoves = true;
                                graphics.setColor(0);
                                effectImage.draw(effectDrawX, effectDrawY);

                                // horizontal bars that thicken as the effect progresses
                                int barCount = 10;
                                // Strip thickness grows with effectProgress: with image height 100
                                // and progress 500 it is ((100*500)<<2)/1000/10/3 + 1 = 7 lines;
                                // with progress 0 it is 1.
                                int oneStripWidth = (((effectImage.getHeight2() * effectProgress) << 2)
                                    / 1000 / barCount / 3) + 1;
                                for (int m = 0; m < barCount; m++)
                                {
                                    int width = effectImage.getWidth2();
                                    // Bar m starts m tenths of the image height below effectY and
                                    // is drawn line by line across the image width.
                                    int sy = effectY + effectImage.getHeight2() * m
                                        / barCount;
                                    for (int k = 0; k < oneStripWidth; k++)
                                    {
                                        graphics.drawLine(effectX, sy + k, effectX + width, sy + k);
                                    }
                                }
                                break;
                            }
                            // State 14 falls through to 15, which draws the target centered on the
                            // screen.
                            case 14:

                            case 15:
                                target.drawWithTransform(screenWidth >> 1,
                                    screenHeight >> 1, 1 | 2, 0);
                                if (transitionMode == 2)
                                {
                                    if (logoSprite == null)
                                        logoSprite = new GameEngine(loadResource(
                                            587137758));

                                    if (logoSprite != null)
                                    {
                                        resetClip();
                                        fillScreen(8144282);
                                        logoSprite.drawWithTransform(
                                            screenWidth >> 1,
                                            screenHeight >> 1, 1 | 2, 0);
                                    }

                                }

                                // The text sits 5 pixels above the bottom, one font height up.
                                if (licenseFlags[2])
                                {
                                    bodyFont.drawString(getText(570360533), viewY,
                                        ((screenHeight - bodyFont.getHeight()) - 5),
                                        Graphics.TOP
                                            | Graphics.HCENTER);
                                }
                                break;
                            default:
                                break;
                        }

                    }

                    // Lists, messages and the text box are skipped on the loading states.
                    if (gameState != 2 && gameState != 3 && gameState != 5)
                    {
                        drawList();
                        drawMessage();
                        drawTextBox();
                    }

                    // Soft keys are drawn unless a phase is running.
                    if (!isPhaseRunning() && fontHeight > 0)
                    {
                        resetClip();
                        int menuHeight = softKeys[0].getWidth2();

                        // keysSwapped exchanges which key goes in the default position and which
                        // in the other; -1 skips a key.
                        int defaultSurface = keysSwapped ? rightKey
                            : leftKey;
                        int altSurface = keysSwapped ? leftKey
                            : rightKey;
                        // In landscape with hcenterCoded both keys go to the right edge: the
                        // default near the bottom, the other near the top, offset by menuHeight.
                        if ((screenWidth > screenHeight)
                            && hcenterCoded)
                        {
                            if (defaultSurface != -1)
                                softKeys[defaultSurface].draw(
                                    (engineCanvas.getWidth())
                                        - menuHeight,
                                    ((engineCanvas.getHeight() - softKeyInset)
                                        - fontHeight));
                            if (altSurface != -1)
                                softKeys[altSurface].draw(
                                    (engineCanvas.getWidth())
                                        - fontHeight,
                                    ((Math.abs(dialogKeyY) + menuHeight)));

                        }
                        else
                        {

                            // Otherwise both sit at the bottom, the default at the left inset and
                            // the other at the right edge shifted by dialogKeyY.
                            if (defaultSurface != -1)
                                softKeys[defaultSurface].draw(
                                    0 + softKeyInset, (screenHeight)
                                        - fontHeight);

                            if (altSurface != -1)
                                softKeys[altSurface].draw((screenWidth)
                                    - menuHeight + dialogKeyY,
                                    (screenHeight) - fontHeight);

                        }
                    }

                    // Painting still runs while paused, but this black fill hides it.
                    if (paused)
                    {
                        resetClip();
                        fillScreen(0);
                    }
                }
                repaintPending = false;
            }

        }
        catch (Exception e)
        {

            e.printStackTrace();
        }
    }

    /**
     * With abfall set on a running game, also drops the game thread and sets stopped and
     * exitRequested, so startGameThread will create a fresh thread. While running it stops every
     * sound, resets input and asks render for a full clear; paused is set in every case.
     */
    protected static void pauseApp(boolean abfall)
    {

        if (!stopped)
        {

            if (abfall)
            {
                gameThread = null;
                stopped = true;
                threadStopped = true;
                exitRequested = true;

            }

            stopAllSounds();
            pinTemp = true;
            resetInput2();
            allowMoves = true;

        }
        paused = true;
    }

    /**
     * Starts the game loop on a new thread running the canvas, only when stopped; a second call
     * while running does nothing. startTime is taken now and lastFrameTime is preset to 1000.
     */
    protected static void startGameThread()
    {
        if (stopped)
        {
            stopped = false;
            threadStopped = false;
            startTime = System.currentTimeMillis();
            lastFrameTime = 1000;
            gameThread = new Thread(engineCanvas);


            gameThread.start();
        }
    }

    /**
     * Reads a JAD or manifest attribute through the MIDlet; a found value is trimmed, a missing
     * one returns defaultValue as given.
     */
    public static String readAppProperty(
        String key,
        String defaultValue)
    {
        String value = ((MIDlet) (midlet))
            .getAppProperty(key);
        if (value == null)
        {
            return defaultValue;
        }
        else
        {
            return value.trim();
        }
    }

    /**
     * Builds the text for a demo message state, shows it with bodyFont and returns that state; any
     * state other than 27 to 29 returns 0.
     */
    private static int ani(int state)
    {
        switch (state)
        {
            case 27:
            {

                // The info text uses '|' as line breaks; a line is appended for plays left,
                // remaining time and game limit, one for each limit that is set.
                String cutList = replaceText(infoText, "|", "\n");
                if (listTop > 0)
                {
                    cutList += replaceText(getText(570360549), "%p",
                        String.valueOf(playsLeft));
                }

                if (timeLimit > 0)
                {
                    // Remaining time is shown divided by 1000: a limit of 120000 with 30000
                    // elapsed gives 90.
                    cutList += replaceText(getText(570360543),
                        "%t", String.valueOf((timeLimit - elapsedTime)
                            / 1000));
                }

                if (gameLimit > 0)
                {
                    cutList += replaceText(getText(570360540),
                        "%g", String.valueOf(gameLimit));
                }
                // The combined text gets playsLeft and the time limit divided by 1000 as its
                // format arguments.
                showMessage(formatString(cutList, new String[]
                {
                    String.valueOf(playsLeft),
                    String.valueOf(timeLimit / 1000)

                }), bodyFont);
                applyCharsets(3);
                return 27;
            }
            case 28:

                // The assignment in the condition stores whether bundleName is "1" in
                // backgroundDirty, which handleInput reads later in state 28.
                if (backgroundDirty = "1".equals(bundleName))
                {
                    showMessage(messageText, bodyFont);
                    applyCharsets(3);
                    return 28;
                }
                else
                {
                    showMessage(messageText, bodyFont);
                    // The choice depends on the state saved by ani(29): 300 or more means the
                    // message was raised from state 300 or higher.
                    if (frameIndex >= 300)
                        applyCharsets(1);
                    else
                        applyCharsets(2);
                    return 28;
                }

            // Copies footerText into messageText and saves the current state before showing the
            // message as state 28.
            case 29:
                messageText = footerText;
                frameIndex = gameState;

                return ani(28);

            default:

                break;
        }
        return 0;
    }

    /**
     * Loads demo settings from application properties with localized defaults; the three limits
     * must be decimal integers, since parseInt throws NumberFormatException on anything else.
     */
    private static void loadDemoSettings()
    {
        demoUrl = readAppProperty("Glu-Demo-URL", null);

        String s = getText(570360538);
        // Menu label 3 takes its demo title from the properties.
        menuLabels[3] = readAppProperty("Glu-Demo-Menu", s);

        listTop = Integer.parseInt(
            readAppProperty("Glu-Demo-Play-Limit", "0"));
        timeLimit = Integer.parseInt(
            readAppProperty("Glu-Demo-Time-Limit", "0"));
        gameLimit = Integer.parseInt(
            readAppProperty("Glu-Demo-Game-Limit", "0"));

        // With no limit configured at all, gameLimit falls back to 1.
        if (listTop == 0 && timeLimit == 0 && gameLimit == 0)
            gameLimit = 1;

        infoText = readAppProperty(
            "Glu-Demo-Info-Text", getText(570360539));
        playExpiredText = readAppProperty(
            "Glu-Demo-Play-Exp", getText(570360546));
        lastKeyName = readAppProperty(
            "Glu-Demo-Time-Exp-Prompt", getText(570360531));
        lastMenuName = readAppProperty(
            "Glu-Demo-Upgrade-Prompt", getText(570360545));

        s = getText(570360544);
        s = readAppProperty("Glu-Demo-Unavailable-Txt", s);
    }

    /**
     * Plays left come from save slot 2 when it exists, otherwise from the full play limit.
     */
    private static void loadPlayCount()
    {

        if (hasSave(2))
        {

            playsLeft = loadSave(2)[0];
        }
        else
        {
            playsLeft = listTop;
        }
    }

    /**
     * True only with a play limit set, no plays left and no play used yet in this session; it then
     * sets footerText to the play-expired text.
     */
    private static boolean isPlayLimitReached()
    {
        if (listTop > 0 && playsLeft <= 0)
        {
            if (!dirty2)
            {
                footerText = playExpiredText;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the state that demo input or limits lead to, or 0 when nothing applies; delta is
     * added to elapsedTime while a time limit applies.
     */
    private static int handleInput(int delta)
    {
        int state = 0;
        // Each action accepts either of two key flags.
        boolean backPressed = (hasFlag(8388608) || hasFlag(2097152));
        boolean selectPressed = (hasFlag(16) || hasFlag(4194304));

        // -- demo time and game limits
        if (gameState >= 300 && (timeLimit > 0 || gameLimit > 0))
        {

            // From state 300 up with any time or game limit, only the limit checks run and the
            // switch below is never reached. Time only runs out while busyCounter2 is 0: with a
            // limit of 60000, deltas pile up in elapsedTime until it passes 60000, then 29 is
            // returned.
            if (timeLimit > 0)
            {

                elapsedTime += delta;

                boolean timeOut = (busyCounter2 == 0 && elapsedTime > timeLimit);
                if (timeOut)
                {
                    footerText = lastKeyName;
                    state = 29;
                }
            }
            // A set leaderboardActive ends a limited-game session once and is then cleared.
            if (gameLimit > 0 && leaderboardActive)
            {
                footerText = lastKeyName;
                state = 29;
                leaderboardActive = false;
            }
            return state;
        }

        switch (gameState)
        {
            // Select consumes one play, saved to slot 2 at most once per session through dirty2,
            // and returns 201; if back is pressed as well, 17 is returned instead.
            case 27:
                if (selectPressed)
                {
                    idleTicks = 0;
                    cursorX2 = 0;
                    stopAllSounds();
                    if (!dirty2 && playsLeft > 0)
                    {
                        --playsLeft;
                        writeSave(2,
                            new byte[]
                                {
                                    (byte) playsLeft
                                });

                        dirty2 = true;
                    }
                    state = 201;
                }
                if (!backPressed)
                    return state;

                break;
            // Select returns 32, copying demoUrl to lastDemoUrl when backgroundDirty is set; back
            // overrides it, returning 34 when backAllowed, otherwise 17.
            case 28:
                if (selectPressed)
                {
                    if (backgroundDirty)
                        lastDemoUrl = demoUrl;
                    state = 32;
                }

                if (!backPressed)
                    return state;
                if (backAllowed)
                    return 34;
                break;

            // Select returns 28 to show the limit message; back is ignored here.
            case 29:
                if (selectPressed)
                    state = 28;
                return state;

            default:
                return state;
        }

        // Reached only when back was pressed in state 27 or 28.
        return 17;
    }

    /**
     * Must run before any drawing wrapper below; they all use this Graphics and throw
     * NullPointerException while it is null.
     */
    public static void setGraphics(Graphics graphics)
    {
        GameEngine.graphics = graphics;
    }

    public static int getColor()
    {
        return graphics.getColor();
    }

    public static void setColor(
        int color)
    {
        graphics.setColor(color);
    }

    public static void setFont(Font font)
    {
        graphics.setFont(font);
    }

    public static int getClipX()
    {
        return graphics.getClipX();
    }

    public static int getClipY()
    {
        return graphics.getClipY();
    }

    public static int getClipWidth()
    {
        return graphics.getClipWidth();
    }

    public static int getClipHeight()
    {
        return graphics.getClipHeight();
    }

    public static void setClip(int x, int y,
        int width, int height)
    {
        graphics.setClip(x, y, width, height);
    }

    public static void fillRect(int x, int y,
        int width, int height)
    {
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Always anchors the characters at their top-left corner.
     */
    public static void drawChars(char buffer[],
        int offset, int length, int x, int y)
    {
        graphics.drawChars(buffer, offset, length, x, y,
            Graphics.TOP | Graphics.LEFT);
    }

    private static void drawImage(Image image, int dx,
        int dy, int flag)
    {
        graphics.drawImage(image, dx, dy, flag);
    }

    /**
     * Draws the region that starts at the image's top-left corner, dx wide and dy high, with flag
     * as the transform and flag2 as the anchor at (x_dest, y_dest).
     */
    private static void drawRegion(Image image,
        int dx, int dy, int flag, int x_dest, int y_dest,
        int flag2)
    {
        graphics.drawRegion(image, 0, 0, dx, dy, flag,
            x_dest, y_dest, flag2);
    }

    /**
     * Creates and caches the Player for a resource id; id 0 is ignored. In recreate mode the
     * existing Player is closed and replaced on every call, and onSoundPrepared runs even when
     * creation failed.
     */
    private static void prepareSound(int resourceId)
    {
        if (resourceId != 0)
        {
            if (soundPlayers == null)
                soundPlayers = new Hashtable();

            Integer key = new Integer(resourceId);
            if (soundPlayers.get(key) == null || FAMGUY2.recreatePlayers)
            {
                if (FAMGUY2.recreatePlayers)
                    releasePlayer(resourceId);

                Player player = createPlayer(resourceId);
                // A failed creation leaves no entry, so the next call tries again.
                if (player != null)
                    soundPlayers.put(key, player);

                onSoundPrepared(resourceId);
            }
        }
    }

    /**
     * Opens the resource as a realized Player at the current volume, taking the MIME type from the
     * id's bits under mask 0x1f000000; an id with none of the listed type codes is opened as WAV.
     */
    private static Player createPlayer(int resourceId)
    {

        String mime;
        int type = resourceId & 0x1f000000;
        if (type == 184549376)
        {

            mime = "audio/midi";
        }
        else if (type == 167772160)
        {
            mime = "audio/mpeg";

        }
        else if (type == 301989888)
        {
            mime = "audio/amr";
        }
        else if (type == 268435456)
        {
            mime = "audio/adpcm";
        }
        else
        {

            mime = "audio/x-wav";
        }

        Player player = null;
        // Any failure is swallowed: the result is null if creation failed, or an unrealized Player
        // if realize or the volume step threw.
        try
        {
            player = Manager.createPlayer(
                openResourceStream(resourceId), mime);
            player.realize();
            VolumeControl volumeControl = (VolumeControl) ((Controllable) player)
                .getControl("VolumeControl");
            if (volumeControl != null)
                volumeControl.setLevel(volume);

        }
        catch (Exception e)
        {
        }
        return player;
    }

    /**
     * Plays a resource once or looping; does nothing while sound is off or for id 0.
     */
    private static void playSound(int resourceId,

        boolean looping)
    {
        if (!soundEnabled || resourceId == 0)
            return;

        if (!soundEnabled || resourceId == 0)
            return;
        // Single-channel mode stops every sound first; otherwise only an earlier run of the same
        // sound is stopped.
        if (FAMGUY2.singleChannelAudio)
            stopAllSounds();
        else
            stopSound(resourceId);

        Player player = null;
        // The cached Player is used unless recreate mode is on or no cache exists yet; in those
        // cases prepareSound builds one first.
        if (!FAMGUY2.recreatePlayers && soundPlayers != null)
        {
            Integer key = new Integer(resourceId);
            player = (Player) soundPlayers.get(key);
        }
        else
        {

            prepareSound(resourceId);
            Integer key = new Integer(resourceId);
            player = (Player) soundPlayers.get(key);
        }

        // This fallback Player is not added to the cache.
        if (player == null)
        {

            player = createPlayer(resourceId);
        }
        // Remembered so adjustVolume and stopSound can find it.
        musicPlayer = player;
        try
        {
            // A loop count of -1 repeats until stopped; a null player ends up in the catch below.
            if (looping)
            {
                player.setLoopCount(-1);
            }
            else
            {
                player.setLoopCount(1);
            }
            player.start();

        }
        catch (Exception e)
        {
        }

    }

    /**
     * Moves the volume 10 up or down within 0..100 (95 up becomes 100) and applies it to the
     * current Player; new Players pick it up in createPlayer.
     */
    private static void adjustVolume(boolean on)
    {

        if (on)
        {
            volume += 10;
            if (volume > 100)
                volume = 100;

        }
        else
        {
            volume -= 10;
            if (volume < 0)
                volume = 0;
        }
        try
        {
            Player player = musicPlayer;
            if (player != null)
            {
                VolumeControl volumeControl = (VolumeControl) ((Controllable) player)
                    .getControl("VolumeControl");
                if (volumeControl != null)
                    volumeControl.setLevel(volume);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Stops each cached Player by its id; does nothing before any sound has been prepared.
     */
    public static void stopAllSounds()
    {
        if (soundPlayers == null)
            return;
        Enumeration keys = soundPlayers.keys();
        while (keys.hasMoreElements())
        {
            int resourceId = ((Integer) keys.nextElement()).intValue();
            stopSound(resourceId);
        }
    }

    /**
     * Only Players in the STARTED (400) or PREFETCHED (300) state are stopped. Normally the Player
     * is deallocated and kept; in recreate mode it is closed and removed, so the next play builds
     * a new one.
     */
    private static void stopSound(int resourceId)
    {
        if (soundPlayers == null)
            return;

        Integer key = new Integer(resourceId);
        Player player = (Player) soundPlayers.get(key);
        if (player != null && (player.getState() == 400 || player.getState() == 300))
        {
            try
            {
                player.stop();
                if (!FAMGUY2.recreatePlayers)
                    player.deallocate();
            }
            catch (Exception e)
            {
            }

            if (musicPlayer == player)
            {
                musicPlayer = null;
            }

            if (FAMGUY2.recreatePlayers)
                releasePlayer(resourceId);
        }
    }

    /**
     * Forwards an event code to the MIDlet only while notificationsEnabled; synchronized on the
     * class, so events go out one at a time.
     */
    private static synchronized void notifyMidlet(int eventCode)
    {
        if (!notificationsEnabled)
            return;
        FAMGUY2.notifyEvent(eventCode);
    }

    /**
     * Removes the cached Player for an id and closes it; id 0 and a missing cache are ignored.
     */
    private static void releasePlayer(int resourceId)
    {
        if (resourceId == 0 || soundPlayers == null)
            return;
        Integer key = new Integer(resourceId);
        Player player = (Player) soundPlayers.remove(key);
        if (player != null)
        {
            player.close();
        }
    }

    /**
     * Reports whether setupMenus has completed.
     */
    private static boolean isLoaded()
    {

        return !(loaded == 0);
    }

    /**
     * Prepares a text menu: it resets six icons to clip 15 frame 0 with their own frame index,
     * loads the menu text (textIndex offset from a base text id) into the shared scroll list, lays
     * it out and picks the menu sound. bitSetIndex must be below 8, the length of menuSounds; a
     * negative value means no sound.
     */
    private static void setupMenus(
        int textIndex,
        int bitSetIndex)
    {

        final int one = 15;
        final int aniDelay = 0;

        interactionsIcon.setClipIndex(one, aniDelay);
        interactionsIcon.setIndex(4);
        triviaIcon.setClipIndex(one, aniDelay);
        triviaIcon.setIndex(5);
        mumIcon.setClipIndex(one, aniDelay);
        mumIcon.setIndex(6);
        webIcon.setClipIndex(one, aniDelay);
        webIcon.setIndex(7);
        favoriteIcon.setClipIndex(one, aniDelay);
        favoriteIcon.setIndex(8);
        okIcon.setClipIndex(one, aniDelay);
        okIcon.setIndex(13);

        menuScroll = 0;

        posX = baseX;
        hudTopY = baseY;

        String text = getText(textIndex + 570360126);

        {
            ScrollList hab = layoutCache;

            // Clearing sectionIds forces a fresh layout for the new text.
            hab.image = text.toCharArray();
            hab.sectionIds = null;
            hab.scrollOffset = 0;

            hab.reset();

        }

        {
            ScrollList hab = layoutCache;
            // Layout is only computed if reset left it empty.
            if ((hab).sectionIds == null)
                (hab).sectionIds = (hab).layoutText(hab.image,
                    hab.frameImages);

            int totalHeight = 0;
            {
                // The entries of sectionIds[4] are summed into totalHeight.
                for (int m = 0; m < hab.sectionIds[4].length; m++)
                    totalHeight += hab.sectionIds[4][m];
            }

            // shift the text area up when the text is shorter than the box
            if (totalHeight < hudTopY)
            {
                // dy is negative: text 60 high in a 100 area gives -40, reducing posX and hudTopY
                // by 40, so hudTopY becomes 60.
                int dy = totalHeight - hudTopY;

                posX += dy;
                hudTopY += dy;

            }
        }

        if (bitSetIndex >= 0)
            bitSet = menuSounds[bitSetIndex];
        else
            bitSet = 0;

        // Marks the menu ready for isLoaded.
        loaded = 1;

    }

    public final static void setIndex(int localIndex)
    {
        frameIndex2 = (localIndex);
    }

    /**
     * Stores a key and value at slot; slots at or past queueCapacity are ignored, but a negative
     * slot throws ArrayIndexOutOfBoundsException.
     */
    private static void setQueueEntry(int slot, int row, int col)
    {
        if (slot < queueCapacity)
        {
            queueKeys[slot] = row;
            queueValues[slot] = col;

        }

        return;
    }

    /**
     * Allocates the six queue arrays at the given capacity and resets the camera, positions and
     * counters; maxIndex is one below the capacity and cacheLimit2 starts at 64. System.gc() is
     * requested once the old arrays are no longer referenced.
     */
    private static void initQueue(int queueCapacity)
    {
        GameEngine.queueCapacity = queueCapacity;
        GameEngine.maxIndex = queueCapacity - 1;

        queueKeys = new int[GameEngine.queueCapacity];
        queueValues = new int[GameEngine.queueCapacity];
        queueStamps = new int[GameEngine.queueCapacity];
        queueFlags = new int[GameEngine.queueCapacity];
        queueCosts = new int[GameEngine.queueCapacity];
        queueHits = new int[GameEngine.queueCapacity];

        System.gc();

        cameraX = 0;
        cameraY = 0;
        queueSize = 0;
        readPos = 0;
        writePos = 0;
        lastId = 0;
        maxSize = 0;

        hitCount = 0;
        missCount = 0;
        sampleCount = 0;
        cacheLimit2 = 64;

        return;
    }

}
