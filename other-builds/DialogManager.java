/**
 * Runs a modal text box and a separate dialog bubble animation through static state that every
 * caller shares. showText loads a string, fits the panel to it and enters the opening state.
 * update then steps through opening, scrolling, waiting for a key or touch, and closing, while
 * draw slides the panel in and out using stateTimer. showDialog and clearDialog manage the bubble;
 * a finished non-wrapping bubble sends events to its source sprite, and the closing state sends
 * numbered events to the owner set by beginDialog. init has to run first, because it creates the
 * text block and the frame animators.
 */
public class DialogManager {
	private static final int STATE_IDLE = 0;
	private static final int STATE_OPENING = 1;
	private static final int STATE_SCROLLING = 2;
	private static final int STATE_WAITING_INPUT = 3;
	private static final int STATE_CLOSING = 4;

	// state machine variables
	private static TextBlock textPanel;
	private static int soundId;
	/**
	 * Holds one of the STATE_ constants; draw shows the text panel whenever this is not idle.
	 */
	private static int state;
	/**
	 * Counts 0 to 400 ms while opening and back down to 0 while closing; draw turns it into the
	 * panel's slide offset, so it also says how far the panel is on screen.
	 */
	private static int stateTimer;
	private static int panelWidth;
	private static int panelHeight;
	private static int textX;
	private static int textY;
	/**
	 * Full panel and text-area heights from init, which showText restores before shrinking them to
	 * fit shorter text.
	 */
	private static int baseHeight;
	private static int baseY;

	/// dialog frame animations
	private static SpriteAnimator cornerTopLeft;
	private static SpriteAnimator edgeTop;
	private static SpriteAnimator edgeBottom;
	private static SpriteAnimator cornerBottomRight;
	private static SpriteAnimator edgeRight;
	private static SpriteAnimator cornerBottomLeft;
	/**
	 * Blink clock for the continue indicator, wrapped to 0 once it passes 1000 ms in update.
	 */
	private static int animTime;

	// dialog variables
	public static int sourceIndex;
	private static int currentId;
	private static FrameSequence dialogView;
	/**
	 * Offset added to event 140 for the bubble's source sprite, reset by beginDialog.
	 */
	private static int eventCount;
	public static int ownerIndex;
	/**
	 * Offset added to event 134 for the owner sprite, reset by beginDialog.
	 */
	private static int eventStep;
	public static boolean centered;

	// true while the text is scrolling or waiting for input
	public static boolean active = false;

	public static void init() {
		textPanel = new TextBlock(0, 0, 10);

		stateTimer = 0;
		// On a 480x320 screen this gives a 360x105 panel (320*33/100 truncates) and a 300x77 text
		// area, 60 and 28 px smaller than the panel.
		panelWidth = Screen.width * 75 / 100;
		panelHeight = Screen.height * 33 / 100;
		textX = panelWidth - 60;
		textY = panelHeight - 28;
		baseHeight = panelHeight;
		baseY = textY;
		textPanel.setWidth(textX);
		textPanel.setHeight(textY);
		textPanel.addFont(GameMain.defaultFont);

		cornerTopLeft = new SpriteAnimator();
		edgeTop = new SpriteAnimator();
		edgeBottom = new SpriteAnimator();
		cornerBottomRight = new SpriteAnimator();
		edgeRight = new SpriteAnimator();
		cornerBottomLeft = new SpriteAnimator();

		sourceIndex = -1;
		currentId = -1;
		dialogView = null;
		eventCount = 0;
		ownerIndex = -1;
		eventStep = 0;
		centered = false;
		state = 0;
	}

	public static boolean isActive() {
		return DialogManager.STATE_IDLE != state;
	}

	public static boolean hasDialog() {
		return currentId != -1;
	}

	/**
	 * Resets both event counters and records the sprite that gets closing events. It then locks
	 * ActorPicker and sends the selected actor the same five events and setTargetX(0) that
	 * showDialog sends; the lock lasts until endInput or clearDialog.
	 */
	public static void beginDialog(int entityIdx) {
		eventCount = 0;
		ownerIndex = entityIdx;
		eventStep = 0;
		ActorPicker.setLocked(true);
		if (ActorPicker.selectedIndex >= 0) {
			Sprite targetSprite = ActorLayerManager.actors[ActorPicker.selectedIndex];
			if (targetSprite != null) {
				targetSprite.setEvent(19);
				targetSprite.setEvent(21);
				targetSprite.setEvent(18);
				targetSprite.setEvent(20);
				targetSprite.setEvent(22);
				targetSprite.setTargetX(0);
			}
		}
	}

	public static void endInput() {
		ActorPicker.setLocked(false);
	}

