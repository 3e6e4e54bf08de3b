/*
 * Checks that the upsell jad adds More games to the main menu, and that confirming its question
 * ends in a platform request, which the host reports as a message. The listener is registered
 * before the MIDlet starts so that no report is missed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest {

    /**
     * Job 11 with Glu-Wap-Type 1: More games asks, then the game exits through state 34 and worker 2
     * hands Glu-Upsell-URL (a dummy address) to platformRequest; the headless host only reports it.
     */
    @Test
    public void moreGamesAsksThenRequestsTheUrl() throws Exception {
        // A Vector is synchronized, so the test thread can read what the host's thread adds.
        final List<String> reported = new Vector<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                reported.add(text);
            }
        });
        Game.toMainMenu("src/test/resources/upsell-wap.jad");
        assertEquals(Arrays.asList("Play", "More games", "Options", "Help", "About", "Exit"), Game.options("Play"));
        // One DOWN moves from Play to More games, the second entry.
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(26, 5000));
        assertEquals("Open the web page?", Game.get("pendingParam2"));
        // No heads the list, so one DOWN selects Yes.
        Game.options("No");
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);                    // Yes
        assertTrue(Game.waitFor(34, 5000));
        // The report may come after state 34, so the list is polled for up to 3 s.
        long end = System.currentTimeMillis() + 3000;
        while (reported.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Exactly this one message must have come, so any other report fails the check.
        assertEquals(Arrays.asList("MIDlet requests that the device handle the following URL: http://upsell.invalid/more-games"),
                reported);
    }
}
