import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class DemoUpgradeTest {

    /**
     * Job 20 and 12: with Glu-Wap-Type 1, Exit in the demo leads to the upgrade prompt (28), its
     * text from the string resource as the .jad has none, and confirming it exits with a request for
     * the .jad's demo URL (a dummy: the headless host only reports the request).
     */
    @Test
    public void exitOffersTheUpgradeAndRequestsItsUrl() throws Exception {
        final List<String> requests = new Vector<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requests.add(text);
            }
        });
        Game.start("src/test/resources/demo-upgrade.jad");
        assertTrue(Game.waitFor(26, 20000));
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(18, 20000));
        Game.key(Game.SOFT_RIGHT);              // exit
        assertTrue("exit question", Game.waitFor(26, 5000));
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);                    // yes
        assertTrue("upgrade prompt", Game.waitFor(28, 5000));
        assertEquals("Demo|Buy the game?", Game.get("optionTitle"));
        Game.key(Game.FIRE);
        assertTrue("exit", Game.waitFor(34, 5000));
        Thread.sleep(500);
        assertTrue(requests.toString(), requests.contains(
                "MIDlet requests that the device handle the following URL: http://upgrade.invalid/"));
    }
}
