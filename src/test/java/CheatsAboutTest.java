import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatsAboutTest {

    /** Job 10: with Glu-Cheats-Enable the about text ends with the build stamp and its line. */
    @Test
    public void aboutShowsTheBuildStamp() throws Exception {
        Game.toMainMenu("src/test/resources/cheats.jad");
        Game.options("Play");
        for (int i = 0; i < 3; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(22, 5000));
        String shown = Game.text();
        // the stamp is wider than the page, so it is wrapped
        assertTrue(shown, shown.replace("\n", "").contains("FAMGUY2_20110224-1327_J $"));
        assertTrue(shown, shown.startsWith("About\nVersion 1.0.0\n") && shown.endsWith("\nBuild\n"));
    }
}
