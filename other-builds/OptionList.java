/**
 * A single scrolling menu whose state lives entirely in static fields, so it holds one list at a
 * time. open or openAt fills in the items, the geometry and the number of visible rows. Each
 * frame, update moves the selection from soft keys and touch drags, and paint draws the title,
 * rows, highlight and cursor images, turning a tap on a row into a selection plus key flags.
 * setSelectedIndex wraps indices modulo the item count and moves topIndex so the selection stays
 * in view. Its scrollOffset is eased back to zero by update while paint draws the rows shifted.
 * drawArrows places two screen layers above and below the rows using the same vertical layout as
 * paint.
 */
public class OptionList {

    public static boolean active;
    public static String[] items;
    public static String title;
    public static Font2 font;
    public static int x;
    public static int y;
    public static int width;
    public static int height;
    /**
     * Rows drawn at once: the usable height divided by itemHeight, capped at itemCount; equal to
     * itemCount means no scrolling.
     */
    public static int visibleCount;
    /**
     * Index of the first visible row; it wraps around the item array when scrolling.
     */
    public static int topIndex;
    public static int itemCount;
    public static int selectedIndex;
    public static int dragStartX;
    public static int dragStartY;
    public static long dragTime;
    /**
     * Set when a drag moved the list, so that paint does not treat the release ending it as a tap
     * on a row.
     */
    public static boolean scrolled;
    public static boolean dragging;
    /**
     * Pixel shift of the rows during an animated step; it is set to plus or minus itemHeight and
     * decays to 0 in update.
     */
    public static int scrollOffset;
    public static int itemHeight;
    private static String subtitle;
    /**
     * Blink timer and phase for the hint row, shared across every paint call.
     */
    static long lastBlinkTime = System.currentTimeMillis();
    static boolean blinkOn = false;
    /**
     * Loaded lazily by the first paint and then compared against each item to decide whether it
     * blinks.
     */
    static String hintString = null;

    public static void init() {
    }

    public static void show(String[] items, String title, String subtitle, Font2 listFont, int selIndex) {
        open(items, title, listFont, selIndex);
        // Assigned after open, because open resets subtitle to null.
        OptionList.subtitle = subtitle;
    }

    public static void open(String[] items, String title, Font2 listFont, int selIndex) {
        subtitle = null;
        // itemHeight must be set before openAt, since openAt divides by it to get visibleCount;
        // rows are 52 px tall when a cursor image exists, otherwise the font height plus 5.
        if (ScreenManager.cursorDown != null) {
            itemHeight = 52;
        } else {
            itemHeight = listFont.getHeight() + 5;
        }
        if (TransitionManager.isEnabled()) {
            TransitionManager.startPageSequence(items, title, listFont, selIndex);
        } else {
            openAt(items, title, listFont, 0, 0, Screen.width, Screen.height, selIndex);
        }
    }

    public static void openAt(String[] items, String title, Font2 listFont, int px, int py, int pw, int ph, int selIndex) {
        ScreenManager.dispose();
        active = true;
        OptionList.items = items;
        OptionList.title = title;
        OptionList.font = listFont;
        x = px;
        y = py;
        width = pw;
        height = ph;
        // In state 25 the list is raised by one font height.
        if (GameMain.state == 25) {
            y -= font.getHeight();
        }
        itemCount = OptionList.items.length;
        // Example: height 320, a title with font height 20 and itemHeight 25 give h = 320 - 20 -
        // 24 = 276 and visibleCount = 11, then capped at itemCount.
        int h = height;
        if (OptionList.title != null)
            h -= font.getHeight();
        h -= 24;
        visibleCount = h / itemHeight;
        visibleCount = Math.min(visibleCount, itemCount);
        // Reset before setSelectedIndex so that scrolling is computed from the top of the list; a
        // selIndex of -1 leaves row 0 selected.
        topIndex = 0;
        selectedIndex = 0;
        scrollOffset = 0;
        dragging = false;
        if (selIndex != -1) {
            setSelectedIndex(selIndex);
        }
    }

