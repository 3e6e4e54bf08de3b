import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

public class DemoGameLimitTest {

    /**
     * Job 20, a demo with no limit set gets a game limit of 1: the demo info says so, and once level
     * 1 is played and finished (the level's end calls advance, called here as it does), level 2
     * stays locked and the game shows the expired prompt (29, shown as 28) from its resource.
     */
    @Test
    public void finishingTheLastDemoLevelUnlocksNoMore() throws Exception {
        Game.start("src/test/resources/demo.jad");
        assertTrue(Game.waitFor(26, 20000));
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(18, 20000));
        Game.key(Game.DOWN);                    // past the demo's "Buy" entry
        Game.key(Game.FIRE);
        assertTrue("demo info", Game.waitFor(27, 5000));
        assertEquals("Demo\nDemo infoLevels: 1", Game.get("optionTitle"));
        Game.key(Game.FIRE);
        assertTrue("level select", Game.waitFor(201, 5000));
        Thread.sleep(1000);                     // its opening animation
        Game.key(Game.FIRE);                    // level 1
        long end = System.currentTimeMillis() + 5000;
        while (Game.state() < 300 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("in the level", Game.state() >= 300);
        Method advance = Display2.class.getDeclaredMethod("advance", int.class);
        advance.setAccessible(true);
        synchronized (Display2.midlet) {
            advance.invoke(null, Game.get("textCount"));
        }
        assertTrue("expired", Game.waitFor(28, 5000));
        assertEquals("Demo|Time is up", Game.get("optionTitle"));
        assertEquals(3, ((byte[]) Game.get("slotStates"))[1]);
    }
}
