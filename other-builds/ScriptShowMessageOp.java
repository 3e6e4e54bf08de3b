/**
 * Opens a dialog using SpriteTables.sizes[j], operand k and flag l != 0, placed at the sprite
 * position with the low 8 bits dropped.
 */
public class ScriptShowMessageOp {

	public static final void execute(int scriptOwner, Sprite sprite, byte[] script, int i) {
		int j = sprite.readByte(script, i, false);
		int k = sprite.readByte(script, -1, true);
		int l = sprite.readByte(script, -1, false);
		DialogManager.showDialog(scriptOwner, SpriteTables.sizes[j], k, l != 0, sprite.getPosX() >> 8, sprite.getPosY() >> 8);
	}

}
