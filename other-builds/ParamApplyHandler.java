/**
 * Reads a short from the script data and passes it to SoundManager.reset.
 */
public class ParamApplyHandler {
    public static final void execute(final int value, final Sprite sprite, final byte[] array, final int elementPointer) {
        SoundManager.reset(sprite.readShort(array, elementPointer, false));
    }
}
