/*
 * Static engine state that loads data from packed resource files, caches strings and byte blocks,
 * saves the player's progress across seven map slots, and runs three on-screen widgets: a menu
 * list, a scrolling text view and a text box with animated dots. loadEntryTable reads a file's
 * table of ids and offsets, and getText and loadIntArray turn ids into strings or id lists through
 * getCached and putCached. writeState and readState must keep the same field order, because the
 * stream carries no field tags. Each widget opener calls resetInput first, so at most one of
 * listActive, scrollActive and textBoxActive is true at a time. updateScroll then advances the
 * active widget each tick, and the matching draw method renders it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {

  private Image image;

  /**
   * Input bits tested with hasFlag in updateScroll to step the menu selection or scroll the text
   * view.
   */
  private final static int INPUT_LEFT            = 1 << 8;
  private final static int INPUT_RIGHT           = 1 << 7;

  private static int[] bitTable = {
    0x0,             0x0,
    0x0,             0xb000102,
    0x0,             0x0,
    0x0,             0x0
  };
  public static short[][] tileMap;
  public static short[][] collisionTable;

  private static int frameCounter;

  // Mixes the low three bits of offset, shifted by range / 4, into range.
  public static int hashBits(int offset, int range) {
    // Worked example: offset 7 and range 8 give a shift of 2. The three masked terms are 4, (28 &
    // 2) = 0 and (1 & 1) = 1, which combine to 5, and 8 ^ 5 = 13.
    return range ^ ((offset & 4) |
            ((offset << (range >> 2)) & 2) |
            ((offset >> (range >> 2)) & 1));
  }

  private static int bgColor;
  private static int FLAG_RIGHT = 1 << 2;
  private static int FLAG_DOWN = 1 << 3;
  private static int FLAG_FIRE = 1 << 4;

  public static int adjustedX;
  private static int frameTick;

  private static int colCount;
  private static int pageIndex;

  /**
   * Only index 2 is read in this class; it switches on the slot cap in advancePath.
   */
  private static boolean[] featureFlags = new boolean[3];

  public static int screenHeight;

  public static int screenWidth;

  public static int viewX;

  public static int viewY;

  private static int busyCount = 0;

  private static String bundleName;
  private static String langCode;

  private static int cacheHits = 0;

  private static int cacheMisses = 0;
  private static int cacheLimit = 0;

  private static int gameLevel;

  private static int elapsedTime = 0;

  private static int limit;

  private static String lastKeyName;

  private static int listTop;

  /**
   * Used by advancePath as the slot count that maxSlot may not reach when featureFlags[2] is set.
   */
  private static int cursorY;

  private static boolean dirty2;

  private static boolean demoFinished;

  /**
   * Set when advancePath refuses to move past the cursorY cap.
   */
  private static boolean gameLimitHit;

  private static Graphics graphics;
  private static Image backBuffer;
  private static Graphics bufferGraphics;

  private static boolean isMuted;

  private static Hashtable cache;

  private static ScrollList layoutCache;

  private static Drawable enemyIcon;
  private static Drawable enemyTable;

  private static Command command;

  private static char[] charBuffer;

  public static GameEngine[] engines;
  private static Entity[] entities;

  private static String playerName2;

  private static Actor currentMap;

  private static int[] levelValues;

  private static int[] modes;

  private static int animPhase;

  private static Actor activePlayer;

  private static int dialogIndex;
  private static int dialogFlags;

  private static String[] listItems;

  private static String messageText;

  private static String textB;

  private static TextFont currentScreen;
  private static boolean isPlayerActive;
  private static int currentLevel;

  private static boolean hasSymbols;
  /**
   * When true, putCached stores nothing and getCached drops an entry as soon as it is read.
   */
  private static boolean cacheDisabled;

  private static int loopIndex;
  /**
   * loadByteArrays waits while this is set before loading each entry.
   */
  private static boolean backgroundDirty;

  private static int currentFileIndex;

  /**
   * Byte length of the table header of the file last opened by loadEntryTable.
   */
  private static int headerSize;
  /**
   * Parallel tables filled by loadEntryTable; entryOffsets holds one more element than entryIds.
   */
  private static int[] entryIds;
  private static int[] entryOffsets;
  private static DataInputStream dataStream;

  /**
   * Keyed by Integer(id & 0x7fff), so ids that differ only above bit 14 share one entry.
   */
  private static Hashtable resourceCache;

  private static int[] levelIds;

  private static int activeSlot2;

  private static Actor[] fonts;

  private static Sprite2[] frames;

  private static int pageStep;

  private static Drawable cursorMenu;

  private static Drawable[] leftPanels;
  private static Drawable[] rightPanels;

  private static String slotLabel;

  private static short stateA;
  private static short lastPlayerX;
  private static short lastPlayerY;

  /**
   * The link arrays are parallel, and only their first linkCount elements are used.
   */
  private static short linkCount;
  private static short[] linkSources;
  private static short[] linkTargets;
  private static short[] linkWeights;

  /**
   * The index of the highest map slot reached by the player.
   */
  private static byte maxSlot;
  /**
   * Per-slot tables for slots 0 to 6. slotStates holds 3 after resetState, 2 for the furthest slot
   * reached, and 0 or 1 once updateStepState has rated the slot.
   */
  private static short[] mapHeights;
  private static byte[] flagBytes;
  private static byte[] slotStates;

  private static Drawable titleMenu;
  private static Drawable bottomHeader;
  private static Drawable emptyPanel;

  // Opens a packed resource file and reads its table of entry ids and offsets.
  private static void loadEntryTable( int resourceId ) {
    try {
      // Only one packed file stays open; the previous stream is closed before the next one is
      // opened.
      if (dataStream != null)
        dataStream.close();
      currentFileIndex = resourceId & 0x7fff;
      dataStream = openResourceStream(currentFileIndex);
      // Bit 15 of the flags means the ids run from a stored base without a gap. Bit 14 means the
      // offsets are 32-bit rather than 16-bit.
      int flags = dataStream.readUnsignedShort();
      boolean contiguous = (flags & 0x1 << 15) != 0;
      boolean wordOffsets = (flags & (0x1 << 14)) != 0;
      int count = dataStream.readUnsignedShort();
      entryIds = new int[count];
      entryOffsets = new int[count + 1];
      // The header size counts 4 bytes for flags and count, 2 per 16-bit offset, and 4 for the
      // closing offset. With 32-bit offsets each entry adds 2 more. Example: 3 explicit ids with
      // short offsets give 4+6+4, plus 6 bytes of ids, which is 20.
      headerSize = 4 + 2 * count + 4;
      if (wordOffsets)
        headerSize += 2 * count;
      int base = 0;
      if (contiguous) {
        base = dataStream.readUnsignedShort();
        headerSize += 2;
      }
      for (int i = 0; i < count; i++) {
        if (contiguous) {
          entryIds[i] = base + i;
        } else {
          entryIds[i] = dataStream.readUnsignedShort();
          headerSize += 2;
        }
        // Each id is tagged with its file index in bits 16 and up and with bit 29. Example: file 5
        // and id 12 become 0x2005000C.
        entryIds[i] |= ((currentFileIndex << 0x10) | 0x1 << 29);
        entryOffsets[i] = wordOffsets ? dataStream.readInt() : dataStream.readUnsignedShort();
      }
      // The extra 32-bit offset goes into slot count, so the last entry also has an end boundary.
      entryOffsets[count] = dataStream.readInt();
    } catch (IOException ex) {
    }
  }

  private static String getText(int index) {
    // With hasSymbols set, a tagged id from file index 255 is returned as its own decimal number
    // instead of being loaded.
    if (hasSymbols && (index & 1 << 29) != 0 && (index >>> 16 & 0xff) == 255) {
      return String.valueOf(index);
    }
    // Ids 0 and 32767 always yield null.
    if (index != 0 && index != 32767) {
      try {
        Object obj = getCached(index);
        if (obj instanceof String)
          return (String)obj;
        byte[] bytes;
        // A cached byte[] is decoded here, and the decoded String then replaces it in the cache.
        if (obj instanceof byte[])
          bytes = (byte[])obj;
        else {
          bytes = loadResourceBytes(index);
        }
        String text;
        // A single zero byte is the stored form of an empty string.
        if (bytes.length == 1 && bytes[0] == 0)
          text = "";
        else {
          // stored without the UTF length prefix, so it is prepended here
          short len = (short)bytes.length;
          byte[] b = new byte[len + 2];
          // The length is written as a 16-bit prefix, which is the form DataInputStream.readUTF
          // expects.
          writeShort(b, 0, len);
          System.arraycopy(bytes, 0, b, 2, len);
          DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
          text = in.readUTF();
          in.close();
        }
        putCached(index, text);
        return text;
      } catch (Exception ex) {
        return null;
      }
    }
    return null;
  }

  private static int[] loadIntArray( int id ) {
    // Bits 24 to 28 hold the id's type. Type 5 is a stored int array made of a short count
    // followed by that many ints, for example id 0x05000003.
    if ((id & (0x1f << 24)) == (0x5 << 0x18)) {
      try {
        DataInputStream in = openResourceStream(id);
        short count = in.readShort();
        int[] data = new int[count];
        for (int i = 0; i < count; i++)
          data[i] = in.readInt();
        in.close();
        return data;
      } catch (Exception ex) {
      }
    }
    int[] ids;
    // Type 8 names a whole packed file, and the result is a copy of all its tagged entry ids. Any
    // other id, or a type-5 id whose read failed, becomes a one-element array holding the id
    // itself.
    if ((id & (0x1f << 24)) == (0x8 << 0x18)) {
      loadEntryTable(id);
      ids = new int[ entryIds.length ];
      System.arraycopy(entryIds, 0, ids, 0, entryIds.length);
    }
    else {
      ids = new int[1];
      ids[0] = id;
    }
    return ids;
  }

  public static byte[][] loadByteArrays(int[] ids) {
    byte[][] data = new byte[ids.length][];
    // The static loopIndex serves as the counter, so other code can see how far loading has got.
    for (loopIndex = 0; loopIndex < ids.length; loopIndex++) {
      // Loading stalls in steps of pause(100L) while backgroundDirty is true.
      while (backgroundDirty)
        pause(100L);
      data[loopIndex] = loadResourceBytes(ids[loopIndex]);
      // Other threads get a yield at indices 0, 5, 10 and so on.
      if ((loopIndex % 5) == 0) {
        Thread.yield();
      }
    }
    return data;
  }
  public static void releaseResources(int[] ids) {
    for (int i = 0; i < ids.length; i++) {
      // Ids with bit 30 set stay in the cache.
      if ((ids[i] & (0x1 << 30)) == 0) {
        removeCached(ids[i]);
      }
    }
  }
  public static void removeCached(int id) {
    resourceCache.remove(new Integer(id & 0x7fff));
  }

  private static Object getCached( int id ) {
    Integer key = new Integer(id & 0x7fff);
    Object value = resourceCache.get(key);
    // With caching disabled, a leftover entry is handed out one last time and then removed.
    if (value != null && cacheDisabled) {
      resourceCache.remove(key);
    }
    return value;
  }

  private static void putCached( int id, Object value ) {
    // Null values are never stored, since Hashtable.put rejects them.
    if (!cacheDisabled && value != null) {
      resourceCache.put(new Integer(id & 0x7fff), value);

    }
  }

  private static void setPhase2( int phase ) {
    activeSlot2 = phase;
    pageStep = 0;
    // Phase 1 rewinds the second actor and builds a label such as "3/10" from pageIndex and the
    // current level's value.
    if (activeSlot2 == 1) {
      fonts[1].setFrame(0);
      slotLabel = (new StringBuffer()).append(String.valueOf(pageIndex)).append("/").append(String.valueOf(levelValues[currentLevel])).toString();
    }
  }

  private static void initMenus() {
    fonts = new Actor[2];
    fonts[0] = new Actor(588186296);
    fonts[1] = new Actor(588186295);
    for (int i = 0; i < 2; i++) {
      // Both actors are placed at the view origin and start hidden.
      fonts[i].offsetY = viewY;
      fonts[i].offsetX = viewX;
      fonts[i].visible = false;
    }
    frames = new Sprite2[4];
    for (int i = 0; i < 4; i++) {
      // The four frames all come from the second actor.
      frames[i] = fonts[1].getSprite(i);
    }
    cursorMenu = new Drawable((byte)0);
    cursorMenu.setMode(15, 0);
    cursorMenu.setResource(2);
    // levelIds must be set before this runs; each level id gets a left panel (mode 0) and a right
    // panel (mode 1).
    leftPanels = new Drawable[levelIds.length];
    rightPanels = new Drawable[levelIds.length];
    for (int i = 0; i < levelIds.length; i++) {
      leftPanels[i] = new Drawable((byte)0);
      leftPanels[i].setMode(15, 0);
      rightPanels[i] = new Drawable((byte)0);
      rightPanels[i].setMode(15, 1);
      leftPanels[i].setResource(levelIds[i]);
      rightPanels[i].setResource(levelIds[i]);
    }
  }

  /**
   * Only mode 0 does anything. Item type 4 draws playerName2 through hudLayer, and type 5 draws
   * pageIndex through fadeLayer. Only those two cases return true.
   */
  public static boolean handleAction( int mode, int itemId, int x, int y ) {
    boolean flag = false;
    switch (mode) {
      default:
        break;
      case 0:
        int type;
        switch (type = RecordManager.typeOf(itemId)) {
          default:
            break;

          case 4:
          case 5:
            switch (type) {
              case 4:
                hudLayer.drawText(String.valueOf(playerName2), x, y);
                break;

              case 5:
                fadeLayer.drawText(String.valueOf(pageIndex), x, y);
                break;

              default:
                break;
            }
            flag = true;
            break;
        }
        break;

    }
    return flag;
  }


  private static void readState( DataInputStream in ) throws IOException {
    // The leading short is the version that writeState writes as 1; it is read and ignored.
    in.readShort();
    stateA = in.readShort();
    lastPlayerX = in.readShort();
    lastPlayerY = in.readShort();
    linkCount = in.readShort();
    // The link arrays must hold linkCount entries. A positive target sets that bit on the source
    // slot. Example: source 2 with target 3 makes flagBytes[2] |= 8.
    for (int i = 0; i < linkCount; i++) {
      linkSources[i] = in.readShort();
      linkTargets[i] = in.readShort();
      linkWeights[i] = in.readShort();
      if (linkTargets[i] > 0) {
        flagBytes[linkSources[i]] = (byte)(flagBytes[linkSources[i]] | (1 << linkTargets[i]));
      }
    }

    maxSlot = in.readByte();
    // Exactly seven slots follow, matching the loop in writeState.
    for (int j = 0; j < 7; j++) {
      slotStates[j] = in.readByte();
      mapHeights[j] = in.readShort();
    }
  }

  private static void writeState( DataOutputStream out ) throws IOException {
    // Fields must stay in the same order as in readState.
    out.writeShort(1);
    out.writeShort(stateA);
    out.writeShort(lastPlayerX);
    out.writeShort(lastPlayerY);
    out.writeShort(linkCount);
    for (int i = 0; i < linkCount; i++) {
      out.writeShort(linkSources[i]);
      out.writeShort(linkTargets[i]);
      out.writeShort(linkWeights[i]);
      // Writing also ORs each link's bit into flagBytes, as applyFlags does.
      if (linkTargets[i] > 0) {
        flagBytes[linkSources[i]] = (byte)(flagBytes[linkSources[i]] | (1 << linkTargets[i]));
      }
    }

    out.writeByte(maxSlot);
    for (int j = 0; j < 7; j++) {
      out.writeByte(slotStates[j]);
      out.writeShort(mapHeights[j]);
    }

  }

  private static void resetState() {
    stateA = 0;
    lastPlayerX = -1;
    lastPlayerY = -1;

    linkCount = 0;
    for (int i = 0; i < 7; i++) {
      mapHeights[i] = 0;
      flagBytes[i] = 0;
      // Every slot starts at state 3, and then slot 0 is marked 2 as the slot reached.
      slotStates[i] = 3;
    }

    maxSlot = 0;
    slotStates[maxSlot] = 2;
  }

  private static void setLinks( short sourceX, short sourceY ) {
    lastPlayerX = sourceX;
    lastPlayerY = sourceY;
  }

  private static boolean hasLink() {
    // resetState and clearLinks both store -1 in both coordinates; any other pair counts as a
    // link.
    if (lastPlayerX == -1 && lastPlayerY == -1)
      return false;
    else
      return true;
  }

  private static boolean isFlagSet2( int index, int bit ) {
    if ((flagBytes[index] & (1 << bit)) == (1 << bit))
      return true;
    else
      return false;
  }

  private static void advancePath( int slotIndex ) {
    // Finishing only the furthest slot reached moves maxSlot on, and never past index 6.
    if (slotIndex == maxSlot && slotIndex < 6) {
      maxSlot++;
      // Example: with cursorY 3, moving from slot 2 to 3 hits the cap, so maxSlot goes back to 2
      // and gameLimitHit is set.
      if (featureFlags[2] && cursorY > 0 && maxSlot >= cursorY) {
        maxSlot--;
        gameLimitHit = true;
        return;
      }
      slotStates[maxSlot] = 2;
    }
  }

  private static void updateStepState( int slotIndex ) {
    int newState = 1;
    // Both conditions are needed for state 0: the height must reach levelValues, and unless modes
    // is 2, flag bits 1 to 3 must all be set. Example: flagBytes 0x0E passes the flag check. Any
    // other case gives state 1.
    boolean allFlagsSet = mapHeights[slotIndex] >= levelValues[slotIndex];
    boolean doneAllFlags = true;
    if (modes[slotIndex] != 2) {
      for (int i = 0; i < 3; i++) {
        if (!isFlagSet2(slotIndex, i + 1)) {
          doneAllFlags = false;
          break;
        }
      }

    }
    if (allFlagsSet && doneAllFlags)
      newState = 0;
    slotStates[slotIndex] = (byte)newState;
  }

  private static void applyFlags() {
    for (int i = 0; i < linkCount; i++) {
      if (linkTargets[i] > 0) {
        flagBytes[linkSources[i]] |= (1 << linkTargets[i]);
      }
    }
  }

  private static void clearLinks() {
    lastPlayerX = -1;
    lastPlayerY = -1;
  }


  private static void updateScroll( int l ) {
    if (listActive) {
      // scrollOffset moves toward zero by l/10 per call and is clamped so it cannot pass zero.
      // Example: -27 with l = 100 becomes -17.
      if (scrollOffset != 0) {
        if (scrollOffset < 0) {
          scrollOffset += (100 * l) / 1000;
          scrollOffset = Math.min(scrollOffset, 0);
        } else {
          scrollOffset -= (100 * l) / 1000;
          scrollOffset = Math.max(scrollOffset, 0);
        }
      }
      // selectItem wraps the index, so stepping left from item 0 selects the last item.
      if (hasFlag(INPUT_LEFT))
        selectItem(currentMenuId - 1, true);
      else if (hasFlag(INPUT_RIGHT))
        selectItem(currentMenuId + 1, true);
    }
    if (scrollActive) {
      if (hasFlag(INPUT_LEFT)) {
        // scrollFirst is kept within 0 to scrollTotal - scrollVisible.
        scrollFirst--;
        scrollFirst = Math.max(0, scrollFirst);
      } else if (hasFlag(INPUT_RIGHT)) {
        scrollFirst++;
        scrollFirst = Math.min(scrollFirst, scrollTotal - scrollVisible);
      }
    }
    if (textBoxActive) {
      // Every 200 accumulated units the dot count cycles through 0, 1, 2, 3.
      blinkTicks += l;
      if (blinkTicks >= 200) {
        blinkTicks = 0;
        lineCount = (lineCount + 1) % 4;
      }
    }
  }

  /**
   * Clearing all three flags makes sure the next opener leaves only its own widget active.
   */
  private static void resetInput() {
    listActive = false;
    scrollActive = false;
    textBoxActive = false;
  }


  private static boolean listActive;
  private static String[] backupItems;
  private static String listTitle;
  private static TextFont listRenderer;
  private static int listX;
  private static int listY;
  private static int listWidth;
  private static int listHeight;
  private static int visibleRows;
  private static int firstRow;
  private static int rowTotal;
  /**
   * Index of the selected item in backupItems.
   */
  private static int currentMenuId;

  /**
   * Pixel offset of the rows during a wrap animation; selectItem sets it and updateScroll decays
   * it to 0.
   */
  private static int scrollOffset;

  private static int rowHeight;

  private static String pendingText;

  private static void openList( String[] menuTxt, String menuName, TextFont f, int _dialogFlags ) {
    pendingText = null;
    if (emptyPanel != null) {
      // Rows are 27 pixels high when the emptyPanel image marks the selection, otherwise the font
      // height plus 5.
      rowHeight = 27;
    } else {
      rowHeight = f.getHeight() + 5;
    }
    // While isPlayerActive, the arguments are only stored in the dialog fields with animPhase 0,
    // and no list is opened. Otherwise the list fills the screen.
    if (isPlayerActive) 
    {
    	TextFont _f = f;
    	String menuName1 = menuName;
    	String[] menuTxt1 = menuTxt;
    	animPhase = 0;
    	dialogIndex = 0;
    	activePlayer.setFrame(0);
    	listItems = menuTxt1;
    	textB = menuName1;
    	currentScreen = _f;
    	dialogFlags = _dialogFlags;
		return;
    }
    else
    	initList(menuTxt, menuName, f, 0, 0, screenWidth, screenHeight, _dialogFlags);
  }

  private static void initList( String[] menuTxt, String menuName, TextFont f, int x, int y, int w, int h, int _dialogFlags ) {
    resetInput();
    listActive = true;

    backupItems = menuTxt;
    listTitle = menuName;
    listRenderer = f;
    listX = x;
    listY = y;
    listWidth = w;
    listHeight = h;


    // Visible rows are the height left after the title and two 6-pixel margins, divided by
    // rowHeight and capped at the item count. Example: 320 - 20 - 12 = 288, and 288 / 27 gives 10.
    rowTotal = backupItems.length;
    int menuHeightCurrent = listHeight;
    if (listTitle != null)
      menuHeightCurrent -= listRenderer.getHeight();
    menuHeightCurrent -= 6 * 2;
    visibleRows = menuHeightCurrent / rowHeight;

    visibleRows = Math.min(visibleRows, rowTotal);
    firstRow = 0;
    currentMenuId = 0;
    scrollOffset = 0;

    // A value of -1 means no preselection. Any other value is an item index selected without
    // animation.
    if (_dialogFlags != -1)
      selectItem(_dialogFlags, false);
  }

  private static void drawList() {
    if (!listActive)
      return;
    int yPos = listY;
    int center_x = listX + (listWidth >> 1);
    int height = listRenderer.getHeight();
    if (listTitle != null)
    {
      listRenderer.drawString(listTitle, center_x, yPos, 17);
      yPos += height;
    }
    if (pendingText != null)
    {
      listRenderer.drawString(pendingText, center_x, yPos, 17);
      yPos += height;
    }


    // When every row fits, the rows are centred in the spare height. Example: 288 - 5 * 27 leaves
    // 153, so the rows move down 76 pixels.
    if (visibleRows == rowTotal) {

      int menuHeight = listHeight;
      if (listTitle != null)
        menuHeight -= listRenderer.getHeight();
      menuHeight -= 12;

      yPos += (menuHeight - visibleRows * rowHeight) >> 1;
    }
    // The top marker is drawn only for lists with more than one item.
    if (rowTotal > 1 && titleMenu != null)
      titleMenu.draw(center_x, yPos);
    yPos += 6;

    int itemsHeight = visibleRows * rowHeight;
    setClip(0, yPos, screenWidth, itemsHeight);


    // Holds the y just below the last visible row, where bottomHeader is drawn.
    int topRow = yPos + itemsHeight;

    // a scrolling list also draws one partly visible row above and below
    int rowPosition = yPos - scrollOffset - (visibleRows == rowTotal ? 0 : rowHeight);


    boolean fullHeightList = visibleRows == rowTotal;
    // A scrolling list walks from firstRow - 1 to firstRow + visibleRows, and the modulo below
    // wraps negative and overflowing rows onto real items.
    for (int i = firstRow - (fullHeightList ? 0 : 1); i < firstRow + visibleRows + (fullHeightList ? 0 : 1); 
         rowPosition += ((i == firstRow + visibleRows + (fullHeightList ? 0 : 1) - 1) ? 0 : rowHeight), i++)
    {
      int index;
      // The highlight appears only once the scroll animation has settled at offset 0.
      if ((index = (i + backupItems.length) % backupItems.length) == currentMenuId && scrollOffset == 0) {
        if (emptyPanel == null) {
          graphics.setColor(0xf2b700);
          fillRect(listX, rowPosition, listWidth, height + 5);
        } else {
          emptyPanel.draw(center_x, rowPosition + (rowHeight >> 1));
        }
      }

      // The marker text is loaded once. An item equal to it blinks, toggling every 400 ms.
      if (selectedMark == null) {
        selectedMark = getText(570360117);
      }
      if (backupItems[index].equals(selectedMark)) {
        if (System.currentTimeMillis() - blinkTime > 400) {
          blinkOn = !blinkOn;
          blinkTime = System.currentTimeMillis();
        }
        if (blinkOn)
          listRenderer.drawString(backupItems[index], center_x, rowPosition + (rowHeight >> 1), 3);
      } else {
        listRenderer.drawString(backupItems[index], center_x, rowPosition + (rowHeight >> 1), 3);
      }

    }

    // The clip goes back to the list bounds so the bottom marker can be drawn outside the row
    // area.
    setClip(listX, listY, listWidth, listHeight);
    if (rowTotal > 1 && bottomHeader != null)
      bottomHeader.draw(center_x, topRow);
  }

  private static String selectedMark;

  private static boolean blinkOn;


  private static String getSelectedItem() {
    if (backupItems != null)
      return backupItems[currentMenuId];
    return "";
  }

  private static long blinkTime;

  private static void selectItem( int _selectedDir, boolean anim ) {
    boolean reset = false;
    // A jump of more than one item, or a target outside the visible window of a scrolling list,
    // moves the window.
    if (Math.abs(currentMenuId - _selectedDir) > 1)
      reset = true;
    else if (visibleRows != rowTotal) {
      boolean exists = false;
      int selectedX = (_selectedDir + backupItems.length) % backupItems.length;
      for (int i = firstRow; i < firstRow + visibleRows; i++) {
        int x = (i + backupItems.length) % backupItems.length;
        if (x == selectedX) {
          exists = true;
          break;
        }
      }

      if (!exists)
        reset = true;
    }
    // speed becomes +1 when the selection moves to a lower index, -1 for a higher one, and 0 when
    // it stays.
    int speed = currentMenuId - _selectedDir;
    if (speed != 0)
      speed /= Math.abs(speed);
    int newIndex = (_selectedDir + backupItems.length) % backupItems.length;
    if (reset) {
      // Example with 5 items and 3 visible, moving from item 0 to -1: the target is item 4, which
      // is outside the window 0 to 2. firstRow wraps to 4, and scrollOffset starts one row away
      // for updateScroll to decay.
      if (anim) {
        scrollOffset = speed * rowHeight;
        firstRow -= speed;
        firstRow = (firstRow + backupItems.length) % backupItems.length;
      } else {
        // Without animation the window is placed so the new index is visible: it is bottom-aligned
        // when moving down and top-aligned when moving up.
        if (newIndex >= visibleRows) {
          if (newIndex > currentMenuId) {
            firstRow = newIndex - visibleRows + 1;
          } else {
            firstRow = newIndex;
          }
        } else if (newIndex == 0) {
          firstRow = 0;
        } else {
          firstRow--;
          firstRow = Math.max(firstRow, 0);
        }
      }
    }
    currentMenuId = newIndex;
  }


  private static boolean textBoxActive;
  private static String textBoxTitle;
  private static TextFont textBoxRenderer;
  private static boolean textBoxShowTitle;
  private static int lineCount;
  private static int blinkTicks;
  /**
   * The character repeated once for each step of lineCount after the title.
   */
  private static char[] cursorChars = { '.' };

  private static void openTextBox( String _text, TextFont _titleFont, boolean _clearScreen ) {
    resetInput();
    textBoxActive = true;
    textBoxTitle = _text;
    textBoxRenderer = _titleFont;
    textBoxShowTitle = _clearScreen;
    blinkTicks = 0;
    lineCount = 0;
  }


  private static void drawTextBox() {
    if (!textBoxActive)
      return;
    if (textBoxShowTitle) {
      // With the flag set, the screen is filled with colour 0 before drawing.
      fillScreen(0);
    }

    int infoTxtWidth = textBoxRenderer.stringWidth(textBoxTitle);
    int dotsWidth = textBoxRenderer.charsWidth(cursorChars);
    int x = (screenWidth - textBoxRenderer.stringWidth(textBoxTitle)) >> 1;
    // The text sits one pixel above the bottom edge, centred horizontally.
    int y = screenHeight - textBoxRenderer.getHeight() - 1;
    textBoxRenderer.drawString(textBoxTitle, x, y, 20);
    int dotsX = x + (infoTxtWidth + 1);
    // lineCount dots, from 0 to 3, follow the title with 2 pixels between them.
    for (int i = 0; i < lineCount; i++) {
      textBoxRenderer.drawChars(cursorChars, dotsX, y);
      dotsX += dotsWidth + 2;
    }

  }


  private static void showMessage( String checkpoint, TextFont f ) {
    // As in openList, an active player only stores the text, here with animPhase 1; otherwise a
    // full-screen scroll view opens.
    if (isPlayerActive) 
    {
    	TextFont _f = f;
    	String text = checkpoint;
    	animPhase = 1;
    	dialogIndex = 0;
    	activePlayer.setFrame(0);
    	messageText = text;
    	textB = null;
    	currentScreen = _f;
		return;
    }
    else
    	initMessage(checkpoint, null, f, 0, 0, screenWidth, screenHeight);

  }


  private static boolean scrollActive;
  private static String scrollTitle;
  private static TextFont scrollRenderer;
  private static int scrollX;
  private static int scrollY;
  private static int scrollWidth;
  private static int scrollHeight;
  private static int scrollVisible;
  private static int scrollFirst;
  private static int scrollTotal;
  /**
   * wrapText result: [0] holds the text characters, [1] the start offset of each line and [2] the
   * length of each line.
   */
  private static char[][] scrollRows;
  private static TextFont hudLayer;
  private static TextFont fadeLayer;

  private static void initMessage( String text, String msgName, TextFont f, int x, int y, int w, int h ) {
    resetInput();

    scrollActive = true;
    scrollTitle = msgName;
    scrollRenderer = f;
    scrollX = x;
    scrollY = y;
    scrollWidth = w;
    scrollHeight = h;
    scrollRows = scrollRenderer.wrapText(text, w);
    // The line count is the number of offsets in scrollRows[1].
    scrollTotal = scrollRows[1].length;
    int menuHeightCurrent = scrollHeight;
    if (scrollTitle != null)
      menuHeightCurrent -= scrollRenderer.getHeight();
    menuHeightCurrent -= 6 * 2;
    // Visible lines are the height after the title and 12 pixels of margin, divided by the font
    // height and capped at the line count.
    scrollVisible = menuHeightCurrent / scrollRenderer.getHeight();

    scrollVisible = Math.min(scrollVisible, scrollTotal);
    scrollFirst = 0;
  }


  private static void drawMessage() {
    if (!scrollActive)
      return;
    int yPos = scrollY; int center_x = scrollX + (scrollWidth >> 1);
    int height = scrollRenderer.getHeight();

    setClip(scrollX, scrollY, scrollWidth, scrollHeight);

    if (scrollTitle != null)
    {
      scrollRenderer.drawString(scrollTitle, center_x, yPos, 17);
      yPos += height;
    }
    // The top marker shows only when the view has scrolled past the first line.
    if (scrollFirst != 0 && titleMenu != null)

      titleMenu.draw(center_x, yPos);
    yPos += 6; 
    char[] word = scrollRows[0];
    char[] off = scrollRows[1];
    char[] len = scrollRows[2];
    for (int i = scrollFirst; i < scrollFirst + scrollVisible; i++) {
      // The per-line offset and length are chars and are used directly as int values.
      scrollRenderer.drawSubstring(word, off[i], len[i], center_x, yPos, scrollX, scrollY, scrollWidth, scrollHeight, 17 );

      yPos += height;
    }


    // The bottom marker shows only while lines remain below the view.
    if (scrollVisible < scrollTotal && scrollFirst + scrollVisible != scrollTotal && bottomHeader != null)
      bottomHeader.draw(center_x, yPos);
  }
}
