import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class HelpAboutTest {

    @BeforeClass
    public static void toTheMainMenu() throws Exception {
        Game.toMainMenu("FAMGUY2.jad");
        Game.options("Play");
    }

    /** Opens the main-menu entry at the given row, returns what the text page shows, then goes back. */
    private static String page(int row, int state) throws Exception {
        while (((Integer) Game.get("menuCursor")).intValue() != row) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(state, 5000));
        String shown = Game.text();
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(18, 5000));
        Game.options("Play");
        return shown;
    }

    /** Job 9: the help text with the key names filled in. */
    @Test
    public void helpNamesTheKeys() throws Exception {
        assertEquals("Help\nUp: 2\nLeft: 4\nRight: 6\nOK: 5\nDown: 8\n", page(2, 21));
    }

    /** Job 10: the about text carries MIDlet-Version, and no build stamp while cheats are off. */
    @Test
    public void aboutShowsTheVersion() throws Exception {
        assertEquals("About\nVersion 1.0.0\nField 2\nField 3\nField 4\n", page(3, 22));
    }
}
