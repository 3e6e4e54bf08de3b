/**
 * Stores the owner index into attrs[j] for j >= 0, else into bucketFlags[-j - 1], so -1 maps to 0.
 */
public class ScriptStoreValueOp {

	public static final void execute(int scriptOwner, Sprite sprite, byte[] script, int i) {
		byte j = script[i];
		if (j >= 0) {
			sprite.attrs[j] = (short)scriptOwner;
		} else {
			ActorLayerManager.bucketFlags[(-j - 1)] = (short)scriptOwner;
		}
	}

}
