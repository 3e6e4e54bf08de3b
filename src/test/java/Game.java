import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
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

    /**
     * Makes a home under target/ for the host's file record stores and takes it as this JVM's, so
     * that a start with rms "file" and a later runAgain share them.
     */
    public static File home() throws Exception {
        File home = java.nio.file.Files.createTempDirectory(new File("target").toPath(), "home").toFile()
                .getAbsoluteFile();
        System.setProperty("user.home", home.getPath());
        return home;
    }

    /**
     * Runs mainClass's main in a JVM of its own, on the file record stores under home, as the phone
     * starts the MIDlet anew; returns what it printed.
     */
    public static String runAgain(File home, String mainClass) throws Exception {
        Process run = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-Dgame.rms=file",
                "-cp", System.getProperty("java.class.path"), mainClass).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = run.getInputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        run.waitFor();
        return out.toString("UTF-8");
    }

    /** Starts the MIDlet, answers "No" to the sound question and waits for the main menu. */
    public static void toMainMenu(String jad, String rms) throws Exception {
        start(jad, rms);
        if (!waitFor(26, 20000)) {
            throw new AssertionError("no sound question");
        }
        key(FIRE);
        if (!waitFor(18, 20000)) {
            throw new AssertionError("no main menu");
        }
    }

    public static void toMainMenu(String jad) throws Exception {
        toMainMenu(jad, System.getProperty("game.rms", "memory"));
    }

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
        return ((Integer) get("gameState")).intValue();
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

    /** The text viewer's lines as drawText draws them, once its popup has laid them out (up to 3 s). */
    public static String text() throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (!((Boolean) get("textShowing")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        char[][] wrapped = (char[][]) get("glyphTable");
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < wrapped[1].length; i++) {
            lines.append(wrapped[0], wrapped[1][i], wrapped[2][i]).append('\n');
        }
        return lines.toString();
    }

    private static javax.microedition.lcdui.Image img;

    /**
     * Paints the current frame as the host's repaint would, over the last one as the host's screen
     * keeps it, and returns its pixels, row by row.
     */
    public static int[] frame() throws Exception {
        GameScreen c = canvas();
        int w = c.getWidth(), h = c.getHeight();
        if (img == null || img.getWidth() != w || img.getHeight() != h) {
            img = javax.microedition.lcdui.Image.createImage(w, h);
        }
        synchronized (Display2.midlet) {
            Display2.setGraphics(img.getGraphics());
            set("ready", Boolean.TRUE);
            Display2.paint();
        }
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }
}
