import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DemoTimeLimitTest {

    /**
     * Job 20, a time limit of 2 s: the demo info (27) shows its resource text and the seconds left;
     * once the chosen level is entered (scenes from 300 on), the time played passes the limit and
     * the game shows the .jad's time-expired prompt (29, which shows it as 28).
     */
    @Test
    public void playingPastTheTimeLimitShowsTheExpiredPrompt() throws Exception {
        Game.toMainMenu("src/test/resources/demo-time-limit.jad");
        Game.key(Game.DOWN);                    // past the demo's "Buy" entry
        Game.key(Game.FIRE);
        assertTrue("demo info", Game.waitFor(27, 5000));
        assertEquals("Demo\nDemo info\nTime left: 2\n", Game.text());
        Game.key(Game.FIRE);
        assertTrue("level select", Game.waitFor(201, 5000));
        Thread.sleep(1000);                     // its opening animation
        Game.key(Game.FIRE);                    // level 1
        assertTrue("time expired", Game.waitFor(28, 10000));
        assertEquals("Time is over\n", Game.text());
        assertTrue((Integer) Game.get("bonusCount") > 2000);
    }
}
