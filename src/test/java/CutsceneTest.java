import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CutsceneTest {

    /** Waits up to 5 s for the dialogue banner to show text in full (its phase 3); false if not. */
    static boolean bannerShows(String text) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        char[] shown;
        while ((shown = ((TextBlock) Game.get("softkeyLayout")).text) == null || !text.equals(new String(shown))
                || ((Integer) Game.get("activeButton")).intValue() != 3) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * Job 14: level 1 first plays cutscene script 0 (300 -> 307 -> 306): its animation plays
     * segment by segment under its dialogue banners; a tap moves on from the first line, fire from
     * the last, and the level loads (305 -> 301). (LevelOneTest skips it with the soft key.)
     */
    @Test
    public void levelOnePlaysItsCutsceneFirst() throws Exception {
        Game.toMainMenu("FAMGUY2.jad");
        Game.key(Game.FIRE);                    // Play
        assertTrue(Game.waitFor(201, 5000));
        Thread.sleep(1000);
        Game.key(Game.FIRE);                    // level 1
        assertTrue("cutscene", Game.waitFor(306, 10000));
        Animation animation = (Animation) Game.get("mainSprite");
        assertTrue("segment 0 plays once, then the first line shows", bannerShows("Line 1"));
        assertTrue("segment 1 loops", animation.getTime() >= 1000 && animation.getTime() < 2000);
        Game.tap(88, 100);
        assertTrue(bannerShows("Line 2"));
        assertTrue("segment 2 loops", animation.getTime() >= 2000);
        assertEquals("still in the cutscene", 306, Game.state());
        Game.key(Game.FIRE);
        assertTrue("the level loads", Game.waitFor(305, 2000));
        assertTrue(Game.waitFor(301, 10000));
    }
}
