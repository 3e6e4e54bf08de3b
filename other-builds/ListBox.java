/**
 * Shows a wrapped, vertically scrollable block of text as a full-screen overlay, kept in static
 * state. show either hands the text to TransitionManager or calls setup, which closes other
 * overlays through ScreenManager.dispose, wraps the text into rows and works out how many rows
 * fit. drawFrame places the two touch areas above and below the list, update scrolls by key or by
 * drag, and draw renders the visible rows with scroll indicators. setup has to run before
 * drawFrame, because drawFrame reads font and visibleRows without checking visible.
 */
public class ListBox {
	public static boolean visible;

	public static String title;
	public static String subtitle;

	public static Font2 font;
	public static int left;
	public static int top;
	public static int width;
	public static int height;

	public static int visibleRows;
	public static int scrollOffset;
	public static int rowCount;
	/**
	 * rows[0] holds the characters, rows[1] the start offset and rows[2] the length of each
	 * wrapped row, as draw reads them.
	 */
	public static char[][] rows;

	public static int dragStartX;
	public static int dragStartY;
	public static boolean dragging;

	public static void init() {}

	public static void show(String sub, String titleText, Font2 fnt) {
		if (TransitionManager.isEnabled()) {
			TransitionManager.startPageTransition(sub, titleText, fnt);
		} else {
			setup(sub, titleText, fnt, 0, 0, Screen.width, Screen.height);
		}
	}

	public static void setup(String titleText, String bodyText, Font2 fnt, int areaX, int areaY, int areaW, int areaH) {
		ScreenManager.dispose();
		ListBox.visible = true;
		ListBox.title = titleText;
		ListBox.subtitle = bodyText;
		ListBox.font = fnt;
		ListBox.left = areaX;
		ListBox.top = areaY;
		ListBox.width = areaW;
		ListBox.height = areaH;
		// The first argument is the text that gets wrapped; the second is drawn only as the single
		// heading line.
		final char[][] TEXTS = ListBox.font.wrapText(titleText, ListBox.width);
		rows = TEXTS;
		ListBox.rowCount = TEXTS[1].length;
		// Height left for rows after the heading and 12 px padding above and below: a height of
		// 320, a font of 20 and a heading give (320-20-24)/20 = 13 rows, then capped at rowCount.
		int availHeight = height;
		if (subtitle != null) {
			availHeight -= font.getHeight();
		}
		availHeight -= 12 << 1;
		ListBox.visibleRows = availHeight / font.getHeight();
		ListBox.visibleRows = Math.min(visibleRows, rowCount);
		ListBox.scrollOffset = 0;
	}

	public static void drawFrame() {
		final int RESTRICT_PAINT = 0x60;
		int titleY = top;
		int cx = left + (width >> 1);
		int rowHeight = font.getHeight();
		int listTop = titleY += subtitle == null ? 0 : rowHeight;
		// Both 96x96 areas are centered on the list; the first ends 12 px below the list top and
		// the second starts at the list bottom. ScreenManager configures them with 256 and 128,
		// the key codes that update reads for scrolling up and down.
		ScreenManager.screenLayers[0].setBounds(cx - (RESTRICT_PAINT >> 1), listTop + 12 - RESTRICT_PAINT, RESTRICT_PAINT, RESTRICT_PAINT);
		final int LIST_BOTTOM = listTop + visibleRows * rowHeight;
		ScreenManager.screenLayers[1].setBounds(cx - (RESTRICT_PAINT >> 1), LIST_BOTTOM, RESTRICT_PAINT, RESTRICT_PAINT);
		TouchManager.activate("ScreenHandler");
	}

	public static void update(int dt) {
		if (!visible) { return; }
		// Scrolling is clamped to 0 .. rowCount - visibleRows, which is 0 when all rows fit.
		if (SoftKeyHandler.isNewlyPressed(256)) {
			--scrollOffset;
			scrollOffset = Math.max(0, scrollOffset);
		} else
		if (SoftKeyHandler.isNewlyPressed(128)) {
			++scrollOffset;
			scrollOffset = Math.min(scrollOffset, rowCount - visibleRows);
		}
		// A press inside the box starts a drag; a press outside it cancels any drag.
		if (TouchManager.pressedThisFrame) {
			if (ScreenManager.inBounds(TouchManager.lastPointerX, TouchManager.lastPointerY, left, top, width, height)) {
				dragStartX = TouchManager.lastPointerX;
				dragStartY = TouchManager.lastPointerY;
				dragging = true;
			} else {
				dragging = false;
			}
		} else
		// scroll by dragging
		if (TouchManager.pointerDown && dragging) {
			if (visibleRows != rowCount) {
				// scroll up / down if necessary
				final int SWIPE_THRESHOLD = TouchManager.lastPointerY - dragStartY;
				// Dragging down by more than a row height shows earlier rows, and the anchor then
				// moves one row. With 20 px rows, a 45 px drag scrolls one row now and another on
				// the next frame, since the remaining 25 px still exceed 20.
				if (Math.abs(SWIPE_THRESHOLD) > font.getHeight()) {
					if (SWIPE_THRESHOLD > 0) {
						--scrollOffset;
						scrollOffset = Math.max(0, scrollOffset);
					} else {
						++scrollOffset;
						scrollOffset = Math.min(scrollOffset, rowCount - visibleRows);
					}
					// move the drag anchor by one row in the drag direction
					dragStartY += (SWIPE_THRESHOLD / Math.abs(SWIPE_THRESHOLD) * font.getHeight());
				}
			}
		}
	}

	public static void draw() {
		if (!visible) { return; }
		int titleY = top;
		int cx = left + (width >> 1);
		int anchor = 17;
		int rowHeight = font.getHeight();
		ScreenGraphics.setClip(left, top, width, height);
		if (subtitle != null) {
			font.drawString(subtitle, cx, titleY, anchor);
			titleY += rowHeight;
		}
		// The up indicator shows only when rows are hidden above; the down indicator after the
		// loop shows only when rows remain below.
		if (scrollOffset != 0) {
			ScreenManager.cursorLeft.renderAt(cx, titleY);
		}
		titleY += 12;
		final char[] TITLES = ListBox.rows[0];
		final char[] OFFSETS = ListBox.rows[1];
		final char[] LENGTHS = ListBox.rows[2];
		for (int i = scrollOffset; i < scrollOffset + visibleRows; ++i) {
			font.drawChars(TITLES, OFFSETS[i], LENGTHS[i], cx, titleY, left, top, width, height, anchor);
			titleY += rowHeight;
		}
		if (visibleRows < rowCount) {
			if (scrollOffset + visibleRows != rowCount) {
				ScreenManager.cursorRight.renderAt(cx, titleY);
			}
		}
	}
}
