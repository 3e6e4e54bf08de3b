import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class PauseMenuTest {

    static void choose(int downs) throws Exception {
        for (int i = 0; i < downs; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
    }

    /**
     * Job 16: the right soft key in play opens the pause menu (25); back resumes; Options there
     * has no Reset, and back returns to the menu; Help; Restart, confirmed, reloads the level (310)
     * with the player at its start; the player runs past the level's checkpoint; Quit, confirmed,
     * leads through 17 to the main menu, where Continue plays the level again from the checkpoint.
     */
    @Test
    public void pauseMenuResumesRestartsAndQuits() throws Exception {
        Game.toMainMenu("FAMGUY2.jad");
        Game.key(Game.FIRE);                    // Play
        assertTrue(Game.waitFor(201, 5000));
        Thread.sleep(1000);
        Game.key(Game.FIRE);                    // level 1
        assertTrue(Game.waitFor(306, 10000));
        Game.key(Game.SOFT_RIGHT);              // skips the cutscene
        assertTrue(Game.waitFor(301, 10000));
        Thread.sleep(300);
        int start = LevelOneTest.playerX();

        Game.key(Game.SOFT_RIGHT);
        assertTrue("paused", Game.waitFor(25, 2000));
        assertEquals(Arrays.asList("Resume", "Restart", "Options", "Help", "Quit"), Game.options("Resume"));
        Game.key(Game.SOFT_RIGHT);              // back
        assertTrue("resumed", Game.waitFor(301, 2000));
        Game.canvas().keyPressed(Game.RIGHT);
        Thread.sleep(300);
        Game.canvas().keyReleased(Game.RIGHT);
        assertTrue("moved", LevelOneTest.playerX() > start);

        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(25, 2000));
        Game.options("Resume");
        choose(2);                              // Options
        assertTrue(Game.waitFor(19, 2000));
        assertEquals("no Reset", Arrays.asList("Sound Off"), Game.options("Sound Off"));
        Game.key(Game.SOFT_RIGHT);
        assertTrue("back to the pause menu", Game.waitFor(25, 2000));
        Game.options("Resume");
        choose(1);                              // Help (the cursor stays on Options)
        assertTrue(Game.waitFor(21, 2000));
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(25, 2000));
        Game.options("Resume");
        Game.key(Game.UP);
        Game.key(Game.UP);
        Game.key(Game.FIRE);                    // Restart
        assertTrue(Game.waitFor(26, 2000));
        assertEquals(Arrays.asList("No", "Yes"), Game.options("No"));
        choose(1);                              // Yes
        assertTrue("reloads", Game.waitFor(305, 3000));
        assertTrue(Game.waitFor(301, 10000));
        Thread.sleep(300);
        assertEquals("back at the start", start, LevelOneTest.playerX());
        Game.canvas().keyPressed(Game.RIGHT);   // past the checkpoint at x 144, short of the goal
        for (long end = System.currentTimeMillis() + 3000; LevelOneTest.playerX() < 160
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        Game.canvas().keyReleased(Game.RIGHT);
        assertEquals(301, Game.state());

        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(25, 2000));
        Game.options("Resume");
        choose(4);                              // Quit
        assertTrue(Game.waitFor(26, 2000));
        Game.options("No");
        choose(1);                              // Yes
        assertTrue("main menu", Game.waitFor(18, 5000));
        assertEquals("Continue", Game.options("Continue").get(0));
        Game.key(Game.FIRE);
        assertTrue("the level plays again", Game.waitFor(301, 10000));
        Thread.sleep(300);
        assertEquals("at the checkpoint", 144, LevelOneTest.playerX());
    }
}
