import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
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
        File home = Files.createTempDirectory(Paths.get("target"), "demo-home").toFile().getAbsoluteFile();
        System.setProperty("user.home", home.getPath());
        playFromTheMainMenu();
        assertTrue("demo info", Game.waitFor(27, 5000));
        assertEquals("Trial\nOne playPlays left: 1", Game.get("optionTitle"));
        Game.key(Game.FIRE);
        assertTrue("level select", Game.waitFor(201, 5000));

        File shown = new File(home, "shown.txt");
        Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                "DemoPlayLimitTest", shown.getPath())
                .redirectErrorStream(true).redirectOutput(new File(home, "restart.log")).start();
        assertEquals(0, restart.waitFor());
        assertEquals("28 No plays left", new String(Files.readAllBytes(shown.toPath()), "UTF-8"));
    }

    /** The restarted game: Play, then the state and text it shows, into the file args[0]. */
    public static void main(String[] args) throws Exception {
        playFromTheMainMenu();
        Thread.sleep(1000);
        String shown = Game.state() + " " + Game.get("optionTitle");
        Files.write(Paths.get(args[0]), shown.getBytes("UTF-8"));
        Runtime.getRuntime().halt(0);
    }

    static void playFromTheMainMenu() throws Exception {
        Game.start(JAD, "file");
        Game.waitFor(26, 20000);
        Game.key(Game.FIRE);
        Game.waitFor(18, 20000);
        Game.key(Game.DOWN);                    // past the demo's "Buy" entry
        Game.key(Game.FIRE);
    }
}
