/**
 * Sets X and Y velocity to scaleDown(short * 256) for two shorts, clearing state bits 0x1000 and
 * 0x2000 and stopping homing when option bit 6 is set.
 */
public class ScriptSetOffsetOp {

	public static final void execute(int scriptOwner, Sprite sprite, byte[] script, int i) {
		int j = CollisionSystem.scaleDown(sprite.readShort(script, i, true) * 256);
		int k = CollisionSystem.scaleDown(sprite.readShort(script, -1, true) * 256);
		sprite.stateFlags &= ~0x1000;
		sprite.stateFlags &= ~0x2000;
		if ((sprite.optionFlags & (1 << 6)) != 0) {
			CollisionSystem.stopHomingLegacy(scriptOwner, sprite, false);
		}
		sprite.setVelocityX(j);
		sprite.setVelocityY(k);
	}

}
