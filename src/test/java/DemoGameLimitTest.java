import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DemoGameLimitTest {

    /**
     * Job 20, a demo with no limit set gets a game limit of 1: the demo info says so, and once level
     * 1 is played to its end, level 2 stays locked and the game shows the expired prompt (29, shown
     * as 28) from its resource.
     */
    @Test
    public void finishingTheLastDemoLevelUnlocksNoMore() throws Exception {
        Game.toMainMenu("src/test/resources/demo.jad");
        Game.key(Game.DOWN);                    // past the demo's "Buy" entry
        Game.key(Game.FIRE);
        assertTrue("demo info", Game.waitFor(27, 5000));
        assertEquals("Demo\nDemo info\nLevels: 1\n", Game.text());
        Game.key(Game.FIRE);
        assertTrue("level select", Game.waitFor(201, 5000));
        Thread.sleep(1000);                     // its opening animation
        Game.key(Game.FIRE);                    // level 1
        assertTrue("cutscene", Game.waitFor(306, 5000));
        Game.key(Game.SOFT_RIGHT);              // skips it
        assertTrue("in the level", Game.waitFor(301, 15000));
        Thread.sleep(300);                      // keys count once the level's first update ran
        Game.canvas().keyPressed(Game.RIGHT);   // to the goal, which ends the level
        assertTrue("level end", Game.waitFor(302, 5000));
        Game.canvas().keyReleased(Game.RIGHT);
        Game.key(Game.FIRE);
        assertTrue("expired", Game.waitFor(28, 5000));
        assertEquals("Time is up\n", Game.text());
        assertEquals(3, ((byte[]) Game.get("slotStates"))[1]);
    }
}
