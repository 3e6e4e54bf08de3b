import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class BootTest {

    /** Job 4 and 5: the boot states lead to the sound question, then on to the main menu. */
    @Test
    public void bootsToTheMainMenuWithSoundOff() throws Exception {
        Game.start();
        assertTrue("sound question", Game.waitFor(26, 20000));
        Game.key(Game.FIRE);                    // the question opens on "No"
        assertTrue("main menu", Game.waitFor(18, 20000));
        assertEquals(Arrays.asList("Play", "Options", "Help", "About", "Exit"), Game.options("Play"));
        assertFalse((Boolean) Game.get("audioActive"));
    }
}