    public static void setItems(String[] items) {
        OptionList.items = items;
    }

    public static void drawArrows() {
        int imgW = 96, imgH = 96;
        // Same layout as paint: rows start under the title, and when every item fits they are
        // centred in the space left over.
        int cy = y;
        int cx = x + (width >> 1);
        int fh = font.getHeight();
        if (title != null)
            cy += fh;
        if (visibleCount == itemCount)
            cy += ((height - ((title != null) ? fh : 0)) - 24 - visibleCount * itemHeight) >> 1;
        // The upper 96x96 area ends where the first row starts (cy + 12); the lower one starts
        // right under the last row.
        ScreenManager.screenLayers[0].setArea(cx - (imgW >> 1), (cy + 12) - imgH,
                imgW, imgH);
        int arrowY = cy + 12 + visibleCount * itemHeight;
        ScreenManager.screenLayers[1].setArea(cx - (imgW >> 1), arrowY,
                imgW, imgH);
        TouchManager.activate("ScreenHandler");
    }

    public static void update(int dt) {
        if (!active)
            return;
        // Eases the offset toward zero at 100 px per second without crossing it; for example, dt
        // 50 moves 5 px, and a dt under 10 rounds to no movement.
        if (scrollOffset != 0) {
            if (scrollOffset < 0) {
                scrollOffset += (100 * dt / 1000);
                scrollOffset = Math.min(scrollOffset, 0);
            } else {
                scrollOffset -= (100 * dt / 1000);
                scrollOffset = Math.max(scrollOffset, 0);
            }
        }
        // Soft key masks 256 and 128 step the selection back and forward with animation.
        if (SoftKeyHandler.isNewlyPressed(256))
            setSelectedIndex(selectedIndex - 1, true);
        else if (SoftKeyHandler.isNewlyPressed(128))
            setSelectedIndex(selectedIndex + 1, true);
        if (TouchManager.pressedThisFrame) {
            // A press inside the list starts a drag by recording position and time; a press
            // outside cancels any drag.
            if (ScreenManager.inBounds(TouchManager.lastPointerX, TouchManager.lastPointerY, x, y, width, height)) {
                dragStartX = TouchManager.lastPointerX;
                dragStartY = TouchManager.lastPointerY;
                dragTime = System.currentTimeMillis();
                dragging = true;
            } else {
                dragging = false;
            }
        }
        else if (TouchManager.pointerDown && dragging) {
            // Pointer movement over the soft key bar at the bottom counts as no movement.
            int dragDelta = (TouchManager.lastPointerY < Screen.height - SoftKeyHandler.softKeyHeight)
                    ? (TouchManager.lastPointerY - dragStartY)
                    : 0;
            if (itemCount != visibleCount) {
                long now = System.currentTimeMillis();
                // Speed in px per second since the last move; Math.max(1, ...) avoids dividing by
                // zero when two events share a millisecond.
                int velocity = (Math.abs(dragDelta) * 1000) / Math.max(1, (int) (now - dragTime));
                dragTime = now;
                if (Math.abs(dragDelta) > 0) {
                    int steps, i;
                    // Dragging down first snaps the selection to the top row and steps it
                    // backward; dragging up snaps it to the bottom visible row and steps it
                    // forward.
                    if (dragDelta > 0) {
                        int base = topIndex;
                        if (selectedIndex != topIndex)
                            selectedIndex = topIndex;
                        // faster drags scroll more rows at once
                        steps = (velocity * Math.abs(dragDelta)) / 2500;
                        // The drag origin moves only when at least one row is stepped, so small
                        // movements add up. For example, 20 px in 40 ms gives a velocity of 500,
                        // and 500 * 20 / 2500 = 4 rows.
                        if (steps != 0) {
                            dragStartY += dragDelta;
                            scrolled = true;
                        }
                        for (i = 0; i < steps; i++)
                            setSelectedIndex(selectedIndex - 1, true);
                    } else {
                        int base = (topIndex + visibleCount - 1) % items.length;
                        if (selectedIndex != base)
                            selectedIndex = base;
                        steps = (velocity * Math.abs(dragDelta)) / 2500;
                        if (steps != 0) {
                            dragStartY += dragDelta;
                            scrolled = true;
                        }
                        for (i = 0; i < steps; i++)
                            setSelectedIndex(selectedIndex + 1, true);
                    }
                }
            } else {
                // With no scrolling possible, a drag longer than one font height still counts as a
                // scroll and suppresses the tap.
                if (Math.abs(dragDelta) > font.getHeight())
                    scrolled = true;
            }
        }
    }

