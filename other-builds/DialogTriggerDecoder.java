/**
 * Script opcode handler that starts a dialog by calling
 * DialogManager.beginDialog() with the opcode value as the entity index.
 */
public class DialogTriggerDecoder {

	public static final void decodeDialog(int opcode, Sprite sprite, byte[] bytes, int pc) {
		// The opcode value becomes the owner index whose sprite receives the close events.
		DialogManager.beginDialog(opcode);
	}
}
