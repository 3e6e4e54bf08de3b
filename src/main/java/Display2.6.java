/*
 * Bundles the game's shared drawing, sound, demo-limit, message-banner and camera state behind
 * static methods, so callers only ever address the class. The graphics wrappers route every call
 * through the one Graphics set by setGraphics, so that must run before any drawing. Sounds are
 * created per resource id, kept prefetched in cacheTable, then started, stopped or closed from
 * there. A message banner runs as a phase counter in activeButton: initLayout arms it,
 * advanceTrack steps it each frame, renderBanner draws it, and stopTrack cancels it. initBuffers
 * sizes the slot arrays and resets the camera values that setScroll and setRate then steer.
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

/**
 * The class is final and every method is static, so all state below is shared process-wide rather
 * than per instance.
 */
public final class Display2
{
    private Image image;
    private Image[] frames;
    public int[] values;
    private int index;
    /**
     * Sound ids for type-0 banners, indexed by the track argument of initLayout; index 4 is the
     * only non-zero entry, and a zero id means the banner plays no sound.
     */
    private static int[] flagTable = {0, 0, 0, 0, 184549634, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0};
    private static int[] resourceIds =
    {
        587990684, 587990691
    };
    public static final byte[] itemTypes =
    {
        6, 17, 50, 57, 66, 68, 74, 76, 81
    };
    public static byte[] dataBuffer;
    public static short[][] layerTiles;
    public static byte[][] animationData;
    public static byte[] objectData;
    public static short[][] animData;
    private static int timerValue;
    private static int tickValue;
    public static int pageIndex;
    private static GameScreen gameCanvas;
    public static int frameCounter2;
    private static boolean paused2 = false;
    public static int screenHeight;
    public static int screenWidth;
    public static int centerX;
    public static int footerY;
    private static int hitCount = 0;
    private static String gameTitle;
    private static boolean active3 = true;
    private static boolean initDone;
    private static Animation commandMenu;
    private static String demoUrl;
    private static String baseUrl;
    private static String menuTitle;
    private static String homeUrl;
    private static String timeExpPrompt;
    private static int playLimit;
    private static int playsRemaining;
    private static int timeLimit;
    private static int timePlayed;
    private static int gameLimit;
    private static String nextUrl;
    private static boolean playCounted;
    private static boolean upgradeEnabled;
    private static boolean gameOver;
    private static Graphics graphics;
    private static boolean audioActive;
    private static boolean vibrationEnabled;
    private static Player bgmPlayer;
    /**
     * Maps an Integer sound id to its prefetched Player; created lazily by preparePlayer, so every
     * reader must allow for null.
     */
    private static Hashtable cacheTable;
    /**
     * Volume level from 0 to 100, kept in steps of 10 by adjustVolume and applied to each new
     * player in createPlayer.
     */
    private static int depth;
    private static SoftkeyLayout softkeyLayout;
    /**
     * Sound id of the current banner, or 0 for none; chosen in initLayout and played or stopped as
     * the banner changes phase.
     */
    private static int depth2;
    /**
     * Banner phase: 0 hidden, 1 sliding in, 2 revealing text, 3 waiting for a key, 4 sliding out.
     */
    private static int activeButton;
    /**
     * Slide position of the banner in milliseconds, held between 0 and 400; 400 means fully on
     * screen.
     */
    private static int fadeTimer;
    private static int panelWidth;
    private static int buttonY;
    private static int iconWidth;
    private static int leftKeyY;
    private static int centerButtonY;
    private static int centerButtonX;
    private static Metrics borderLeft;
    private static Metrics borderBottomLeft;
    private static Metrics borderBottom;
    private static Metrics borderBottomRight;
    private static Metrics animTimer;
    private static Metrics cursor;
    /**
     * Milliseconds in the current one-second blink cycle of the banner cursor; it wraps to 0 once
     * it passes 1000.
     */
    private static int idleTimer;
    public static int gameStatus;
    private static int activeIndex2;
    private static Animation activeCommand;
    private static int commandIndex;
    public static int flags2;
    private static int messageCount;
    private static boolean centered;
    private static boolean boundaryHit;
    private static int mode;
    public static int cameraX2;
    public static int cameraY2;
    private static int shakeX;
    private static int shakeY;
    private static int lastTargetX;
    private static int lastTargetY;
    private static int goalX;
    private static int goalY;
    private static int bounce;
    private static int offsetGoalX;
    private static int speed;
    private static int capacity;
    private static int focusIndex;
    private static int[] layerPixelX;
    private static int[] hitBoxes;
    private static int[] cachedHud;
    private static int[] ids;
    private static int[] layerTileX;
    private static int[] flags;
    private static int menuSelection;
    private static int keyState;
    private static int[] altTrackIds;
    private static String[] menuLabels;
    public static int currentState;
    private static String savedUrl;
    private static boolean confirmPending;
    private static int menuScroll;
    private static int pointerX;
    private static int pointerY;
    private static boolean analogEnabled;
    private static boolean backKeyHeld;

