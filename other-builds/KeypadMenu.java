/**
 * Draws a 3x4 phone keypad in the centre of the screen over a black fill and turns touches on it
 * into soft-key codes. activate must be given a non-null font first: it centres the grid and turns
 * the keypad on. While the keypad is active, update runs each frame. A touch press highlights the
 * cell under the pointer. A release clears the highlight and injects the code for that cell into
 * SoftKeyHandler.
 */
public class KeypadMenu {
  public static boolean active;
  private static final String[][] keyLabels = { { "1", "2", "3" }, { "4", "5", "6" }, { "7", "8", "9" }, { "*", "0", "#" } };
  private static Font2 font = null;
  private static int cellWidth = 30;
  private static int cellHeight = 30;
  private static int rows = 4;
  private static int cols = 3;
  /**
   * With 30-pixel cells, the grid is 90 by 120 pixels.
   */
  private static int menuWidth = cellWidth * cols;
  private static int menuHeight = cellHeight * rows;
  private static int offsetX = 0;
  private static int offsetY = 0;
  /**
   * -1 in both means no cell is highlighted.
   */
  private static int selRow = -1;
  private static int selCol = -1;
  
  public static void init() {
  }

  public static void draw() {
    if (!active)
      return;
    ScreenGraphics.setColor(0);
    ScreenGraphics.fillRect(0, 0, Screen.width, Screen.height);

    for (int row = 0; row < rows; row++) {
      // Centres the text vertically: a 30-pixel cell and a 10-pixel font give dy 10.
      int dy = (cellHeight - font.getHeight()) >> 1;
      int y = offsetY + row * cellHeight + dy;
      for (int col = 0; col < cols; col++) {
        String key = keyLabels[row][col];
        int dx = (cellWidth - font.stringWidth(key)) >> 1;
        int x = offsetX + col * cellWidth + dx;
        // the selected key is drawn slightly offset
        if(selRow == row && selCol == col) {
          font.drawString(key, x + 2, y + 2, 0x14);
        } else {
          font.drawString(key, x, y, 0x14);
        }
      }
    }
  }
  
  private static void hoverAt(int x, int y) {
    if(!EventRegion.inBounds(x, y, offsetX, offsetY, menuWidth, menuHeight)) {
      return;
    }
    // The expression reduces to (x - offsetX) / cellWidth: with offsetX 75 and x 140, it gives 65
    // / 30 = 2, the third column.
    int dx = (menuWidth - ((offsetX + menuWidth) - x)) / cellWidth;
    int dy = (menuHeight - ((offsetY + menuHeight) - y)) / cellHeight;
    selCol = dx;
    selRow = dy;
  }
  
  private static void pressAt(int x, int y) {
    if(!EventRegion.inBounds(x, y, offsetX, offsetY, menuWidth, menuHeight)) {
      return;
    }
    int dx = (menuWidth - ((offsetX + menuWidth) - x)) / cellWidth;
    int dy = (menuHeight - ((offsetY + menuHeight) - y)) / cellHeight;
    // The highlight is cleared on every release inside the grid, even when no key is then added.
    selCol = -1;
    selRow = -1;
    // A computed row or column past the label table returns without adding a key.
    if(keyLabels.length <= dy || keyLabels[dy].length <= dx) {
      return;
    }
    char code = keyLabels[dy][dx].charAt(0);
    // Each label maps to its own single-bit SoftKeyHandler code.
    switch(code) {
        case '*':
      SoftKeyHandler.addNewKey(512);
      return;
    case '1':
      SoftKeyHandler.addNewKey(524288);
      return;
    case '2':
      SoftKeyHandler.addNewKey(262144);
      return;
    case '3':
      SoftKeyHandler.addNewKey(131072);
      return;
    case '4':
      SoftKeyHandler.addNewKey(65536);
      return;
    case '5':
      SoftKeyHandler.addNewKey(32768);
      return;
    case '6':
      SoftKeyHandler.addNewKey(16384);
      return;
    case '7':
      SoftKeyHandler.addNewKey(8192);
      return;
    case '8':
      SoftKeyHandler.addNewKey(4096);
      return;
    case '9':
      SoftKeyHandler.addNewKey(2048);
      return;
    case '0':
      SoftKeyHandler.addNewKey(1048576);
      return;
      case '#':
      SoftKeyHandler.addNewKey(1024);
    }
  }

  public static void update(int delta) {
    if (!active)
      return;
    // A release is handled before a press, so if both happen in one frame, pressAt clears the
    // highlight and hoverAt sets it again.
    if (TouchManager.releasedThisFrame) {
      pressAt(TouchManager.lastPointerX, TouchManager.lastPointerY);
    }
    if (TouchManager.pressedThisFrame) {
      hoverAt(TouchManager.lastPointerX, TouchManager.lastPointerY);
    }
  }

  public static void activate(Font2 font2) {
    // A null font leaves the keypad inactive and its layout untouched.
    if (font2 == null)
      return;
    // Centres the grid: a 240-pixel-wide screen gives (240 - 90) >> 1 = 75.
    offsetX = (Screen.width - menuWidth) >> 1;
    offsetY = (Screen.height - menuHeight) >> 1;
    font = font2;
    active = true;
  }
}
