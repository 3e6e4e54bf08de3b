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
     * Jobs 14 and 17 through the whole story (cheats on): level 1 first plays cutscene script 0
     * (300 -> 307 -> 306): its animation plays segment by segment under its dialogue banners; a
     * tap moves on from the first line, fire from the last, and the level loads (305 -> 301). Then
     * the level-complete cheat ('0') ends each of the 11 levels, each picked where the level select
     * opens; after levels 2 and 7 their cutscenes (308 -> 309) show their own lines, and the last
     * one, after level 11, ends the story: 17, then the main menu, with every level open.
     * (LevelOneTest skips the first cutscene with the soft key.)
     */
    @Test
    public void theStoryPlaysThroughEveryLevelAndCutscene() throws Exception {
        Game.toMainMenu("src/test/resources/cheats.jad");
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
        String[] cutsceneAfter = {null, "Scene 2", null, null, null, null, "Scene 3", null, null, null, "Scene 4"};
        for (int level = 0; level < 11; level++) {
            if (level > 0) {
                assertTrue(Game.waitFor(201, 10000));
                Thread.sleep(1000);
                Game.key(Game.FIRE);
            }
            assertTrue("level " + (level + 1) + " starts", Game.waitFor(301, 10000));
            assertEquals(level, Game.get("textCount"));
            Game.key('0');                      // the level-complete cheat
            assertTrue(Game.waitFor(302, 5000));
            Thread.sleep(500);
            Game.key(Game.FIRE);                // OK on the result screen
            if (cutsceneAfter[level] != null) {
                assertTrue("cutscene after level " + (level + 1), Game.waitFor(309, 10000));
                assertTrue(bannerShows(cutsceneAfter[level]));
                Game.key(Game.FIRE);
            }
        }
        assertTrue("the story's end", Game.waitFor(17, 5000));
        assertTrue(Game.waitFor(18, 10000));
        for (byte state : (byte[]) Game.get("slotStates")) {
            assertTrue("every level open", state != 3);
        }
    }
}
