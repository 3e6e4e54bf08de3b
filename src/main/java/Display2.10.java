/*
 * Keeps static state for four screens that draw into one shared Graphics and exclude each other: a
 * scrolling option list, a wrapped-text viewer, a blinking title line and a touch keypad grid.
 * Each show method first calls reset(), which clears every screen flag, and then sets up the
 * fields of its own screen. After that, update(deltaMs) applies key, pointer, drag and timer input
 * once per frame, and each draw method paints only when its own flag is set. When deferred is
 * true, show and showText only store their arguments in the pending fields and rewind animator.
 * Level-slot helpers read counts, levelLengths, bitmasks and itemTypes2 to fill slotStates and
 * raise maxLevel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Display2 {
    private Image image;
    private static int[] flagTable = {0, 0, 0, 0, 184549634, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0};
    private static int[] keyCodes = {587990684, 587990691};
    private static int currentMask;
    private static int FLAG_2 = 2;
    public static int pageIndex;
    private static boolean[] enabledFlags = new boolean[3];
    private static int idleLimit = 0;
    private static int lastY = 0;
    private static int frameDelay = 0;
    public static int screenHeight;
    public static int screenWidth;
    private static String pageTitle;
    private static int elapsed = 0;
    private static int itemWidth;
    private static int itemHeight;
    private static int colCount;
    private static int gridLeft;
    private static int gridTop;
    private static Animation animation;
    private static int itemSpacing;
    private static int gameLimit;
    private static boolean locked;
    private static boolean dirty2;
    private static Graphics graphics;
    private static Image backBuffer;
    private static Metrics borderBottomRight;
    private static Metrics cursor;
    private static int keyState;
    private static int dragThreshold;
    private static int[] levelLengths;
    private static int[] itemTypes2;
    private static int menuMode;
    private static Animation animator;
    private static int pendingIndex;
    private static int barHeight;
    private static String[] menuLabels2;
    private static String pendingTitle;
    private static String pendingText;
    private static BitmapFont pendingFont;
    /**
     * When true, show and showText store their arguments in the pending fields instead of opening
     * a screen.
     */
    private static boolean deferred;
    private static short defaultPick;
    private static short musicTrack;
    private static byte maxLevel;
    private static short[] counts;
    private static byte[] bitmasks;
    private static byte[] slotStates;
    private static boolean gridVisible;
    private static String[][] gridLabels;
    private static BitmapFont gridFont;
    private static int cellWidth;
    private static int cellHeight;
    private static int rowCount;
    private static int colCount2;
    private static int areaWidth;
    private static int areaHeight;
    private static int areaX;
    private static int areaY;
    /**
     * Row and column of the keypad cell drawn as pressed; update() sets both to -1 when a tap is
     * handled.
     */
    private static int selRow;
    private static int selCol;
    private static Metrics menuPrimary;
    private static Metrics bottomArrow;
    private static Metrics cursor2;
    private static Button[] rects;
    private static boolean active;
    private static String[] currentOptions;
    private static String headerText;
    private static BitmapFont headerFont;
    private static int headerX;
    private static int headerY;
    private static int headerWidth;
    private static int listHeight;
    /**
     * Number of list rows that fit in the box, never more than itemTotal; when it equals itemTotal
     * the list does not scroll.
     */
    private static int rowCount2;
    /**
     * Option index of the top visible row, kept within 0..length-1 by the modular arithmetic in
     * select().
     */
    private static int firstVisible;
    private static int itemTotal;
    private static int menuCursor;
    private static int lastCursor;
    private static int dragStartY;
    private static long lastTime;
    /**
     * Set by a drag so that the next tap check in drawOptions is used up instead of selecting a
     * row.
     */
    private static boolean scrolled;
    private static boolean pressed;
    /**
     * Pixel offset of the list rows while a scroll animates; the sign gives the direction, and
     * update() moves it back toward 0. Taps and the cursor highlight are ignored until it reaches
     * 0.
     */
    private static int slideOffset;
    private static int rowHeight;
    private static String pendingParam2;
    private static long lastToggle;
    private static boolean toggleOn;
    private static String selectedLabel;
    private static boolean showingTitle;
    private static String titleText;
    private static BitmapFont titleFont;
    private static boolean menuOpen;
    /**
     * Counts 0..3 and gives how many scrollChars groups drawTitle draws after the title.
     */
    private static int lineCount;
    private static int blinkTimer;
    private static char[] scrollChars;
    private static boolean textShowing;
    private static String headerText2;
    private static BitmapFont subFont;
    private static int subX;
    private static int subY;
    private static int subWidth;
    private static int textHeight;
    /**
     * Number of text lines shown at once, never more than lineTotal.
     */
    private static int subRowStep;
    private static int firstLine;
    private static int lineTotal;
    /**
     * Result of wrapLines: lines[0] holds the characters, and lines[1] and lines[2] hold per-line
     * values that drawText passes to renderText.
     */
    private static char[][] lines;
    private static int dragAnchor;
    private static boolean dragging;
    public static int currentState;
    private static int pointerX;
    private static int pointerY;
    private static boolean analogEnabled;
    private static boolean backKeyHeld;
    private static boolean clearedC;
    
    /**
     * Returns false only when both fields hold -1, the pair that resetPointer writes; any other
     * value in either field counts as a selection.
     */
    private static boolean hasSelection() {
        if(defaultPick == -1 && musicTrack == -1) {
            return false;
        }
        return true;
    }
    
    /**
     * Masks bit number bit of the slot's byte, so bit must be in 0..7. For bit 2 the mask is 4, so
     * a byte of 6 passes and a byte of 3 fails.
     */
    private static boolean isBitSet(int slot, int bit) {
        if((bitmasks[slot] & 1 << bit) == 1 << bit) {
            return true;
        }
        return false;
    }
    
    /**
     * Only the slot equal to maxLevel can unlock the next one, and only below 10, so calls with an
     * older index do nothing. slotStates needs room for index 10. With enabledFlags[2] set and a
     * positive gameLimit, reaching the limit undoes the step and raises dirty2. Example: maxLevel
     * 4, gameLimit 5 becomes 5, 5 >= 5, so it drops back to 4.
     */
    private static void advance(int index) {
        if(index == maxLevel) {
            if(index < 10) {
                maxLevel++;
                if(!enabledFlags[2]) {
                    slotStates[maxLevel] = 2;
                } else {
                    if(gameLimit > 0) {
                        if(maxLevel >= gameLimit) {
                            maxLevel--;
                            dirty2 = true;
                            return;
                        }
                    }
                    slotStates[maxLevel] = 2;
                }
            }
        }
    }
    
    /**
     * Writes 0 only when the count has reached the level length and bits 1..3 of the slot's mask
     * are all set; slots whose itemTypes2 is 2 skip the bit check. Otherwise it writes 1. Example:
     * count 7, length 7 and mask 14 give 0; mask 6 gives 1 because bit 3 is missing.
     */
    private static void updateStatus(int index) {
        int b = 1;
        int b2 = counts[index] >= levelLengths[index] ? 1 : 0;
        int b3 = 1;
        if(itemTypes2[index] != 2) {
            for(int i = 0; i < 3; i++) {
                if(!isBitSet(index, i + 1)) {
                    b3 = 0;
                    break;
                }
            }
        }
        if(b2 != 0 && b3 != 0) {
            b = 0;
        }
        slotStates[index] = (byte)b;
    }
    
    private static void resetPointer() {
        defaultPick = -1;
        musicTrack = -1;
    }
    
    /**
     * Clears the whole screen to black, then centres each label in its cell, starting from areaX
     * and areaY. The cell at selRow and selCol is drawn 2 pixels right and down.
     */
    private static void drawGrid() {
        if(!gridVisible) {
            return;
        }
        graphics.setColor(0);
        fillRect(0, 0, screenWidth, screenHeight);
        for(int i = 0; i < rowCount; i++) {
            // The shift binds looser than the minus, so this halves the spare height: a 30-pixel
            // cell and a 14-pixel line give 8.
            int yPad = cellHeight - gridFont.getLineHeight() >> 1;
            int y = i * cellHeight + areaY + yPad;
            for(int j = 0; j < colCount2; j++) {
                String s = gridLabels[i][j];
                int xPad = cellWidth - gridFont.stringWidth(s) >> 1;
                int x = j * cellWidth + areaX + xPad;
                if(selRow == i && selCol == j) {
                    gridFont.drawStringAligned(s, x + 2, y + 2, 20);
                } else {
                    gridFont.drawStringAligned(s, x, y, 20);
                }
            }
        }
    }
    
    /**
     * Builds two zero-sized Buttons with margins 8 and the key values 256 and 128, the same values
     * update() tests to step the list back and forward. It registers them under the name that
     * reset() deregisters.
     */
    private static void initScreens() {
        rects = new Button[2];
        rects[0] = Button.create(0, 0, 0, 0);
        rects[1] = Button.create(0, 0, 0, 0);
        Button.setMargins(rects[0], 8, 256);
        Button.setMargins(rects[1], 8, 128);
        registerListener("ScreenHandler", rects);
    }
    
    private static void update(int deltaMs) {
        if(active) {
            // The slide decays toward zero at 100 pixels per second and is clamped so it never
            // crosses zero. Example: -36 with 50 ms frames gains 5 per frame and reaches 0 on the
            // eighth frame.
            if(slideOffset != 0) {
                if((slideOffset < 0)) {
                    slideOffset += 100 * deltaMs / 1000;
                    slideOffset = Math.min(slideOffset, 0);
                } else {
                    slideOffset -= 100 * deltaMs / 1000;
                    slideOffset = Math.max(slideOffset, 0);
                }
            }
            // A held 256 moves the cursor back one option and a held 128 moves it forward; both
            // use the animated scroll.
            if(isKeyHeld(256)) {
                select(menuCursor - 1, true);
            } else if(isKeyHeld(128)) {
                select(menuCursor + 1, true);
            }
            // While analogEnabled is true, a pointer inside the list box records the drag start
            // and time and arms pressed. The drag itself runs only in frames where analogEnabled
            // is false and clearedC is true.
            if(analogEnabled) {
                if(isInside(pointerX, pointerY, headerX, headerY, headerWidth, listHeight)) {
                    dragStartY = pointerY;
                    lastTime = System.currentTimeMillis();
                    pressed = true;
                } else {
                    pressed = false;
                }
            } else {
                if(clearedC && pressed) {
                    // The move counts as zero while the pointer is within dragThreshold of the
                    // bottom edge.
                    int moveDelta = pointerY < screenHeight - dragThreshold ? pointerY - dragStartY : 0;
                    if(rowCount2 != itemTotal) {
                        long now = System.currentTimeMillis();
                        // drag speed in pixels per second decides how many rows to scroll
                        int speed = Math.abs(moveDelta) * 1000 / (int)(now - lastTime);
                        lastTime = now;
                        if(Math.abs(moveDelta) > 0) {
                            if(moveDelta > 0) {
                                // A downward drag first snaps the cursor to the top visible row,
                                // so that each select below scrolls the window instead of moving
                                // inside it.
                                if(menuCursor != firstVisible) {
                                    menuCursor = firstVisible;
                                }
                                int steps;
                                // steps grows with the square of the move. Example: 20 pixels in
                                // 100 ms gives speed 200 and 200*20/2500 = 1 step. dragStartY
                                // catches up only when at least one step is taken, so slow drags
                                // add up across frames.
                                if((steps = speed * Math.abs(moveDelta) / 2500) != 0) {
                                    dragStartY += moveDelta;
                                    scrolled = true;
                                }
                                for(int k = 0; k < steps; k++) {
                                    select(menuCursor - 1, true);
                                }
                            } else {
                                // An upward drag snaps the cursor to the last visible row,
                                // wrapping past the end of the array.
                                int last = (firstVisible + rowCount2 - 1) % currentOptions.length;
                                if(menuCursor != last) {
                                    menuCursor = last;
                                }
                                int steps;
                                if((steps = speed * Math.abs(moveDelta) / 2500) != 0) {
                                    dragStartY += moveDelta;
                                    scrolled = true;
                                }
                                for(int k = 0; k < steps; k++) {
                                    select(menuCursor + 1, true);
                                }
                            }
                        }
                    } else {
                        // When every option fits, a drag longer than one line only marks scrolled,
                        // so that drawOptions does not treat the release as a tap.
                        if(Math.abs(moveDelta) > headerFont.getLineHeight()) {
                            scrolled = true;
                        }
                    }
                }
            }
        }
        if(textShowing) {
            // Keys scroll the text one line per frame, kept within 0..lineTotal-subRowStep.
            if(isKeyHeld(256)) {
                firstLine--;
                firstLine = Math.max(0, firstLine);
            } else if(isKeyHeld(128)) {
                firstLine = Math.min(++firstLine, lineTotal - subRowStep);
            }
            if(analogEnabled) {
                if(isInside(pointerX, pointerY, subX, subY, subWidth, textHeight)) {
                    dragAnchor = pointerY;
                    dragging = true;
                } else {
                    dragging = false;
                }
            } else if(clearedC && dragging) {
                if(subRowStep != lineTotal) {
                    int dragDelta;
                    if(Math.abs(dragDelta = pointerY - dragAnchor) > subFont.getLineHeight()) {
                        if(dragDelta > 0) {
                            firstLine--;
                            firstLine = Math.max(0, firstLine);
                        } else {
                            firstLine = Math.min(++firstLine, lineTotal - subRowStep);
                        }
                        dragAnchor += dragDelta / Math.abs(dragDelta) * subFont.getLineHeight();
                    }
                }
            }
        }
        if(showingTitle) {
            // Every 200 ms lineCount cycles through 0..3, so the trailing groups grow and then
            // vanish.
            if((blinkTimer += deltaMs) >= 200) {
                blinkTimer = 0;
                lineCount = ++lineCount % 4;
            }
        }
        if(gridVisible) {
            if(backKeyHeld) {
                int px = pointerX;
                int py = pointerY;
                int hitX = px;
                if(isInside(px, py, areaX, areaY, areaWidth, areaHeight)) {
                    // This simplifies to (hitX - areaX) / cellWidth. Example: areaX 10, cellWidth
                    // 40 and a tap at 95 give column 2. isInside includes the far edge, so a tap
                    // there yields an index one past the grid, which the length check below
                    // rejects.
                    int col = (areaWidth - (areaX + areaWidth - hitX)) / cellWidth;
                    int row = (areaHeight - (areaY + areaHeight - py)) / cellHeight;
                    selCol = -1;
                    selRow = -1;
                    if(gridLabels.length > row && gridLabels[row].length > col) {
                        // The label's first character picks the key flag: digits 0..9 map to
                        // descending powers of two from 1048576 down to 2048, '*' to 512 and '#'
                        // to 1024. Other characters set nothing.
                        switch(gridLabels[row][col].charAt(0)) {
                            case '0':
                                setKeyFlag(1048576);
                                break;
                            case '1':
                                setKeyFlag(524288);
                                break;
                            case '2':
                                setKeyFlag(262144);
                                break;
                            case '3':
                                setKeyFlag(131072);
                                break;
                            case '4':
                                setKeyFlag(65536);
                                break;
                            case '5':
                                setKeyFlag(32768);
                                break;
                            case '6':
                                setKeyFlag(16384);
                                break;
                            case '7':
                                setKeyFlag(8192);
                                break;
                            case '8':
                                setKeyFlag(4096);
                                break;
                            case '9':
                                setKeyFlag(2048);
                                break;
                            case '*':
                                setKeyFlag(512);
                                break;
                            case '#':
                                setKeyFlag(1024);
                                break;
                        }
                    }
                }
            }
            // While analogEnabled is true, the cell under the pointer becomes the one that
            // drawGrid offsets as pressed.
            if(analogEnabled) {
                int px = pointerX;
                int py = pointerY;
                int hitX = px;
                if(isInside(px, py, areaX, areaY, areaWidth, areaHeight)) {
                    selCol = (areaWidth - (areaX + areaWidth - hitX)) / cellWidth;
                    selRow = (areaHeight - (areaY + areaHeight - py)) / cellHeight;
                }
            }
        }
    }
    
    /**
     * Clears all four screen flags so only the screen opened next draws, and drops the
     * "ScreenHandler" listener.
     */
    private static void reset() {
        active = false;
        textShowing = false;
        showingTitle = false;
        gridVisible = false;
        deregisterListener("ScreenHandler");
    }
    
    /**
     * All four edges are inclusive, so a box of width 10 at left 0 accepts x from 0 through 10.
     */
    private static boolean isInside(int x, int y, int left, int top, int width, int height) {
        if(x <= left + width && x >= left) {
            if(y <= top + height && y >= top) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * rowHeight is set before the deferred check because showAt depends on it. The last argument
     * is stored as barHeight when deferred, and otherwise passed on as showAt's initialIndex.
     */
    private static void show(String[] options, String title, BitmapFont font, int barHeight) {
        pendingParam2 = null;
        if(cursor2 != null) {
            rowHeight = 36;
        } else {
            rowHeight = font.getLineHeight() + 5;
        }
        if(deferred) {
            BitmapFont font1 = font;
            String title1 = title;
            String[] options1 = options;
            menuMode = 0;
            pendingIndex = 0;
            animator.setSegment(0);
            menuLabels2 = options1;
            pendingText = title1;
            pendingFont = font1;
            Display2.barHeight = barHeight;
            return;
        }
        showAt(options, title, font, 0, 0, screenWidth, screenHeight, barHeight);
    }
    
    /**
     * Rows that fit are the height left after the header line and 16 pixels of arrow space, capped
     * at the option count. Example: height 320, a 16-pixel header and rowHeight 24 give 288/24 =
     * 12, capped to 5 for five options. With state 25 the header moves up one line. An
     * initialIndex other than -1 is applied through select without animation.
     */
    private static void showAt(String[] options, String title, BitmapFont font, int x, int y, int width, int height, int initialIndex) {
        reset();
        active = true;
        currentOptions = options;
        headerText = title;
        headerFont = font;
        headerX = x;
        headerY = y;
        headerWidth = width;
        listHeight = height;
        if(currentState == 25) {
            headerY -= headerFont.getLineHeight();
        }
        itemTotal = currentOptions.length;
        int available = listHeight;
        if(headerText != null) {
            available -= headerFont.getLineHeight();
        }
        available -= 16;
        rowCount2 = Math.min(rowCount2 = available / rowHeight, itemTotal);
        firstVisible = 0;
        menuCursor = 0;
        lastCursor = 0;
        slideOffset = 0;
        pressed = false;
        if(initialIndex != -1) {
            select(initialIndex, false);
        }
    }
    
    /**
     * Paints the header, an optional pendingParam2 line, the top arrow, the rows and the bottom
     * arrow. It also records lastCursor and handles taps, because row positions are only known
     * here.
     */
    private static void drawOptions() {
        if(!active) {
            return;
        }
        lastCursor = menuCursor;
        int y = headerY;
        int centerX = headerX + (headerWidth >> 1);
        int lineH = headerFont.getLineHeight();
        if(headerText != null) {
            headerFont.drawStringAligned(headerText, centerX, y, 17);
            y += lineH;
        }
        if(pendingParam2 != null) {
            headerFont.drawStringAligned(pendingParam2, centerX, y, 17);
            y += lineH;
        }
        if(rowCount2 == itemTotal) {
            // When every option fits, the block is centred vertically. Example: 320 - 16 - 16 -
            // 5*24 = 168, halved to 84 pixels.
            y += listHeight - (headerText != null ? lineH : 0) - 16 - rowCount2 * rowHeight >> 1;
        }
        if(itemTotal > 1) {
            if(menuPrimary != null) {
                menuPrimary.paint(centerX, y);
            }
        }
        y += 8;
        // A tap on a visible row moves the cursor there and ORs 0x400010 into keyState. Taps are
        // skipped while a slide runs. After a drag, one pass clears scrolled instead of selecting.
        if(backKeyHeld && slideOffset == 0) {
            if(!scrolled) {
                int hx = headerX;
                int hw = headerWidth;
                int rowY = y;
                int idx = firstVisible;
                while(true) {
                    if(idx >= firstVisible + rowCount2) {
                        break;
                    }
                    if(isInside(pointerX, pointerY, hx, rowY, hw, rowHeight)) {
                        menuCursor = (idx + currentOptions.length) % currentOptions.length;
                        keyState |= 0x400010;
                        break;
                    }
                    rowY += rowHeight;
                    idx++;
                }
            } else {
                scrolled = false;
            }
        }
        int visibleHeight = rowCount2 * rowHeight;
        setClip(0, y, screenWidth, visibleHeight);
        int bottom = y + visibleHeight;
        // Shifting the top by -slideOffset makes rows slide from their old position toward their
        // new one as the offset decays.
        int top = y - slideOffset;
        int allVisible = rowCount2 == itemTotal ? 1 : 0;
        // when the list scrolls, one extra row is drawn on each side for the slide animation
        int k = firstVisible - (allVisible != 0 ? 0 : 1);
        int end = firstVisible + rowCount2 + (allVisible != 0 ? 0 : 1);
        int rowTop = top - (allVisible != 0 ? 0 : rowHeight);
        for(; k < end; k++) {
            int index;
            // The highlight is drawn only when the list is at rest; the fallback bar is lineH+5
            // tall, matching rowHeight when cursor2 is absent.
            if((index = (k + currentOptions.length) % currentOptions.length) == menuCursor && slideOffset == 0) {
                if(cursor2 == null) {
                    graphics.setColor(0xf2b700);
                    fillRect(headerX, rowTop, headerWidth, lineH + 5);
                } else {
                    cursor2.paint(centerX, rowTop + (rowHeight >> 1));
                }
            }
            // The comparison label is read once and then reused; the matching option blinks,
            // toggling every 400 ms.
            if(selectedLabel == null) {
                selectedLabel = readResourceString(570361549);
            }
            if(currentOptions[index].equals(selectedLabel)) {
                if(System.currentTimeMillis() - lastToggle > 400L) {
                    toggleOn = !toggleOn;
                    lastToggle = System.currentTimeMillis();
                }
                if(toggleOn) {
                    headerFont.drawStringAligned(currentOptions[index], centerX, rowTop + (rowHeight >> 1), 3);
                }
            } else {
                headerFont.drawStringAligned(currentOptions[index], centerX, rowTop + (rowHeight >> 1), 3);
            }
            // rowTop is not advanced after the last row, so bottom and rowTop are independent.
            if(k != end - 1) {
                rowTop += rowHeight;
            }
        }
        // Widens the clip back to the whole list box so the bottom arrow outside the rows can
        // draw.
        setClip(headerX, headerY, headerWidth, listHeight);
        if(itemTotal > 1) {
            if(bottomArrow != null) {
                bottomArrow.paint(centerX, bottom);
            }
        }
    }
    
    /**
     * A scroll is needed for jumps of more than one option, or when the wrapped target lies
     * outside the visible rows. delta is +1 when moving back and -1 when moving forward. Animated
     * moves shift the window by one row and start slideOffset at ±rowHeight. Example: window 0..4
     * and a move from 4 to 5 give slideOffset -24 and firstVisible 1.
     */
    private static void select(int index, boolean animate) {
        int needScroll = 0;
        if(Math.abs(menuCursor - index) > 1) {
            needScroll = 1;
        } else if(rowCount2 != itemTotal) {
            int wanted = (index + currentOptions.length) % currentOptions.length;
            needScroll = 1;
            for(int k = firstVisible; k < firstVisible + rowCount2; k++) {
                if((k + currentOptions.length) % currentOptions.length == wanted) {
                    needScroll = 0;
                    break;
                }
            }
        }
        int delta;
        if((delta = menuCursor - index) != 0) {
            delta /= Math.abs(delta);
        }
        int wrapped = (index + currentOptions.length) % currentOptions.length;
        if(needScroll != 0) {
            if(animate) {
                slideOffset = delta * rowHeight;
                firstVisible = ((firstVisible -= delta) + currentOptions.length) % currentOptions.length;
            } else {
                // Without animation, a forward target becomes the last visible row and a backward
                // one the top. Example: 5 rows, cursor 0, select(7,false) gives firstVisible 3 and
                // a window of 3..7.
                if(wrapped >= rowCount2) {
                    if(wrapped > menuCursor) {
                        firstVisible = wrapped - rowCount2 + 1;
                    } else {
                        firstVisible = wrapped;
                    }
                } else {
                    if(wrapped == 0) {
                        firstVisible = 0;
                    } else {
                        firstVisible = Math.max(--firstVisible, 0);
                    }
                }
            }
        }
        menuCursor = wrapped;
    }
    
    /**
     * Starts the blink counters at zero; open makes drawTitle call prepareScroll(0) on every
     * frame.
     */
    private static void showTitle(String title, BitmapFont font, boolean open) {
        reset();
        showingTitle = true;
        titleText = title;
        titleFont = font;
        menuOpen = open;
        blinkTimer = 0;
        lineCount = 0;
    }
    
    private static void drawTitle() {
        if(!showingTitle) {
            return;
        }
        if(menuOpen) {
            prepareScroll(0);
        }
        // The title is centred one pixel above the bottom edge, followed by lineCount copies of
        // scrollChars spaced 2 pixels apart.
        int titleWidth = titleFont.stringWidth(titleText);
        int charsW = titleFont.charsWidth(scrollChars);
        int x = screenWidth - titleFont.stringWidth(titleText) >> 1;
        int y = screenHeight - titleFont.getLineHeight() - 1;
        titleFont.drawStringAligned(titleText, x, y, 20);
        int cx = x + (titleWidth + 1);
        for(int k = 0; k < lineCount; k++) {
            titleFont.drawChars(scrollChars, cx, y);
            cx += charsW + 2;
        }
    }
    
    /**
     * The deferred path keeps the text in pendingTitle with menuMode 1 and clears pendingText;
     * otherwise the text fills the screen.
     */
    private static void showText(String text, BitmapFont font) {
        if(deferred) {
            BitmapFont font1 = font;
            String text1 = text;
            menuMode = 1;
            pendingIndex = 0;
            animator.setSegment(0);
            pendingTitle = text1;
            pendingText = null;
            pendingFont = font1;
            return;
        }
        showTextAt(text, null, font, 0, 0, screenWidth, screenHeight);
    }
    
    private static void showTextAt(String text, String headerText2Value, BitmapFont font, int x, int y, int width, int height) {
        reset();
        textShowing = true;
        headerText2 = headerText2Value;
        subFont = font;
        subX = x;
        subY = y;
        subWidth = width;
        textHeight = height;
        // The line count comes from the length of the second wrapped array. Visible lines are
        // computed like the list rows: height minus the header and 16 pixels, divided by line
        // height and capped.
        lineTotal = (lines = subFont.wrapLines(text, subWidth))[1].length;
        int available = textHeight;
        if(headerText2 != null) {
            available -= subFont.getLineHeight();
        }
        available -= 16;
        subRowStep = Math.min(subRowStep = available / subFont.getLineHeight(), lineTotal);
        firstLine = 0;
    }
    
    /**
     * The top arrow appears only after scrolling past the first line; the bottom arrow appears
     * only while more lines remain below.
     */
    private static void drawText() {
        if(!textShowing) {
            return;
        }
        int y = subY;
        int centerX = subX + (subWidth >> 1);
        int lineH = subFont.getLineHeight();
        setClip(subX, subY, subWidth, textHeight);
        if(headerText2 != null) {
            subFont.drawStringAligned(headerText2, centerX, y, 17);
            y += lineH;
        }
        if(firstLine != 0) {
            menuPrimary.paint(centerX, y);
        }
        y += 8;
        char[] line0 = lines[0];
        char[] line1 = lines[1];
        char[] line2 = lines[2];
        for(int k = firstLine; k < firstLine + subRowStep; k++) {
            subFont.renderText(line0, line1[k], line2[k], centerX, y, subX, subY, subWidth, textHeight, 17);
            y += lineH;
        }
        if(subRowStep < lineTotal) {
            if(firstLine + subRowStep != lineTotal) {
                bottomArrow.paint(centerX, y);
            }
        }
    }
    
    /**
     * Keeps bit 2 of bits. For shift 0..3 the low two bits stay in place, and for 4..7 they swap.
     * The result is then XORed with shift. Example: bits 1, shift 4 gives 2, and 2 ^ 4 is 6. Bits
     * above 2 are dropped.
     */
    public static int rotateBits(int bits, int shift) {
        return shift ^ ((bits & 4) | (bits << (shift >> 2) & 2) | (bits >> (shift >> 2) & 1));
    }
}
