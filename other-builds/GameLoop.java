/**
 * Drives the engine. waitForLoad blocks, polling until a stage loads. tick advances audio, world
 * and actors before ending the frame. render draws each layer's actors, then world content, then
 * audio and the overlay.
 */
public class GameLoop {
    private static final int[] dirOffsetX = new int[] { 2, 0, 10, 4, 6 };
    private static final int[] dirOffsetY = new int[] { 3, 1, 11, 5, 7 };
    private static final int[] dirStepX = new int[] { 15, -16, 0, 0, -16 };
    private static final int[] dirStepY = new int[] { 0, 0, 15, 0, 55 };
    public static void init() {
        Engine.init();
    }

    public static void waitForLoad(int i) {
        Engine.loadStage(i);
        while (!Engine.isLoaded()) {
            Engine.update(0);
            // Sleeps 1 ms between polls so the wait loop does not spin.
            Timing.sleep(1L);
        }
        // Clears the pending reset only once loading has finished.
        Engine.resetPending = false;
    }

    public static void tick(int i) {
        AudioPlayer.update(i);
        GameWorld.update(i);
        ActorManager.update(i, false);
        Engine.endFrame();
    }

    public static void render() {
        if (!Engine.ready) {
            return;
        }
        for (int i = 0; i < Engine.layerCount(); i++) {
            ActorManager.drawLayer(i);
            GameWorld.drawLayer(i);
        }
        AudioPlayer.draw();
        GameWorld.drawOverlay();
    }
}
