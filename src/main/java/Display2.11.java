/*
 * Runs a menu and intro state machine. update2 runs each frame: it reads keys, runs the current
 * state's logic and picks a next state number, and processState then switches to that state and
 * builds its screen. State numbers fall into ranges: 300 and up are scenes, 200 to 299 are a
 * second scene path, and lower numbers are menus, the intro animation and confirmation dialogs.
 * Callers are saved as packed entries in stateStack, and pseudo-state 1 pops one to return to it.
 * Dialog state 26 takes its text from commandArgs[0] and leads to successState or failState
 * depending on the chosen label.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class Display2
{
  private Image image;
  public int[] frameIndices;
  private int mode;
  private static int[] flagTable = { 0, 0, 0, 0, 184549634, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0 };
  private static int[] keyCodes = { 587990684, 587990691 };
  public static byte[][] animFrames;
  private static int frameCounter3;
  private static int currentMask;
  private static int FLAG_1 = 1;
  private static int FLAG_2 = 2;
  private static int FLAG_4 = 4;
  private static int FLAG_8 = 8;
  private static int FLAG_16 = 16;
  public static int coinCount2;
  private static int cameraX;
  private static int cameraY;
  private static boolean[] enabledFlags = new boolean[3];
  private static MainCanvas gameCanvas;
  private static int frameDelay = 0;
  /**
   * Slot 0 is polled by state 12, which only moves on once that slot is null again.
   */
  public static Thread[] workerThreads = new Thread[7];
  private static boolean firstFrame = true;
  public static int screenHeight;
  public static int screenWidth;
  public static int centerX;
  private static String[] menuLabels = { "Up/2", "Left/4", "Right/6", "OK/5", "Down/8" };
  private static String confirmedUrl = null;
  private static long lastTime;
  private static int tickCount = 0;
  private static String currentTitle;
  private static String pageTitle;
  private static int inputMask = 0;
  private static boolean cheatsEnabled;
  public static boolean debugMode = false;
  public static boolean pauseRequested = false;
  private static String menuTitle;
  private static boolean active3 = true;
  private static int selection;
  private static int elapsed = 0;
  private static int itemWidth;
  private static int pageCount;
  private static int pageOffset;
  private static Animation titleSprite;
  private static Session session;
  private static String baseUrl;
  private static String homeUrl;
  private static int itemSpacing;
  private static int activeSlot;
  private static int viewOffset;
  private static int viewWidth;
  private static String nextUrl;
  private static String pendingMessage;
  private static boolean locked;
  private static boolean paused;
  private static boolean audioActive;
  private static boolean fxPending;
  private static Sequence musicSequence;
  private static Sequence effectSequence;
  private static Sequence menuSequence;
  public static int scoreValue;
  public static int bonusValue;
  private static int[] scoreTable;
  private static int[] bonusTable;
  private static final int[] levelOrder;
  private static int phase;
  private static int currentLevel;
  private static boolean[] timersActive;
  private static int[] positions;
  private static int hintCount;
  private static int cursorPos;
  private static char[] keyChars;
  private static char[] labelChars;
  private static char[] okLabel;
  private static int livesLeft;
  private static boolean gameOver;
  private static Animation scoreMenu;
  private static int levelChoice;
  private static int stepCount;
  private static String statusText;
  private static String detailText;
  private static int pendingState;
  private static int[] levelLengths;
  private static int[] levelTimes;
  private static int[] levelIds;
  private static int[] levelTargets;
  private static int[] levelMoves;
  private static int fallbackScene;
  private static boolean hasSave;
  private static Animation[] menuScreens;
  private static Animation animator;
  private static String[] menuOptions;
  private static String[] pauseOptions;
  private static String[] optionLines;
  private static boolean hasEnded;
  private static boolean exitRequested;
  private static int frameCounter;
  private static int currentWorld;
  private static int modeIndex;
  private static int pendingParam;
  /**
   * Key masks matched in order as a sequence while paused; frameIndex is how many have matched so
   * far.
   */
  private static final int[] frameTable;
  private static int frameIndex;
  private static String[] entryNames;
  private static String[] entryTypes;
  private static int selectedEntry;
  private static Animation[] sceneCache;
  private static short savedWorld;
  private static short pendingChoice;
  private static short[] counts;
  private static boolean gridVisible;
  private static BitmapFont gridFont;
  private static int areaWidth;
  private static int areaHeight;
  private static int areaX;
  private static int areaY;
  private static String[] currentOptions;
  private static int menuCursor;
  private static int lastCursor;
  private static String pendingParam2;
  /**
   * Dialog text: [0] holds the raw message and [1] and [2] hold the parts split at '|' by state
   * 26.
   */
  private static String[] commandArgs;
  public static int currentState;
  private static BitmapFont font;
  private static BitmapFont backLayer;
  private static BitmapFont hudLayer;
  private static BitmapFont bgLayer;
  private static BitmapFont fgLayer;
  private static boolean optionMatched;
  /**
   * Where dialog state 26 leads when the chosen label equals ownLabel; failState is used for any
   * other label, and 1 means pop back to the caller.
   */
  private static int successState;
  private static int failState;
  private static String savedUrl;
  private static boolean confirmPending;
  /**
   * Entries pack a state in the low 16 bits and a menu cursor in the high 16 bits; pointerHeld
   * counts the live entries.
   */
  private static int[] stateStack;
  private static int pointerHeld;
  private static int frameTimer;
  private static int menuX;
  private static int menuY;
  private static int centerY;
  private static int slideRange;
  /**
   * Milliseconds elapsed in intro state 9, then the index into screenChain in state 10.
   */
  private static int effectCount;
  private static int baseX;
  private static int baseY;
  private static Display2 effectRenderer;
  private static Display2 activeScreen;
  /**
   * Images shown one after another by states 10 and 14; chainIndex is the next one state 14 will
   * show.
   */
  private static Display2[] screenChain;
  private static int chainIndex;
  private static String[] urlLabels;
  private static boolean hasNotice;
  private static boolean quitPending;
  private static boolean gcPending;
  /**
   * Keyed by the low 15 bits of a string id; read by getString.
   */
  private static Hashtable stringCache;
  private static String ownLabel;
  private static String altLabel;
  private static String cachedTitle;
  private static int pointerX;
  private static int pointerY;
  private static boolean analogEnabled;
  private static boolean backKeyHeld;
  
  /**
   * Leaves currentState, resolves pseudo-states into real ones, then sets up the target state.
   * currentState is assigned only after the loop, so the exit steps at the top always see the old
   * state. The loop repeats only if nextState is still 1 at the end, for example when a popped
   * entry or the demo hook gives 1 again.
   */
  public static void processState(int nextState)
  {
    do
    {
      tickFrame();
      // Leaving the pause menu marks gcPending, so a dialog confirmed later in update2 frees
      // cached scenes and calls System.gc.
      if (currentState == 25) {
        gcPending = true;
      }
      // Stays -1 unless case 1 pops an entry; show() receives it as the cursor to restore.
      int cursor = -1;
      switch (currentState)
      {
      // Leaving options saves a fixed 512-byte record to slot 0: writeBoolean writes one byte for
      // fxPending, so 511 zero bytes follow.
      case 19: 
        try
        {
          ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
          DataOutputStream data;
          (data = new DataOutputStream(stream)).writeBoolean(fxPending);
          for (int padding = 512 - stream.size(); padding-- > 0;) {
            stream.write(0);
          }
          stream.close();
          writeSaveSlot(0, stream.toByteArray());
          stream.close();
          data.close();
        }
        catch (IOException ioException)
        {
          throw new RuntimeException(ioException.toString());
        }
        break;
      // Leaving a dialog resets routing to success 0 and fail 1, so a caller that sets only
      // successState (as state 30 does) still pops back to itself on refusal.
      case 26: 
        commandArgs[0] = null;
        successState = 0;
        failState = 1;
        break;
      default: 
        break;
      }
      int flags = 0;
      switch (nextState)
      {
      // Example: the entry 0x00020012 gives state 0x12 (18) with cursor 2. pointerHeld must be
      // above zero here.
      case 1: 
        // a stack entry holds the state in the low and the cursor in the high 16 bits
        int entry;
        nextState = (entry = stateStack[--pointerHeld]) & 0xFFFF;
        cursor = entry >>> 16;
        break;
      // Opens a yes/no dialog whose answer leads to 7 or 8; update2 stores the answer in
      // audioActive and moves both on to 9.
      case 6: 
        successState = 7;
        failState = 8;
        commandArgs[0] = getGameText(570360084);
        nextState = 26;
        break;
      // Each visit shows the next image in the chain; once all are shown the chain is dropped and
      // the machine goes to 17.
      case 14: 
        if (chainIndex < screenChain.length)
        {
          activeScreen = screenChain[chainIndex];
          chainIndex++;
          break;
        }
        screenChain = null;
        chainIndex = 0;
        activeScreen = null;
        nextState = 17;
        break;
      // Wipes save slot 1 and progress, then returns to the caller through the stack.
      case 20: 
        deleteSaveSlot(1);
        clearProgress();
        nextState = 1;
        break;
      // When currentTitle is "1", asks for confirmation first: yes leads to 32, which copies
      // savedUrl into confirmedUrl, and no pops back. Any other title shows text state 31.
      case 30: 
        if ("1".equals(currentTitle))
        {
          savedUrl = pageTitle;
          commandArgs[0] = getGameText(570361536);
          successState = 32;
          nextState = 26;
          break;
        }
        nextState = 31;
        break;
      default: 
        break;
      }
      int handled = 0;
      int demoState;
      // With enabledFlags[2] set, the demo hook may replace the target. Any non-zero result other
      // than 26 skips the setup below, while 26 still goes through the dialog setup.
      if ((enabledFlags[2]) && ((demoState = showMessageScreen(nextState)) != 0))
      {
        nextState = demoState;
        handled = demoState == 26 ? 0 : 1;
      }
      if (handled == 0) {
        if (nextState >= 300)
        {
          // Entering a scene empties the return stack, so back cannot return to menus from here.
          pointerHeld = 0;
          int scene = nextState;
          hasEnded = false;
          frameCounter = scene;
          switch (scene)
          {
          case 300: 
            currentLevel = levelIds[currentWorld];
            hasSave = false;
            break;
          case 301: 
            currentLevel = levelTargets[currentWorld];
            advanceScript();
            phase = -1;
            reset();
            resetFlags();
            activateListener("FamilyGuy2Game");
            showScreen(8);
            break;
          case 302: 
            reset();
            break;
          case 304: 
            showText(getString(570360086), font);
            showScreen(3);
            break;
          case 305: 
            exitRequested = false;
            modeIndex = 0;
            showMainMenu();
            FAMGUY2.startWorker(4, null);
            showScreen(0);
            break;
          case 306: 
          case 309: 
            advanceScript();
            reset();
            showScreen(16);
            break;
          case 307: 
          case 308: 
            exitRequested = false;
            modeIndex = 1;
            // Reads the second entry of the pair for currentLevel; for example, level 3 reads
            // levelTimes[7].
            pendingParam = levelTimes[((currentLevel << 1) + 1)];
            showMainMenu();
            FAMGUY2.startWorker(4, null);
            showScreen(0);
            break;
          case 310: 
            gameOver = true;
            pendingChoice = -1;
            showScreen(0);
            break;
          case 311: 
            gotoScene(302);
            break;
          default: 
            break;
          }
        }
        else if (nextState >= 200)
        {
          pendingState = nextState;
          reset();
          switch (pendingState)
          {
          case 200: 
            gotoScene(201);
            break;
          case 201: 
            stepCount = 0;
            scoreMenu.setSegment(0);
            setStage(0);
            // Builds status text from the progress count and level length, for example "4/10".
            statusText = (counts[levelChoice] + "/" + levelLengths[levelChoice]);
            detailText = formatMessage(getString(570360085), new String[] { String.valueOf(levelMoves[levelChoice]) });
            break;
          default: 
            break;
          }
        }
        else
        {
          switch (nextState)
          {
          case 4: 
            show(entryTypes, null, font, cursor);
            flags = 1;
            break;
          case 9: 
            reset();
            // Intro setup: two renderers derived from effectRenderer (arguments 60 and 79) plus
            // the original itself form the chain.
            int height = effectRenderer.getHeight2();
            screenChain = new Display2[3];
            screenChain[0] = new Display2(effectRenderer, 60, height);
            screenChain[1] = new Display2(effectRenderer, 79, height);
            screenChain[2] = effectRenderer;
            effectCount = 0;
            // Half of screenWidth plus the image width; for example, 240 and 100 give 170. State 9
            // slides menuX from screenWidth down to screenWidth - 170 = 70, which is baseX.
            centerY = (screenWidth + effectRenderer.getWidth2() >> 1);
            // Half the free vertical space; for example, screenHeight 320 and height 100 give 110,
            // the bounce height in state 9.
            slideRange = ((screenHeight - height) / 2);
            baseX = ((screenWidth - effectRenderer.getWidth2()) / 2);
            baseY = slideRange;
            playSound(184549632, false);
            break;
          case 10: 
            effectCount = 0;
            menuX = baseX;
            menuY = baseY;
            // Timer 1 fires every 250 ms, and state 10 shows the next chain image on each firing.
            setTimer(1, 250);
            positions[1] = 250;
            break;
          case 11: 
            activeScreen = effectRenderer;
            setTimer(1, 800);
            break;
          case 12: 
            showTitle(cachedTitle, font, false);
            // Starts worker 0; state 12 waits for workerThreads[0] to become null.
            FAMGUY2.startWorker(0, null);
            break;
          case 13: 
            effectCount = 0;
            reset();
            setTimer(1, 1000);
            stopAll();
            closePlayer(184549632);
            break;
          case 17: 
            // Without a save, the main menu opens at once instead of waiting in state 17.
            if (!hasSave) {
              gotoScene(18);
            }
            pointerHeld = 0;
            break;
          // The main menu is built from the current flags; update2 matches the chosen text against
          // the same string ids, so both lists must stay in step.
          case 18: 
            Vector entries = new Vector(20);
            if (enabledFlags[2]) {
              entries.addElement(getString(570361547));
            }
            if (canResume()) {
              entries.addElement(getString(570361531));
            }
            if (enabledFlags[2]) {
              entries.addElement(getString(570361537));
            } else {
              entries.addElement(getString(570361564));
            }
            if ((enabledFlags[0]) && (!currentTitle.equals("0"))) {
              entries.addElement(getString(570361549));
            }
            entries.addElement(getString(570361541));
            entries.addElement(getString(570361570));
            entries.addElement(getString(570361575));
            entries.addElement(getString(570361540));
            menuOptions = vectorToStrings(entries);
            animator = menuScreens[0];
            show(menuOptions, null, font, cursor);
            savedUrl = null;
            // flags is passed to showScreen; the value 2 is added below whenever the return stack
            // holds an entry.
            flags = 3;
            pointerHeld = 0;
            break;
          case 19: 
            buildOptionLines();
            show(optionLines, null, font, cursor);
            flags = 4;
            break;
          case 21: 
            // Key names are formatted into the help text in this order.
            menuLabels[0] = getString(570361554);
            menuLabels[1] = getString(570361559);
            menuLabels[2] = getString(570361530);
            menuLabels[3] = getString(570361574);
            menuLabels[4] = getString(570361551);
            showText(formatMessage(getString(570361550), menuLabels), font);
            break;
          case 22: 
            showText(formatMessage(getString(570361557), new String[] { getString(570361542), menuTitle, getString(570361567), getString(570361529), getString(570361560), cheatsEnabled ? new StringBuffer().append("$Name: FAMGUY2_20110224-1327_J $\n\n").append(getGameText(570361571)).toString() : "" }), font);
            break;
          case 23: 
            pointerHeld = 0;
            cursorPos = 0;
            break;
          case 25: 
            show(pauseOptions, null, font, cursor);
            flags = 3;
            break;
          case 26: 
            // the message text may carry a second part after '|'
            String message = commandArgs[0];
            String title = message;
            String footer = null;
            if (message != null)
            {
              int split;
              // Example: "Quit?|All progress is lost" gives the title "Quit?" and the footer after
              // the bar; without '|' the footer stays null.
              if ((split = message.indexOf('|')) != -1)
              {
                title = message.substring(0, split);
                footer = message.substring(split + 1);
              }
              commandArgs[1] = title;
              commandArgs[2] = footer;
              String label = commandArgs[1];
              String detail = commandArgs[2];
              // urlLabels holds altLabel and then ownLabel, and only ownLabel counts as yes in
              // update2.
              show(urlLabels, label, font, cursor);
              pendingParam2 = detail;
            }
            flags = 1;
            break;
          case 31: 
            // Turns every '|' into a line break and puts savedUrl in place of "%0s".
            showText(replaceAll(replaceAll(getGameText(570361569), "|", "\n"), "%0s", savedUrl), font);
            break;
          case 32: 
          case 34: 
            reset();
            pointerHeld = 0;
            break;
          case 35: 
            // Pushes the current state so back returns here; the grid is centred only when a font
            // exists.
            pushState();
            BitmapFont gridSource;
            if ((gridSource = font) != null)
            {
              areaX = (screenWidth - areaWidth >> 1);
              areaY = (screenHeight - areaHeight >> 1);
              gridFont = gridSource;
              gridVisible = true;
            }
            showScreen(2);
            break;
          default: 
            break;
          }
          if (pointerHeld > 0) {
            flags |= 2;
          }
          showScreen(flags);
          active3 = true;
        }
      }
    } while (nextState == 1);
    // Stored only once no further pop is pending.
    currentState = nextState;
  }
  
  /**
   * Per-frame update. Steps run in this order: menu transition, general update, an early return
   * while a transition is busy, timer clamp, key reading, state logic that picks next, override by
   * a pending menu result, then the switch. delta is in milliseconds.
   */
  private static void update2(int delta)
  {
    if (isMenuActive()) {
      updateMenuState(delta);
    }
    update(delta);
    if ((isMenuBusy()) && (getPendingResult() == 0)) {
      return;
    }
    elapsed += delta;
    // elapsed grows with delta but never passes itemWidth.
    if (elapsed >= itemWidth) {
      elapsed = itemWidth;
    }
    // Skip and select share key mask 16, so a single press both skips the intro and confirms a
    // menu choice.
    boolean skipPressed = (isKeyDown(16)) || (backKeyHeld);
    boolean backPressed = (isKeyDown(8388608)) || (isKeyDown(2097152));
    boolean selectPressed = (isKeyDown(16)) || (isKeyDown(4194304));
    // Set by dialogs and menu choices; audio stops on the first frame back in the main menu.
    if ((currentState == 18) && (quitPending))
    {
      stopAll();
      quitPending = false;
    }
    int next = 0;
    if ((currentState == 25) || (currentState == 35))
    {
      // Sequence matching: a correct key advances frameIndex and wraps to 0 after the last mask. A
      // wrong key restarts the match, or makes it 1 if that key is the sequence's first mask.
      if ((cheatsEnabled) && (hintCount != 0)) {
        if (isKeyDown(frameTable[frameIndex]))
        {
          if (++frameIndex >= frameTable.length) {
            frameIndex = 0;
          }
        }
        else
        {
          if (isKeyDown(frameTable[0])) {
            frameIndex = 1;
          } else {
            frameIndex = 0;
          }
        }
      }
      if (backPressed) {
        next = 301;
      }
    }
    // The menu position is reset each frame, and intro states 9 and 10 overwrite it.
    menuX = baseX;
    menuY = baseY;
    int demoState = 0;
    if (enabledFlags[2]) {
      demoState = updateDemoState(delta);
    }
    // Priority order: demo result, then scene update, then the 200 range, then menu handling.
    if (demoState != 0) {
      next = demoState;
    } else if (currentState >= 300) {
      // In scene 301 one life is removed per 50 ms; frameTimer keeps the remainder. For example,
      // delta 70 removes one life and leaves 20. At most one is removed per frame.
      if ((livesLeft > 0) && (currentState == 301) && ((frameTimer += delta) > 50))
      {
        frameTimer -= 50;
        livesLeft -= 1;
      }
      next = updateScene(delta);
    } else if (currentState >= 200) {
      next = advanceUrlScene(delta);
    } else {
      if (backPressed) {
        // With callers on the stack, back pops with 1; from the main menu it opens a quit dialog
        // and pushes 18 so that refusal returns there.
        if (pointerHeld > 0)
        {
          if (confirmPending) {
            confirmPending = false;
          }
          next = 1;
        }
        else if (currentState == 18)
        {
          commandArgs[0] = getString(570361535);
          if (enabledFlags[2])
          {
            pendingMessage = baseUrl;
            confirmPending = true;
            successState = 28;
            next = 26;
          }
          else
          {
            commandArgs[0] = getString(570361535);
            successState = 34;
            next = 26;
          }
          pushState();
        }
        else if ((enabledFlags[2]) && (backPressed) && ((currentState == 28) || (currentState == 29)))
        {
          quitPending = true;
          next = 18;
        }
      }
      if (selectPressed)
      {
        // A choice only counts when menuCursor equals lastCursor.
        int cursor = menuCursor;
        int last = lastCursor;
        // With no option list the choice is "", which matches no label.
        String choice = currentOptions != null ? currentOptions[menuCursor] : "";
        if (last == cursor) {
          switch (currentState)
          {
          case 18: 
            if (choice.equals(getString(570361531)))
            {
              currentWorld = savedWorld;
              next = 23;
            }
            else if ((choice.equals(getString(570361564))) || (choice.equals(getString(570361537))))
            {
              // Demo path: goes to 29 with nextUrl set to homeUrl when itemSpacing > 0, activeSlot
              // <= 0 and not locked, and to 27 otherwise. Without the demo flag the 201 scene path
              // starts.
              if (enabledFlags[2])
              {
                int canReturn;
                if ((itemSpacing > 0) && (activeSlot <= 0) && (!locked))
                {
                  nextUrl = homeUrl;
                  canReturn = 1;
                }
                else
                {
                  canReturn = 0;
                }
                if (canReturn != 0)
                {
                  nextUrl = homeUrl;
                  next = 29;
                }
                else
                {
                  next = 27;
                }
              }
              else
              {
                next = 201;
              }
            }
            else if (choice.equals(getString(570361541)))
            {
              next = 19;
              hasNotice = true;
            }
            else if (choice.equals(getString(570361570)))
            {
              next = 21;
            }
            else if (choice.equals(getString(570361575)))
            {
              next = 22;
            }
            else if (choice.equals(getGameText(570361549)))
            {
              next = 30;
            }
            else if ((enabledFlags[2]) && (choice.equals(getString(570361547))))
            {
              pendingMessage = baseUrl;
              next = 28;
            }
            else
            {
              commandArgs[0] = getString(570361535);
              if (enabledFlags[2])
              {
                pendingMessage = baseUrl;
                confirmPending = true;
                successState = 28;
                next = 26;
              }
              else
              {
                successState = 34;
                next = 26;
              }
            }
            break;
          case 19: 
            // Reset asks for confirmation first, and yes leads to 20, which wipes the save. The
            // music choices switch sound, then the list is rebuilt and reloaded at the same
            // cursor.
            if (choice.equals(getString(570361533)))
            {
              commandArgs[0] = getString(570361527);
              successState = 20;
              next = 26;
              break;
            }
            if (choice.startsWith(getString(570361573)))
            {
              setMusicEnabled(false);
              quitPending = true;
            }
            if (choice.startsWith(getString(570361568))) {
              setMusicEnabled(true);
            }
            buildOptionLines();
            currentOptions = optionLines;
            screenLoad(cursor, false);
            break;
          case 25: 
            if (choice.equals(getString(570361544)))
            {
              commandArgs[0] = getString(570361566);
              successState = 310;
              next = 26;
            }
            else if (choice.equals(getString(570361570)))
            {
              next = 21;
            }
            else if (choice.equals(getString(570361541)))
            {
              next = 19;
              hasNotice = false;
            }
            else if (choice.equals(getString(570361532)))
            {
              commandArgs[0] = getString(570361548);
              if (enabledFlags[2])
              {
                pendingMessage = baseUrl;
                confirmPending = false;
                successState = 28;
              }
              else
              {
                successState = 17;
              }
              next = 26;
            }
            else
            {
              // Any unmatched pause choice resumes scene 301.
              next = 301;
            }
            moveCursor(-1);
            break;
          default: 
            break;
          }
        }
        // Every real move pushes the current state so back or a refused dialog can return; 0
        // (stay) and 1 (pop) do not push.
        if ((next != 0) && (next != 1)) {
          pushState();
        }
        // Runs whether or not the cursor check above passed.
        switch (currentState)
        {
        case 4: 
          findEntryByName(entryNames[cursor]);
          next = 5;
          break;
        case 26: 
          if ((confirmPending) && (!choice.equals(ownLabel))) {
            confirmPending = false;
          }
          // Choosing ownLabel takes successState; a success that leads to 17, 18 or 28 also frees
          // cached scenes if gcPending was set when leaving pause.
          next = choice.equals(ownLabel) ? successState : failState;
          if (((optionMatched = choice.equals(ownLabel))) && ((successState == 18) || (successState == 17) || (successState == 28)))
          {
            if (gcPending)
            {
              gcPending = false;
              releaseAssets();
              sceneCache = null;
              clearScenes();
              System.gc();
            }
            quitPending = true;
          }
          break;
        default: 
          break;
        }
      }
      switch (currentState)
      {
      // Moves straight to 3 without processState, so loading starts next frame.
      case 2: 
        currentState = 3;
        font = new BitmapFont(-65536L);
        break;
      case 3: 
        loadIndex();
        loadSettings(false);
        resizeBuffer(gameCanvas.getWidth(), gameCanvas.getHeight());
        loadSaveFlag();
        loadSaveData();
        initScreens();
        font = backLayer = new BitmapFont(2452774060041044228L);
        // Goes straight to resource loading when an entry is already selected; otherwise entry
        // list 4 is shown.
        next = selectedEntry != -1 ? 5 : 4;
        break;
      case 5: 
        loadResources();
        if (enabledFlags[2])
        {
          loadDemoSettings();
          if (hasSaveSlot(2)) {
            // The first byte of slot 2 is read as a signed Java byte, so stored values above 127
            // come back negative.
            activeSlot = readSaveSlot(2)[0];
          } else {
            activeSlot = itemSpacing;
          }
        }
        next = 6;
        break;
      case 7: 
      case 8: 
        // The dialog answer from state 6 becomes audioActive.
        if ((audioActive = optionMatched) && (fxPending)) {
          fxPending = false;
        }
        next = 9;
        break;
      case 9: 
        // Each frame adds at most 200 ms, so one long stall cannot skip the slide.
        effectCount += Math.min(delta, 200);
        if (skipPressed) {
          next = 12;
        } else if (effectCount > 1500) {
          next = 10;
        } else {
          // swing runs from -250 to 249 every 500 ms, so swing² / 62500 is a fraction from 0 to 1
          // of slideRange. For example, effectCount 125 gives swing -125 and a quarter of
          // slideRange.
          int swing = effectCount % 500 - 250;
          menuY = (slideRange * (swing * swing) / 62500);
          menuX = screenWidth - centerY + centerY * (1500 - effectCount) / 1500;
          activeScreen = screenChain[0];
        }
        break;
      case 10: 
        if (skipPressed)
        {
          next = 12;
        }
        else
        {
          // Each firing of timer 1 shows the next chain image; after the last one, state 11 holds
          // it.
          if (timerElapsed(1, delta)) {
            effectCount += 1;
          }
          if (effectCount < screenChain.length) {
            activeScreen = screenChain[effectCount];
          } else {
            next = 11;
          }
        }
        break;
      case 11: 
        if ((skipPressed) || (timerElapsed(1, delta))) {
          next = 12;
        }
        break;
      case 12: 
        if (workerThreads[0] == null) {
          next = 13;
        }
        break;
      case 13: 
        if ((skipPressed) || (timerElapsed(1, delta)))
        {
          effectRenderer = null;
          next = 14;
        }
        else
        {
          effectCount += delta;
        }
        break;
      case 14: 
      case 15: 
        // The first frame arms a 3 s timer; when it runs out or skip is pressed, re-entering the
        // same state makes processState show the next chain image.
        if (!timersActive[0])
        {
          setTimer(0, 3000);
          break;
        }
        if ((timerElapsed(0, delta)) || (skipPressed)) {
          next = currentState;
        }
        break;
      case 17: 
        // Waits until a save exists, then jumps to fallbackScene.
        if (hasSave)
        {
          next = fallbackScene;
          reset();
        }
        break;
      case 23: 
        releaseAssets();
        stopAll();
        next = 300;
        break;
      case 25: 
        // Only with cheats on: a key or animation timer turns on debugMode, and a touch in the
        // top-left 20×20 corner opens grid state 35.
        if ((cheatsEnabled) && ((isKeyDown(1048576)) || (checkAnimTimer(2)))) {
          debugMode = true;
        }
        if ((cheatsEnabled) && (analogEnabled) && (isInside(pointerX, pointerY, 0, 0, 20, 20))) {
          next = 35;
        }
        break;
      case 32: 
        confirmedUrl = savedUrl;
        next = 34;
        break;
      default: 
        break;
      }
    }
    if (getPendingResult() != 0)
    {
      // A result from the menu layer replaces next, and the menus are reset.
      next = getPendingResult();
      resetMenus();
    }
    if (next != 0)
    {
      // While a menu transition runs, the switch is stored with setPendingScene instead of being
      // applied now.
      if (isMenuActive())
      {
        setPendingScene(next);
        return;
      }
      processState(next);
    }
  }
  
  /**
   * pointerHeld must be below stateStack.length. Example: state 25 with cursor 3 packs to 0x30019;
   * a negative cursor or one above 0xFFFF cannot be unpacked by the >>> 16 in the pop.
   */
  private static void pushState()
  {
    // the state in the low and the menu cursor in the high 16 bits
    stateStack[(pointerHeld++)] = (currentState | menuCursor << 16);
  }
  
  /**
   * Changes audioActive and fxPending from their values before the call, then returns after
   * starting playback, stopping all sound or playing sound 184549633, whichever branch applies.
   */
  private static void setMusicEnabled(boolean enable)
  {
    boolean wasAudio = audioActive;
    boolean wasFx = fxPending;
    audioActive = ((!enable) && (!wasAudio) || (false & enable & wasAudio));
    fxPending = ((enable) && (!wasFx) || (false & wasFx));
    if ((enable) && (!wasFx))
    {
      playSynced(800);
      return;
    }
    if (!enable)
    {
      if (wasAudio)
      {
        stopAll();
        return;
      }
      playSound(184549633, false);
    }
  }
  
  private static void loadResources()
  {
    // Builds the intro renderer and prepares both sound players, which states 9 and 13 later play
    // and close by the same ids.
    effectRenderer = new Display2(loadResourceBytes(33556176));
    preparePlayer(184549632);
    preparePlayer(184549633);
    cachedTitle = getGameText(570360078);
    ownLabel = getGameText(570360079);
    altLabel = getGameText(570360080);
    // The order matters: ownLabel, the yes answer, is the second dialog choice.
    urlLabels = new String[] { altLabel, ownLabel };
    okLabel = getGameText(570360081).toCharArray();
    keyChars = getGameText(570360082).toCharArray();
    labelChars = getGameText(570360083).toCharArray();
    // font and backLayer share one instance.
    font = backLayer = new BitmapFont(2452774060041044228L);
    bgLayer = new BitmapFont(2452774068630978822L);
    fgLayer = new BitmapFont(2452774077220913416L);
    hudLayer = new BitmapFont(2452774085810848010L);
  }
  
  /**
   * Looks in the cache under the id's low 15 bits, so ids 0x8005 and 0x0005 share key 5. On a miss
   * it returns getGameText(id) without storing the result.
   */
  private static String getString(int id)
  {
    Integer key = new Integer(id & 0x7FFF);
    Object cached;
    if ((cached = stringCache.get(key)) != null) {
      return (String)cached;
    }
    return getGameText(id);
  }
}
