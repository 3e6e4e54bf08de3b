import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelOneTest {

    static int playerX() throws Exception {
        return SpriteManager.sprites[((Integer) Game.get("activeIndex")).intValue()].getX() >> 8;
    }

    /**
     * Jobs 13 to 15 and 17: level 1, picked by a tap on the level bar, goes through its cutscene,
     * loads and starts; walking left into the hazard fails it and it reloads; a drag runs right and
     * its release stops; walking right to the goal completes it; OK on the result screen leads
     * back to the level select, with level 2 open.
     */
    @Test
    public void playsLevelOneToItsResult() throws Exception {
        Game.toMainMenu("FAMGUY2.jad");
        Game.key(Game.FIRE);                    // Play
        assertTrue(Game.waitFor(201, 5000));
        Thread.sleep(1000);
        Game.tap(88, 134);                      // the level bar's touch zone: fire
        assertTrue("cutscene", Game.waitFor(306, 5000));
        Game.key(Game.SOFT_RIGHT);              // skips it
        assertTrue("level started", Game.waitFor(301, 10000));
        Thread.sleep(300);
        int start = playerX();

        Game.canvas().keyPressed(Game.LEFT);
        assertTrue("failed: the level reloads", Game.waitFor(305, 5000));
        Game.canvas().keyReleased(Game.LEFT);
        assertTrue(Game.waitFor(301, 10000));
        Thread.sleep(300);
        assertEquals("back at the start", start, playerX());

        Game.canvas().pointerPressed(150, 150); // a drag in the right half runs right
        Game.canvas().pointerDragged(152, 150);
        Thread.sleep(400);
        Game.canvas().pointerReleased(152, 150);
        Thread.sleep(200);
        int stopped = playerX();
        assertTrue("runs right", stopped > start + 20);
        Thread.sleep(300);
        assertEquals("the release stops it", stopped, playerX());
        Game.canvas().keyPressed(Game.RIGHT);
        assertTrue("the goal ends the level", Game.waitFor(302, 5000));
        Game.canvas().keyReleased(Game.RIGHT);
        Thread.sleep(500);
        assertEquals("the result screen's count", "0/130", Game.get("progressText"));
        Game.key(Game.FIRE);                    // OK on the result screen
        assertTrue("level select", Game.waitFor(201, 5000));
        assertEquals("level 2 unlocked", 2, ((byte[]) Game.get("slotStates"))[1]);
    }
}
