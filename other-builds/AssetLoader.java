/**
 * Turns an asset handle into bytes: a handle whose masked bits equal 0x06000000 with zero bits
 * 16-23 splits into two index-table handles, which are loaded in turn and joined; other handles
 * load directly.
 */
public class AssetLoader {

	public static byte[] concat(byte[] b1, byte[] b2) {
		if (b2 == null) {
			return b1;
		} else {
			return SaveDataUtil.mergeRegion(b1, b2);
		}
	}

	public static byte[] loadAsset(int assetHandle) {
		if ((assetHandle & 0x1f000000) == 0x06000000) {
			int assetID = assetHandle & 0x7fff;
			if ((assetHandle & 0xff0000) == 0) {
				// Example: handle 0x06000005 gives id 5 and joins indexTable[5] with
				// indexTable[7]; the first of the two may split again.
				return loadAssetPair(ResourceLoader.indexTable[assetID], ResourceLoader.indexTable[assetID + 2]);
			}
		}
		return ResourceLoader.loadBytes(assetHandle);
	}

	public static byte[] loadAssetPair(int assetHandleA, int assetHandleB) {
		byte[] assetA = loadAsset(assetHandleA);
		byte[] assetB = ResourceLoader.loadBytes(assetHandleB);
		return concat(assetA, assetB);
	}

}