    public static void paint() {
        if (!active)
            return;
        int cy = y;
        int cx = x + (width >> 1);
        int anchor = 17;
        int fh = font.getHeight();
        int yOff = 0;
        // Right alignment shifts the centre line for the title, subtitle and cursors by a quarter
        // of the width, and items are drawn against the right edge.
        if (TransitionManager.isRightAligned())
            yOff = width >> 2;
        if (title != null) {
            font.drawString(title, cx + yOff, cy, anchor);
            cy += fh;
        }
        if (subtitle != null) {
            font.drawString(subtitle, cx + yOff, cy, anchor);
            cy += fh;
        }
        // Centres the rows when all fit. Example: height 320, title 20, margin 24 and 5 rows of 52
        // give (320 - 20 - 24 - 260) >> 1 = 8 px.
        if (visibleCount == itemCount)
            cy += ((height - ((title != null) ? fh : 0)) - 24 - visibleCount * itemHeight) >> 1;
        if (itemCount > 1 && ScreenManager.cursorLeft != null)
            ScreenManager.cursorLeft.drawAt(cx + yOff, cy);
        cy += 12;
        // Taps are handled only on the release frame while no scroll animation runs; a release
        // that ends a drag just clears scrolled.
        if (TouchManager.releasedThisFrame && scrollOffset == 0) {
            label145:
            if (!scrolled) {
                int itemY = cy;
                for (int i = topIndex; i < topIndex + visibleCount; itemY += itemHeight, i++) {
                    // Hit-tests each visible row. On a hit it selects the wrapped index and sets
                    // the 0x400010 bits in newKeys, so the tap is reported through the key flags.
                    if (ScreenManager.inBounds(TouchManager.lastPointerX, TouchManager.lastPointerY, x, itemY, width, itemHeight)) {
                        selectedIndex = (i + items.length) % items.length;
                        SoftKeyHandler.newKeys |= 0x400010;
                        break label145;
                    }
                }
            } else {
                scrolled = false;
            }
        }
        // Clips drawing to the row band so that rows sliding in during animation stay hidden
        // outside it.
        int clipH = visibleCount * itemHeight;
        ScreenGraphics.setClip(0, cy, Screen.width, clipH);
        int selY = cy + clipH;
        int startY = cy - scrollOffset;
        // A scrolling list paints one extra row above and one below, starting one itemHeight
        // higher, so rows entering during the scrollOffset shift are already drawn.
        int iStart = (visibleCount == itemCount) ? 0 : 1;
        int iLoop = iStart;
        int startIdx = topIndex - iLoop;
        int endIdx = topIndex + visibleCount + iLoop;
        int baseIdx = topIndex;
        int i = startY - ((visibleCount == itemCount) ? 0 : itemHeight);
        while (startIdx < endIdx) {
            // Wraps negative indices; with 5 items and topIndex 0, the extra row -1 becomes item
            // 4.
            int idx = (startIdx + items.length) % items.length;
            // The highlight is drawn only when the rows are at rest; without a cursor image it is
            // a filled bar one font height plus 5 tall.
            if (idx == selectedIndex && scrollOffset == 0) {
                if (ScreenManager.cursorDown == null) {
                    ScreenGraphics.setColor(15906560);
                    ScreenGraphics.fillRect(x, i, width, fh + 5);
                } else {
                    ScreenManager.cursorDown.drawAt(cx + yOff, i + (itemHeight >> 1));
                }
            }
            if (TransitionManager.isRightAligned()) {
                font.drawString(items[idx], x + width, i + (itemHeight >> 1), 10);
            } else if (hintString == null) {
                hintString = ResourceLoader.getString(570361582);
                // the hint entry blinks every 400 ms
                if (items[idx].equals(hintString)) {
                    if (System.currentTimeMillis() - lastBlinkTime > 400L) {
                        blinkOn = !blinkOn;
                        lastBlinkTime = System.currentTimeMillis();
                    }
                    if (blinkOn)
                        font.drawString(items[idx], cx + yOff, i + (itemHeight >> 1), 3);
                } else {
                    font.drawString(items[idx], cx + yOff, i + (itemHeight >> 1), 3);
                }
            } else if (items[idx].equals(hintString)) {
                if (System.currentTimeMillis() - lastBlinkTime > 400L) {
                    blinkOn = !blinkOn;
                    lastBlinkTime = System.currentTimeMillis();
                }
                if (blinkOn)
                    font.drawString(items[idx], cx + yOff, i + (itemHeight >> 1), 3);
            } else {
                font.drawString(items[idx], cx + yOff, i + (itemHeight >> 1), 3);
            }
            // Advances y after every row except the last.
            if (startIdx++ != endIdx - 1)
                i += itemHeight;
        }
        // Restores the clip to the whole list area for the cursor drawn below.
        ScreenGraphics.setClip(x, y, width, height);
        if (itemCount > 1 && ScreenManager.cursorRight != null)
            ScreenManager.cursorRight.drawAt(cx + yOff, selY);
    }

