/**
 * For k below 5, edits register attrs[58 + k] and its state bit: registers 0-2 share 0x10000, 3
 * uses 0x20000 and resets attrs[63] to -1, and 4 uses 0x40000.
 */
public class ScriptFlagSetOp {

	public static final void execute(int scriptOwner, Sprite sprite, byte[] script, int i) {
		int j = sprite.readByte(script, i, true);
		int k = sprite.readByte(script, -1, false);
		if (k < 5) {
			// Set bit
			if (j >= 0) {
				// Example: j = 3, k = 1 ORs 8 into attrs[59] and sets 0x10000.
				sprite.attrs[58 + k] |= (short) (1 << j);
				// Update state flags
				if (k == 0 || k == 1 || k == 2) {
					sprite.stateFlags |= 0x10000;
				} else if (k == 3) {
					sprite.stateFlags |= 0x20000;
					sprite.attrs[63] = (short)0xFFFF;
				} else if (k == 4) {
					sprite.stateFlags |= 0x40000;
				}
			// Clear bit
			} else {
				// A negative j empties the whole register, not just one bit.
				sprite.attrs[58 + k] = 0;
				// Update state flags
				if (k == 0 || k == 1 || k == 2) {
					// The shared 0x10000 bit drops only once all three registers are zero.
					if (sprite.attrs[58 + 0] == 0 &&
						sprite.attrs[58 + 1] == 0 &&
						sprite.attrs[58 + 2] == 0) {
						sprite.stateFlags &= ~0x10000;
					}
				} else if (k == 3) {
					sprite.stateFlags &= ~0x20000;
					sprite.attrs[63] = (short)0xFFFF;
				} else if (k == 4) {
					sprite.stateFlags &= ~0x40000;
				}
			}
		}
	}

}