    /**
     * Reads the demo limits and texts from application properties, using string resources as
     * defaults. menuLabels must already hold at least four entries. A limit property that is not
     * an integer makes Integer.parseInt throw NumberFormatException. When all three limits are 0,
     * gameLimit is forced to 1, so a demo is always bounded by at least one game.
     */
    private static void loadDemoSettings()
    {
        demoUrl = readAppProperty("Glu-Demo-URL", null);
        menuLabels[3] = readAppProperty("Glu-Demo-Menu", readResourceString(570361547));
        playLimit = Integer.parseInt(readAppProperty("Glu-Demo-Play-Limit", "0"));
        timeLimit = Integer.parseInt(readAppProperty("Glu-Demo-Time-Limit", "0"));
        gameLimit = Integer.parseInt(readAppProperty("Glu-Demo-Game-Limit", "0"));

        if (playLimit == 0 && timeLimit == 0 && gameLimit == 0)
        {
            gameLimit = 1;
        }
        
        menuTitle = readAppProperty("Glu-Demo-Info-Text", readResourceString(570361579));
        homeUrl = readAppProperty("Glu-Demo-Play-Exp", readResourceString(570361584));
        timeExpPrompt = readAppProperty("Glu-Demo-Time-Exp-Prompt", readResourceString(570361538));
        baseUrl = readAppProperty("Glu-Demo-Upgrade-Prompt", readResourceString(570361583));
        readAppProperty("Glu-Demo-Unavailable-Txt", readResourceString(570361556));
    }
    
    // Returns the state to switch to, or 0 to stay in the current one
    private static int updateDemoState(int dt)
    {
        // The result is the state to switch to, or 0 to stay. Both key flags accept either of two
        // key bits. In states 300 and above, the time and game limits are checked and both lead to
        // state 29. Below that, states 27 to 29 form the demo prompt screens.
        int next = 0;
        boolean cancelKey = isKeyHeld(0x800000) || isKeyHeld(0x200000);
        boolean confirmKey = isKeyHeld(0x10) || isKeyHeld(0x400000);

        if (currentState >= 300 && (timeLimit > 0 || gameLimit > 0))
        {
            // Handle demo timer expiration
            if (timeLimit > 0)
            {
                timePlayed += dt;
                // timePlayed counts up across calls. With timeLimit 60000 and dt 50, it passes the
                // limit on call 1201. The hitCount check keeps the expiry from firing while
                // hitCount is non-zero.
                if (hitCount == 0 && timePlayed > timeLimit)
                {
                    nextUrl = timeExpPrompt;

                    next = 29;
                }
            }

            // Handle game count limit
            if (gameLimit > 0)
            {
                // gameOver is cleared once it has been seen, so one finished game leads to exactly
                // one switch to state 29.
                if (gameOver)
                {
                    nextUrl = timeExpPrompt;

                    next = 29;

                    gameOver = false;
                }
            }
        }
        else
        {
            switch (currentState)
            {
                case 27:
                    if (confirmKey)
                    {
                        menuScroll = 0;
                        menuSelection = 0;
                        stopAll();

                        // playCounted makes sure a play is charged only once. The new count is
                        // saved to slot 2 as a single byte, so a count above 127 would come back
                        // negative as a signed byte.
                        if (!playCounted && playsRemaining > 0)
                        {
                            playsRemaining--;
                            writeSaveSlot(2, new byte[]
                                          {
                                              (byte) playsRemaining
                                          });
                            playCounted = true;
                        }

                        next = 201;
                    }
                    // Cancel is tested after confirm, so if both are held in the same call, next
                    // ends as 17.
                    if (cancelKey)
                    {
                        next = 17;
                    }
                    break;
                case 28:
                    if (confirmKey)
                    {
                        if (upgradeEnabled)
                        {
                            savedUrl = demoUrl;
                        }

                        next = 32;
                    }
                    if (cancelKey)
                    {
                        // With a confirm still pending, cancel returns 34 at once, skipping the
                        // default of 17.
                        if (confirmPending)
                        {
                            return 34;
                        }
                        next = 17;
                    }
                    break;
                case 29:
                    if (confirmKey)
                    {
                        next = 28;
                    }
                    break;
            }
        }

        return next;
    }

