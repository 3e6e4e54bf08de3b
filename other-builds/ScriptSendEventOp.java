/**
 * Sends an event byte by dispatch under state bit 0x4000000, else to actor attrs[70] under
 * 0x8000000; with neither bit set, nothing happens.
 */
public class ScriptSendEventOp {

	public static final void execute(int scriptOwner, Sprite sprite, byte[] script, int i) {
		int j = sprite.readByte(script, i, false);
		if ((sprite.stateFlags & 0x4000000) != 0) {
			ActorLayerManager.dispatchEvent(j, 4, scriptOwner);
		} else if ((sprite.stateFlags & 0x8000000) != 0) {
			short k = sprite.attrs[70];
			ActorLayerManager.actors[k].setEvent(j);
		}
	}

}
