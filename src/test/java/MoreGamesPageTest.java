import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoreGamesPageTest {

    /** Job 11 with another Glu-Wap-Type: More games shows its text page (31), and back returns. */
    @Test
    public void moreGamesShowsItsPage() throws Exception {
        Game.toMainMenu("src/test/resources/upsell-page.jad");
        assertEquals("More games", Game.options("Play").get(1));
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(31, 5000));
        assertEquals("More games\n", Game.text());
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(18, 5000));
    }
}
