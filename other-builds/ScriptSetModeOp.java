/**
 * Sets target X to scaleDown(short * 256), first clearing state bit 0x1000; with option bit 6 it
 * clears option bit 7, or stops homing when bit 8 is clear.
 */
public class ScriptSetModeOp {

	public static final void execute(int scriptOwner, Sprite sprite, byte[] script, int i) {
		int j = CollisionSystem.scaleDown(sprite.readShort(script, i, true) * 256);
		sprite.stateFlags &= ~0x1000;
		if ((sprite.optionFlags & (1 << 6)) != 0) {
			if ((sprite.optionFlags & (1 << 8)) != 0) {
				sprite.optionFlags &= ~(1 << 7);
			} else {
				CollisionSystem.stopHomingLegacy(scriptOwner, sprite, false);
			}
		}
		sprite.setTargetX(j);
	}

}
