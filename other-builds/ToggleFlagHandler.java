/**
 * Reads a signed byte amount. A negative value is made positive and opens a new nesting level
 * whose result starts false. While the current level is false, a flag short is mapped to an
 * ActorPicker mask and the match result is stored for the level. loopStart advances by the amount
 * unless that match succeeded.
 */
public class ToggleFlagHandler {
    public static final void execute(final int value, final Sprite sprite, final byte[] array, final int elementPointer) {
        boolean hasDetection = false;
        int run = 1;
        int amount = sprite.readByte(array, elementPointer, true);
        if (amount < 0) {
            amount = -amount;
            IfCompareOpcode.ifResults[++IfCompareOpcode.ifDepth] = false;
        }
        if (!IfCompareOpcode.ifResults[IfCompareOpcode.ifDepth]) {
            final int flags = sprite.readShort(array, -1, false);
            int mask = 0;
            // Flag bits 1, 2, 4 and 8 map to 0x40, 0x100, 0x20 and 0x80. For example, flags 3 give
            // mask 0x140.
            if ((flags & 0x1) != 0x0) {
                mask |= 0x40;
            }
            if ((flags & 0x2) != 0x0) {
                mask |= 0x100;
            }
            if ((flags & 0x4) != 0x0) {
                mask |= 0x20;
            }
            if ((flags & 0x8) != 0x0) {
                mask |= 0x80;
            }
            if (!ActorPicker.disabled) {
                hasDetection = ActorPicker.matches(mask);
            }
            run = ((!hasDetection) ? 1 : 0);
            IfCompareOpcode.ifResults[IfCompareOpcode.ifDepth] = hasDetection;
        }
        if (run != 0) {
            ActorLayerManager.loopStart += amount;
        }
    }
}