	/**
	 * Displays a dialog box with text from the string table.
	 *
	 * @param textId     Index into the text table (0-based relative to the table base)
	 * @param senderIdx  Index into the appropriate ID table for sound lookup
	 * @param tableType  0 = codes table, non-zero = zeroPair table
	 */
	public static void showText(int textId, int senderIdx, int tableType) {
		// Every frame part gets ids 30/0 and its own sequence; cornerBottomLeft is drawn only as
		// the continue indicator in draw, never by drawPanel.
		cornerTopLeft.setIds(30, 0); cornerTopLeft.playSequence(4);
		edgeTop.setIds(30, 0); edgeTop.playSequence(5);
		edgeBottom.setIds(30, 0); edgeBottom.playSequence(6);
		cornerBottomRight.setIds(30, 0); cornerBottomRight.playSequence(7);
		edgeRight.setIds(30, 0); edgeRight.playSequence(8);
		cornerBottomLeft.setIds(30, 0); cornerBottomLeft.playSequence(13);
		animTime = 0;
		// Restores the full sizes so a shrink made for the previous text does not carry over.
		panelHeight = baseHeight;
		textY = baseY;
		String text;
		if (tableType == 0)
			text = ResourceLoader.getString(570360100 + textId);
		else
			text = ResourceLoader.getString(570361503 + textId);
		textPanel.setText(text);
		int needed = textPanel.getTextHeight();
		// Shorter text shrinks the panel and the text area by the same amount. With textY 77 and a
		// text height of 40, excess is -37, giving a 68 px panel and a 40 px area; taller text
		// keeps the full size and is scrolled.
		if (needed < textY) {
			int excess = needed - textY;
			panelHeight += excess;
			textY += excess;
		}
		// The sound comes from the table that matches tableType; a negative sender leaves soundId
		// 0, which update and closeDialog skip.
		if (senderIdx >= 0) {
			if (tableType == 0)
				soundId = SpriteTables.codes[senderIdx];
			else
				soundId = ResourceTables.zeroPair[senderIdx];
		} else {
			soundId = 0;
		}
		// Opening starts from the current stateTimer, which init and the closing state leave at 0.
		state = 1;
	}

	/**
	 * Shows a dialog bubble by loading an animation and playing a sequence.
	 */
	public static void showDialog(int sourceIdx, int animId, int sequenceId, boolean animating, int x, int y) {
		// A new FrameSequence is built only for a different animId; repeating the same id keeps
		// the old view, position and source index and only restarts the sequence.
		if (DialogManager.currentId != animId) {
			DialogManager.sourceIndex = sourceIdx;
			DialogManager.currentId = animId;
			DialogManager.dialogView = new FrameSequence(animId);
			DialogManager.dialogView.x = x;
			DialogManager.dialogView.y = y;
		}
		DialogManager.dialogView.startSequence(sequenceId, false);
		// With wrap false, update reports the finished sequence to the source sprite.
		DialogManager.dialogView.wrap = animating;
		DialogManager.centered = false;
		ActorPicker.setLocked(true);
		if (ActorPicker.selectedIndex >= 0) {
			Sprite targetSprite = ActorLayerManager.actors[ActorPicker.selectedIndex];
			if (targetSprite != null) {
				targetSprite.setEvent(19);
				targetSprite.setEvent(21);
				targetSprite.setEvent(18);
				targetSprite.setEvent(20);
				targetSprite.setEvent(22);
				targetSprite.setTargetX(0);
			}
		}
	}

	/**
	 * Clears the current dialog bubble.
	 */
	public static void clearDialog() {
		currentId = -1;
		sourceIndex = -1;
		dialogView = null;
		ActorPicker.setLocked(false);
	}

	/**
	 * Ends the text box at once, with no closing slide and no owner event, and also drops the
	 * bubble.
	 */
	public static void closeDialog() {
		stateTimer = 0;
		if (soundId != 0) SoundManager.stop(soundId);
		state = 0;
		DialogManager.clearDialog();
	}

