/*
 * MIDlet entry point that links itself into the static Display2 helper, builds the root canvas and
 * reads sound and platform-request settings from application properties. It then relays lifecycle
 * calls: startApp reshows the saved screen and resumes, pauseApp pauses and destroyApp stops
 * everything. Worker threads use this MIDlet as their Runnable.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class FAMGUY2
extends MIDlet
implements Runnable {
    private static GameScreen rootScreen;
    private static Displayable currentScreen;
    private static Display display;
    public static String requestType;
    public static boolean noSoundCache = false;
    public static boolean stopAllSounds = false;

    public FAMGUY2() {
        // Display2.midlet must be set here because startWorker creates each thread around it.
        Display2.midlet = this;
        display = Display.getDisplay(this);
        Display2.loadSettings(true);
        currentScreen = rootScreen = Display2.createCanvas();
        requestType = Display2.getAppProperty("Glu-PlatformRequest-Type", "");
        noSoundCache = Display2.parseBoolean(Display2.getAppProperty("Glu-Sound-CPET", "0"));
        stopAllSounds = Display2.parseBoolean(Display2.getAppProperty("Glu-Sound-Stop-All-Sounds", "0"));
        // The flag read from the property above is overridden here, so players are always rebuilt,
        // whatever the property says.
        noSoundCache = true;
    }

    public void destroyApp(boolean unconditional) {
        Display2.stopAll();
        Display2.gameThread = null;
    }

    public void pauseApp() {
        Display2.pause(true);
    }

    public static void vibrate(int duration_ms) {
        // display is only assigned in the constructor, so this needs the MIDlet to exist first.
        display.vibrate(duration_ms);
    }

    public void startApp() {
        Displayable screen = currentScreen;
        if (screen != null) {
            currentScreen = screen;
            // Skips setCurrent when the screen is already showing.
            if (display.getCurrent() != screen) {
                display.setCurrent(screen);
            }
        }
        // Only the root canvas triggers a resume, so other screens stay paused.
        if (currentScreen == rootScreen) {
            Display2.resume();
        }
    }

    // The new thread runs this MIDlet's run(), which picks up frameCounter2 and cacheEntries.
    public static void startWorker(int id, Object[] args) {
        Display2.frameCounter2 = id;
        Display2.cacheEntries = args;
        Display2.workerThreads[id] = new Thread(Display2.midlet);
        Display2.workerThreads[id].start();
    }

    public void run() {
        Display2.registerCFTask();
    }
}
