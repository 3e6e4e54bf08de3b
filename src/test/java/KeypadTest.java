import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeypadTest {

    /** Taps the centre of the keypad cell at row, column. */
    static void tapCell(int row, int column) throws Exception {
        int x = (Integer) Game.get("areaX") + 30 * column + 15;
        int y = (Integer) Game.get("areaY") + 30 * row + 15;
        Game.tap(x, y);
    }

    /**
     * Job 19, cheats on: a tap on the pause menu's top-left corner opens the keypad grid (35); its
     * cells press their digits, which the pause states match against the cheat sequence 8, 6, 2;
     * back returns to the pause menu.
     */
    @Test
    public void theKeypadOpensFromThePauseMenuCorner() throws Exception {
        Game.toMainMenu("src/test/resources/cheats.jad");
        Game.key(Game.FIRE);                    // Play
        assertTrue(Game.waitFor(201, 5000));
        Thread.sleep(1000);
        Game.key(Game.FIRE);                    // level 1
        assertTrue(Game.waitFor(306, 10000));
        Game.key(Game.SOFT_RIGHT);              // skips the cutscene
        assertTrue(Game.waitFor(301, 10000));
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(25, 2000));
        Game.options("Resume");

        Game.tap(5, 5);
        assertTrue("keypad", Game.waitFor(35, 2000));
        assertTrue("the grid is drawn", (Boolean) Game.get("tileDirty"));
        tapCell(2, 1);                          // 8
        tapCell(1, 2);                          // 6
        assertEquals("8, 6 of the sequence matched", 2, Game.get("frameIndex"));
        tapCell(0, 1);                          // 2: the sequence is complete and starts again
        assertEquals(0, Game.get("frameIndex"));
        Game.key(Game.SOFT_RIGHT);
        assertTrue("back to the pause menu", Game.waitFor(25, 2000));
    }
}
