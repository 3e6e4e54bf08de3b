/*
 * A MIDP game's static engine core: it reads application properties into configuration fields,
 * creates the canvas, runs numbered startup and shutdown tasks, and drives the frame loop that
 * updates and repaints the game. Almost all state is static and shared between the loop thread and
 * task threads; busyCount, workerThreads and tickCounter link a running task to the loop's sleep
 * choice. loadConfig(false) must run before createCanvas, because setScreenSize only makes a back
 * buffer if the double-buffer flag is already set. Settings persist in save records 0 and 1, and a
 * small bit-set block format tracks flags with a running count.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameEngine {
   private Image image;
   private Image[] images;
   public int[] values;
   private int position;
   /**
    * Opaque packed state words; only the fourth starts out nonzero.
    */
   private static int[] stateWords = new int[]{0, 0, 0, 184549634, 0, 0, 0, 0};
   public static final byte[] GAME_OVER_SOUND_ID = new byte[]{6, 17, 50, 57, 66, 68, 74, 76, 81};
   public static short[][] tileMap;
   public static int activeIndex;
   /**
    * Static defaults; canvas and midlet references are filled in later, so these fields only hold
    * meaning after loadConfig and createCanvas have run.
    */
   private static boolean active = true;
   private static int mode;
   private static int mask1 = 1;
   private static int mask4 = 4;
   private static int mask8 = 8;
   private static int mask16 = 16;
   public static int selectedValue;
   private static short[] shortTable;
   private static int gameSpeed;
   private static Drawable mainDrawable;
   private static boolean[] featureFlags = new boolean[3];
   private static GameCanvas canvas;
   public static FAMGUY2 gameMidlet;
   private static int minimumDelay = 0;
   private static int yieldDelay = 0;
   private static int maximumDelay = 0;
   public static Thread[] workerThreads = new Thread[7];
   public static int tickCounter;
   public static Object[] platformArgs;
   private static boolean needsRedraw = true;
   private static boolean suspended = true;
   private static boolean paused = false;
   public static int screenHeight;
   public static int screenWidth;
   public static int viewX;
   public static int viewY;
   private static boolean inDemoMode;
   /**
    * Five default control labels in up, left, right, OK, down order; a non-empty control-table
    * property overwrites them by position.
    */
   private static String[] keyControlTable = new String[]{"Up/2", "Left/4", "Right/6", "OK/5", "Down/8"};
   /**
    * URL to open when the game reaches the shutdown state; when it is null the loop simply
    * destroys the MIDlet.
    */
   private static String pendingCommand = null;
   /**
    * Frame clock: startTime moves forward by each frame's elapsed time, and frameDelay keeps the
    * last accepted frame length.
    */
   private static long startTime;
   private static long frameDelay;
   private static long lastTickTime;
   /**
    * Number of runTask calls still executing; the loop uses it to choose a short or long sleep.
    */
   private static int busyCount = 0;
   /**
    * gameThread is the thread meant to own the loop, and gameThread2 the thread actually inside
    * it; the loop exits once they differ.
    */
   public static Thread gameThread;
   private static Thread gameThread2;
   private static String bundleName;
   private static String langCode;
   private static int cacheHits = 0;
   private static boolean forceTryCatch;
   private static int cacheMisses = 0;
   private static int cacheLimit = 0;
   private static boolean cheatsEnabled;
   private static boolean configured = true;
   public static boolean ignoreNotify = false;
   public static int canvasVariance;
   private static String playerName;
   private static int timeOffset;
   private static int limit;
   private static boolean isGameOver = false;
   private static boolean dirty;
   private static Graphics graphics;
   private static Image backBuffer;
   private static Graphics backBufferGraphics;
   private static boolean initialized;
   private static boolean isMuted;
   private static Player musicPlayer;
   /**
    * Sound volume percentage, kept in 10..100 by loadConfig.
    */
   private static int eventCounter;
   private static ScrollList layoutCache;
   private static int bonusValue;
   private static int loaded;
   private static int sceneState;
   private static int panelWidth;
   private static int panelHeight;
   private static int listWidth;
   private static int listHeight;
   private static int initialPanelHeight;
   private static int initialListHeight;
   private static Drawable menuDrawable;
   private static Drawable itemDrawable;
   private static Drawable highlightDrawable;
   private static Drawable iconDrawable;
   private static Drawable labelDrawable;
   private static Drawable frameDrawable;
   public static int menuCursor;
   private static int pendingSaveSlot;
   public static int selectedItem;
   private static int scrollOffset;
   private static int activeFlags;
   /**
    * Input flags pile up in pendingFlags between frames and move into activeFlags once per update.
    */
   private static int pendingFlags;
   private static int leftKeyCode;
   private static int rightKeyCode;
   private static int backKeyCode;
   private static boolean softkeysReversed;
   private static boolean releaseAllKeys;
   private static int leftKeyOffset;
   private static int rightKeyOffset;
   private static Command plusCommand;
   private static Command minusCommand;
   private static char[] okChars;
   private static GameEngine[] softkeyElements;
   private static int leftSoftkeyId;
   private static int cancelPriority;
   private static int[] keyTranslateTable;
   private static boolean sideSoftkeysMode;
   private static int activeItem;
   private static Entity[] entities;
   private static int lastSelection;
   private static int[] preloadTextIds;
   private static int actionMode;
   private static boolean gameStateReady;
   private static String[] menuItems;
   private static boolean isMenuDone;
   private static int currentLevel;
   private static boolean hasSymbols;
   private static Drawable titleMenu;
   private static Drawable optionsMenu;
   private static Drawable extrasMenu;
   public static int screenState;
   private static TextFont gameLayer;
   private static GameEngine logoScreen;
   private static GameEngine[] loadedElements;
   private static int charCount;
   /**
    * Text strings keyed by the low 15 bits of their text id.
    */
   private static Hashtable textCache = new Hashtable();

   /**
    * Returns the World slot of the first eligible sprite whose top edge sits near the probe box's
    * bottom edge, or -1. Candidates must be non-null, have sectionIds with a first entry of at
    * least 2, and have bit 0x10000 set in paused. Positions are shifted right by 8 to get whole
    * pixels. A match needs the box's span [x, x+width] to overlap [left, left+sectionIds[8]], and
    * bottom to lie within 3 px of top: with top 100, bottoms 97 to 103 match. When the probing
    * sprite has sectionIds[0] of at least 4 and sectionIds[57] equal to 0, the matched sprite is
    * also switched to state 79.
    */
   public static short findHitIndex(Sprite sprite, int x, int y, int width, int height) {
      int right = x + width;
      int bottom = y + height;

      for(int index = 0; index < World.count; ++index) {
         Sprite other;
         if ((other = World.images[World.values[index]]) != null && other.sectionIds != null && other.sectionIds[0] >= 2 && (other.paused & 0x10000) != 0) {
            int otherX = other.getX() >> 8;
            int otherY = other.getY() >> 8;
            int left = otherX + other.sectionIds[6];
            int top = otherY + other.sectionIds[7];
            if (x <= left + other.sectionIds[8] && right >= left && bottom >= top - 3 && bottom <= top + 3) {
               if (sprite.sectionIds[0] >= 4) {
                  switch(sprite.sectionIds[57]) {
                     case 0:
                        other.setState(79);
                  }
               }

               return World.values[index];
            }
         }
      }

      return -1;
   }

   /**
    * Multiplies by 3 by way of 48/16; with value 5 the result is 240/16 = 15.
    */
   public static int scaleUnits(int value) {
      return value * 48 / 16;
   }

   // block layout: bytes 0-1 hold the capacity in bits, bytes 2-3 the number of set bits, then the bits
   public static byte[] createDefaultBlock() {
      // A 518-bit capacity needs (518+7)/8 = 65 bytes of bits plus the 4-byte header, which gives
      // 69 bytes with a set-bit count of zero.
      byte[] block = new byte[69];
      writeShort(block, 0, (short)518);
      return block;
   }

   /**
    * Reads a block written as a 16-bit capacity, a 16-bit count and the bit bytes. The array size
    * rounds the capacity up to whole bytes, so 10 bits give 4+2 = 6 bytes. The capacity is stored
    * at offset 0, and readFully then fills everything from offset 2, meaning the count plus the
    * bit bytes, which ends exactly at the array end.
    */
   public static byte[] readBlock(DataInputStream stream) throws IOException {
      int bitCount = stream.readUnsignedShort();
      byte[] block = new byte[4 + (bitCount + 7) / 8];
      writeShort(block, 0, (short)bitCount);
      stream.readFully(block, 2, 2 + (bitCount + 7) / 8);
      return block;
   }

   /**
    * Sets one bit and bumps the stored count only if the bit was clear, so setting a bit twice
    * counts it once. Bit 10 lands in byte 4+1 = 5 under mask 1<<2 = 4. The bit must lie within the
    * block's bytes or the array access throws.
    */
   public static void setBit(byte[] block, int bit) {
      int offset = 4 + bit / 8;
      byte current = block[offset];
      byte added;
      if (testBit(block, bit)) {
         added = 0;
      } else {
         block[offset] = (byte)(current | 1 << bit % 8);
         added = 1;
      }

      writeShort(block, 2, (short)(getCount(block) + added));
   }

   public static boolean testBit(byte[] block, int bit) {
      return (block[4 + bit / 8] & 1 << bit % 8) != 0;
   }

   /**
    * Joins bytes 2 and 3, high byte first, into an unsigned count from 0 to 65535; masking with
    * 255 keeps a negative low byte from spreading sign bits.
    */
   public static int getCount(byte[] block) {
      return 65535 & (short)(block[2] << 8 & '\uff00' | block[3] & 255);
   }

   /**
    * Builds the single canvas and reads its tuning properties. canvasVariance has to be read
    * before setScreenSize, which adds it to the height.
    */
   public static GameCanvas createCanvas() {
      canvas = new GameCanvas();
      canvasVariance = Integer.parseInt(readAppProperty("Glu-Canvas-Variance", "0"));
      timeOffset = Integer.parseInt(readAppProperty("Glu-Nokia-G-Offset", "0"));
      releaseAllKeys = parseBoolean(readAppProperty("Glu-Release-All-Keys", (String)null));
      limit = Integer.parseInt(readAppProperty("Glu-Pressed-Key-Delay", "0"));
      isGameOver = parseBoolean(readAppProperty("Glu-No-Cut-SFX", "false"));
      setScreenSize(canvas.getWidth(), canvas.getHeight());
      return canvas;
   }

   /**
    * Runs one numbered task chosen by tickCounter, usually on a worker thread. busyCount is raised
    * for the task's lifetime. Exceptions are printed and swallowed, and the finally block always
    * lowers busyCount and clears the task's workerThreads slot, so tickCounter must stay within
    * 0..6. Values other than 0, 2, 3, 4 and 5 do nothing.
    */
   public static void runTask() {
      ++busyCount;

      try {
         switch(tickCounter) {
            case 0:
               // Startup loading runs in stages separated by 20 ms pauses: texts into the cache,
               // resource elements, sounds, menu labels, records, players, then menu layout.
               pause(20L);
               int[] resourceIds = loadIntArray(622527172);
               charCount = 0;

               for(int index = 0; index < 2; ++index) {
                  String text = getText(570360086 + index);
                  textCache.put(new Integer(570360086 + index & 32767), text);
               }

               for(int index = 0; index < 6; ++index) {
                  String text = getText(570360120 + index);
                  textCache.put(new Integer(570360120 + index & 32767), text);
               }

               for(int index = 0; index < preloadTextIds.length; ++index) {
                  String text = getText(preloadTextIds[index]);
                  textCache.put(new Integer(preloadTextIds[index] & 32767), text);
               }

               pause(20L);
               loadedElements = new GameEngine[resourceIds.length];

               for(int index = 0; index < resourceIds.length; ++index) {
                  // charCount counts elements loaded so far, so a failure part-way leaves the
                  // number actually built.
                  loadedElements[index] = new GameEngine(loadResource(resourceIds[index]));
                  ++charCount;
               }

               int[] soundIds = loadIntArray(622527173);

               for(int index = 0; index < soundIds.length; ++index) {
                  prepareSound(soundIds[index]);
               }

               pause(20L);
               Vector items;
               (items = new Vector(20)).removeAllElements();
               items.addElement(getText2(570360108));
               items.addElement(getText2(570360109));
               items.addElement(getText2(570360103));
               items.addElement(getText2(570360104));
               items.addElement(getText2(570360094));
               menuItems = vectorToArray(items);
               RecordManager.init();
               pause(20L);
               initPlayers();
               initMatrices();
               layoutCache = new ScrollList();
               sceneState = 0;
               // The panel spans the full width and a third of the height. On a 240x320 screen
               // this gives a 240x105 panel and a 208x90 list. The starting heights are kept for
               // later reference.
               panelWidth = 100 * screenWidth / 100;
               panelHeight = 33 * screenHeight / 100;
               listWidth = panelWidth - 32;
               listHeight = panelHeight - 15;
               initialPanelHeight = panelHeight;
               initialListHeight = listHeight;
               ScrollList list;
               int size;
               // The cached layout is discarded only when the size really changes, so an unchanged
               // width or height keeps it.
               if ((size = listWidth) != (list = layoutCache).width) {
                  list.width = size;
                  list.cachedLayout = null;
               }

               if ((size = listHeight) != (list = layoutCache).height) {
                  list.height = size;
                  list.cachedLayout = null;
               }

               layoutCache.setFont(gameLayer);
               menuDrawable = new Drawable((byte)0);
               itemDrawable = new Drawable((byte)0);
               highlightDrawable = new Drawable((byte)0);
               iconDrawable = new Drawable((byte)0);
               labelDrawable = new Drawable((byte)0);
               frameDrawable = new Drawable((byte)0);
               menuCursor = -1;
               pendingSaveSlot = -1;
               selectedItem = -1;
               scrollOffset = 0;
               loaded = 0;
               RecordManager.reserve(15, 0);
               RecordManager.reserve(15, 1);
               titleMenu = new Drawable((byte)0);
               optionsMenu = new Drawable((byte)0);
               extrasMenu = new Drawable((byte)0);
               titleMenu.setStyle(15, 0);
               optionsMenu.setStyle(15, 0);
               extrasMenu.setStyle(15, 0);
               titleMenu.setContent(18);
               optionsMenu.setContent(19);
               extrasMenu.setContent(21);
               break;
            case 2:
               ((MIDlet)gameMidlet).platformRequest((String)platformArgs[0]);
               pause(100L);
               ((MIDlet)gameMidlet).notifyDestroyed();
               break;
            case 3:
               ((MIDlet)gameMidlet).notifyDestroyed();
               break;
            case 4:
               // Returns to the menus for currentLevel: it clears the logo screen and pending
               // selections, stops any bonus sound, frees resources, and then reloads the level
               // and menus before signalling completion with isMenuDone.
               logoScreen = null;
               sceneState = 0;
               if (bonusValue != 0) {
                  stopSound(bonusValue);
               }

               loaded = 0;
               pendingSaveSlot = -1;
               menuCursor = -1;
               setActive(false);
               releaseResources();
               activeItem = 0;
               lastSelection = -1;
               loadLevel(currentLevel);
               initMenus();
               isMenuDone = true;
               break;
            case 5:
               // Action 2 sets up the data stores and action 3 frees resources; both set
               // gameStateReady so a waiting caller can continue. Any other action leaves it
               // unset.
               switch(actionMode) {
                  case 2:
                     initDataStores();
                     gameStateReady = true;
                     break;
                  case 3:
                     releaseResources();
                     gameStateReady = true;
               }
               break;
            default:
               break;
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         --busyCount;
         workerThreads[tickCounter] = null;
      }

   }

   /**
    * With demoOnly set, only the demo flag is read. Otherwise every configuration field is loaded
    * from application properties, and a malformed number in most of them throws
    * NumberFormatException out of this method.
    */
   public static void loadConfig(boolean demoOnly) {
      String value;
      if (demoOnly) {
         featureFlags[2] = parseBoolean(readAppProperty("Glu-Demo-Enabled", (String)null));
      } else {
         playerName = readAppProperty("MIDlet-Version", "1.0.0");
         selectResourceByName(readAppProperty("Glu-Locale", (String)null));
         leftKeyCode = Integer.parseInt(readAppProperty("Glu-Left-Key-Code", String.valueOf(-6)));
         rightKeyCode = Integer.parseInt(readAppProperty("Glu-Right-Key-Code", String.valueOf(-7)));
         backKeyCode = Integer.parseInt(readAppProperty("Glu-Back-Key-Code", String.valueOf(-11)));
         // Reversed softkeys swap the priorities of the + and - commands, 2 and 1 instead of 1 and
         // 2.
         if (softkeysReversed = parseBoolean(readAppProperty("Glu-Softkey-Reverse", (String)null))) {
            leftSoftkeyId = 2;
            cancelPriority = 1;
         } else {
            leftSoftkeyId = 1;
            cancelPriority = 2;
         }

         softkeyElements = new GameEngine[3];
         softkeyElements[0] = new GameEngine(loadResourceBytes(571212043));
         softkeyElements[1] = new GameEngine(loadResourceBytes(571212044));
         softkeyElements[2] = new GameEngine(loadResourceBytes(571212045));
         okChars = "OK".toCharArray();
         plusCommand = new Command("+", 1, leftSoftkeyId);
         minusCommand = new Command("-", 1, cancelPriority);
         leftKeyOffset = Integer.parseInt(readAppProperty("Glu-Left-Key-Offset", "0"));
         rightKeyOffset = Integer.parseInt(readAppProperty("Glu-Right-Key-Offset", "0"));
         // These three results are discarded, but a malformed value still throws here.
         Integer.parseInt(readAppProperty("Glu-Softkey-Width-Offset", "0"));
         Integer.parseInt(readAppProperty("Glu-Softkey-Height-Offset", "0"));
         Integer.parseInt(readAppProperty("Glu-TouchKey-Size-Offset", "0"));
         sideSoftkeysMode = parseBoolean(readAppProperty("Glu-SideSoftkeys-Mode", (String)null));
         if ((value = readAppProperty("Glu-Key-Trans", (String)null)) != null && !value.equals("")) {
            try {
               String[] parts;
               // the table is a list of key code pairs
               if (((parts = splitString(value, 32)).length & 1) == 0) {
                  int[] table = new int[parts.length];

                  for(int index = 0; index < table.length; ++index) {
                     table[index] = Integer.parseInt(parts[index]);
                  }

                  keyTranslateTable = table;
               }
            } catch (Exception e) {
               System.out.println("JADKEY__KEY_TRANSLATE_TABLE EXCEPTION");
            }
         }

         if ((value = readAppProperty("Glu-Control-Table", (String)null)) != null && !value.equals("")) {
            try {
               // Split on '~'; an exception stops copying and keeps the entries already replaced.
               String[] parts = splitString(value, 126);

               for(int index = 0; index < parts.length || index < keyControlTable.length; ++index) {
                  keyControlTable[index] = parts[index];
               }
            } catch (Exception e) {
            }
         }

         ignoreNotify = parseBoolean(readAppProperty("Glu-Ignore-Notify", (String)null));
         cacheHits = Integer.parseInt(readAppProperty("Glu-Plat-Req-Mode", "0"));
         forceTryCatch = parseBoolean(readAppProperty("Glu-Force-Try-Catch", "true"));
         // The property is added to the current volume and the result is limited: a total above
         // 100 becomes 100, and zero or less becomes 10, so the default "0" yields 10 from a zero
         // start.
         if ((eventCounter += Integer.parseInt(readAppProperty("Glu-Sound-Volume", "0"))) > 100) {
            eventCounter = 100;
         }

         if (eventCounter <= 0) {
            eventCounter = 10;
         }

         cacheMisses = Integer.parseInt(readAppProperty("Glu-menu-logo-x-off", "0"));
         cacheLimit = Integer.parseInt(readAppProperty("Glu-menu-logo-y-off", "0"));
         // Type "2" is treated the same as type "1".
         if ((bundleName = readAppProperty("Glu-Wap-Type", "0")).equals("2")) {
            bundleName = "1";
         }

         featureFlags[0] = parseBoolean(readAppProperty("Glu-Upsell-Enabled", (String)null));
         if (featureFlags[0]) {
            langCode = readAppProperty("Glu-Upsell-URL", (String)null);
         }

         configured = true;
         inDemoMode = parseBoolean(readAppProperty("Glu-Use-Double-Buffer", (String)null));
         cheatsEnabled = parseBoolean(readAppProperty("Glu-Cheats-Enable", (String)null));
         hasSymbols = parseBoolean(readAppProperty("Glu-Test-Localisation", (String)null));
         // Loop timing: minimumDelay is the frame length that triggers pauseApp, yieldDelay is the
         // idle sleep (20 ms by default) and maximumDelay is the sleep while tasks run (500 ms by
         // default).
         minimumDelay = Integer.parseInt(readAppProperty("Glu-Idle-Threshold", "0"));
         yieldDelay = Integer.parseInt(readAppProperty("Glu-Minimum-Delay", "20"));
         maximumDelay = Integer.parseInt(readAppProperty("Glu-Yield-Delay", "500"));
      }

   }

   /**
    * Loads the mute flag from record 0. A read failure deletes the record, and any other exception
    * is ignored; in either case the flag falls back to false and the state is reset.
    */
   private static void loadBooleanState() {
      boolean loadedOk = false;

      try {
         if (hasSave(0)) {
            ByteArrayInputStream byteStream = null;
            DataInputStream dataStream = null;

            try {
               byte[] data = loadSave(0);
               byteStream = new ByteArrayInputStream(data);
               dataStream = new DataInputStream(byteStream);
               isMuted = dataStream.readBoolean();
               loadedOk = true;
            } catch (IOException e) {
               deleteSave(0);
               e.printStackTrace();
            } finally {
               try {
                  if (byteStream != null) {
                     byteStream.close();
                  }

                  if (dataStream != null) {
                     dataStream.close();
                  }
               } catch (IOException e) {
                  e.printStackTrace();
               }

            }
         }
      } catch (Exception e) {
      }

      if (!loadedOk) {
         isMuted = false;
         resetState();
      }
   }

   /**
    * Loads game state from record 1. On an IOException the record is deleted and the state reset,
    * but other exceptions propagate to the caller.
    */
   private static void loadState() {
      boolean loadedOk = false;
      if (hasSave(1)) {
         ByteArrayInputStream byteStream = null;
         DataInputStream dataStream = null;

         try {
            byte[] data = loadSave(1);
            byteStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream(byteStream);
            readState(dataStream);
            loadedOk = true;
         } catch (IOException e) {
            deleteSave(1);
            e.printStackTrace();
         } finally {
            try {
               if (byteStream != null) {
                  byteStream.close();
               }

               if (dataStream != null) {
                  dataStream.close();
               }
            } catch (IOException e) {
               e.printStackTrace();
            }

         }
      }

      if (!loadedOk) {
         resetState();
      }
   }

   private static void saveState() {
      ByteArrayOutputStream byteStream = null;
      DataOutputStream dataStream = null;

      try {
         byteStream = new ByteArrayOutputStream(512);
         dataStream = new DataOutputStream(byteStream);
         writeState(dataStream);
         // pad the record to a fixed size of 512 bytes
         int padding = 512 - byteStream.size();

         for(int index = 0; index < padding; ++index) {
            byteStream.write(0);
         }

         // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the full
         // data.
         byteStream.close();
         writeSave(1, byteStream.toByteArray());
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         try {
            if (byteStream != null) {
               byteStream.close();
            }

            if (dataStream != null) {
               dataStream.close();
            }
         } catch (IOException e) {
            e.printStackTrace();
         }

      }

   }

   /**
    * Stores the screen size with the configured height variance added. The centre goes into viewY
    * (half the width) and viewX (half the height), so 240x320 gives viewY 120 and viewX 160. With
    * double buffering on, the back buffer is recreated only when missing or when the screen grows,
    * so shrinking keeps the larger buffer.
    */
   public static void setScreenSize(int width, int height) {
      clearFlags2();
      height += canvasVariance;
      if (inDemoMode && (backBuffer == null || height > screenHeight || width > screenWidth)) {
         backBuffer = null;
         backBuffer = Image.createImage(width, height);
         backBufferGraphics = backBuffer.getGraphics();
      }

      screenWidth = width;
      viewY = width >>> 1;
      screenHeight = height;
      viewX = height >>> 1;
   }

   /**
    * Main frame loop. Only one thread can be inside it: a newcomer polls every 50 ms while another
    * loop runs, and returns if it is no longer the designated gameThread. The loop repeats until
    * gameThread stops matching the thread that entered, and then frees the slot.
    */
   public static void runLoop() {
      Thread current = Thread.currentThread();
      synchronized(canvas) {
         while(gameThread2 != null) {
            if (gameThread != current) {
               return;
            }

            pause(50L);
         }

         gameThread2 = current;
      }

      do {
         paused = false;

         long elapsed;
         // busy-wait until at least 10 ms have passed since the last frame
         while((elapsed = System.currentTimeMillis() - startTime) < 10L) {
         }

         startTime += elapsed;
         // A frame longer than the configured idle threshold pauses the app; zero turns this off.
         if (minimumDelay > 0 && elapsed > (long)minimumDelay) {
            pauseApp(false);
         }

         // Stalls over a second reuse the previous frame length, so a 3000 ms gap after a 40 ms
         // frame updates by 40 ms and the game does not jump forward.
         if (elapsed > 1000L) {
            elapsed = frameDelay;
         }

         frameDelay = elapsed;
         // While suspended there is no update and no repaint, only a 50 ms sleep.
         if (suspended) {
            pause(50L);
         } else {
            // Updates hold the midlet's lock, and pending input flags are consumed once and
            // cleared so each press reaches exactly one update.
            synchronized(gameMidlet) {
               activeFlags = pendingFlags;
               pendingFlags = 0;
               updateGame((int)elapsed);
            }

            // state 34 shuts the game down, optionally opening a pending URL first
            if (screenState == 34) {
               gameThread = null;
               stopAllSounds();
               if (pendingCommand != null) {
                  MIDlet midlet = gameMidlet;
                  String url = pendingCommand;

                  try {
                     // The platform-request mode picks how the URL is opened and whether the
                     // MIDlet is ended: 1 hands the URL to task 2, 2 opens it and ends the MIDlet
                     // after 100 ms, 3 starts task 3 and then opens it, 4 ends only if the request
                     // reports it must exit first, and any other value opens it and then ends the
                     // MIDlet.
                     if (cacheHits == 1) {
                        FAMGUY2.startTask(2, new Object[]{url});
                     } else if (cacheHits == 2) {
                        midlet.platformRequest(url);
                        pause(100L);
                        midlet.notifyDestroyed();
                     } else if (cacheHits == 3) {
                        FAMGUY2.startTask(3, (Object[])null);
                        midlet.platformRequest(url);
                     } else if (cacheHits == 4) {
                        if (midlet.platformRequest(url)) {
                           midlet.notifyDestroyed();
                        }
                     } else {
                        if (forceTryCatch) {
                           try {
                              midlet.platformRequest(url);
                           } catch (Exception e) {
                              e.printStackTrace();
                           }
                        } else {
                           midlet.platformRequest(url);
                        }

                        midlet.notifyDestroyed();
                     }
                  } catch (Exception e) {
                  }

                  if (FAMGUY2.platformCode.equals("dor")) {
                     ((MIDlet)gameMidlet).notifyDestroyed();
                  }
               } else {
                  ((MIDlet)gameMidlet).notifyDestroyed();
               }
            }
         }

         if (!suspended) {
            needsRedraw = true;
            // With double buffering, the frame is drawn into the back buffer before the canvas
            // repaint is requested; serviceRepaints then waits for that paint to finish.
            if (inDemoMode && backBufferGraphics != null) {
               graphics = backBufferGraphics;
               render();
            }

            ((Canvas)canvas).repaint();
            ((Canvas)canvas).serviceRepaints();
         }

         // While a task is running the loop sleeps the long delay. Otherwise the delay is the
         // larger of yieldDelay and the negated elapsed time, which is 20 ms with defaults.
         long delay = (long)maximumDelay;
         if (busyCount == 0) {
            delay = Math.max(0L - elapsed, (long)yieldDelay);
         }

         lastTickTime += elapsed;
         if (delay > 0L) {
            pause(delay);
         }
      } while(gameThread == gameThread2);

      gameThread2 = null;
   }
}
