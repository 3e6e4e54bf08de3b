/**
 * Manages the in-level screen and its five touch buttons. init builds the button areas and views
 * once. enterGame loads a level synchronously and lays out the buttons. update advances dialogs,
 * actors, the camera and a 0–400 fade value. draw renders layers, dialogs and buttons 3 and 4,
 * which slide down as the fade grows.
 */
public class GameScreenManager {
	private static ClickArea buttons[];
	private static SpriteAnimator buttonViews[];
	/**
	 * Fade in milliseconds, held between 0 and 400. It rises while ActorPicker is paused and falls
	 * otherwise.
	 */
	private static int fadeLevel = 0;
	/**
	 * Released and pressed animation sequences, indexed by button id.
	 */
	private static final int upFrames[] = { 2, 0, 10, 4, 6 };
	private static final int downFrames[] = { 3, 1, 11, 5, 7 };
	private static final int sizeTableA[] = { 15, -16, 0, 0, -16 };
	private static final int sizeTableB[] = { 0, 0, 15, 0, 55 };
	private static int baseOffset = 0;
	public static final int buttonPositions[] = { 0, 0, 0, 0, 0 };

	public static void init() {
		LevelManager.init();
		final int s = 80;
		// The null check means the buttons are built only on the first call, while
		// LevelManager.init runs on every call.
		if (buttons == null) {
			baseOffset = 0;
			buttons = new ClickArea[5];
			buttons[0] = ClickArea.create(buttonX(3) + baseOffset, buttonY(1) + baseOffset, s, s);
			buttons[1] = ClickArea.create(buttonX(1) + baseOffset, buttonY(1) + baseOffset, s, s);
			buttons[2] = ClickArea.create(buttonX(2) + baseOffset, buttonY(2) + baseOffset, s, s);
			buttons[3] = ClickArea.create(buttonX(2) + baseOffset, buttonY(1) + baseOffset, s, s);
			buttons[4] = ClickArea.create(buttonX(1) + baseOffset, buttonY(3) + baseOffset, s, s);
			ClickArea.configure(buttons[0], 1, 33554432);
			ClickArea.configure(buttons[1], 1, 33554432);
			ClickArea.configure(buttons[2], 1, 33554432);
			ClickArea.configure(buttons[3], 1, 16);
			ClickArea.configure(buttons[4], 1, 128);
			TouchManager.register("FamilyGuy2Game", buttons);
			buttonViews = new SpriteAnimator[5];
			for (int i = 0; i < 5; ++i)
				buttonViews[i] = new SpriteAnimator();
		}
	}

	public static void enterGame(int i) {
		LevelManager.setLevel(i);
		// Blocks the caller, stepping the loader and sleeping 1 ms per pass, until the level
		// reports it is loaded.
		while (!LevelManager.isLoaded()) {
			LevelManager.step(0);
			MiscUtils.sleep(1L);
		}
		LevelManager.persistent = false;
		SpriteArchetypes.loadArchetypeCharacterDefault(34, 0);
		layoutButtons();
	}

	public static void update(int elapsedMs) {
		DialogManager.update(elapsedMs);
		ActorLayerManager.update(elapsedMs);
		Camera.update(elapsedMs, false);
		LevelManager.onIdle();
		if (ActorPicker.paused) {
			fadeLevel += elapsedMs;
			if (fadeLevel > 400)
				fadeLevel = 400;
		} else {
			fadeLevel -= elapsedMs;
			if (fadeLevel < 0)
				fadeLevel = 0;
		}
	}

	public static void draw() {
		if (!LevelManager.levelReady)
			return;
		// Within each layer, the camera entity is drawn before that layer's actors, so the actors
		// appear on top.
		for (int i = 0; i < LevelManager.getLayerCount(); ++i) {
			Camera.drawEntity(i);
			ActorLayerManager.renderLayer(i);
		}
		DialogManager.draw();
		updateButtonFrames();
		ActorLayerManager.onTick();
	}

	/**
	 * saveRecord activates the touch group, and loadRecord deactivates it.
	 */
	public static void saveRecord() {
		TouchManager.activate("FamilyGuy2Game");
	}

	public static void loadRecord() {
		TouchManager.deactivate("FamilyGuy2Game");
	}

	private static void updateButtonFrames() {
		// At fadeLevel 200 on a 320-pixel-high screen the buttons draw 160 pixels lower, and at
		// 400 they are a full screen height down.
		int offset = (Screen.screenHeight * fadeLevel) / 400;
		for (int i = 3; i < 5; ++i) {
			if (buttons[i].isEnabled()) {
				boolean pressed = (ActorPicker.pickMask & buttons[i].getActionId()) != 0;
				if (pressed) {
					buttonViews[i].sequence = downFrames[i];
				} else {
					buttonViews[i].sequence = upFrames[i];
				}
				buttonViews[i].renderAt(0, offset);
			}
		}
	}

	private static void placeButton(int id, int x, int y) {
		// The view uses archetype 34 set 0, which enterGame loads before it calls layoutButtons.
		buttonViews[id].setIds(34, 0);
		buttonViews[id].playAnimation(upFrames[id]);
		// Shrinks the touch area to 49x49 at the view's position, replacing the 80x80 size set in
		// init.
		buttons[id].setBounds(x, y, 49, 49);
		buttonViews[id].setPosition(x, y);
	}

	private static int buttonX(int i) {
		// buttonX(2) on a 240-wide screen gives 240 - 160 - 50 = 30.
		return Screen.screenWidth - i * 80 - 50;
	}

	private static int buttonY(int i) {
		return Screen.screenHeight - i * 80 - 50;
	}

	public static void setButtonEnabled(boolean on) {
		buttons[4].setEnabled(on);
	}

	public static void layoutButtons() {
		placeButton(0, 0, Screen.bottomY);
		placeButton(1, Screen.screenWidth - 49, Screen.bottomY);
		placeButton(2, 0, Screen.bottomY - 49 - 50);
		placeButton(3, 0, Screen.bottomY - 49 - 50);
		placeButton(4, Screen.screenWidth - 49, Screen.bottomY - 49 - 50);
		buttonPositions[0] = 0;
		buttonPositions[1] = Screen.bottomY - 49 - 50;
		buttonPositions[2] = Screen.screenWidth - 49;
		buttonPositions[3] = Screen.bottomY - 49 - 50;
		buttonPositions[4] = 49;
	}
}
