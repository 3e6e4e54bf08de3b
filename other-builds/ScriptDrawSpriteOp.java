/**
 * Reads a short id, x and y offsets, a byte and three more shorts, and queues one entry through
 * ActorLayerManager.queueAdd with attrs[2] as the first argument.
 */
public class ScriptDrawSpriteOp {

	public static final void execute(int scriptOwner, Sprite sprite, byte[] script, int i) {
		int j = sprite.readShort(script, i, false);
		int k = sprite.readShort(script, -1, true);
		int l = sprite.readShort(script, -1, true);
		int i1 = sprite.readByte(script, -1, false);
		int j1 = sprite.readShort(script, -1, true);
		int k1 = sprite.readShort(script, -1, true);
		int l1 = sprite.readShort(script, -1, true);
		int i2 = 0;
		int j2 = 0;
		// Offsets start from 0,0 unless attrs[0] >= 1, which adds the position shifted right by 8.
		if (sprite.attrs[0] >= 1) {
			i2 = sprite.getPosX() >> 8;
			j2 = sprite.getPosY() >> 8;
		}
		ActorLayerManager.queueAdd(sprite.attrs[2], j, i2 + k, j2 + l, i1, j1, k1, l1);
	}
}
