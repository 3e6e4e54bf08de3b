import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SystemPauseTest {

    /** After the system's pause, the game loop has ended and its frame count stands still. */
    static void assertLoopStopped() throws Exception {
        Thread.sleep(300);
        assertNull("the loop has ended", Game.get("activeThread"));
        Object frames = Game.get("elapsedTotal");
        Thread.sleep(300);
        assertEquals("no frames while paused", frames, Game.get("elapsedTotal"));
        assertEquals(301, Game.state());
    }

    /**
     * Job 2: the host's pauseApp, and the canvas's hideNotify, stop the game loop in play; on
     * startApp or showNotify it runs again and the level comes back in the pause menu (25). An idle
     * gap over Glu-Idle-Threshold (800 ms in this .jad) pauses the level in the same way.
     */
    @Test
    public void theSystemsPauseEndsInThePauseMenu() throws Exception {
        Game.toMainMenu("src/test/resources/idle.jad");
        Game.key(Game.FIRE);                    // Play
        assertTrue(Game.waitFor(201, 5000));
        Thread.sleep(1000);
        Game.key(Game.FIRE);                    // level 1
        assertTrue(Game.waitFor(306, 10000));
        Game.key(Game.SOFT_RIGHT);              // skips the cutscene
        assertTrue(Game.waitFor(301, 10000));

        Display2.midlet.pauseApp();
        assertLoopStopped();
        Display2.midlet.startApp();
        assertTrue("back in the pause menu", Game.waitFor(25, 2000));
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(301, 2000));

        Game.canvas().hideNotify();
        assertLoopStopped();
        Game.canvas().showNotify();
        assertTrue("back in the pause menu", Game.waitFor(25, 2000));
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(301, 2000));

        // the loop is held up for 1.5 s, as by a device that stalls the application
        synchronized (Display2.midlet) {
            Thread.sleep(1500);
        }
        assertTrue("idle: the pause menu", Game.waitFor(25, 2000));
    }
}
