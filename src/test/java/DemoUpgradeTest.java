import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class DemoUpgradeTest {

    /** The pixels in the colour of a list's highlight bar. */
    static int highlighted(int[] frame) {
        int count = 0;
        for (int pixel : frame) {
            if ((pixel & 0xFFFFFF) == 0xF2B700) {
                count++;
            }
        }
        return count;
    }

    /**
     * Job 20 and 12: with Glu-Wap-Type 1, Exit in the demo leads to the upgrade prompt (28), its
     * text from the string resource as the .jad has none, shown in place of the exit dialog; and
     * confirming it exits with a request for the .jad's demo URL (a dummy: the headless host only
     * reports the request).
     */
    @Test
    public void exitOffersTheUpgradeAndRequestsItsUrl() throws Exception {
        final List<String> requests = new Vector<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requests.add(text);
            }
        });
        Game.toMainMenu("src/test/resources/demo-upgrade.jad");
        Game.key(Game.SOFT_RIGHT);              // exit
        assertTrue("exit question", Game.waitFor(26, 5000));
        Game.key(Game.DOWN);
        assertTrue("the list's highlight", highlighted(Game.frame()) > 0);
        Game.key(Game.FIRE);                    // yes
        assertTrue("upgrade prompt", Game.waitFor(28, 5000));
        assertEquals("Buy the game?\n", Game.text());
        assertEquals("nothing of the exit dialog", 0, highlighted(Game.frame()));
        Game.key(Game.FIRE);
        assertTrue("exit", Game.waitFor(34, 5000));
        Thread.sleep(500);
        assertTrue(requests.toString(), requests.contains(
                "MIDlet requests that the device handle the following URL: http://upgrade.invalid/"));
    }
}
