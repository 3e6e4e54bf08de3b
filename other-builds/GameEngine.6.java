/*
 * Runs a tile-based scrolling level: it loads a level in stages, eases and clamps the camera,
 * computes per-layer parallax scroll offsets and paints the layers with an optional framed text
 * panel on top, plus small resource and array helpers. loadLevel steps a state machine until
 * isLateGame reports done, reading the level header and layers from a resource stream, building
 * engine instances, spawning sprites into World and finally calling updateView once. updateView
 * moves the eased camera toward targets set by centerView and setZoomTarget, then writes per-layer
 * tile offsets into the queueStamps, queueFlags, queueCosts and queueHits arrays, which
 * paintOverlay passes to each layer's paint. All state is static and shared, so loadLevel must
 * finish (setting tile sizes, bounds and those arrays) before updateView or paintOverlay can
 * produce a view.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
   private Image image;
   private Image[] images;
   public int[] values;
   private int value;
   private static int[] defaultFlags = {0, 0, 0, 184549634, 0, 0, 0, 0};
   public static final byte[] specialIds = {6, 17, 50, 57, 66, 68, 74, 76, 81};
   public static byte[] chunkData;
   public static short[][] shortTables;
   public static byte[][] byteTables;
   public static short[][] runOffsets;
   public static byte[][] runBytes;
   public static short[][] runValues;
   public static byte[] extraData;
   public static short[][] collisionTable;
   public static byte[][] extraBytes;
   public static int activeIndex;
   private static boolean firstRun = true;
   private static int tickCount;
   private static int updateCount;
   private static Drawable splashDrawable;
   public static FAMGUY2 midlet;
   public static Thread[] threads = new Thread[7];
   public static Object[] resourceCache;
   private static boolean enabled = true;
   public static int screenHeight;
   public static int screenWidth;
   public static int fullWidth;
   public static int fullHeight;
   private static long lastTime;
   private static String message;
   private static boolean soundEnabled = true;
   private static boolean vibraEnabled = true;
   private static boolean debugMode = false;
   private static String statusText;
   private static boolean menuVisible;
   private static boolean repaintNeeded;
   private static Graphics graphics;
   private static boolean paintPending;
   private static boolean quitPending;
   private static Hashtable cache;
   private static ScrollList layoutCache;
   private static int loaded;
   private static int sceneState;
   private static int screenRightX;
   private static int posX;
   private static int hudLeftX;
   private static int hudTopY;
   private static Drawable commandMenu;
   private static Drawable enemyIcon;
   private static Drawable mapTable;
   private static Drawable coinIcon;
   private static Drawable helpMenu;
   private static Drawable enemyTable;
   private static int animTimer;
   private static int frameIndex2;
   public static int cameraX;
   public static int cameraY;
   private static int queueSize;
   private static int readPos;
   private static int writePos;
   private static int lastId;
   private static int targetX;
   private static int targetY;
   private static int missCount;
   private static int sampleCount;
   private static int cacheLimit2;
   private static int paddedWidth;
   private static int paddedHeight;
   private static int cols;
   private static int rows;
   private static int queueCapacity;
   private static int maxIndex;
   private static int[] queueKeys;
   private static int[] queueValues;
   private static int[] queueStamps;
   private static int[] queueFlags;
   private static int[] queueCosts;
   private static int[] queueHits;
   private static int viewFlags;
   private static Command backCommand;
   private static int currentSlot;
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
   private static int startIndex;
   private static byte[] scratchBytes;
   private static Entity[] entities;
   private static int currentEntityIndex;
   private static int pageSlot;
   private static int levelValue;
   private static String playerName2;
   private static boolean isEnding;
   private static int[] levelValues;
   private static boolean cacheDisabled;
   private static int currentFileIndex;
   private static DataInputStream dataStream;
   private static int[] resourceIndex;
   private static int[][] flagBits;
   private static short lastPlayerX;
   private static short lastPlayerY;
   private static short linkCount;
   private static short[] linkSources;
   private static short[] linkTargets;
   private static short[] linkWeights;
   private static boolean textBoxShowTitle;
   private static TextFont currentLayer2;
   private static String loadingText;

   /**
    * Sets the camera target so that (x, y) sits at the screen centre, e.g. x=500 on a 240-wide
    * screen gives targetX=380; when frameIndex2 is 1 it also overwrites writePos/lastId so the
    * next updateView jumps straight there instead of easing.
    */
   public static void centerView(int x, int y) {
      targetX = x - (screenWidth >> 1);
      targetY = y - (screenHeight >> 1);
      if (frameIndex2 == 1) {
         writePos = targetX;
         lastId = targetY;
      }
   }

   public static void setZoomTarget(int target) {
      sampleCount = target;
   }

   /**
    * Eases the camera one frame toward its targets at step per mille of the remaining distance;
    * changed forces the clamping and parallax pass even when nothing moved.
    */
   private static void updateView(int step, boolean changed) {
      // writePos/lastId hold the position this method stored last time, so a difference means
      // centerView wrote them directly and the camera snaps to that spot.
      if (queueSize != writePos || readPos != lastId) {
         queueSize = writePos;
         readPos = lastId;
         changed = true;
      }

      if (queueSize != targetX) {
         queueSize = stepToward(step, queueSize, targetX);
         changed = true;
      }

      if (readPos != targetY) {
         readPos = stepToward(step, readPos, targetY);
         changed = true;
      }

      if (missCount != sampleCount) {
         missCount = stepToward(step, missCount, sampleCount);
         changed = true;
      }

      // keep the followed sprite in view
      if (World.cameraTarget >= 0) {
         Sprite sprite;
         // Only a sprite whose first data value is positive is followed; its position is
         // fixed-point with 8 fractional bits, hence the shifts.
         if ((sprite = World.sprites[World.cameraTarget]) != null && sprite.data != null && sprite.data[0] > 0) {
            int spriteX = sprite.getX() >> 8;
            int spriteY = (sprite.getY() >> 8) + sprite.data[7];
            short offset = sprite.data[9];
            int unscaledWidth = screenWidth;
            queueSize = spriteX - (unscaledWidth >> 1);
            int unscaledHeight = screenHeight;
            int dy = unscaledHeight - offset;
            // cacheLimit2 is a fraction in 128ths of the screen height left above the sprite; with
            // the value 64 set at load, screenHeight 320 and offset 0, the sprite sits 160 pixels
            // from the top, i.e. centred.
            readPos = spriteY - (cacheLimit2 * dy >> 7);
         }
      }

      // cameraX adds the eased horizontal offset (missCount) to the eased position, then both axes
      // are clamped to the level's pixel size; e.g. 100 tiles of 16 with a 240 screen gives maxX =
      // 1600 - 240 - 1 = 1359.
      if (changed) {
         int oldCameraX = cameraX;
         cameraX = queueSize + missCount;
         cameraY = readPos;
         int maxX = boundsW * tileWidth - screenWidth - 1;
         int maxY = boundsH * tileHeight - screenHeight - 1;
         if (cameraX > maxX) {
            cameraX = maxX;
         } else if (cameraX < 0) {
            cameraX = 0;
         }

         // With bit 2 of viewFlags set the camera can never move left of where it was last frame;
         // loadLevel sets viewFlags to 16, which leaves this lock off.
         if ((viewFlags & 2) != 0 && cameraX < oldCameraX) {
            cameraX = oldCameraX;
         }

         if (cameraY > maxY) {
            cameraY = maxY;
         } else if (cameraY < 0) {
            cameraY = 0;
         }

         int tw = tileWidth;
         int th = tileHeight;
         // Layer maxIndex is the reference whose scroll range maps 1:1 to the camera; its extent
         // must exceed the screen in both axes or the divisions below throw.
         int refX = queueKeys[maxIndex] - screenWidth;
         int refY = queueValues[maxIndex] - screenHeight;

         // parallax: scroll each layer in proportion to its size
         for (int k = 0; k < queueCapacity; ++k) {
            int dxK = queueKeys[k] - screenWidth;
            // Example: a layer 800 wide on a 240 screen has range 560; with reference range 1360
            // and cameraX 680 it scrolls 560*680/1360 = 280 pixels.
            dxK = dxK * cameraX / refX;
            int dyK = queueValues[k] - screenHeight;
            dyK = dyK * cameraY / refY;
            // The scroll splits into a pixel remainder inside a tile and a whole-tile index: 280
            // with 16-pixel tiles gives remainder 8 and tile 17, which paintOverlay uses as offset
            // -8 and first column 17.
            queueStamps[k] = dxK % tw;
            queueFlags[k] = dyK % th;
            queueCosts[k] = dxK / tw;
            queueHits[k] = dyK / th;
         }
      }

      // Stores the final position so the next call can tell it apart from a direct write by
      // centerView.
      writePos = queueSize;
      lastId = readPos;
   }

   /**
    * Moves current by speed/1000 of the distance to target; when that truncates to zero it moves
    * by one, so the target is always reached. E.g. speed 200 from 0 to 100 steps by 20, and once 4
    * away (200*4/1000 = 0) it steps by 1; speed 0 always moves by exactly one.
    */
   private static int stepToward(int speed, int current, int target) {
      int delta;
      if ((delta = speed * (target - current) / 1000) != 0) {
         current += delta;
      } else if (target > current) {
         ++current;
      } else if (target < current) {
         --current;
      }

      return current;
   }

   /**
    * Loads a level slot as a state machine on level, running one stage per loop pass with a short
    * pause between passes until isLateGame returns true; loaded2 stays false meanwhile so
    * paintOverlay draws nothing.
    */
   private static void loadLevel(int slot) {
      currentSlot = slot;
      level = 0;
      loaded2 = false;

      // the level is loaded in stages, one stage per pass
      while (!isLateGame()) {
         switch (level) {
            case 0:
               level++;
               break;
            case 1:
               level++;
               break;
            case 2:
               // Drops the previous stream reference and collects garbage before opening a new
               // stream, to keep peak memory low.
               dataStream = null;
               System.gc();

               DataInputStream stream = null;
               try {
                  stream = openResourceStream(50331986 + currentSlot);
                  currentEntityIndex = -1;
                  // Header order: layer count, tile width and height as bytes, level width and
                  // height in tiles as shorts, one skipped byte, then three bytes forming
                  // pageSlot.
                  scratchBytes = new byte[layerCount = stream.readByte()];
                  entities = new Entity[layerCount];
                  tileWidth = stream.readByte();
                  tileHeight = stream.readByte();
                  boundsW = stream.readShort();
                  boundsH = stream.readShort();
                  stream.readByte();
                  int high = stream.readByte();
                  int middle = stream.readByte();
                  int low = stream.readByte();
                  // readByte is signed, so each byte is masked to 0..255 before packing
                  // big-endian: bytes 1, 2, 3 give 66051, and a byte of -1 contributes 255 rather
                  // than sign bits.
                  pageSlot = (high & 255) << 16 | (middle & 255) << 8 | low & 255;
                  queueKeys = null;
                  queueValues = null;
                  queueStamps = null;
                  queueFlags = null;
                  queueCosts = null;
                  queueHits = null;
                  System.gc();
                  frameIndex2 = 0;
                  cameraX = 0;
                  cameraY = 0;
                  queueSize = 0;
                  readPos = 0;
                  writePos = 0;
                  lastId = 0;
                  targetX = 0;
                  targetY = 0;
                  missCount = 0;
                  sampleCount = 0;
                  cacheLimit2 = 64;
                  int tw = tileWidth;
                  // The tile buffer covers the screen plus one tile, and one more when the screen
                  // is not a whole number of tiles, so partly shown tiles at both edges fit: a
                  // 250-wide screen with 16-pixel tiles gives 240 + 16 + 16 = 272, i.e. 17
                  // columns.
                  paddedWidth = screenWidth / tw * tw + tw;
                  if (screenWidth % tw != 0) {
                     paddedWidth += tw;
                  }

                  int th = tileHeight;
                  paddedHeight = screenHeight / th * th + th;
                  if (screenHeight % th != 0) {
                     paddedHeight += th;
                  }

                  cols = paddedWidth / tw;
                  rows = paddedHeight / th;
                  initQueue(1);
                  viewFlags = 16;
                  initQueue(layerCount);
                  startIndex = stream.readShort();
                  byte pairCount = stream.readByte();
                  savedRefCount = 0;
                  // Parsed as (pairCount + 1) << 1: room for every pair read below plus the fixed
                  // pair appended after them, e.g. 3 pairs give 8 ints.
                  savedRefs = new int[pairCount + 1 << 1];

                  for (int i = 0; i < pairCount; ++i) {
                     byte first = stream.readByte();
                     byte second = stream.readByte();
                     savedRefs[savedRefCount++] = first;
                     savedRefs[savedRefCount++] = second;
                  }

                  savedRefs[savedRefCount++] = 2;
                  savedRefs[savedRefCount++] = 0;

                  // Layer codes 0 and 3 build ImageLayer, 1 SpawnLayer, 2 Terrain (its index is
                  // kept; with several, the last one wins) and 4 ObjectLayer; any other code
                  // throws a RuntimeException, which the IOException handler below does not catch.
                  for (int i = 0; i < layerCount; ++i) {
                     scratchBytes[i] = stream.readByte();
                     switch (scratchBytes[i]) {
                        case 0:
                           entities[i] = new ImageLayer(stream);
                           break;
                        case 1:
                           entities[i] = new SpawnLayer(stream);
                           break;
                        case 2:
                           entities[i] = new Terrain(stream);
                           currentEntityIndex = i;
                           break;
                        case 3:
                           entities[i] = new ImageLayer(stream);
                           break;
                        case 4:
                           entities[i] = new ObjectLayer(stream);
                           break;
                        default:
                           throw new RuntimeException(new StringBuffer().append("LevelManager - Unknown layer type: ").append(scratchBytes[i]).toString());
                     }
                  }

                  levelValue = levelValues[currentSlot];
                  playerName2 = formatString(getText2(570360122), new String[]{String.valueOf(levelValue)});

                  // Code-3 layers scroll across their own tile size, every other layer across the
                  // full level size, so full-size layers move with the camera like the reference
                  // layer.
                  for (int i = 0; i < layerCount; ++i) {
                     switch (scratchBytes[i]) {
                        case 3:
                           ImageLayer header = (ImageLayer)entities[i];
                           setQueueEntry(i, header.widthTiles * tileWidth, header.heightTiles * tileHeight);
                           break;
                        default:
                           setQueueEntry(i, boundsW * tileWidth, boundsH * tileHeight);
                     }
                  }
               } catch (IOException ex) {
                  ex.printStackTrace();
               } finally {
                  if (stream != null) {
                     try {
                        stream.close();
                     } catch (IOException closeEx) {
                     }
                  }
               }

               dataStream = null;
               System.gc();
               ++level;
               break;
            case 3:
               ++level;
               break;
            case 4:
               ++level;
               break;
            case 5:
               // When isEnding is set, this stage and the next are skipped and the engines and
               // preloads from the previous load are kept.
               if (!isEnding) {
                  int[] ids;
                  engines = new GameEngine[(ids = loadIntArray(622527174 + currentSlot)).length];

                  int[] sorted;
                  System.arraycopy(ids, 0, sorted = new int[ids.length], 0, ids.length);
                  // loadByteArrays gets an ascending copy while engines keep the original id
                  // order, so engines[i] always matches ids[i].
                  sortInts(sorted, 0, sorted.length - 1);
                  cacheDisabled = false;
                  loadByteArrays(sorted);
                  dataStream = null;
                  System.gc();

                  int i;
                  for (i = 0; i < engines.length; ++i) {
                     // Each engine is built from its resource bytes, after which that id's cache
                     // entry is removed; cacheDisabled is false only for the duration of this
                     // loading.
                     engines[i] = new GameEngine(loadResource(ids[i]));
                     removeCached(ids[i]);
                  }

                  releaseResources(ids);
                  cacheDisabled = true;
                  System.gc();
                  dataStream = null;
                  System.gc();
               }

               ++level;
               break;
            case 6:
               if (!isEnding) {
                  cacheDisabled = false;

                  // Each pass consumes two entries, since i is advanced once in the call and once
                  // by the loop, so every stored pair, including the fixed one appended at load,
                  // is preloaded.
                  for (int i = 0; i < savedRefCount; ++i) {
                     RecordManager.preload(savedRefs[i++], savedRefs[i]);
                     System.gc();
                     pause(1L);
                  }

                  cacheDisabled = true;
                  dataStream = null;
                  System.gc();
               }

               ++level;
               break;
            case 7:
               ++level;
               break;
            case 8:
               ++level;
               break;
            case 9:
               // The previous level's tables are released and collected before loadData fills them
               // again, so both sets are never held at once.
               chunkData = null;
               shortTables = null;
               byteTables = null;
               runOffsets = null;
               runBytes = null;
               runValues = null;
               extraData = null;
               collisionTable = null;
               extraBytes = null;
               System.gc();
               loadData();
               dataStream = null;
               System.gc();
               ++level;
               break;
            case 10:
               ++level;
               break;
            case 11:
               ++level;
               break;
            case 12:
               ++level;
               break;
            case 13: {
               // Starts at 1 to count the start sprite spawned below; World gets 64 spare slots on
               // top of every layer's object count.
               int total = 1;

               for (int j = 0; j < layerCount; ++j) {
                  total += entities[j].getObjectCount();
               }

               World.reset();
               World.allocate(total + 64, layerCount);
               int spawnIndex = spawnSimple(0, startIndex, 0, 0);
               Sprite sprite;
               (sprite = World.sprites[spawnIndex]).prepare();
               sprite.activate();
               World.store(spawnIndex, sprite);

               for (int j = 0; j < layerCount; ++j) {
                  if (scratchBytes[j] == 1) {
                     SpawnLayer platform = (SpawnLayer)entities[j];

                     for (int k = 0; k < platform.count; ++k) {
                        short c;
                        // Entries whose type is -1 are left unspawned; spawn layers pass only a
                        // position, object layers also size, mode and extra values.
                        if ((c = platform.types[k]) != -1) {
                           int spawnIndex2 = spawnSimple(j, c, platform.xs[k], platform.ys[k]);
                           Sprite sprite1;
                           (sprite1 = World.sprites[spawnIndex2]).prepare();
                           sprite1.activate();
                           World.store(spawnIndex2, sprite1);
                        }
                     }
                  } else if (scratchBytes[j] == 4) {
                     ObjectLayer layer = (ObjectLayer)entities[j];

                     for (int k = 0; k < layer.count; ++k) {
                        short c1;
                        if ((c1 = layer.types[k]) != -1) {
                           int spawned = spawnEntity(j, c1, layer.xs[k], layer.ys[k], layer.widths[k], layer.heights[k], layer.modes[k], layer.extras[k]);
                           Sprite sprite1;
                           (sprite1 = World.sprites[spawned]).prepare();
                           sprite1.activate();
                           World.store(spawned, sprite1);
                        }
                     }
                  }
               }

               dataStream = null;
               System.gc();
               ++level;
               break;
            }
            case 14: {
               short countA = 0;
               short countB = 0;
               short countC = 0;
               int found = 0;

               int index;
               Sprite sprite;
               // number the sprites of kind 5 per group
               for (index = 0; found < World.spriteCount; ++index) {
                  if ((sprite = World.sprites[index]) != null) {
                     if (sprite.data != null && sprite.data[0] == 5) {
                        // Group 1, 2 or 3 each keeps its own counter, so the third group-2 sprite
                        // gets 2 in data[67]; other group values get no number.
                        switch (sprite.data[66]) {
                           case 1:
                              sprite.data[67] = countA++;
                              break;
                           case 2:
                              sprite.data[67] = countB++;
                              break;
                           case 3:
                              sprite.data[67] = countC++;
                        }
                     }

                     ++found;
                  }
               }

               // Every link whose source is this slot puts the linked sprite it finds into state
               // 157.
               for (index = 0; index < linkCount; ++index) {
                  if (linkSources[index] == currentSlot && (sprite = World.findLinked(linkTargets[index], linkWeights[index])) != null) {
                     sprite.setState(157);
                  }
               }

               dataStream = null;
               System.gc();
               ++level;
               break;
            }
            case 15: {
               short playerRef;
               Sprite sprite;
               // Returning to the slot last recorded moves the active sprite onto the position of
               // the sprite with the stored id (only if that id is non-negative and found);
               // entering any other slot records the slot with -1 instead.
               if (lastPlayerX == currentSlot) {
                  if ((playerRef = lastPlayerY) >= 0 && (sprite = World.findById(playerRef)) != null) {
                     Sprite sprite1;
                     (sprite1 = World.sprites[activeIndex]).setX(sprite.getX());
                     sprite1.setY(sprite.getY());
                     World.place(activeIndex, 0, true, true);
                  }
               } else {
                  setLinks((short)currentSlot, (short)-1);
               }

               saveState();
               ++level;
               break;
            }
            case 16:
               // A first camera pass with speed 0 and no forced change, so camera and layer
               // offsets exist before the world is activated.
               updateView(0, false);
               World.activate(true);
               ++level;
               break;
            case 17:
               ++level;
               break;
            default:
               break;
         }

         // Marks the level as ready, which lets paintOverlay draw and ends the loop.
         if (isLateGame()) {
            firstRun = false;
            loaded2 = true;
            currentFileIndex = 0;
         }

         pause(1L);
      }

      // Cleared so the next load runs the engine and preload stages again.
      isEnding = false;
   }

   /**
    * Paints each layer at its parallax offset and then the sprites of that layer, so sprites
    * interleave with layers; layers at or beyond queueCapacity get only their sprites drawn.
    */
   private static void paintOverlay() {
      if (!loaded2) {
         return;
      }

      for (int i = 0; i < layerCount; ++i) {
         int index = i;
         if (i < queueCapacity) {
            int offsetX = -queueStamps[index];
            int offsetY = -queueFlags[index];
            int cellX = queueCosts[index];
            int cellY = queueHits[index];
            int colsCopy = cols;
            int rowsCopy = rows;
            entities[index].paint(offsetX, offsetY, cellX, cellY, colsCopy, rowsCopy);
         }

         World.drawLayer(i);
      }

      // A framed text panel is drawn while loaded is non-zero; it is centred horizontally and
      // slides down as sceneState rises: with posX 100, sceneState 0 puts its top at -100, 200 at
      // -50 and 400 at 0.
      if (loaded != 0) {
         int left = screenWidth - screenRightX >> 1;
         // Despite its name this is the text's x origin, centring a column hudLeftX wide on the
         // screen.
         int top = screenWidth - hudLeftX >> 1;
         int barY = posX * sceneState / 400 - posX;
         int width = screenRightX;
         int barH = posX;
         int w = width;
         int y = barY;
         int x = left;
         int innerX = left + 18;
         int innerW = w - 18 - 18;
         int innerH = barH - 18;
         graphics.setColor(15103768);
         fillRect(innerX, y, innerW, innerH);

         // The left edge is tiled in 18-pixel steps from the screen top down to 48 pixels above
         // the panel bottom, then closed by one more piece and a 30-pixel corner; the bottom and
         // right edges follow the same pattern.
         for (int y2 = 0; y2 < y + barH - 30 - 18; y2 += 18) {
            commandMenu.draw(x, y2);
         }

         commandMenu.draw(x, y + barH - 30 - 18);
         enemyIcon.draw(x, y + barH - 30);

         for (int x2 = x + 32; x2 < x + w - 34 - 18; x2 += 18) {
            mapTable.draw(x2, y + barH - 18);
         }

         mapTable.draw(x + w - 34 - 18, y + barH - 18);
         coinIcon.draw(x + w - 34, y + barH - 30);

         for (int y2 = 0; y2 < y + barH - 30 - 18; y2 += 18) {
            helpMenu.draw(x + w - 18, y2);
         }

         helpMenu.draw(x + w - 18, y + barH - 30 - 18);
         ScrollList layout = layoutCache;
         int screenW = screenWidth;
         int screenH = screenHeight;
         int clipW = screenW;
         int baseY = barY;
         int originX = top;
         ScrollList list = layout;
         // Line breaking is done once, on first draw, and the table is kept for later frames.
         if (layout.lineTable == null) {
            list.lineTable = list.layout(list.text, list.width);
         }

         // The token cursor state is reset every frame, since the text is replayed from its start
         // each time.
         list.font = list.fonts[0];
         ScrollList list1 = list;
         list.cursor = 0;
         list1.tokenIndex = 0;
         list1.styleFlag = false;
         list1.endReached = false;
         // skip ahead to the first visible line
         if (list1.height > 0) {
            int op;
            // The condition reduces to op != 0, so skipping also stops when the tokens run out.
            while (list1.cursor < list1.lineTable[5][list1.firstLine] && ((op = list1.nextToken()) == 3 || op != 0)) {
            }
         } else {
            int op;
            while (list1.cursor < list1.firstLine && ((op = list1.nextToken()) == 3 || op != 0)) {
            }
         }

         int lineStartX = originX;
         int indent = 0;
         int penX = originX;
         int penY;
         int op2;
         // A non-positive height means a fixed span of -height pixels: when the text has more
         // lines than are visible, the visible lines are centred vertically in that span,
         // otherwise drawing starts at the panel top.
         if (list.height > 0) {
            penY = baseY;
         } else {
            int span = -list.height;
            if (list.visibleLines >= list.lineTable[4].length) {
               penY = baseY;
            } else {
               penY = baseY + (span - list.visibleLines * list.fonts[0].getHeight() >> 1);
               if (list.firstLine > 0) {
                  ((Drawable)null).draw(originX + (list.width >> 1), baseY);
               }

               if (list.firstLine < list.lineTable[4].length - list.visibleLines) {
                  ((Drawable)null).draw(originX + (list.width >> 1), baseY + span);
               }
            }
         }

         // Token codes: 2 draws a text run and advances the pen, 5 starts a new line, 6 to 9 place
         // an item at the left margin, centred, right-aligned or inline.
         while ((op2 = list.nextToken()) != 0) {
            switch (op2) {
               case 2:
                  // Anchor 20 is TOP | LEFT in MIDP Graphics, and the clip covers the whole
                  // screen.
                  list.font.drawRegion(list.text, list.tokenStart, list.tokenLength, penX, penY, 0, 0, clipW, screenH, 20);
                  penX += list.tokenWidth;
                  break;
               case 5:
                  if (indent > 0) {
                     // An indent set by code 6 lasts one line height, so the margin returns to
                     // originX after the next line break.
                     indent -= list.lineHeight;
                  }

                  if (indent <= 0) {
                     lineStartX = originX;
                  }

                  penX = lineStartX;
                  penY += list.lineHeight;
                  break;
               case 6:
                  ((GameEngine)null).draw(originX, penY);
                  penX = lineStartX = originX + list.tokenWidth;
                  indent = list.lineHeight;
                  break;
               case 7:
                  ((GameEngine)null).draw(originX + (list.width - list.tokenWidth) / 2, penY);
                  lineStartX = originX;
                  penX = originX;
                  break;
               case 8:
                  ((GameEngine)null).draw(originX + list.width - list.tokenWidth, penY);
                  break;
               case 9:
                  ((GameEngine)null).draw(penX, penY);
                  penX += list.tokenWidth;
            }
         }

         // The extra piece is drawn only once the panel has fully slid in (sceneState 400) and
         // while animTimer is below 750.
         if (400 == sceneState && animTimer < 750) {
            enemyTable.draw(top + hudLeftX, y + hudTopY);
         }
      }
   }

   private static void showMenu() {
      // The title flag is set after the text box is opened.
      openTextBox(loadingText, currentLayer2, true);
      textBoxShowTitle = true;
   }

   /**
    * Quicksort that recurses on the left part and loops on the right part instead of recursing
    * twice, sorting ints[low..high] ascending in place.
    */
   private static void sortInts(int[] ints, int low, int high) {
      while (true) {
         int left = low;
         int right = high;
         if (low >= high) {
            return;
         }

         // The middle element is the pivot; left and right scan inward and swap values on the
         // wrong side until they meet.
         int pivot = ints[(low + high) / 2];

         int temp;
         while (left < right) {
            while (left < right && ints[left] < pivot) {
               ++left;
            }

            while (left < right && ints[right] > pivot) {
               --right;
            }

            if (left < right) {
               temp = ints[left];
               ints[left] = ints[right];
               ints[right] = temp;
            }
         }

         if (right < left) {
            left = right;
         }

         sortInts(ints, low, left);
         // When the left part is just low, low is advanced by one so the next pass works on a
         // strictly smaller range.
         if (left == low) {
            ++left;
         }

         low = left;
      }
   }

   /**
    * Each row is a bitset of 32-bit words; column 70 reads word 2, bit 6.
    */
   public static boolean isFlagSet(int row, int col) {
      int[] bits = flagBits[row];
      int word = col / 32;
      int bit = col % 32;
      return (bits[word] >> bit & 1) != 0;
   }

   private static byte[] readBytes(DataInputStream stream, int count) throws IOException {
      byte[] bytes = new byte[count];
      // readFully blocks until count bytes have been read and throws EOFException if the stream
      // ends first.
      stream.readFully(bytes);
      return bytes;
   }

   /**
    * Writes value big-endian (high byte first), matching DataInputStream.readShort: 0x1234 gives
    * 0x12 then 0x34; the value is returned unchanged.
    */
   private static short writeShort(byte[] buf, int offset, short value) {
      buf[offset] = (byte)(value >> 8);
      buf[offset + 1] = (byte)value;
      return value;
   }

   public static byte[] loadResource(int id) {
      // derived resources: a base resource with extra bytes copied in at offset 41
      if ((id & 0x1f000000) == 100663296) {
         int index = id & 32767;
         // Only ids whose bits 16 to 23 are zero are derived; the low 15 bits index resourceIndex,
         // where the base id sits at that index and the extra id two entries later.
         if ((id & 16711680) == 0) {
            int baseId = resourceIndex[index];
            int extraId = resourceIndex[index + 2];
            // The base is resolved through this method again, so it may itself be derived.
            byte[] baseBytes = loadResource(baseId);
            byte[] extraSource = loadResourceBytes(extraId);
            byte[] base = baseBytes;
            // Without extra bytes the base array is returned as is, not a copy.
            if (extraSource == null) {
               return base;
            }

            byte[] extra = extraSource;
            byte[] baseCopy = base;
            byte[] merged = new byte[base.length];
            System.arraycopy(baseCopy, 0, merged, 0, baseCopy.length);
            // The merged array keeps the base length; extra bytes overwrite it from offset 41, so
            // extra must fit within length - 41 or arraycopy throws.
            System.arraycopy(extra, 0, merged, 41, extra.length);
            return merged;
         }
      }

      return loadResourceBytes(id);
   }

   /**
    * Searches sorted[0..high] for key, with a negative high meaning the whole array, and returns
    * an index holding key or -1. E.g. {3, 7, 9, 12} with key 9 checks index 1 (7), then index 2
    * and returns 2.
    */
   public static int binarySearch(int[] sorted, int key, int high) {
      if (high < 0) {
         high = sorted.length - 1;
      }

      int low = 0;

      while (low <= high) {
         // Parsed as (low + high) >> 1, since + binds tighter than the shift.
         int mid = low + high >> 1;
         int midValue = sorted[mid];
         if (key < midValue) {
            high = mid - 1;
         } else {
            if (key <= midValue) {
               return mid;
            }

            low = mid + 1;
         }
      }

      return -1;
   }
}
