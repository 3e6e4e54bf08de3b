/**
 * Reads the same draw operands as ScriptDrawSpriteOp plus a trailing count, and queues that many
 * identical entries; a count of zero or less queues none.
 */
public class ScriptDrawSpriteLoopOp {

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
		// attrs[0] >= 1 makes the offsets relative to the sprite position, with its low 8 bits
		// dropped.
		if (sprite.attrs[0] >= 1) {
			i2 = sprite.getPosX() >> 8;
			j2 = sprite.getPosY() >> 8;
		}
		int k2 = sprite.readByte(script, -1, false);
		for (int l2 = 0; l2 < k2; l2++) {
			ActorLayerManager.queueAdd(sprite.attrs[2], j, i2 + k, j2 + l, i1, j1, k1, l1);
		}
	}

}