	/**
	 * Main update — advances dialog animation and manages the text display state machine.
	 *
	 * State machine:
	 * <ul>
	 *   <li>IDLE (0): Nothing displayed</li>
	 *   <li>OPENING (1): Box animating open, waiting for timer</li>
	 *   <li>SCROLLING (2): Text auto-scrolling</li>
	 *   <li>WAITING_INPUT (3): Text fully shown, waiting for user input to dismiss</li>
	 *   <li>CLOSING (4): Box animating shut, then the owner sprite is notified</li>
	 * </ul>
	 */
	public static void update(int dt) {
		// Cycle the blink timer of the continue indicator
		animTime += dt;
		if (animTime > 1000) {
			animTime = 0;
		}
		// Set before the switch runs, so active reflects the state the frame started in.
		if (state == DialogManager.STATE_WAITING_INPUT ||
			state == DialogManager.STATE_SCROLLING) {
			active = true;
		} else {
			active = false;
		}

		// Text display state machine
		switch (state) {
			case DialogManager.STATE_OPENING: // 1
				stateTimer += dt;
				// Clamped to exactly 400 because draw shows the indicator only at 400; the sound
				// starts once the panel is fully in.
				if (stateTimer >= 400) {
					stateTimer = 400;
					if (soundId != 0) SoundManager.play(soundId, false);
					state = DialogManager.STATE_SCROLLING;
				}
				break;
			case DialogManager.STATE_SCROLLING: // 2
				textPanel.scroll(dt);
				if (textPanel.isAtEnd()) {
					state = DialogManager.STATE_WAITING_INPUT;
				}
				break;
			case DialogManager.STATE_WAITING_INPUT: // 3
				// A newly pressed key in mask 4194320 or a touch release dismisses the text, but
				// the touch counts only when key bit 2097152 is not new in the same frame.
				if (SoftKeyHandler.isNewlyPressed(4194320) || (TouchManager.releasedThisFrame && (SoftKeyHandler.newKeys & 2097152) == 0)) {
					if (soundId != 0) SoundManager.stop(soundId);
					state = DialogManager.STATE_CLOSING;
				}
				break;
			case DialogManager.STATE_CLOSING: // 4
				// Counts down from 400 to slide the panel back up. At 0 the owner gets event 134 +
				// eventStep, so repeated closes after one beginDialog send 134, 135 and so on.
				stateTimer -= dt;
				if (stateTimer <= 0) {
					stateTimer = 0;
					if (ownerIndex >= 0) {
						Sprite ownerSprite = ActorLayerManager.actors[ownerIndex];
						if (ownerSprite != null) {
							ownerSprite.setEvent(134 + eventStep);
							eventStep++;
						}
					}
					state = DialogManager.STATE_IDLE;
				}
				break;
		}

		// Advance dialog bubble animation frames
		if (DialogManager.currentId != -1 && DialogManager.dialogView != null) {
			DialogManager.dialogView.advance(dt);
			// While a non-wrapping sequence stays finished, each update sends 139 and then 140 +
			// eventCount, and advances eventCount.
			if (!DialogManager.dialogView.wrap && DialogManager.dialogView.isFinished()) {
				if (DialogManager.sourceIndex >= 0) {
					Sprite sourceSprite = ActorLayerManager.actors[DialogManager.sourceIndex];
					if (sourceSprite != null) {
						sourceSprite.setEvent(139);
						sourceSprite.setEvent(140 + DialogManager.eventCount);
						DialogManager.eventCount++;
					}
				}
			}
		}
	}

	/**
	 * Renders the dialog bubble animation and the text box.
	 */
	public static void draw() {
		// Draw dialog bubble animation
		if (DialogManager.currentId != -1 && DialogManager.dialogView != null) {
			// A centered bubble is pinned to the screen center each frame and ignores the camera;
			// any other bubble is drawn at its world position offset by the camera scroll.
			if (DialogManager.centered) {
				DialogManager.dialogView.x = Screen.width / 2;
				DialogManager.dialogView.y = Screen.height / 2;
				DialogManager.dialogView.renderAt(0, 0);
			} else {
				DialogManager.dialogView.renderAt(-Camera.scrollX, -Camera.scrollY);
			}
		}

		// Draw active text box
		if (STATE_IDLE != state) {
			// Subtraction binds before the shift, so this is (Screen.width - panelWidth) / 2.
			int bx = Screen.width - panelWidth >> 1;
			int tx = Screen.width - textX >> 1;
			// Slides from -panelHeight at timer 0 to 0 at 400; with a 105 px panel and a timer of
			// 200, topY is 105*200/400 - 105 = -53.
			int topY = (panelHeight * stateTimer / 400) - panelHeight;
			drawPanel(bx, topY, panelWidth, panelHeight);
			textPanel.drawText(tx, topY, 0, 0, Screen.width, Screen.height);
			// The indicator shows only when the panel is fully open and during the first 750 ms of
			// each 1000 ms blink cycle, at the text area's bottom-right corner.
			if (400 == stateTimer && animTime < 750) {
				cornerBottomLeft.renderAt(tx + textX, topY + textY);
			}
		}
	}

	/**
	 * Draws the dialog box background and border.
	 */
	private static void drawPanel(int x, int y, int w, int h) {
		// The fill is inset 34 px on both sides and stops 34 px above the bottom, leaving room for
		// the tiled border.
		int borderX = x + 34;
		int borderY = y;
		int borderW = w - 34 - 34;
		int borderH = h - 34;
		ScreenGraphics.setColor(0xE67718);
		ScreenGraphics.fillRect(borderX, borderY, borderW, borderH);

		// Left-column tiles step 34 px down from screen row 0, not from y, as far as y+h-90. The
		// extra tile after the loop lands exactly at that end, so no gap remains when the height
		// is not a multiple of 34.
		for (int py = 0; py < y + h - 56 - 34; py += 34) {
			cornerTopLeft.renderAt(x, py);
		}
		cornerTopLeft.renderAt(x, y + h - 56 - 34);

		edgeTop.renderAt(x, y + h - 56);
		// The bottom edge tiles the same way from x+60, with a final tile at x+w-96 to close the
		// run.
		for (int px = x + 60; px < x + w - 62 - 34; px += 34) {
			edgeBottom.renderAt(px, y + h - 34);
		}
		edgeBottom.renderAt(x + w - 62 - 34, y + h - 34);

		cornerBottomRight.renderAt(x + w - 62, y + h - 56);

		// The right column mirrors the left one at x+w-34.
		for (int py = 0; py < y + h - 56 - 34; py += 34) {
			edgeRight.renderAt(x + w - 34, py);
		}
		edgeRight.renderAt(x + w - 34, y + h - 56 - 34);
	}
}
