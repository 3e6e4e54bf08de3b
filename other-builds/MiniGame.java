/**
 * Runs two screens: stage 0 plays an intro animation until it finishes, then sets
 * Game.firstScreenDone and reports 305 from update. Stage 1 is a result screen that steps through
 * sub-states 0, 1 and 2, each starting an animation segment, waits for a key press, and reports
 * 303 once the last segment ends. The screen draws a message, the score, item icons and a controls
 * hint over it. init must run before setStage, update or draw, since all three index screens.
 */
public class MiniGame {

  /**
   * Parallel with itemOffsets, so index k gives both the icon frame and its horizontal shift.
   */
  public static int[] itemIds = {11, 12, 10, };
  public static int[] itemOffsets = {-39, 00, 36, };
  
  private static int stage;
  
  private static Animation[] screens;
  private static ColorElement[] markers;
  /**
   * Sub-state of stage 1: 0 plays segment 0, 1 waits for input, 2 plays segment 2 until it ends.
   */
  private static int state;
  
  private static TileRenderer centerLabel;
  private static TileRenderer[] fullIcons;
  private static TileRenderer[] emptyIcons;
  private static String scoreText;

  /**
   * Resets the sub-state. For stage 1 the score text is captured here, so later score changes are
   * not shown; score 12 with target 20 gives "12/20".
   */
  public static void setStage(int item) {
    stage = item;
    state = 0;
    switch (stage) {
      case 1:
        screens[1].playSegment(0, false);
        scoreText = Engine.score + "/" + StageData.targetScores[Progress.stageIndex];
        break;
    }
  }

  public static void init() {
    screens = new Animation[2];
    screens[0] = new Animation(50333409);
    screens[1] = new Animation(50333408);
    for (int i = 0; i < 2; i++) {
      screens[i].x = ScreenInfo.halfWidth;
      screens[i].y = ScreenInfo.halfHeight;
      screens[i].looping = false;
    }
    markers = new ColorElement[4];
    for (int i = 0; i < 4; i++) {
      // The first four color elements of the result screen mark the areas used by draw: message,
      // center display, items and controls.
      markers[i] = screens[1].getColorElementAt(i);
    }
    
    centerLabel = new TileRenderer();
    centerLabel.init(30, 0);
    centerLabel.setFrame(2);

    fullIcons = new TileRenderer[itemIds.length];
    emptyIcons = new TileRenderer[itemIds.length];
    for (int i = 0; i < itemIds.length; i++) {
      fullIcons[i] = new TileRenderer();
      fullIcons[i].init(30, 0);
      emptyIcons[i] = new TileRenderer();
      emptyIcons[i].init(30, 1);
      fullIcons[i].setFrame(itemIds[i]);
      emptyIcons[i].setFrame(itemIds[i]);
    }
  }

  public static void release() {
    screens = null;
  }

  /**
   * Returns 0 on every frame where no screen has finished its work.
   */
  public static int update(int delta) {
    int lastState = 0;
    boolean selPress = Input.isPressed(4194304) || Input.isPressed(16);
    
    // Re-centered every frame so both screens follow the current screen size.
    for (int i = 0; i < 2; i++) {
      screens[i].x = ScreenInfo.halfWidth;
      screens[i].y = ScreenInfo.halfHeight;
    }
    // Only the active stage's animation advances.
    screens[stage].advance(delta);
    
    switch (stage) {
      case 0:
        if (screens[stage].isFinished()) {
          lastState = 305;
          Game.firstScreenDone = true;
        }
        break;
      case 1:
        switch (state) {
          case 0:
            if (screens[stage].isFinished()) {
              screens[stage].playSegment(1, false);
              Input.setMode(1);
              state++;
            }
            break;
          case 1: // waiting for a key press
            if (selPress) {
              screens[stage].playSegment(2, false);
              Input.setMode(0);
              state++;
            }
            break;
          case 2:
            if (screens[stage].isFinished()) {
              lastState = 303;
            }
            break;
        }
        break;
    }
        
    return lastState;
  }
  
  public static void draw() {
    screens[stage].draw();

    if (stage == 0) return;
    
    // Overlays appear only in sub-state 1; in states 0 and 2 only the animation is drawn.
    switch (state) {
      case 1:
        int i = Progress.stageIndex;
        int x, y;
        // Message
        x = markers[0].getX() + (markers[0].getWidth() >> 1);
        y = markers[0].getY() + (markers[0].getHeight() >> 1);
        Fonts.titleFont.drawString(StringTable.getString(570360132), x, y, 3);

        // Center display
        int cw = markers[1].getWidth();
        int ch = markers[1].getHeight();
        x = markers[1].getX() + (markers[1].getWidth() >> 1);
        y = markers[1].getY() + (markers[1].getHeight() >> 1);
        // The label sits a quarter-width left of the center and the score a quarter-width right;
        // with cw 80 they land at x-20 and x+20.
        centerLabel.draw(x - (cw >> 2), y);
        Fonts.titleFont.drawString(scoreText, x + (cw >> 2), y, 3);

        // Item display
        if (StageData.stageTypes[i] != 2) {
          // Icons start a quarter-width in and step by a quarter-width, each shifted by half its
          // offset; with width 120 they land at left+10, left+60 and left+108.
          x = markers[2].getX() + (markers[2].getWidth() >> 2);
          y = markers[2].getY() + (markers[2].getHeight() >> 1);
          for (int k = 0; k < itemIds.length; k++) {
            // Item numbers checked are 1-based, so slot k asks for item k+1.
            if (ItemRecords.hasItem(i, 1 + k))
              fullIcons[k].draw(x + (itemOffsets[k] >> 1), y);
            else
              emptyIcons[k].draw(x + (itemOffsets[k] >> 1), y);
            x += (markers[2].getWidth() >> 2);  
          }
        }

        // Controls
        x = markers[3].getX() + (markers[3].getWidth() >> 1);
        y = markers[3].getY() + (markers[3].getHeight() >> 1);
        String text = StringTable.getString(570360134);
        text = TextFormatter.format(text, ScreenInfo.controlTable);
        String text_2 = null;
        // Splits at the first '|' into two lines; the first keeps only characters before k-1, so
        // the character just before the bar is also dropped.
        for (int k = 0; k < text.length(); k++) {
          if (text.charAt(k) == '|') {
            text_2 = text.substring(k + 1, text.length());
            text = text.substring(0, k - 1);
            break;
          }
        }
        Fonts.textFont.drawString(text, x, y, 3);
        if (text_2 != null) {
          // The second line is drawn one font height below the first.
          Fonts.textFont.drawString(text_2, x, y + Fonts.textFont.getHeight(), 3);
        }
        break;
    }    
  }
}
