/**
 * Script opcode handler for a conditional jump whose result is kept on the
 * condition stack of {@link IfCompareOpcode}.
 */
public class StepDecoder {

    /**
     * Reads a jump offset and, unless the current condition entry is already set,
     * reads a 4-bit mask and tests it through {@link ActorPicker#checkMask(int)}.
     * The offset is added to {@link ActorLayerManager#loopStart} when the entry
     * was already set or when the test did not pass.
     */
    public static final void decodeStep(int opcode, Sprite sprite, byte[] bytes, int pc) {
        boolean jump = true;
        int direction = sprite.readByte(bytes, pc, true);
        // A negative value pushes a new false entry and is used as its absolute value
        if (direction < 0) {
            direction = -direction;
            // Pre-increment: the new entry goes one level deeper and starts false, so the mask
            // below is always evaluated for it.
            IfCompareOpcode.ifResults[++IfCompareOpcode.ifDepth] = false;
        }
        // Evaluate the mask only when the current entry is not already true
        if (!IfCompareOpcode.ifResults[IfCompareOpcode.ifDepth]) {
            // Only the four low bits of this value are used; higher bits are ignored.
            int occupancy = sprite.readShort(bytes, -1, false);
            int tileOccupancyFlags = 0;
            boolean noCollision = false;
            // Map the four low bits onto the flags tested by checkMask
            if ((occupancy & 0x01) != 0) tileOccupancyFlags |= 0x40;
            if ((occupancy & 0x02) != 0) tileOccupancyFlags |= 0x100;
            if ((occupancy & 0x04) != 0) tileOccupancyFlags |= 0x20;
            if ((occupancy & 0x08) != 0) tileOccupancyFlags |= 0x80;
            // When skipMaskCheck is set the test always passes
            if (ActorPicker.skipMaskCheck) {
                noCollision = true;
            } else {
                noCollision = !ActorPicker.checkMask(tileOccupancyFlags);
            }
            // jump and the stored result are opposites: a passed test stores true and falls
            // through, a failed test stores false and jumps.
            jump = !noCollision;
            IfCompareOpcode.ifResults[IfCompareOpcode.ifDepth] = noCollision;
        }
        // An entry that is already true skips the mask read and always jumps, because jump keeps
        // its initial true.
        if (jump) {
            ActorLayerManager.loopStart += direction;
        }
    }
}
