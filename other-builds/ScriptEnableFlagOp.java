/**
 * Sets DialogManager.centered to true; the sprite and operands are ignored.
 */
public class ScriptEnableFlagOp {

	public static final void execute(int scriptOwner, Sprite sprite, byte[] script, int i) {
		DialogManager.centered = true;
	}

}
