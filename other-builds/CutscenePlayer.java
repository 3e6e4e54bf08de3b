/*
 * Plays one cutscene. loadScene reads a scene's event script from a resource stream, and each
 * event starts the next numbered frame sequence, looping or once, and may open a dialogue text.
 * update steps to the next event when the current one is done, and draw renders it, centred on a
 * focus sprite if the scene has one. State is static, so loadScene must run first, and a new
 * loadScene replaces the running cutscene.
 */
import java.io.DataInputStream;

public class CutscenePlayer {
    private static int[] script;
    private static FrameSequence player;
    private static int targetId;
    private static int eventCount;
    private static int scriptPos;
    private static int state;
    private static boolean finished;
    private static boolean waiting;
    private static FrameSequence focusEntity;
    private static SlopedTile focusActor;

    public static void loadScene(int sceneIndex) {
        byte resourceId = 0;
        DataInputStream stream = null;
        try {
            // The layout is a scene count byte, then for each scene a resource byte and an event
            // count short, then for each event a type byte and two shorts for text id and
            // argument.
            stream = ResourceLoader.openStream(50333449);
            byte count = stream.readByte();
            for (int s = 0; s < count; s++) {
                resourceId = stream.readByte();
                short events = stream.readShort();
                // sceneIndex must be below the scene count, or script is not replaced.
                if (sceneIndex == s) {
                    script = new int[events * 3];
                    int pos = 0;
                    for (int ev = 0; ev < events; ev++) {
                        script[pos] = stream.readByte();
                        script[pos + 1] = stream.readShort();
                        script[pos + 2] = stream.readShort();
                        pos += 3;
                    }
                    break;
                }

                // Skips the events of other scenes.
                for (int ev = 0; ev < events; ev++) {
                    stream.readByte();
                    stream.readShort();
                    stream.readShort();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // A marker of -1 means no focus sprite, and the player then draws at the screen origin.
        targetId = ResourceTables.markers[resourceId];
        player = new FrameSequence(ResourceTables.indicesA[resourceId]);
        player.x = Screen.originX;
        player.y = Screen.originY;
        player.wrap = false;
        eventCount = 0;
        scriptPos = 0;
        finished = false;
        waiting = false;

        // Runs the first script event.
        advanceStep();

        if (targetId != -1) {
            // The scene is drawn relative to the focus point instead.
            player.x = 0;
            player.y = 0;

            // The focus point follows the first sprite of this sequence.
            focusEntity = new FrameSequence(targetId);
            focusEntity.x = Screen.originX;
            focusEntity.y = Screen.originY;
            focusEntity.wrap = false;
            focusActor = focusEntity.getSpriteByIndex(0);
        }
    }

    public static void stop() {
        GameUtils.clearCaches();
    }

    public static void update(int delta) {
        player.advance(delta);
        if (targetId != -1) {
            // The focus sequence follows the player's time so the centre stays in step.
            focusEntity.setTime(player.getTime());
        }
        if (SoftKeyHandler.isNewlyPressed(2097152)) {
            skipToEnd();
        }

        if (DialogManager.isActive()) {
            DialogManager.update(delta);
            return;
        }
        switch (state) {
            case 0:
                if (player.isFinished()) {
                    advanceStep();
                }
                break;

            case 1:
                // This equals !waiting && !player.isFinished(). A looping event moves on after its
                // dialogue closes, since waiting stays set, or when the sequence finishes.
                if (!waiting && (waiting || !player.isFinished())) {
                    break;
                }
                advanceStep();
                break;
        }
    }

    public static void draw() {
        if (targetId != -1) {
            ClipUtil.clear(0);
            // A focus sprite at x 10 with width 30 centres the scene at x 25.
            int centerX = focusActor.getX() + (focusActor.getWidth() >> 1);
            int centerY = focusActor.getY() + (focusActor.getHeight() >> 1);
            player.renderAt(centerX, centerY);
        } else {
            player.render();
        }
        if (DialogManager.isActive()) {
            DialogManager.draw();
        }
    }

    public static boolean isFinished() {
        if (finished) {
            // stop clears caches on every poll while finished.
            stop();
        }
        return finished;
    }

    private static void advanceStep() {
        if (scriptPos >= script.length) {
            finished = true;
            return;
        }

        // Plays the next sequence, either wrapping or not.
        int eventType = script[scriptPos];
        int textId = script[scriptPos + 1];
        int textArg = script[scriptPos + 2];
        scriptPos += 3;

        waiting = false;
        switch (eventType) {
            case 0:
                // The sequence number is the count of events started, not a value from the script.
                // Other event types start nothing and keep the state.
                player.startSequence(eventCount, false);
                player.wrap = true;
                eventCount++;
                state = 1;
                break;

            case 1:
                player.startSequence(eventCount, false);
                player.wrap = false;
                eventCount++;
                state = 0;
                break;
        }
        SoundManager.stopAll();

        // Shows the dialogue box if set.
        if (textId != -1) {
            waiting = true;
            DialogManager.showText(textId, textArg, 1);
        }
    }

    /**
     * Moving scriptPos to the end makes any later advanceStep only set finished again.
     */
    private static void skipToEnd() {
        DialogManager.closeDialog();
        scriptPos = script.length;
        finished = true;
    }
}
