/**
 * Reads a byte and a short and passes them, with the group constant 1, to
 * ActorLayerManager.dispatchEvent.
 */
public class ScriptInvokeOp {

	public static final void execute(int scriptOwner, Sprite sprite, byte[] script, int i) {
		final int EVENT_GROUP = 1;
		int j = sprite.readByte(script, i, false);
		int k = sprite.readShort(script, -1, false);
		ActorLayerManager.dispatchEvent(j, EVENT_GROUP, k);
	}

}
