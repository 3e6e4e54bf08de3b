/**
 * Script opcode handler that stores a value read from the script bytes,
 * tagged with the 0x20000 marker bit, in the sprite's pending state.
 */
public class FlagDecoder {

    /**
     * Reads a value from the script bytes and stores it, combined with
     * the 0x20000 marker bit, as the sprite's pending state.
     */
    public static final void decodeFlag(int opcode, Sprite sprite, byte[] bytes, int pc) {
        int flagIndex = sprite.readByte(bytes, pc, false);
        // Bit 0x20000 is always set, so pendingState is nonzero even when the value read is 0.
        sprite.pendingState = 0x20000 | flagIndex;
    }
}
