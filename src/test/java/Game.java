import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts FAMGUY2 in MicroEmulator's headless host, in this JVM, as the README's run does, and
 * reads and drives the game through its own canvas and Display2's state.
 */
public class Game {

    /** MicroEmulator's key codes for the arrows, fire and the soft keys. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static void start(String jad) throws Exception {
        // game.rms=file keeps the record stores in files, for a test that starts the MIDlet again
        start(jad, System.getProperty("game.rms", "memory"));
    }

    /** With rms "file" the record stores are kept under user.home and outlive this JVM. */
    public static void start(String jad, String rms) throws Exception {
        final String[] args = {"--rms", rms, "--appclassloader", "system", "FAMGUY2", "--propertiesjad", jad};
        Thread host = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        // Display2 is touched only once the host has its device, as the MIDlet's own start does.
        while (DeviceFactory.getDevice() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        while (canvas() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    public static void start() throws Exception {
        start("FAMGUY2.jad");
    }

    public static Object get(String field) throws Exception {
        Field f = Display2.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    public static void set(String field, Object value) throws Exception {
        Field f = Display2.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static Object call(String method) throws Exception {
        Method m = Display2.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(null);
    }

    public static GameScreen canvas() throws Exception {
        return (GameScreen) get("gameCanvas");
    }

    /** The top-level state: menus below 200, level select 200-299, scenes from 300. */
    public static int state() throws Exception {
        return ((Integer) get("priority")).intValue();
    }

    /** Waits up to ms for the state; false if it never came. */
    public static boolean waitFor(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** The option list on screen, once its popup has laid it out (up to 3 s after the state). */
    public static java.util.List<String> options(String first) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        String[] shown;
        while (((shown = (String[]) get("currentOptions")) == null || !shown[0].equals(first))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return java.util.Arrays.asList(shown);
    }

    /** Presses and releases a key as the host delivers it. */
    public static void key(int keyCode) throws Exception {
        canvas().keyPressed(keyCode);
        Thread.sleep(120);
        canvas().keyReleased(keyCode);
        Thread.sleep(120);
    }

    public static void tap(int x, int y) throws Exception {
        canvas().pointerPressed(x, y);
        Thread.sleep(120);
        canvas().pointerReleased(x, y);
        Thread.sleep(120);
    }
}
