import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameEngine
{
  private Image image;
  private int mode;
  private static int[] configTable = { 0, 0, 0, 184549634, 0, 0, 0, 0 };
  public static short[][] tileMap;
  public static short[][] collisionTable;
  public static int activeIndex;
  private static boolean firstRun = true;
  // directional keys currently held down
  private static int heldKeys;
  // directional keys currently in effect
  private static int activeKeys;
  private static int auxValue;
  private static int auxValue2;
  private static int flagOne = 1;
  private static int flagTwo = 2;
  private static int flagFour = 4;
  private static int flagEight = 8;
  private static int flagSixteen = 16;
  public static int cursorX;
  public static int cursorY;
  private static int pendingValue;
  private static GameCanvas canvas;
  /** screen height */
  public static int screenHeight;
  /** screen width */
  public static int screenWidth;
  public static int viewX;
  public static int viewY;
  private static String[] keyLabels = { "Up/2", "Left/4", "Right/6", "OK/5", "Down/8" };
  private static String commandNext = null;
  private static long timeMark;
  private static long timeMark2;
  public static Thread gameThread;
  private static boolean paused;
  private static boolean canUseSpecial;
  public static int canvasVariance;
  private static boolean keysEnabled = true;
  private static int moveElapsed = 0;
  private static int moveThreshold;
  private static boolean initialized = false;
  private static String enter;
  private static String enter2;
  private static String leave;
  private static String leave2;
  private static boolean stateFlag;
  private static boolean stateFlag2;
  private static Graphics currentGraphics;
  private static boolean redrawFlag;
  private static boolean redrawFlag2;
  private static Drawable titleDrawable;
  private static Drawable menuDrawable;
  private static Drawable hudDrawable;
  private static Drawable overlayDrawable;
  // timer still running
  private static boolean[] loadedFlags;
  // timers, time remaining
  private static int[] timerValues;
  // reload value of looping timers
  private static int[] pauseDurations;
  private static int[] clipStack;
  /** current index on clipping stack - each clip takes four elements */
  private static int clipDepth;

  // game input
  private static int frameKeys;
  private static int downKeys;
  private static int pendingKeys;

  // softkey and back key codes
  private static int leftSoftKey;
  private static int rightSoftKey;
  private static int backKey;
  /** whether the softkeys are swapped */
  private static boolean leftSoftKeyFirst;
  private static boolean autoReset;
  private static Command okCommand;
  private static Command cancelCommand;
  private static char[] charBuffer;
  private static char[] secondaryCharset;
  private static char[] alternateCharset;
  private static char[] extendedCharset;
  private static char[] fallbackCharset;
  private static GameEngine[] childEngines;
  private static int leftSoftIndex;
  private static int rightSoftIndex;
  private static int okPriority;
  private static int cancelPriority;
  private static boolean hasRemap;
  private static int[] keyRemap;
  private static final char[] emptyCharset = new char[0];
  private static int fontHeight;
  private static int level;
  private static int[] savedRefs;
  private static int savedRefCount;
  private static boolean loaded2;
  public static GameEngine[] engines;
  private static int tileWidth;
  private static int tileHeight;
  private static int boundsW;
  private static int boundsH;
  private static int layerCount;
  private static byte[] scratchBytes;
  private static Entity[] entities;
  private static int currentEntityIndex;
  private static boolean isEnding;
  private static int[] spriteIds;
  private static int[] enemyCounts;
  private static Actor currentMap;
  private static Sprite2 itemRecord;
  private static Actor cameraTarget;
  private static Sprite2 bossSprite;
  private static Sprite2 enemySprite;
  private static Sprite2 hintSprite;
  private static Sprite2 mapRecord;
  private static Sprite2 markerSprite;
  private static Sprite2 signSprite;

  // player selection
  private static Drawable leftArrow;

  // hud
  private static Drawable enemyMarkerA;
  private static Drawable enemyMarkerB;
  private static Drawable doorIndex;
  private static Drawable chestIndex;
  private static Drawable[] labelMarkers;
  private static Drawable portalIndex;

  // enemies
  private static Drawable[] enemyAnimA;
  private static Drawable[] enemyAnimB;

  private static int currentStage;
  private static int lastStage;
  private static int selectedCount;
  private static int pendingMessageId;
  private static int maxStage;
  private static String scoreLabel;
  private static String detailLine;
  private static int gameState;
  private static int[] levelValues;
  private static int[] heightArray;
  private static int pendingOption;
  private static boolean optionReady;
  private static int currentLevel;
  private static byte maxSlot;
  private static short[] mapHeights;
  private static byte[] slotStates;
  public static int screenState;

  /**
   * pause game for specified milliseconds
   * @param p_milliseconds milliseconds to delay
   */
  public static void pause(long p_milliseconds)
  {
    try
    {
      Thread.sleep(p_milliseconds);
      return;
    }
    catch (Exception excp)
    {
      // we broke out of the sleep, exit the thread
      gameThread = null;
      return;
    }
  }

  private static String recordStoreName(int p_index)
  {
    // Each slot has its own store, for example index 3 gives "famguy2_3".
    return new StringBuffer().append(String.valueOf("famguy2")).append("_").append(String.valueOf(p_index)).toString();
  }

  private static void deleteSave(int p_index)
  {
    try
    {
      RecordStore.deleteRecordStore(recordStoreName(p_index));
    }
    catch (Exception e) { }
  }

  private static boolean hasSave(int p_index)
  {
    RecordStore rs = null;
    int numRecords = 0;
    try
    {
      rs = RecordStore.openRecordStore(recordStoreName(p_index), false);
      numRecords = rs.getNumRecords();
    }
    catch (Exception e) { }
    closeStore(rs);
    // A missing store throws before counting, so it reads as no save.
    return numRecords != 0;
  }

  private static byte[] loadSave(int p_index)
  {
    RecordStore rs = null;
    byte[] data = null;
    try
    {
      rs = RecordStore.openRecordStore(recordStoreName(p_index), false);
      // Returns null when the store or record 1 is missing.
      data = rs.getRecord(1);
    }
    catch (Exception e) { }
    closeStore(rs);
    return data;
  }

  private static boolean writeSave(int p_index, byte[] p_data)
  {
    boolean ok = false;
    RecordStore rs = null;
    String rs_name = recordStoreName(p_index);
    try
    {
      try
      {
        try
        {
          rs = RecordStore.openRecordStore(rs_name, false);
        }
        catch (Exception e)
        {
          // otherwise create a new save file
          closeStore(null);
          // Reached when the store does not exist yet. It is created empty.
          rs = RecordStore.openRecordStore(rs_name, true);
        }
        rs.setRecord(1, p_data, 0, p_data.length);
        ok = true;
      }
      catch (InvalidRecordIDException rse)
      {
        // no first record yet
        rs.addRecord(p_data, 0, p_data.length);
        ok = true;
      }
    }
    catch (Exception e) { }

    closeStore(rs);
    return ok;
  }

  private static void closeStore(RecordStore rs)
  {
    if (rs != null)
    {
      try
      {
        rs.closeRecordStore();
      }
      catch (Exception e) { }
    }
  }

  // formats string with positional arguments
  private static String formatString(String p_text, String[] p_parameters)
  {
    // Placeholders are %0s, %1s and so on. Any plain %s left afterwards becomes "s".
    for (int i = 0; i < p_parameters.length; i++)
    {
      p_text = replaceText(p_text, new StringBuffer().append("%").append(i).append("s").toString(), p_parameters[i]);
    }

    p_text = replaceText(p_text, "%s", "s");
    return p_text;
  }

  private static String replaceText(String p_text, String p_target, String p_replace)
  {
    int pos;
    if (p_replace == null)
    {
      p_replace = "";
    }

    // p_target must not be empty, and p_replace must not contain it, or this loop never ends. A
    // null replacement removes the target.
    while ((pos = p_text.indexOf(p_target)) != -1)
    {
      p_text = new StringBuffer().append(p_text.substring(0, pos)).append(p_replace)
              .append(p_text.substring(pos + p_target.length())).toString();
    }
    return p_text;
  }

  // convert vector to string array
  private static String[] vectorToArray(Vector p_v)
  {
    String[] arr = new String[p_v.size()];
    p_v.copyInto(arr);
    return arr;
  }

  /**
   * Check if a string is a true boolean string
   * @param p_value the value to check
   * @return true if the value is either true or 1
   */
  public static boolean parseBoolean(String p_value)
  {
    // "true" matches in any case, but "1" must match exactly. Null is false.
    if (p_value != null && ("true".equals(p_value.toLowerCase()) || "1".equals(p_value)))
      return true;

    return false;
  }

  // split a text on a given delimiter
  private static String[] splitString(String p_text, int p_delim)
  {
    int pos;
    Vector vec = new Vector();
    int lastPos = 0;
    while ((pos = p_text.indexOf(p_delim, lastPos)) != -1)
    {
      vec.addElement(p_text.substring(lastPos, pos));
      lastPos = pos + 1;
    }

    // The text after the last delimiter is always added. An empty text gives one empty string, and
    // "a,,b" gives "a", "", "b".
    vec.addElement(p_text.substring(lastPos));

    return vectorToArray(vec);
  }

  // start a one-shot timer
  private static void startTimer(int p_num, int p_duration)
  {
    // A zero reload makes the timer one-shot: when it runs out, tickTimer clears its flag.
    pauseDurations[p_num] = 0;
    timerValues[p_num] = p_duration;
    loadedFlags[p_num] = true;
  }

  /**
   * Tick a timer by a number of milliseconds.
   * @param p_num the timer to tick
   * @param p_elapsed milliseconds to tick
   * @return true if the timer is up
   */
  private static boolean tickTimer(int p_num, int p_elapsed)
  {
    boolean up = false;

    if (loadedFlags[p_num])
    {
      timerValues[p_num] -= p_elapsed;
      if (timerValues[p_num] <= 0)
      {
        // loop timers, keep remainder
        if (pauseDurations[p_num] > 0)
          timerValues[p_num] += pauseDurations[p_num];
        else
          loadedFlags[p_num] = false;

        up = true;
      }
    }
    return up;
  }

  // fill the screen with a certain colour
  private static void fillScreen(int p_color)
  {
    currentGraphics.setColor(p_color);
    fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
  }

  /**
   * Each save pushes four ints (x, y, w, h). Every saveClip needs a matching restoreClip, and
   * clipStack must hold four ints per nesting level.
   */
  public static void saveClip()
  {
    clipStack[clipDepth] = currentGraphics.getClipX();
    clipStack[clipDepth + 1] = currentGraphics.getClipY();
    clipStack[clipDepth + 2] = currentGraphics.getClipWidth();
    clipStack[clipDepth + 3] = currentGraphics.getClipHeight();
    clipDepth += 4;
  }

  public static void restoreClip()
  {
    clipDepth -= 4;

    setClip(clipStack[clipDepth], clipStack[clipDepth + 1], clipStack[clipDepth + 2], clipStack[clipDepth + 3]);
  }

  private static void resetClip()
  {
    setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
  }

  // flush current keyflags
  private static void clearFlags2()
  {
    frameKeys = 0;
    pendingKeys = 0;
    downKeys = 0;
  }

  /**
   * Called from canvas, handle key press
   * @param p_key the key that was pressed
   * @param p_pressed true if pressed, false if released
   * @return true if the key is handled
   */
  public static boolean handleKey(int p_key, boolean p_pressed)
  {
    if (hasRemap && keyRemap != null)
    {
      // check for remapping
      for (int j = 0; j < keyRemap.length; j += 2)
      {
        if (keyRemap[j] == p_key)
        {
          p_key = keyRemap[j + 1];
        }
      }
    }

    int flags = mapKeyCode(p_key);

    if (p_pressed)
    {
      // don't let the user hit two buttons at once
      if (moveElapsed < moveThreshold)
        return false;

      moveElapsed = 0;

      int dir = 1;
      int dir2 = -1;
      // Swapped softkeys reverse which physical key means ok and which means cancel.
      if (leftSoftKeyFirst)
      {
        dir = -1;
        dir2 = 1;
      }

      boolean commandKey = false;
      int curDir = 0;

      // Softkey codes match with either sign.
      if (p_key == leftSoftKey || p_key == -leftSoftKey)
      {
        curDir = dir;
      }
      else if (p_key == rightSoftKey || p_key == -rightSoftKey)
      {
        curDir = dir2;
      }
      else if (p_key == Integer.MIN_VALUE)
      {
        adjustVolume(true);
        commandKey = true;
      }
      else if (p_key == Integer.MIN_VALUE)
      {
        adjustVolume(false);
        commandKey = true;
      }

      if (curDir != 0)
      {
        // this had better stay in sync with the command response!
        Command cmd = okCommand;
        char[] cmds = charBuffer;

        if (curDir == -1)
        {
          cmd = cancelCommand;
          cmds = secondaryCharset;
        }

        // This is an identity test against the emptyCharset sentinel. A softkey with no command
        // from applyCharsets is consumed without effect.
        if (cmds != emptyCharset)
        {
          handleCommand(cmd);
        }
        commandKey = true;
      }

      if (commandKey)
        return true;

      // the back key acts as the right softkey
      if ((p_key == backKey) && secondaryCharset != emptyCharset)
      {
        // 10485760 is 0xA00000, the same flags handleCommand adds for cancel: 0x800000 and
        // 0x200000, both read as cancel on the world select screen.
        addFlags(10485760);
        return true;
      }

      // softkey flags are not kept as held keys
      if ((flags != 0x400000) && (flags != 0x200000))
        downKeys |= flags;

      addFlags(flags);

      if (screenState == 0x12d)
      {
        int keyCode = flags;
        Sprite sprite = World.sprites[activeIndex];

        // pressing left against right (or the reverse) stops the player
        if (((((keyCode & 0x40) != 0) && ((heldKeys & 0x20) != 0)) || (((keyCode & 0x20) != 0) && ((heldKeys & 0x40) != 0))) && (sprite != null))
        {
          clearFlags();
          sprite.setMotion(0);
          sprite.setAcceleration(World.settings[16] << 8);
        }

        if (!firstRun)
        {
          heldKeys |= keyCode;
          // Only one key of each opposing pair stays active: left/right are 0x40/0x20 and down/up
          // are 0x80/0x100. The newest press wins.
          activeKeys |= keyCode;
          if ((keyCode & 0x20) != 0)
            activeKeys &= ~0x40;
          if ((keyCode & 0x40) != 0)
            activeKeys &= ~0x20;
          if ((keyCode & 0x80) != 0)
            activeKeys &= ~0x100;
          if ((keyCode & 0x100) != 0)
            activeKeys &= ~0x80;
        }
      }
    }
    else
    {
      // unset key
      resetInput2();

      if (screenState == 0x12d)
      {
        int keyCode = flags;

        Sprite sprite = World.sprites[activeIndex];

        // pressing left against right (or the reverse) stops the player
        if (((((keyCode & 0x40) != 0) && ((heldKeys & 0x20) != 0)) || (((keyCode & 0x20) != 0) && ((heldKeys & 0x40) != 0))) && (sprite != null))
        {
          clearFlags();
          sprite.setMotion(0);
          sprite.setAcceleration(World.settings[16] << 8);
        }

        if (!firstRun)
        {
          // no longer holding the key
          heldKeys &= ~keyCode;
          activeKeys &= ~keyCode;

          // fall back to the opposite key if it is still held
          if (((keyCode & 0x20) != 0) && ((heldKeys & 0x40) != 0))
            activeKeys |= 0x40;

          if (((keyCode & 0x40) != 0) && ((heldKeys & 0x20) != 0))
            activeKeys |= 0x20;

          if (((keyCode & 0x80) != 0) && ((heldKeys & 0x100) != 0))
            activeKeys |= 0x100;

          if (((keyCode & 0x100) != 0) && ((heldKeys & 0x80) != 0))
            activeKeys |= 0x80;
        }
      }
    }

    // unknown keys are not handled
    return ((flags != 0x02000000));
  }

  // map a key to its code
  private static int mapKeyCode(int p_key)
  {
    // Digits are tested before game actions and carry extra bits. '2' = 0x40100 includes up 0x100,
    // '4' includes left 0x40, '6' includes right 0x20, '8' includes down 0x80, and '5' includes
    // the fire bits 0x1000010.
    if (('0' == p_key)) return 0x100000;
    if (('1' == p_key)) return 0x80000;
    if (('2' == p_key)) return 0x40100;
    if (('3' == p_key)) return 0x20000;
    if (('4' == p_key)) return 0x10040;
    if (('5' == p_key)) return 0x1008010;
    if (('6' == p_key)) return 0x4020;
    if (('7' == p_key)) return 0x2000;
    if (('8' == p_key)) return 0x1080;
    if (('9' == p_key)) return 0x800;
    if (('#' == p_key)) return 0x0400;
    if (('*' == p_key)) return 0x0200;

    int code = 0;

    try
    {
      // For a key code with no game action, the code stays 0 through the catch and maps to
      // unknown.
      code = ((Canvas) canvas).getGameAction(p_key);
    }
    catch (Exception e) { }

    // default code - unknown
    int ret = 0x02000000;

    switch (code)
    {
      case Canvas.UP:
        ret = 0x0100;
        break;
      case Canvas.LEFT:
        ret = 0x40;
        break;
      case Canvas.RIGHT:
        ret = 0x20;
        break;
      case Canvas.DOWN:
        ret = 0x80;
        break;
      case Canvas.FIRE:
        ret = 0x1000010;
        break;
      case Canvas.GAME_A:
        ret = 0x08;
        break;
      case Canvas.GAME_B:
        ret = 0x04;
        break;
      case Canvas.GAME_C:
        ret = 0x02;
        break;
      case Canvas.GAME_D:
        ret = 0x01;
        break;
    }

    return ret;
  }

  // check if a key is set in the current frame's flags
  private static boolean hasFlag(int p_code)
  {
    if ((frameKeys & p_code) != 0)
    {
      return true;
    }

    return false;
  }

  // add pressed keys
  private static void addFlags(int p_keys)
  {
    // Writes pendingKeys, not frameKeys, which is the field hasFlag reads.
    pendingKeys |= p_keys;
  }

  // reset held keys, and all input when auto reset is on
  private static void resetInput2()
  {
    // Held keys are always dropped on release. Pending and frame keys are cleared too only when
    // autoReset is on.
    downKeys = 0;
    if (autoReset)
    {
      downKeys = 0;
      pendingKeys = 0;
      frameKeys = 0;
    }
  }

  /**
   * Command to selected menu is handled by activating the corresponding softkey
   * @param p_cmd the command that was chosen, may be null
   */
  public static void handleCommand(Command p_cmd)
  {
    if (p_cmd == null)
      return;

    int cmdKey;
    // The ok priority is tested first, so if both priorities are equal the command acts as ok.
    // 0x1400000 is the fire bit 0x1000000 plus the confirm softkey bit 0x400000.
    if ((cmdKey = p_cmd.getPriority()) == okPriority)
    {
      // left softkey
      addFlags(0x1400000);
      return;
    }

    // check against cancel softkey
    if (cmdKey == cancelPriority)
    {
      addFlags(0xa00000);
    }
  }

  // set the softkey charsets and indexes from the hint bits
  private static void applyCharsets(int p_hints)
  {
    // Exactly one of bits 0x01 and 0x04 selects the left command. Both or neither fall to default,
    // leaving no left command.
    switch (p_hints & 0x05)
    {
    case 0x01:
      charBuffer = fallbackCharset;
      leftSoftIndex = 0;
      break;
    case 0x04:
      charBuffer = alternateCharset;
      leftSoftIndex = 0;
      break;
    default:
      charBuffer = emptyCharset;
      leftSoftIndex = -1;
      break;
    }

    // Exactly one of bits 0x02, 0x08 and 0x10 must be set. Any combination of them leaves no right
    // command.
    switch (p_hints & 0x1A)
    {
      case 0x02:
        secondaryCharset = extendedCharset;
        rightSoftIndex = 1;
        break;
      case 0x08:
        secondaryCharset = extendedCharset;
        rightSoftIndex = 1;
        break;
      case 0x10:
        secondaryCharset = extendedCharset;
        rightSoftIndex = 2;
        break;
      default:
        secondaryCharset = emptyCharset;
        rightSoftIndex = -1; // no right command
        break;
    }

    // childEngines[0] must exist before hints are applied.
    fontHeight = childEngines[0].getHeight2();
  }

  // release the level's resources
  private static void releaseResources()
  {
    loaded2 = false;

    // While ending, the retained records and the engines are kept and only the per-level state is
    // cleared.
    if (!isEnding)
    {
      for (int i = 0; i < savedRefCount; )
      {
        // Java evaluates arguments left to right, so this passes savedRefs[i] and savedRefs[i+1]
        // and then advances i by 2. savedRefCount counts ints and must be even.
        RecordManager.release(savedRefs[i++], savedRefs[i++]);
      }
    }

    savedRefs = null;
    savedRefCount = 0;
    layerCount = 0;
    scratchBytes = null;
    entities = null;

    if (!isEnding)
    {
      engines = null;
    }

    currentEntityIndex = -1;
    World.reset();
    System.gc();
  }

  // get attributes

  public static int getCellWidth()
  {
    return tileWidth;
  }

  public static int getCellHeight()
  {
    return tileHeight;
  }

  public static int getPixelWidth()
  {
    // The map size in pixels. For example, 20 cells of width 16 give 320.
    return boundsW * tileWidth;
  }

  public static int getPixelHeight()
  {
    return boundsH * tileHeight;
  }

  // true from level 18 on
  private static boolean isLateGame()
  {
    if (level >= 18)
      return true;

    return false;
  }

  /**
   * Spawn a simple enemy in the world
   * @param p_enemyNum the index in the world record of the enemy file name to use
   * @param p_index the enemy's index in the enemy record, with flags in the high bits
   * @param p_x the enemy x in pixels
   * @param p_y the enemy y in pixels
   * @return the index of the new enemy in the world record enemy list
   */
  private static int spawnSimple(int p_enemyNum, int p_index, int p_x, int p_y)
  {
    // the low 14 bits are the identifier, the high bits hold flags
    int highBits = p_index & ~0x3FFF;
    // The low 14 bits are the ID. For example, 0x8005 gives ID 5 with flag 0x8000 set, so actor
    // type 1. Without that flag the type is 2.
    int id = p_index & 0x3FFF;

    int actorType;
    if ((highBits & 0x8000) != 0)
      actorType = 1;
    else
      actorType = 2;

    return World.spawn(p_enemyNum, id, p_x, p_y, actorType, 0, 0, 0);
  }

  /**
   * Spawn an enemy and place it on its grid position
   * @param p_enemyNum the index in the world record of the enemy file name to use
   * @param p_index the enemy's index in the enemy record, with flags in the high bits
   * @param p_x the enemy x in pixels
   * @param p_y the enemy y in pixels
   * @return the index of the new enemy in the world record enemy list
   */
  private static int spawnEntity(int p_enemyNum, int p_index, int p_x, int p_y, byte p_type, short p_px, short p_py, short p_pw)
  {
    int highBits = p_index & ~0x3FFF;
    int id = p_index & 0x3FFF;

    int actorType;
    if ((highBits & 0x8000) != 0)
      actorType = 1;
    else
      actorType = 2;

    int index = World.spawn(p_enemyNum, id, p_x, p_y, actorType, 0, 0, 0);

    Sprite sprite = World.sprites[index];

    // Marks the sprite as placed on the grid; params 74 to 78 hold its placement.
    sprite.flags |= 0x4000;

    // center on grid cell
    if (p_type == 0)
    {
      // The sum is shifted as a whole, because << binds looser than +, giving 8 fractional bits.
      // With tileWidth 16 and p_px 3, this is (48 + 8) << 8 = 14336, the centre of column 3.
      sprite.setX(p_px * tileWidth + (tileWidth >> 1) << 8);
      // Y snaps down to the top of its tile row. With tileHeight 16, y 37 becomes 32 << 8.
      sprite.setY(p_y / tileHeight * tileHeight << 8);

      // Stores how many cells the spawn row lies from p_py. Type 0 keeps column p_px and the spawn
      // row; other types keep row p_py and the spawn column.
      int clipping = (p_y / tileHeight) - p_py;
      sprite.params[78] = (short) clipping;
    }
    else
    {
      sprite.setX(p_x / tileWidth * tileWidth << 8);
      sprite.setY(p_py * tileHeight + (tileHeight >> 1) << 8);

      int clipping = (p_x / tileWidth) - p_px;
      sprite.params[78] = (short) clipping;
    }

    sprite.params[74] = (short) p_type;
    sprite.params[75] = p_px;
    sprite.params[76] = p_py;
    sprite.params[77] = p_pw;

    return index;
  }

  /**
   * Get the entity that is currently being viewed
   * @return the current entity, or null if there is none
   */
  public static Terrain getCurrentEntity()
  {
    if (currentEntityIndex >= 0)
      return (Terrain) entities[currentEntityIndex];

    return null;
  }

  // create the shared drawables
  private static void initMatrices()
  {
    // player select
    leftArrow = new Drawable((byte) 0);
    leftArrow.setSource(16, 0);

    labelMarkers = new Drawable[spriteIds.length];

    for (int i = 0; i < spriteIds.length; i++)
    {
      labelMarkers[i] = new Drawable((byte) 0);
      labelMarkers[i].setSource(16, 0);
    }

    // hud
    portalIndex = new Drawable((byte) 0);
    portalIndex.setSource(16, 0);

    enemyMarkerA = new Drawable((byte) 0);
    enemyMarkerA.setSource(16, 0);
    enemyMarkerB = new Drawable((byte) 0);
    enemyMarkerB.setSource(16, 0);

    doorIndex = new Drawable((byte) 0);
    doorIndex.setSource(16, 0);
    chestIndex = new Drawable((byte) 0);
    chestIndex.setSource(16, 0);

    // enemy anims
    enemyAnimA = new Drawable[enemyCounts.length];
    enemyAnimB = new Drawable[enemyCounts.length];

    for (int i = 0; i < enemyCounts.length; i++)
    {
      enemyAnimA[i] = new Drawable((byte) 0);
      enemyAnimA[i].setSource(16, 0);

      enemyAnimB[i] = new Drawable((byte) 0);
      enemyAnimB[i].setSource(16, 1);
    }
  }

  private static void initDataStores()
  {
    // Retains the two group 16 records that the drawables from initMatrices use as sources.
    RecordManager.retain(16, 0);
    RecordManager.retain(16, 1);

    currentMap = new Actor(588186293);
    currentMap.y = viewY;
    currentMap.x = viewX;
    currentMap.looping = false;
    currentMap.setState(0);

    itemRecord = currentMap.getPart(0);

    // Opens the selector on the highest unlocked slot.
    currentStage = maxSlot;

    // create helper and enemy data

    cameraTarget = new Actor(588186307);
    cameraTarget.y = 0;
    cameraTarget.x = 0;
    cameraTarget.looping = false;

    bossSprite = cameraTarget.getPart(0);
    hintSprite = cameraTarget.getPart(2);
    markerSprite = cameraTarget.getPart(4);
    signSprite = cameraTarget.getPart(5);
    enemySprite = cameraTarget.getPart(1);
    mapRecord = cameraTarget.getPart(3);

    // init animations
    leftArrow.setAnimation(24);
    for (int i = 0; i < spriteIds.length; i++)
      labelMarkers[i].setAnimation(spriteIds[i]);

    portalIndex.setAnimation(26);

    enemyMarkerA.setAnimation(35);
    enemyMarkerB.setAnimation(36);

    doorIndex.setAnimation(33);
    chestIndex.setAnimation(34);

    for (int i = 0; i < enemyCounts.length; i++)
    {
      enemyAnimA[i].setAnimation(enemyCounts[i]);
      enemyAnimB[i].setAnimation(enemyCounts[i]);
    }

    loadState();
  }

  // release all resource groups except group 15
  private static void releaseIndexes()
  {
    for (int i = 0; i < 0x12; i++)
    {
      // Group 15 stays loaded. All 18 other groups (0 to 17) are released.
      if (i != 0xf)
      {
        for (int j = 0; j < RecordManager.counts[i]; j++)
        {
          RecordManager.release(i, j);
        }
      }
    }

    System.gc();
  }

  // map selection
  private static void setState(int p_state)
  {
    selectedCount = p_state;

    // default hints
    int hints = 0x00;
    int i;

    switch (selectedCount)
    {
      // world selection
      case 1:

        hints = 0x02;

        // The left command is offered only when the current slot is not locked (state 3). The
        // right command is always offered on this screen.
        i = currentStage;
        if (slotStates[i] != 3)
        {
          hints |= 0x01;
        }

        break;
      default:
        break;
    }

    applyCharsets(hints);
  }

  /**
   * Called from run, handle frame
   * @param p_elapsed milliseconds since the last frame
   * @return the message to act on, or 0
   */
  private static int handleFrame(int p_elapsed)
  {
    int loaded = 0;

    switch (gameState)
    {
      case 200:
        if (optionReady)
          loaded = pendingOption;
        break;

      case 201:
        currentMap.update(p_elapsed);

        // handle sub-states
        switch (selectedCount)
        {
          // wait for the intro to finish
          case 0:
            if (currentMap.finished)
            {
              currentMap.setState(1);
              setState(1);
            }

            break;
          // world select screen
          case 1:
            // Cancel comes from the back key, the cancel command or the right softkey. Confirm
            // comes from fire or the ok softkey.
            boolean cancel = hasFlag(0x800000) || hasFlag(0x200000);
            boolean confirm = hasFlag(0x10) || hasFlag(0x400000);
            if (confirm)
            {
              int i = currentStage;
              // Slots in state 3 are locked, and confirming on one is ignored.
              if (slotStates[i] != 3)
              {
                currentLevel = currentStage;
                pendingMessageId = 23;
                currentMap.setState(2);
                portalIndex.setAnimation(27);
                setState(2);
              }
            }
            else if (cancel)
            {
              pendingMessageId = 18;
              currentMap.setState(2);
              setState(2);
            }
            else if (hasFlag(0x40))
            {
              // left - scroll to world left
              if (currentStage > 0)
              {
                lastStage = currentStage - 1;
                setState(3);
                maxStage = 0;
              }
            }
            else if (hasFlag(0x20))
            {
              // right - scroll to world right
              if (currentStage < 6)
              {
                lastStage = currentStage + 1;
                setState(3);
                maxStage = 0;
              }
            }
            else if (canUseSpecial && hasFlag(0x100000))
            {
              // unlock all stages
              maxSlot = 6;
              for (int i = 0; i < 7; i++)
              {
                if (slotStates[i] == 3)
                  slotStates[i] = 2;
              }

              if (!hasLink())
                setLinks((short) 0, (short) -1);

              // store again
              saveState();
            }

            break;

          // leaving the screen
          case 2:
            if (currentMap.finished)
            {
              loaded = pendingMessageId;
            }
            break;
          // scroll to the next world
          case 3:
            // maxStage is reused here as a millisecond counter. The switch happens once 250 ms
            // have accumulated, and the counter restarts for the next scroll.
            if ((maxStage += p_elapsed) >= 250)
            {
              currentStage = lastStage;

              // set new banner text
              scoreLabel = new StringBuffer()
                      .append(String.valueOf(mapHeights[currentStage]))
                      .append("/").append(String.valueOf(levelValues[currentStage])).toString();

              detailLine = formatString(getText2(570360120),
                  new String[] { String.valueOf(heightArray[currentStage]) });

              setState(1);
              maxStage = 0;
            }

            break;
          default:
            break;
        }

        break;
      default:
        break;
    }

    return loaded;
  }
}
