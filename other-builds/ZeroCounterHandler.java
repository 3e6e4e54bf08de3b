/**
 * Passes value to ActorLayerManager.queueRemove to queue that entry's removal.
 */
public class ZeroCounterHandler {
    public static final void execute(final int value, final Sprite sprite, final byte[] array, final int elementPointer) {
        ActorLayerManager.queueRemove(value);
    }
}
