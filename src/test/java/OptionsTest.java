import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class OptionsTest {

    /**
     * Job 8: the sound line switches the sound, and vibration with it; leaving Options writes the
     * settings record, and the next start of the MIDlet reads it back.
     */
    @Test
    public void soundSwitchesAndTheSettingSurvivesARestart() throws Exception {
        File home = Game.home();
        Game.toMainMenu("FAMGUY2.jad", "file");
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(19, 5000));
        assertEquals(Arrays.asList("Sound Off", "Reset progress"), Game.options("Sound Off"));
        Game.key(Game.FIRE);
        assertEquals(Arrays.asList("Sound On", "Reset progress"), Game.options("Sound On"));
        assertTrue((Boolean) Game.get("audioActive"));
        assertFalse((Boolean) Game.get("fxPending"));
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(18, 5000));
        RecordStore settings = RecordStore.openRecordStore("famguy2_0", false);
        byte[] record = settings.getRecord(1);
        settings.closeRecordStore();
        assertEquals(512, record.length);
        assertEquals(0, record[0]);

        // The next start: a JVM of its own on the same files, as the phone starts the MIDlet anew.
        assertTrue(Game.runAgain(home, "OptionsTest").contains("fxPending=false"));
    }

    /** The next start: prints the settings flag as the sound question comes up. */
    public static void main(String[] args) throws Exception {
        Game.start("FAMGUY2.jad", "file");
        if (Game.waitFor(26, 20000)) {
            System.out.println("fxPending=" + Game.get("fxPending"));
        }
        Runtime.getRuntime().halt(0);
    }
}
