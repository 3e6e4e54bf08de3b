/*
 * Drives the game from its main menu to the Exit entry and answers the confirmation twice, first
 * with No and then with Yes. It then reads through reflection whether the MIDlet was ended.
 * Game.toMainMenu must run first, because every later key press goes to the canvas it waits for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;

public class ExitTest {

    /** Jobs 12 and 3: Exit asks first; "No" returns to the menu, back asks again, "Yes" ends the MIDlet. */
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Game.toMainMenu("FAMGUY2.jad");
        Game.options("Play");
        // Four DOWN presses move from Play to Exit, the fifth entry, and the later check expects
        // the cursor still on row 4 after No.
        for (int i = 0; i < 4; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);                    // Exit
        assertTrue(Game.waitFor(26, 5000));
        assertEquals("Exit the game?", Game.get("pendingParam2"));
        // Waiting until No heads the list keeps FIRE from landing before the popup is laid out.
        Game.options("No");
        Game.key(Game.FIRE);                    // No
        assertTrue(Game.waitFor(18, 5000));
        Game.options("Play");
        assertEquals(4, ((Integer) Game.get("menuCursor")).intValue());
        Game.key(Game.SOFT_RIGHT);              // back in the main menu
        assertTrue(Game.waitFor(26, 5000));
        Game.options("No");
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);                    // Yes
        assertTrue(Game.waitFor(34, 5000));
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        long end = System.currentTimeMillis() + 3000;
        // The flag may be set some time after state 34 shows, so it is polled for up to 3 s.
        while (!destroyed.getBoolean(Display2.midlet) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("notifyDestroyed", destroyed.getBoolean(Display2.midlet));
    }
}
