import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import org.junit.Test;

public class SaveAndContinueTest {

    /**
     * The first run, in a JVM of its own: completes level 1, then starts it again and stops there,
     * as a player who leaves the game mid-level. Says "first run: ok" when every state came.
     */
    public static void main(String[] args) throws Exception {
        Game.toMainMenu("FAMGUY2.jad");
        Game.key(Game.FIRE);                    // Play
        boolean ok = Game.waitFor(201, 5000);
        Thread.sleep(1000);
        Game.key(Game.FIRE);                    // level 1
        ok &= Game.waitFor(306, 10000);
        Game.key(Game.SOFT_RIGHT);              // skips its cutscene
        ok &= Game.waitFor(301, 15000);
        Game.canvas().keyPressed(Game.RIGHT);
        ok &= Game.waitFor(302, 5000);          // at the goal
        Game.canvas().keyReleased(Game.RIGHT);
        Thread.sleep(500);
        Game.key(Game.FIRE);
        ok &= Game.waitFor(201, 5000);
        Thread.sleep(1000);
        Game.key(Game.LEFT);                    // the menu opens on level 2
        Thread.sleep(400);
        Game.key(Game.FIRE);
        ok &= Game.waitFor(306, 10000);
        Game.key(Game.SOFT_RIGHT);              // skips the cutscene
        ok &= Game.waitFor(301, 15000);
        Thread.sleep(300);
        System.out.println("first run: " + (ok ? "ok" : "failed"));
        Runtime.getRuntime().halt(0);
    }

    /**
     * Jobs 18, 6 and 14: the progress saved in the first run is read back at the next start of the
     * MIDlet: level 2 is open, and Continue, offered in the main menu, starts level 1 at once.
     * Quit from there keeps the save, so picking level 2 asks whether to overwrite it (304): skip
     * returns to the level select, confirm starts level 2.
     */
    @Test
    public void progressIsReadBackAtTheNextStart() throws Exception {
        File home = Game.home();
        assertTrue(Game.runAgain(home, "SaveAndContinueTest").contains("first run: ok"));
        Game.toMainMenu("FAMGUY2.jad", "file");
        assertEquals(Arrays.asList("Continue", "Play", "Options", "Help", "About", "Exit"), Game.options("Continue"));
        assertEquals("level 2 open", 2, ((byte[]) Game.get("slotStates"))[1]);
        Game.key(Game.FIRE);                    // Continue
        assertTrue("loads the level, no cutscene", Game.waitFor(305, 5000));
        assertTrue(Game.waitFor(301, 10000));
        assertEquals("level 1", 0, Game.get("textCount"));

        Game.key(Game.SOFT_RIGHT);              // pause
        assertTrue(Game.waitFor(25, 2000));
        Game.options("Resume");
        PauseMenuTest.choose(4);                // Quit
        assertTrue(Game.waitFor(26, 2000));
        Game.options("No");
        PauseMenuTest.choose(1);                // Yes
        assertTrue(Game.waitFor(18, 5000));
        Game.options("Continue");
        PauseMenuTest.choose(1);                // Play
        for (int answer = Game.SOFT_RIGHT; ; answer = Game.FIRE) {
            assertTrue(Game.waitFor(201, 5000));
            Thread.sleep(1000);
            assertEquals("opens on level 2", 1, Game.get("tileStartX"));
            Game.key(Game.FIRE);
            assertTrue("the overwrite question", Game.waitFor(304, 5000));
            assertEquals("Overwrite saved\ngame?\n", Game.text());
            Game.key(answer);
            if (answer == Game.FIRE) {
                break;
            }
        }
        assertTrue("level 2 starts", Game.waitFor(301, 10000));
        assertEquals(1, Game.get("textCount"));
    }
}