     /**
      * Stores the Graphics that every wrapper below draws through; until it is called, each
      * wrapper throws NullPointerException.
      */
     public static void setGraphics(Graphics g)
    {
        graphics = g;
    }

     public static int getColor()
    {
        return graphics.getColor();
    }

    

     public static void setColor(int color)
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

    
    public static void setClip(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
    }
    
    public static void fillRect(int x, int y, int width, int height)
    {
        graphics.fillRect(x, y, width, height);
    }
    
    
    /**
     * Draws count characters from offset i, anchored at the top-left corner.
     */
    public static void drawChars(char[] chars, int i, int j, int x, int y)
    {
        graphics.drawChars(chars, i, j, x, y, Graphics.LEFT | Graphics.TOP);
    }
    
    private static void drawImage(Image img, int x, int y, int anchor)
    {
        graphics.drawImage(img, x, y, anchor);
    }

    /**
     * Always copies from the source origin (0,0), so only the top-left width by height block of
     * the image is drawn.
     */
    private static void drawRegion(Image image, int width, int height, int transform, int x, int y)
    {
        graphics.drawRegion(image, 0, 0, width, height, transform, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Makes sure a prefetched Player for id sits in cacheTable. Id 0 means no sound and is
     * ignored. When FAMGUY2.soundEnabled is set, any cached player is closed and rebuilt on every
     * call. Otherwise an existing cache entry is reused untouched.
     */
    private static void preparePlayer(int id)
    {
        if (id != 0)
        {
            if (cacheTable == null)
            {
                cacheTable = new Hashtable();
            }
            Integer key = new Integer(id);
            if ((cacheTable.get(key) == null) || (FAMGUY2.soundEnabled))
            {
                if (FAMGUY2.soundEnabled)
                {
                    closePlayer(id);
                }

                Player player = createPlayer(id);

                try
                {
                    player.prefetch();
                }
                catch (Exception _ex)
                {
                }

                if (player != null)
                {
                    cacheTable.put(key, player);
                }
            }
        }
    }

    /**
     * The bits under mask 0x1F000000 of the id choose the MIME type handed to
     * Manager.createPlayer; any value not listed falls back to audio/x-wav. Every exception is
     * swallowed, so a failed creation returns null and callers must check for it.
     */
    private static Player createPlayer(int id)
    {
        Player player = null;
        String mimeType;

        int f = id & 0x1F000000;

        if (f == 0xb000000)
        {
            mimeType = "audio/midi";
        }
        else
        {
            if (f == 0xa000000)
            {
                mimeType = "audio/mpeg";
            }
            else
            {
                if (f == 0x12000000)
                {
                    mimeType = "audio/amr";
                }
                else
                {
                    if (f == 0x10000000)
                    {
                        mimeType = "audio/adpcm";
                    }
                    else
                    {
                        mimeType = "audio/x-wav";
                    }
                }
            }
        }
        try
        {
            player = Manager.createPlayer(openResourceStream(id), mimeType);
            player.realize();

            VolumeControl volume = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            if (volume != null)
            {
                // New players start at the current volume level, so a change made by adjustVolume
                // carries over to sounds created later.
                volume.setLevel(depth);
            }
        }
        catch (Exception _ex)
        {
        }
        return player;
    }

    /**
     * Does nothing while audio is inactive or the id is 0. Depending on FAMGUY2.stopAllSounds, it
     * either silences every cached sound or only earlier playback of this same id. It then uses
     * the cached player, building one if needed, and starts it once or looping forever.
     */
    private static void playSound(int id, boolean loop)
    {
        if (!audioActive || id == 0)
        {
            return;
        }

        if (!audioActive || id == 0)
        {
            return;
        }

        if (FAMGUY2.stopAllSounds)
        {
            stopAll();
        }
        else
        {
            stopPlayer(id);
        }

        Player player;

        // With soundEnabled off, the cache is read directly, so a missing entry falls through to a
        // fresh createPlayer below; that player is not cached.
        if (!FAMGUY2.soundEnabled && cacheTable != null)
        {
            player = (Player) cacheTable.get(new Integer(id));
        }
        else
        {
            preparePlayer(id);
            player = (Player) cacheTable.get(new Integer(id));
        }

        if (null == player)
        {
            player = createPlayer(id);
        }

        // Recorded before starting, so adjustVolume acts on the most recently started sound.
        bgmPlayer = player;

        try
        {
            if (loop)
            {
                player.setLoopCount(-1);
            }
            else
            {
                player.setLoopCount(1);
            }

            player.prefetch();
            player.start();
        }
        catch (Exception _ex)
        {
        }
    }

    /**
     * Moves the volume by 10 and clamps it to 0 to 100; for example 95 raised gives 105, which is
     * stored as 100. Only the current bgmPlayer is changed; other players pick up the level when
     * they are next created.
     */
    private static void adjustVolume(boolean up)
    {
        if (up)
        {
            depth += 10;
            if (depth > 100)
            {
                depth = 100;
            }
        }
        else
        {
            depth -= 10;
            if (depth < 0)
            {
                depth = 0;
            }
        }
        try
        {
            Controllable c = (Controllable) bgmPlayer;
            VolumeControl volume = null;

            if (c != null)
            {
                volume = (VolumeControl) c.getControl("VolumeControl");
                if (volume != null)
                {
                    volume.setLevel(depth);
                }
            }
        }
        catch (Exception _ex)
        {
        }
    }

    /**
     * Stops every cached player by id; stopPlayer may also remove entries as it goes.
     */
    public static void stopAll()
    {
        if (cacheTable == null)
        {
            return;
        }
        
        Enumeration it = cacheTable.keys();
        while (it.hasMoreElements())
        {
            stopPlayer(((Integer) it.nextElement()).intValue());
        }
    }

    /**
     * Acts only on a cached player that is STARTED (400) or PREFETCHED (300) in the MMAPI Player
     * state constants. With soundEnabled off, the player is deallocated and prefetched again, so
     * it stays ready for a quick restart. With it on, the player is closed and dropped from the
     * cache.
     */
    private static void stopPlayer(int id)
    {
        if (cacheTable == null)
        {
            return;
        }

        Player player;
        
        if ((player = (Player) cacheTable.get(new Integer(id))) != null)
        {
            if (player.getState() == 400 || player.getState() == 300)
            {
                try
                {
                    player.stop();
                    
                    if (!FAMGUY2.soundEnabled)
                    {
                        player.deallocate();
                        player.prefetch();
                    }
                }
                catch (Exception _ex)
                {
                }
                if (bgmPlayer == player)
                {
                    bgmPlayer = null;
                }
                if (FAMGUY2.soundEnabled)
                {
                    closePlayer(id);
                }
            }
        }
    }

    /**
     * Vibrates for dur milliseconds only when vibration is enabled; the method is synchronized on
     * the class.
     */
    private static synchronized void playSynced(int dur)
    {
        if (!vibrationEnabled)
        {
            return;
        }
        FAMGUY2.vibrate(dur);
    }

    /**
     * Removes the player from the cache before closing it, so a later preparePlayer builds a new
     * one.
     */
    private static void closePlayer(int id)
    {
        if (id == 0)
        {
            return;
        }
        if (cacheTable == null)
        {
            return;
        }
        Player player;
        
        if ((player = (Player) cacheTable.remove(new Integer(id))) != null)
        {
            player.close();
        }
    }


    /**
     * True while any banner phase is running, from sliding in through sliding out.
     */
    private static boolean isTrackActive()
    {
        return activeButton != 0;
    }

    /**
     * Arms a banner for a resource page. It restarts the border and cursor animations and loads
     * the page text into softkeyLayout, then works out the lines. type picks both the string base
     * and the sound table. A negative track means no sound. The banner ends in phase 1, sliding
     * in.
     */
    private static void initLayout(int page, int track, int type)
    {
        borderLeft.setSequence(30, 0);
        borderLeft.restart(4);
        borderBottomLeft.setSequence(30, 0);
        borderBottomLeft.restart(5);
        borderBottom.setSequence(30, 0);
        borderBottom.restart(6);
        borderBottomRight.setSequence(30, 0);
        borderBottomRight.restart(7);
        animTimer.setSequence(30, 0);
        animTimer.restart(8);

        cursor.setSequence(30, 0);
        cursor.restart(13);
        idleTimer = 0;
        buttonY = centerButtonY;
        leftKeyY = centerButtonX;
        String message;

        if (type == 0)
        {
            message = readResourceString(page + 570360091);
        }
        else
        {
            message = readResourceString(page + 570361468);
        }

        SoftkeyLayout layout = softkeyLayout;
        layout.text = message.toCharArray();
        layout.metrics = null;
        layout.selected = 0;
        layout.resetScroll();

        layout = softkeyLayout;
        if (layout.metrics == null)
        {
            layout.metrics = layout.buildMetrics(layout.text, layout.width);
        }

        // Sums the line heights in metrics row 4 to get the text's full height.
        int totalheight = 0;

        for (int linecount = 0; linecount < layout.metrics[4].length; linecount++)
        {
            totalheight += layout.metrics[4][linecount];
        }

        // Short text shrinks the box. For example, with totalheight 40 and leftKeyY 100, the shift
        // is -60, so buttonY and leftKeyY both drop by 60.
        if (totalheight < leftKeyY)
        {
            int shift = totalheight - leftKeyY;
            buttonY += shift;
            leftKeyY += shift;
        }

        if (track >= 0)
        {
            if (type == 0)
            {
                depth2 = flagTable[track];
            }
            else
            {
                depth2 = altTrackIds[track];
            }
        }
        else
        {
            depth2 = 0;
        }
        
        activeButton = 1;
    }

    /**
     * Clears the running command animation and its target sprite index, then leaves the suspended
     * state.
     */
    private static void resetPlayback()
    {
        activeIndex2 = -1;
        gameStatus = -1;
        activeCommand = null;
        setSuspended(false);
    }

    /**
     * Cancels the banner at once, skipping the slide-out phase and its sprite flag, and stops its
     * sound.
     */
    private static void stopTrack()
    {
        fadeTimer = 0;
        if (depth2 != 0)
        {
            stopPlayer(depth2);
        }
        activeButton = 0;
        resetPlayback();
    }

    /**
     * Steps the banner's phases by dt milliseconds, then steps the command animation. boundaryHit
     * is true while the banner is fully shown, in phases 2 and 3.
     */
    private static void advanceTrack(int dt)
    {
        idleTimer += dt;
        if (idleTimer > 1000)
        {
            idleTimer = 0;
        }

        if (activeButton == 2 || activeButton == 3)
        {
            boundaryHit = true;
        }
        else
        {
            boundaryHit = false;
        }

        switch (activeButton)
        {
            // Slides in over 400 ms. The sound starts only when the banner is fully in, then the
            // text reveal begins.
            case 1:
                fadeTimer += dt;
                if (fadeTimer >= 400)
                {
                    fadeTimer = 400;
                    if (depth2 != 0)
                    {
                        playSound(depth2, false);
                    }
                    activeButton = 2;
                }
                break;
            case 2:
                SoftkeyLayout layout = softkeyLayout;
                if (layout.metrics == null)
                {
                    layout.metrics = layout.buildMetrics(layout.text, layout.width);
                }
                int scroll;

                // In page mode, the advance key first reveals the rest of the current page; only a
                // second press, once the page is fully shown, moves to the next page. The page
                // index is capped at the last page.
                if (layout.scrollMode > 0)
                {
                    if (isKeyHeld(0x400010) || (analogEnabled && (keyState & 0x200000) == 0))
                    {
                        if (layout.lineIndex < layout.metrics[5][layout.selected] + layout.metrics[6][layout.selected])
                        {
                            layout.lineIndex = layout.metrics[1].length;
                        }
                        else
                        {
                            int oldSelected = layout.selected;

                            layout.selected = Math.min((layout.metrics[5].length - 1), layout.selected + 1);

                            if (layout.selected != oldSelected)
                            {
                                layout.resetScroll();
                            }
                        }
                    }
                }
                else
                {
                    // In line mode, the two keys scroll by one row. The scroll is capped so the
                    // last visibleRows rows stay filled.
                    if (isKeyHeld(0x100))
                    {
                        layout.selected = Math.max(0, layout.selected - 1);
                    }
                    else if (isKeyHeld(0x80))
                    {
                        layout.selected = Math.min((layout.metrics[4].length - layout.visibleRows), layout.selected + 1);
                    }
                    if (backKeyHeld)
                    {
                        if (SoftkeyLayout.leftX <= pointerX && pointerX < SoftkeyLayout.leftX && SoftkeyLayout.leftY <= pointerY && pointerY < SoftkeyLayout.leftY)
                        {// Up arrow
                            layout.selected = Math.max(0, layout.selected - 1);
                        }
                        else if (SoftkeyLayout.rightX <= pointerX && pointerX < SoftkeyLayout.rightX && SoftkeyLayout.rightY <= pointerY && pointerY < SoftkeyLayout.rightY)
                        {// Down arrow
                            layout.selected = Math.min((layout.metrics[4].length - layout.visibleRows), layout.selected + 1);
                        }
                    }

                }
                // Reveals one character for each stepWidth milliseconds that has built up, and
                // carries the remainder. With offset 10, dt 50 and stepWidth 30, scroll is 60, two
                // characters appear, and offset ends at 0.
                scroll = dt + layout.offset;

                while (layout.lineIndex < layout.metrics[1].length && layout.charIndex <= layout.metrics[2][layout.lineIndex] && scroll >= layout.stepWidth)
                {
                    scroll -= layout.stepWidth;
                    ++layout.charIndex;
                    if (layout.charIndex >= layout.metrics[2][layout.lineIndex])
                    {
                        layout.charIndex = 0;
                        ++layout.lineIndex;
                    }
                }
                layout.offset = scroll;
                // Once all lines are shown, the leftover time is dropped so it is not spent later.
                if (layout.lineIndex >= layout.metrics[1].length)
                {
                    layout.offset = 0;
                }

                boolean completed;
                SoftkeyLayout layout2;

                // Page mode finishes only on the last page with every line revealed; line mode
                // finishes at once, because all of its text is shown together.
                if ((layout2 = softkeyLayout).scrollMode > 0)
                {
                    if ((layout2.metrics == null) ? false
                        : (layout2.selected >= layout2.metrics[5].length - 1
                        && layout2.lineIndex >= layout2.metrics[3].length))
                    {
                        completed = true;
                    }
                    else
                    {
                        completed = false;
                    }
                }
                else
                {
                    completed = true;
                }

                if (completed)
                {
                    activeButton = 3;
                }
                break;
            case 3:
                // Waits for the advance key or a pointer release, then stops the banner sound
                // before sliding out.
                boolean advance = isKeyHeld(0x400010) || (backKeyHeld && (keyState & 0x200000) == 0);

                if (!advance)
                {
                    break;
                }
                if (depth2 != 0)
                {
                    stopPlayer(depth2);
                }
                activeButton = 4;
                break;
            // Slides out over the same 400 ms. At 0 it tags the sprite at flags2 with flag 134
            // plus the running message count, so each completed message sets the next flag number.
            case 4:
                fadeTimer -= dt;
                if (fadeTimer <= 0)
                {
                    fadeTimer = 0;
                    SpriteObject sprite;
                    if (flags2 >= 0 && (sprite = SpriteManager.sprites[flags2]) != null)
                    {
                        sprite.markFlag(134 + messageCount);
                        messageCount++;
                    }
                    activeButton = 0;
                }
                break;
        }

        // After a non-looping command animation finishes, the gameStatus sprite gets flag 139 and
        // flag 140 plus commandIndex, and commandIndex moves up.
        if (activeIndex2 != -1 && activeCommand != null)
        {
            activeCommand.advance(dt);
            if (!activeCommand.loop && activeCommand.finished && gameStatus >= 0)
            {
                SpriteObject sprite;
                if ((sprite = SpriteManager.sprites[gameStatus]) != null)
                {
                    sprite.markFlag(139);
                    sprite.markFlag(140 + commandIndex);
                    commandIndex++;
                }
            }
        }
    }

    /**
     * Places the command animation, either at screen centre or offset by the camera. While a
     * banner phase is active, it draws the box, border tiles, text and blinking cursor.
     */
    private static void renderBanner()
    {
        if (activeIndex2 != -1 && activeCommand != null)
        {
            if (centered)
            {
                activeCommand.offsetX = screenWidth / 2;
                activeCommand.offsetY = screenHeight / 2;
                activeCommand.shiftOffset(0, 0);
            }
            else
            {
                activeCommand.shiftOffset(-cameraX2, -cameraY2);
            }
        }
        if (activeButton != 0)
        {
            SoftkeyLayout layout;                       
           
            int boxX = screenWidth - panelWidth >> 1;
            int iconX = screenWidth - iconWidth >> 1;
            // The box top moves from -buttonY, above the screen, to 0 as fadeTimer rises from 0 to
            // 400; with buttonY 120 and fadeTimer 200 it sits at -60.
            int boxY = buttonY * fadeTimer / 400 - buttonY;
            int bw = panelWidth;
            int bh = buttonY;
            int clipW = screenWidth;
            int clipH = screenHeight;
            graphics.setColor(0xE67718);

            // Fills the box inside the 22-pixel border tiles on the left, right and bottom edges.
            fillRect(boxX + 22, boxY, bw - 22 - 22, bh - 22);

            // Tiles the side edges every 22 pixels down to the corners. The final tile is placed
            // flush against the corner, so any gap left by the step is covered.
            for (int y = 0; y < ((boxY + bh) - 38) - 22; y += 22)
            {
                borderLeft.paint(boxX, y);
            }

            borderLeft.paint(boxX, ((boxY + bh) - 38) - 22);
            borderBottomLeft.paint(boxX, (boxY + bh) - 38);

            // Tiles the bottom edge between the corner pieces; as with the sides, the last tile is
            // placed flush.
            int x = boxX + 40;

            while (x < (boxX + bw) - 41 - 22)
            {
                borderBottom.paint(x, (boxY + bh) - 22);
                x += 22;
            }

            borderBottom.paint((boxX + bw) - 41 - 22, (boxY + bh) - 22);
            borderBottomRight.paint(boxX + bw - 41, (boxY + bh) - 38);

            for (int y = 0; y < ((boxY + bh) - 38) - 22; y += 22)
            {
                animTimer.paint((boxX + bw) - 22, y);
            }
            animTimer.paint((boxX + bw) - 22, ((boxY + bh) - 38) - 22);

            layout = softkeyLayout;

            if (layout.metrics == null)
            {
                layout.metrics = layout.buildMetrics(layout.text, layout.width);
            }

            // The text cursor is reset to the first font and glyph, so each frame reads the layout
            // from the start.
            layout.font = layout.fonts[0];
            layout.glyphPos = 0;
            layout.spanPos = 0;
            layout.hasBreak = false;
            layout.ended = false;

            // Skip the glyphs before the current page or line
            if (layout.scrollMode > 0)
            {
                // Skips the glyphs of earlier pages (page mode) or scrolled-off rows (line mode)
                // before drawing.
                while (layout.glyphPos < layout.metrics[5][layout.selected] && layout.nextOp() != 0)
                {
                }
            }
            else
            {
                while (layout.glyphPos < layout.selected && layout.nextOp() != 0)
                {
                }
            }
            int lineStartX = iconX;
            int x_margin = 0;
            int startX = iconX;

            int startY;
            if (layout.scrollMode > 0)
            {
                startY = boxY;
            }
            else
            {
                int baseY = -layout.scrollMode;

                if (layout.visibleRows >= layout.metrics[4].length)
                {
                    startY = boxY;
                }
                else
                {
                    // When the text needs scrolling, the visible rows are centred vertically in
                    // the space given by -scrollMode, and the up and down arrow positions are
                    // stored for pointer checks.
                    startY = boxY + (baseY - layout.visibleRows * layout.fonts[0].getLineHeight() >> 1);

                    if (layout.selected > 0)
                    {
                        ((Metrics) null).paint(iconX + (layout.width >> 1), boxY);
                        SoftkeyLayout.leftX = iconX + (layout.width >> 1);
                        SoftkeyLayout.leftY = boxY;
                    }

                    if (layout.selected < layout.metrics[4].length - layout.visibleRows)
                    {
                        ((Metrics) null).paint(iconX + (layout.width >> 1), boxY + baseY);
                        SoftkeyLayout.rightX = iconX + (layout.width >> 1);
                        SoftkeyLayout.rightY = boxY + baseY;
                    }
                }
            }
            int opcode;
           
            while ((opcode = layout.nextOp()) != 0)
            {
                switch (opcode)
                {
                    // Opcode 2 draws a text run at the pen position and moves the pen right by its
                    // advance.
                    case 2:
                        layout.font.draw(layout.text, layout.srcX, layout.srcY, startX, startY, 0, 0, clipW, clipH, Graphics.TOP | Graphics.LEFT);
                        startX += layout.lineAdvance;
                        break;

                    // Opcode 5 is a line break. x_margin counts down the height still covered by
                    // an indent, and when it runs out, lines start back at iconX.
                    case 5:
                        if (x_margin > 0)
                        {
                            x_margin -= layout.lineShift;
                        }
                        if (x_margin <= 0)
                        {
                            lineStartX = iconX;
                        }
                        startX = lineStartX;
                        startY += layout.lineShift;
                        break;

                    case 6:
                        ((Display2) null).draw(iconX, startY);
                        startX = lineStartX = layout.lineAdvance;
                        x_margin = layout.lineShift;
                        break;

                    case 7:
                        ((Display2) null).draw(iconX + (layout.width - layout.lineAdvance) / 2, startY);
                        lineStartX = iconX;
                        startX = iconX;
                        break;

                    case 8:
                        ((Display2) null).draw(iconX + layout.width - layout.lineAdvance, startY);
                        break;

                    case 9:
                        ((Display2) null).draw(startX, startY);
                        startX += layout.lineAdvance;
                        break;

                    default:
                        break;
                }
            }

            // The cursor shows only when the banner is fully in, and blinks on for the first 750
            // ms of each 1000 ms cycle of idleTimer.
            if (400 == fadeTimer && idleTimer < 750)
            {
                cursor.paint(iconX + iconWidth, boxY + leftKeyY);
            }
        }
    }

     /**
      * Camera mode; mode 1 makes setScroll snap the last target as well as the goal.
      */
     public static final void setMode(int m)
    {
        mode = m;
    }

    // index, x coordinate, y coordinate
    private static void setSlot(int index, int x, int y)
    {
        // Indexes at or beyond capacity are silently ignored; a negative index throws
        // ArrayIndexOutOfBoundsException.
        if (index < capacity)
        {
            layerPixelX[index] = x;
            hitBoxes[index] = y;
        }
    }

    /**
     * Allocates six parallel int arrays of length size, one slot per entry, and resets every
     * camera value to 0 with speed 64. focusIndex starts at the last slot, which is -1 when size
     * is 0.
     */
    private static void initBuffers(int size)
    {
        capacity = size;
        focusIndex = size - 1;
        layerPixelX = new int[capacity];
        hitBoxes = new int[capacity];
        cachedHud = new int[capacity];
        ids = new int[capacity];
        layerTileX = new int[capacity];
        flags = new int[capacity];
        System.gc();
        cameraX2 = 0;
        cameraY2 = 0;
        shakeX = 0;
        shakeY = 0;
        lastTargetX = 0;
        lastTargetY = 0;
        goalX = 0;
        goalY = 0;
        bounce = 0;
        offsetGoalX = 0;
        speed = 64;
    }

   
    /**
     * Turns a world point into the top-left goal that centres it on screen: with screenWidth 240
     * and x 500, goalX is 380. In mode 1, the last target is moved there too.
     */
    public static void setScroll(int x, int y)
    {
        goalX = x - (screenWidth >> 1);
        goalY = y - (screenHeight >> 1);

        if (mode == 1)
        {
            lastTargetX = goalX;
            lastTargetY = goalY;
        }
    }

   
    /**
     * Stores the value as offsetGoalX and nothing else.
     */
    public static void setRate(int n)
    {
        offsetGoalX = n;
    }
}
