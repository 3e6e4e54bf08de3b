/**
 * Sets the speed cap to scaleDown of one operand short times 256.
 */
public class ScriptSetScrollOp {

	public static final void execute(int scriptOwner, Sprite sprite, byte[] script, int i) {
		int j = CollisionSystem.scaleDown(sprite.readShort(script, i, true) * 256);
		sprite.setSpeedCap(j);
	}

}
