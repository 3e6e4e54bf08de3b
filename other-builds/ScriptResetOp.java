/**
 * Calls CollisionSystem.unlinkFromLeader on the owner index; the sprite and operands go unused.
 */
public class ScriptResetOp {

	public static final void execute(int scriptOwner, Sprite sprite, byte[] script, int i) {
		CollisionSystem.unlinkFromLeader(scriptOwner);
	}

}
