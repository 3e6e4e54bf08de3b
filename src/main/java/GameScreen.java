/*
 * The MIDP canvas that Display2.createCanvas builds and FAMGUY2 shows. It hands every call of the
 * host on to Display2: painting, the game loop's thread body, keys, the pointer, size changes,
 * commands and hide/show.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Canvas implements Runnable, CommandListener {

    /**
     * True while the canvas is wider than tall: runLoop stops updating and paint shows the
     * turn-the-phone lines instead of the game.
     */
    public static boolean wrongOrientation;

    public GameScreen() {
        setFullScreenMode(true);
        setCommandListener(this);
    }

    /**
     * Opens url on leaving the game, in the way Glu-Plat-Req-Mode chooses: 1 hands it to worker 2;
     * 2 requests, waits 100 ms and exits; 3 starts the exit worker, then requests; 4 exits only
     * when the request says so; any other mode requests, then exits.
     */
    public static void launch(FAMGUY2 midlet, String url) {
        try {
            if (Display2.platformRequestMode == 1) {
                FAMGUY2.startWorker(2, new Object[]{url});
            } else if (Display2.platformRequestMode == 2) {
                midlet.platformRequest(url);
                Display2.sleepMillis(100L);
                midlet.notifyDestroyed();
            } else if (Display2.platformRequestMode == 3) {
                FAMGUY2.startWorker(3, (Object[]) null);
                midlet.platformRequest(url);
            } else if (Display2.platformRequestMode == 4) {
                if (midlet.platformRequest(url)) {
                    midlet.notifyDestroyed();
                }
            } else {
                if (Display2.forceTryCatch) {
                    try {
                        midlet.platformRequest(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    midlet.platformRequest(url);
                }
                ((MIDlet) midlet).notifyDestroyed();
            }
        } catch (Exception e) {
        }
    }

    public void run() {
        Display2.runLoop();
    }

    // runLoop updates under the same lock, so a frame is never drawn halfway through an update,
    // and a key is never handled halfway through one (a level end releases the sprites).
    protected void paint(Graphics g) {
        synchronized (Display2.midlet) {
            Display2.setGraphics(g);
            Display2.paint();
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (Display2.midlet) {
            Display2.handleKey(keyCode, true);
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (Display2.midlet) {
            Display2.handleKey(keyCode, false);
        }
    }

    protected void pointerPressed(int x, int y) {
        Display2.pointerPressed(x, y);
    }

    protected void pointerReleased(int x, int y) {
        Display2.pointerReleased(x, y);
    }

    protected void pointerDragged(int x, int y) {
        Display2.pointerDragged(x, y);
    }

    protected void sizeChanged(int width, int height) {
        wrongOrientation = width > height;
        Display2.resizeBuffer(width, height);
    }

    public void commandAction(Command command, Displayable displayable) {
        Display2.handleCommand(command);
    }

    // Glu-Ignore-Notify keeps the game running when the system hides the canvas.
    protected void hideNotify() {
        if (!Display2.debugOverlay) {
            Display2.pause(true);
        }
    }

    protected void showNotify() {
        if (!Display2.debugOverlay) {
            Display2.resume();
        }
    }
}
