/**
 * Adds a byte read from the script data to ActorLayerManager.loopStart, but only when
 * ScriptRandomChanceOp.roll is below ScriptRandomChanceOp.rangeBase.
 */
public class CounterAddHandler {
    public static final void execute(final int value, final Sprite sprite, final byte[] array, final int elementPointer) {
        if (ScriptRandomChanceOp.roll < ScriptRandomChanceOp.rangeBase) {
            ActorLayerManager.loopStart += sprite.readByte(array, elementPointer, true);
        }
    }
}
