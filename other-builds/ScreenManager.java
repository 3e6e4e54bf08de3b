/**
 * Central screen coordinator for the game UI.
 *
 * Forwards init, update and draw calls to the overlay screens
 * {@link OptionList}, {@link ListBox}, {@link OverlayScreen} and {@link KeypadMenu}.
 *
 * <h3>Shared resources</h3>
 * Holds the shared scroll indicator {@link SpriteAnimator}s used by {@link ListBox}.
 *
 * <h3>Touch input</h3>
 * Defines two {@link ClickArea}s that are registered with {@link TouchManager}
 * under "ScreenHandler".
 */
public class ScreenManager {
	public static SpriteAnimator cursorLeft;
	public static SpriteAnimator cursorRight;
	public static SpriteAnimator cursorDown;

	public static ClickArea[] screenLayers;

	public static void init() {
		OptionList.init();
		ListBox.init();
		OverlayScreen.init();
		KeypadMenu.init();

		// Both areas start empty; ListBox.drawFrame sets their bounds above and below the list
		// rows.
		screenLayers = new ClickArea[2];
		screenLayers[0] = ClickArea.create(0, 0, 0, 0);
		screenLayers[1] = ClickArea.create(0, 0, 0, 0);

		// 256 and 128 are the same key bits that ListBox.update treats as scrolling up and down.
		ClickArea.configure(screenLayers[0], 8, 256);
		ClickArea.configure(screenLayers[1], 8, 128);

		TouchManager.register("ScreenHandler", screenLayers);
	}

	/**
	 * Loads the shared indicator animations.
	 */
	public static void createCursors() {
		// Both variants of archetype 30 are loaded before the animators are bound to it.
		SpriteArchetypes.loadArchetypeCharacterDefault(30, 0);
		SpriteArchetypes.loadArchetypeCharacterDefault(30, 1);

		cursorLeft = new SpriteAnimator();
		cursorRight = new SpriteAnimator();
		cursorDown = new SpriteAnimator();

		cursorLeft.setIds( 30, 0 );
		cursorRight.setIds( 30, 0 );
		cursorDown.setIds( 30, 0 );

		// ListBox draws cursorLeft above the rows when scrolled and cursorRight below them when
		// rows remain.
		cursorLeft.playSequence( 18 );
		cursorRight.playSequence( 19 );
		cursorDown.playSequence( 21 );
	}

	/**
	 * Delegates frame timing updates to each sub-screen in order.
	 */
	public static void tickAll(int frameTime) {
		OptionList.update(frameTime);
		ListBox.update(frameTime);
		OverlayScreen.update(frameTime);
		KeypadMenu.update(frameTime);
	}

	/**
	 * Renders each sub-screen in order.
	 */
	public static void drawAll() {
		OptionList.paint();
		ListBox.draw();
		OverlayScreen.draw();
		KeypadMenu.draw();
	}

	/**
	 * Closes all sub-screens and deregisters touch areas.
	 */
	public static void dispose() {
		// Only the visibility flags are cleared; ListBox.setup calls this first so a single
		// overlay shows at a time.
		OptionList.active = false;
		ListBox.visible = false;
		OverlayScreen.visible = false;
		KeypadMenu.active = false;
		TouchManager.deactivate("ScreenHandler");
	}

	public static boolean inBounds(final int x, final int y, final int destX, final int destY, final int w, final int h) {
		// Edges are inclusive: a point at x == destX + w still counts as inside.
		return !(x > destX + w || x < destX || y > destY + h || y < destY);
	}

}
