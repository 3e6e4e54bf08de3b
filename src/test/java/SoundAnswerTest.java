import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundAnswerTest {

    /** "Yes" to the sound question turns the sound on; the boot goes on through state 7. */
    @Test
    public void yesTurnsTheSoundOn() throws Exception {
        Game.start();
        assertTrue(Game.waitFor(26, 20000));
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertTrue("sound-on state", Game.waitFor(7, 5000) || Game.state() >= 9);
        assertTrue((Boolean) Game.get("audioActive"));
        assertTrue("main menu", Game.waitFor(18, 20000));
    }
}
