/**
 * Sets the layer sort key from the byte at offset and ignores negative bytes.
 */
public class ByteOpcode {
	public static final void storeByteValue(int code, Sprite sprite, byte[] data, int offset) {
		byte value = data[offset];
		if (value >= 0) {
			ActorLayerManager.sortKey = value;
			if (ActorLayerManager.sortedCount > 0) {
			}
		}
	}
}
