/**
 * Sets state flag bit 0x80000 if the byte read is nonzero, and clears it otherwise.
 */
public class FlagOpcode {
	public static final void setFlagFromStream(int code, Sprite sprite, byte[] data, int offset) {
		if (sprite.readByte(data, offset, false) != 0) {
			sprite.stateFlags |= 0x80000;
		} else {
			sprite.stateFlags &= ~0x80000;
		}
	}
}
