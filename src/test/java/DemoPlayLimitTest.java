import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;

public class DemoPlayLimitTest {

    static final String JAD = "src/test/resources/demo-play-limit.jad";

    /**
     * Job 20, a play limit of 1: Play shows the demo info (27) with the .jad's text and the play
     * left, and confirming it charges the play in slot 2. After a restart (a new JVM on the same
     * record stores) Play shows the .jad's play-expired text (29, which shows it as 28).
     */
    @Test
    public void thePlayIsChargedAndStaysUsedAfterARestart() throws Exception {
        File home = Game.home();
        playFromTheMainMenu();
        assertTrue("demo info", Game.waitFor(27, 5000));
        assertEquals("Trial\nOne play\nPlays left: 1\n", Game.text());
        Game.key(Game.FIRE);
        assertTrue("level select", Game.waitFor(201, 5000));

        assertTrue(Game.runAgain(home, "DemoPlayLimitTest").contains("shown: 28 No plays left"));
    }

    /** The restarted game: Play, then the state and text it shows. */
    public static void main(String[] args) throws Exception {
        playFromTheMainMenu();
        Thread.sleep(1000);
        System.out.println("shown: " + Game.state() + " " + Game.text());
        Runtime.getRuntime().halt(0);
    }

    static void playFromTheMainMenu() throws Exception {
        Game.toMainMenu(JAD, "file");
        Game.key(Game.DOWN);                    // past the demo's "Buy" entry
        Game.key(Game.FIRE);
    }
}