    public static int getSelectedIndex() {
        return selectedIndex;
    }

    public static String getSelectedItem() {
        // Returns an empty string when no items were set.
        if (items != null)
            return items[selectedIndex];
        return "";
    }

    public static void setSelectedIndex(int index) {
        setSelectedIndex(index, false);
    }

    public static void setSelectedIndex(int index, boolean animate) {
        boolean scrollNeeded = false;
        // A jump of more than one row always rescrolls. A single step rescrolls only in a
        // scrolling list whose visible rows do not already contain the wrapped target.
        if (Math.abs(selectedIndex - index) > 1) {
            scrollNeeded = true;
        } else if (visibleCount != itemCount) {
            int wrappedIndex = (index + items.length) % items.length;
            scrollNeeded = true;
            for (int i = topIndex; i < topIndex + visibleCount; i++) {
                if ((i + items.length) % items.length == wrappedIndex) {
                    scrollNeeded = false;
                    break;
                }
            }
        }
        // Reduces the direction to its sign: +1 when moving toward lower indices, -1 toward higher
        // ones.
        int direction = selectedIndex - index;
        if (direction != 0)
            direction /= Math.abs(direction);
        int wrappedIndex = (index + items.length) % items.length;
        if (scrollNeeded) {
            // Animated moves shift topIndex by one row and start scrollOffset at a full row, which
            // update then eases back to zero.
            if (animate) {
                scrollOffset = direction * itemHeight;
                topIndex -= direction;
                topIndex = (topIndex + items.length) % items.length;
            } else if (wrappedIndex < visibleCount) {
                if (wrappedIndex == 0) {
                    topIndex = 0;
                } else {
                    topIndex--;
                    topIndex = Math.max(topIndex, 0);
                }
            } else if (wrappedIndex > selectedIndex) {
                topIndex = wrappedIndex - visibleCount + 1;
            } else {
                topIndex = wrappedIndex;
            }
        }
        selectedIndex = wrappedIndex;
    }

}
