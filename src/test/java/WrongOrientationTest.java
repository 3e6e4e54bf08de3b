import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

public class WrongOrientationTest {

    /** The host tells the canvas its new size, as when the handset is turned. */
    private static void turn(int width, int height) throws Exception {
        Method sizeChanged = GameScreen.class.getDeclaredMethod("sizeChanged", int.class, int.class);
        sizeChanged.setAccessible(true);
        sizeChanged.invoke(Game.canvas(), width, height);
        Thread.sleep(100);
    }

    /** The lines of text in a frame: runs of pixel rows with ink, apart by more than 2 blank rows. */
    private static int lines() throws Exception {
        int[] frame = Game.frame();
        int width = Game.canvas().getWidth();
        int lines = 0;
        int blank = 3;
        for (int y = 0; y < frame.length / width; y++) {
            boolean ink = false;
            for (int x = 0; x < width; x++) {
                ink |= (frame[y * width + x] & 0xFFFFFF) != 0;
            }
            if (ink && blank > 2) {
                lines++;
            }
            blank = ink ? 0 : blank + 1;
        }
        return lines;
    }

    /** Job 21: a wider than tall canvas stops the game and shows the turn notice until it turns back. */
    @Test
    public void aWideCanvasStopsTheGameAndShowsTheNotice() throws Exception {
        Game.start("src/test/resources/locale-multi.jad");
        assertTrue("language list", Game.waitFor(4, 20000));
        turn(220, 176);
        assertEquals("all seven languages", 7, lines());
        turn(176, 220);
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(26, 20000));
        Game.key(Game.FIRE);
        assertTrue(Game.waitFor(9, 5000));      // the intro: 1.5 s, then state 10
        turn(220, 176);
        assertEquals("the chosen language only", 1, lines());
        Thread.sleep(2000);
        assertEquals(9, Game.state());
        turn(176, 220);
        assertTrue(Game.waitFor(18, 20000));
    }
}
