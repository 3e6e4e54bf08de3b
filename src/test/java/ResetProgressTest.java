/*
 * Saves a progress record through the game's own writeSaveData and resets it from Options. It then
 * checks that the store is gone and that the main menu offers Play where it offered Continue. The
 * record is written while the sound question is up, before the main menu is built, so that
 * Continue is offered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class ResetProgressTest {

    private static boolean progressStored() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, which would break asList without the
        // check.
        return stores != null && Arrays.asList(stores).contains("famguy2_1");
    }

    /** Job 8: Reset progress asks first; yes deletes the progress record and Continue goes. */
    @Test
    public void resetAsksThenDeletesTheProgress() throws Exception {
        // The rms mode comes from game.rms and is memory by default, so the record lives only in
        // this JVM.
        Game.start();
        assertTrue(Game.waitFor(26, 20000));
        // stands in for a level played earlier: the progress record a level start leaves
        Game.set("defaultPick", Short.valueOf((short) 0));
        Game.call("writeSaveData");
        assertTrue(progressStored());
        // FIRE answers No to the sound question and leads to the main menu (18).
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(18, 20000));
        assertEquals("Continue", Game.options("Continue").get(0));
        // Two DOWN presses move from Continue past Play to Options.
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);                    // Options
        assertTrue(Game.waitFor(19, 5000));
        Game.options("Sound Off");
        // Reset progress is the second entry of Options.
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);                    // Reset progress
        assertTrue(Game.waitFor(26, 5000));
        assertEquals(Arrays.asList("No", "Yes"), Game.options("No"));
        assertEquals("Reset progress?", Game.get("pendingParam2"));
        // No heads the question's list, so one DOWN selects Yes.
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);                    // Yes: through 20 back to Options
        assertTrue(Game.waitFor(19, 5000));
        assertEquals(Arrays.asList("Sound Off", "Reset progress"), Game.options("Sound Off"));
        assertFalse(progressStored());
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitFor(18, 5000));
        assertEquals("Play", Game.options("Play").get(0));
    }
}
