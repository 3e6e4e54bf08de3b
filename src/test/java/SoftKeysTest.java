import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

public class SoftKeysTest {

    /** "left label/icon, right label/icon" as setSoftKeys left them for paint; "-" where none shows. */
    private static String softKeys() throws Exception {
        char[] none = (char[]) Game.get("spaceChars");
        char[] left = (char[]) Game.get("leftLabelChars");
        char[] right = (char[]) Game.get("rightLabelChars");
        return (left == none ? "-" : new String(left)) + "/" + Game.get("leftKeyIndex") + ", "
                + (right == none ? "-" : new String(right)) + "/" + Game.get("rightKeyIndex");
    }

    private static int field(Object area, String name) throws Exception {
        Field f = ClickArea.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(area);
    }

    /** Taps the middle of a list row, as drawOptions lays the scrolling list out. */
    private static void tapRow(int index) throws Exception {
        int x = (Integer) Game.get("headerX") + ((Integer) Game.get("headerWidth") >> 1);
        int rowHeight = (Integer) Game.get("rowHeight");
        int y = (Integer) Game.get("headerY") + 8 + (index - (Integer) Game.get("firstVisible")) * rowHeight + rowHeight / 2;
        Game.tap(x, y);
    }

    /** Job 22 on the main-menu screens: soft-key labels and icons, F1/F2, the touch corners, rows and arrows. */
    @Test
    public void softKeysAndTouchWorkTheMenus() throws Exception {
        Game.toMainMenu("FAMGUY2.jad");
        Game.options("Play");
        assertEquals("OK/0, Back/1", softKeys());
        int width = Game.canvas().getWidth(), height = Game.canvas().getHeight();

        tapRow(1);                              // the first tap moves the cursor, the second chooses
        assertEquals(1, ((Integer) Game.get("menuCursor")).intValue());
        tapRow(1);
        assertTrue("Options", Game.waitFor(19, 5000));
        Game.options("Sound Off");
        assertEquals("Select/0, Back/1", softKeys());
        Game.tap(width - 2, height - 2);        // the right corner: back
        assertTrue(Game.waitFor(18, 5000));
        Game.options("Play");

        Object down = ((Object[]) Game.get("buttonFrames"))[1];
        Game.tap(field(down, "x") + field(down, "width") / 2, field(down, "y") + field(down, "height") / 2);
        Thread.sleep(500);
        assertEquals("the down arrow", 2, ((Integer) Game.get("menuCursor")).intValue());
        Game.key(Game.SOFT_LEFT);               // F1 chooses Help
        assertTrue(Game.waitFor(21, 5000));
        Game.text();
        assertEquals("-/-1, Back/1", softKeys());
        Game.tap(2, height - 2);                // no left key here: the corner does nothing
        assertEquals(21, Game.state());
        Game.key(Game.SOFT_RIGHT);              // F2: back
        assertTrue(Game.waitFor(18, 5000));
        Game.options("Play");
        Game.key(Game.SOFT_RIGHT);              // back in the main menu asks to exit
        assertTrue(Game.waitFor(26, 5000));
        Game.options("No");
        assertEquals("OK/0, Back/1", softKeys());
        Game.tap(2, height - 2);                // the left corner: OK on "No"
        assertTrue(Game.waitFor(18, 5000));
    }
}
