/**
 * Reads mode j and argument k and clears state bits 0x700000; for j of 0 or 1 it rebuilds them
 * from an overlap test against the camera's screen-sized view, raising event 92 on no overlap,
 * then sets collision mode k.
 */
public class ScriptConditionOp {

	public static final void execute(int scriptOwner, Sprite sprite, byte[] script, int i) {
		int j = sprite.readByte(script, i, true);
		int k = sprite.readByte(script, -1, true);
		sprite.stateFlags &= ~0x700000;
		if (j < 0 || j >= 2) {
			return;
		}
		sprite.stateFlags |= 0x100000;
		if (j == 1) {
			sprite.stateFlags |= 0x200000;
		}
		if (CollisionSystem.overlapsActor(sprite, Camera.scrollX, Camera.scrollY, Screen.width, Screen.height, j == 1, k)) {
			sprite.stateFlags |= 0x400000;
		} else {
			sprite.setEvent(92);
		}
		sprite.setCollisionMode(k);
	}

}
