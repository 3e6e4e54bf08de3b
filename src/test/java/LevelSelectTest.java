import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelSelectTest {

    /**
     * Job 13: Play opens the level select; right moves to level 2, which is locked and can't be
     * picked; the top-left touch zone moves back to level 1; back returns to the main menu.
     */
    @Test
    public void movesBetweenLevelsAndPicksOnlyUnlockedOnes() throws Exception {
        Game.toMainMenu("FAMGUY2.jad");
        Game.key(Game.FIRE);                    // Play
        assertTrue("level select", Game.waitFor(201, 5000));
        Thread.sleep(1000);                     // its opening animation
        Game.key(Game.RIGHT);
        Thread.sleep(400);
        assertEquals(1, Game.get("tileStartX"));
        Game.key(Game.FIRE);
        Thread.sleep(400);
        assertEquals("level 2 is locked", 201, Game.state());
        Game.tap(30, 30);
        Thread.sleep(400);
        assertEquals(0, Game.get("tileStartX"));
        Game.key(Game.SOFT_RIGHT);
        assertTrue("back to the main menu", Game.waitFor(18, 5000));
    }
}
