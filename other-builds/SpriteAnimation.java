/*
 * Draws a sprite from a keyframe table read from a stream. Each update finds the keys around the
 * time through the static PositionedEntity.keyPrev and keyNext, refreshes a two-slot cache of each
 * key animation's bounds, blends an aligned position and bounds offset between the two keys, and
 * points frameRenderer at the right frame of the previous key's animation. draw, getX2 and its
 * siblings use what the latest update left, so update must run first.
 */
import java.io.DataInputStream;
import java.io.IOException;

class SpriteAnimation extends PositionedEntity {

	/**
	 * updateKeyCache also uses this renderer for measuring, so update sets position, ids, sequence
	 * and frame again after each cache refresh.
	 */
	private SpriteAnimator frameRenderer = new SpriteAnimator();
	private int x1, y1, width1, height1;
	private boolean drawn;
	/**
	 * Bounds cache slot 1, for the previous key; slot 2 below serves the next key, and both start
	 * at (-1, -1).
	 */
	private int keyAnim1 = -1, keySet1 = -1, offsetX1, offsetY1, width2, height2;
	private int keyAnim2 = -1, keySet2 = -1, offsetX2, offsetY2, width4, height4;
	private int[] keyTimes;
	private short[] keyX, keyY;
	private byte[] keyFlags, keyAnim, keyGroup, keySet;
	private boolean[] keyFlipped, keyEnabled;

	public SpriteAnimation(FrameSequence staticData, DataInputStream data) throws IOException {
		super(staticData, data);
		// Each key record is 30 bytes: an int time, two shorts, six bytes, then four ignored ints;
		// a negative count throws on array allocation.
		int numKeys = data.readShort();
		keyTimes = new int[numKeys];
		keyX = new short[numKeys];
		keyY = new short[numKeys];
		keyFlags = new byte[numKeys];
		keyAnim = new byte[numKeys];
		keyGroup = new byte[numKeys];
		keySet = new byte[numKeys];
		keyFlipped = new boolean[numKeys];
		keyEnabled = new boolean[numKeys];
		for (int key = 0; key < numKeys; key++) {
			keyTimes[key] = data.readInt();
			keyX[key] = data.readShort();
			keyY[key] = data.readShort();
			keyFlags[key] = data.readByte();
			keyAnim[key] = data.readByte();
			keyGroup[key] = data.readByte();
			keySet[key] = data.readByte();
			keyFlipped[key] = data.readByte() != 0;
			keyEnabled[key] = data.readByte() != 0;
			// unused per-key values
			data.readInt();
			data.readInt();
			data.readInt();
			data.readInt();
		}
		drawn = false;
		for (int key = 0; key < numKeys; key++) {
			SpriteCache.preload(keyAnim[key], 0);
		}
	}

	/**
	 * Snapshots both slots first, so a changed slot can copy the other slot's former entry instead
	 * of measuring again; e.g. when the old next key becomes the previous key, slot 1 takes slot
	 * 2's old bounds. Only a miss drives frameRenderer.
	 */
	private void updateKeyCache(int prevKeyAnim2, int prevKeySet2, int keyAnim2, int keySet2) {
		//update key cache

		int oldKeyAnim1 = this.keyAnim1, oldKeySet1 = this.keySet1, oldOffsetX1 = this.offsetX1, oldOffsetY1 = this.offsetY1, oldWidth2 = this.width2, oldHeight2 = this.height2;
		int oldKeyAnim2 = this.keyAnim2, oldKeySet2 = this.keySet2, oldOffsetX2 = this.offsetX2, oldOffsetY2 = this.offsetY2, oldWidth4 = this.width4, oldHeight4 = this.height4;

		if (prevKeyAnim2 != this.keyAnim1 || prevKeySet2 != this.keySet1) {
			if (prevKeyAnim2 != oldKeyAnim2 || prevKeySet2 != oldKeySet2) {
				this.keyAnim1 = prevKeyAnim2;
				this.keySet1 = prevKeySet2;
				frameRenderer.setPosition(0, 0);
				frameRenderer.setIds(this.keyAnim1, 0);
				frameRenderer.playSequence(this.keySet1);
				frameRenderer.computeAllBounds();
				this.offsetX1 = SpriteAnimator.bounds[0];
				this.offsetY1 = SpriteAnimator.bounds[1];
				this.width2 = SpriteAnimator.bounds[4];
				this.height2 = SpriteAnimator.bounds[5];
			} else {
				this.keyAnim1 = oldKeyAnim2;
				this.keySet1 = oldKeySet2;
				this.offsetX1 = oldOffsetX2;
				this.offsetY1 = oldOffsetY2;
				this.width2 = oldWidth4;
				this.height2 = oldHeight4;
			}
		}

		if (keyAnim2 != this.keyAnim2 || keySet2 != this.keySet2) {
			// Compares with slot 1's snapshot, since slot 1 may have changed above.
			if (keyAnim2 != oldKeyAnim1 || keySet2 != oldKeySet1) {
				this.keyAnim2 = keyAnim2;
				this.keySet2 = keySet2;
				frameRenderer.setPosition(0, 0);
				frameRenderer.setIds(this.keyAnim2, 0);
				frameRenderer.playSequence(this.keySet2);
				frameRenderer.computeAllBounds();
				this.offsetX2 = SpriteAnimator.bounds[0];
				this.offsetY2 = SpriteAnimator.bounds[1];
				this.width4 = SpriteAnimator.bounds[4];
				this.height4 = SpriteAnimator.bounds[5];
			} else {
				this.keyAnim2 = oldKeyAnim1;
				this.keySet2 = oldKeySet1;
				this.offsetX2 = oldOffsetX1;
				this.offsetY2 = oldOffsetY1;
				this.width4 = oldWidth2;
				this.height4 = oldHeight2;
			}
		}

	}

	protected int getX2() {
		return x1;
	}

	protected int getY2() {
		return y1;
	}

	protected int getWidth2() {
		return width1;
	}

	protected int getHeight2() {
		return height1;
	}

	/**
	 * Clears drawn and stops when the owner is hidden, no key precedes the time, or the previous
	 * key is disabled.
	 */
	public void update(int time) {
		if (updated) return;
		super.update(time);
		if (!owner.isVisible()) {
			drawn = false;
			return;
		}

		PositionedEntity.findKeyframe(time, keyTimes);
		if (PositionedEntity.keyPrev == -1 || !keyEnabled[PositionedEntity.keyPrev] ) {
			drawn = false;
			return;
		}

		updateKeyCache(keyAnim[PositionedEntity.keyPrev], keySet[PositionedEntity.keyPrev], keyAnim[PositionedEntity.keyNext], keySet[PositionedEntity.keyNext]);
		int t = PositionedEntity.interpolate(time, keyTimes[PositionedEntity.keyPrev], keyTimes[PositionedEntity.keyNext]);
		// Shifting left 10 keeps fractional precision through the lerp; flag values 4 and 1 are
		// masked out of the alignment and instead decide below whether the bounds offset applies.
		int x2 = alignX(keyFlags[PositionedEntity.keyPrev] & ~4, keyX[PositionedEntity.keyPrev], this.width2) << 10;
		int y2 = alignY(keyFlags[PositionedEntity.keyPrev] & ~1, keyY[PositionedEntity.keyPrev], this.height2) << 10;
		int x4 = alignX(keyFlags[PositionedEntity.keyNext] & ~4, keyX[PositionedEntity.keyNext], this.width4) << 10;
		int y4 = alignY(keyFlags[PositionedEntity.keyNext] & ~1, keyY[PositionedEntity.keyNext], this.height4) << 10;
		int x = FixedMath.lerp(x2, x4, t) >> 10;
		int y = FixedMath.lerp(y2, y4, t) >> 10;

		// Flag 4 zeroes a key's X offset and flag 1 its Y offset; previous flags 4 with a next-key
		// offset of 8 blends from 0 toward 8.
		int x2b = ((keyFlags[PositionedEntity.keyPrev] & 4) != 0 ? 0 : this.offsetX1);
		int y2b = ((keyFlags[PositionedEntity.keyPrev] & 1) != 0 ? 0 : this.offsetY1);
		int x4b = ((keyFlags[PositionedEntity.keyNext] & 4) != 0 ? 0 : this.offsetX2);
		int y4b = ((keyFlags[PositionedEntity.keyNext] & 1) != 0 ? 0 : this.offsetY2);
		int x2c = FixedMath.lerp(x2b << 10, x4b << 10, t) >> 10;
		int y2c = FixedMath.lerp(y2b << 10, y4b << 10, t) >> 10;

		// Animation, set and flip always come from the previous key; only the placement blends
		// toward the next key.
		frameRenderer.setPosition(x - x2c, y - y2c);
		frameRenderer.setIds(keyAnim[PositionedEntity.keyPrev], 0);
		frameRenderer.startSequence(keySet[PositionedEntity.keyPrev], keyFlipped[PositionedEntity.keyPrev], 0);
		frameRenderer.seekFrame(findFrameIndex(PositionedEntity.keyPrev, time));
		frameRenderer.computeBounds();
		x1 = SpriteAnimator.bounds[0];
		y1 = SpriteAnimator.bounds[1];
		width1 = SpriteAnimator.bounds[4];
		height1 = SpriteAnimator.bounds[5];
		drawn = true;
	}

	public void draw() {
		if (!drawn) return;
		frameRenderer.renderAt(owner.x, owner.y);
	}
	
	/**
	 * Measures time from the first key of the unbroken run sharing this key's animation, group and
	 * set, so the sequence continues across those keys instead of restarting at each one.
	 */
	private int findFrameIndex(int keyIndex, int time) {
	
		//find beginning of animation set
		int start = keyTimes[keyIndex];
		for (int key1 = keyIndex; key1 != 0; key1--) {
			int key2 = key1 - 1;
			if (keyAnim[key2] != keyAnim[keyIndex] || keyGroup[key2] != keyGroup[keyIndex] || keySet[key2] != keySet[keyIndex]) {
				break;
			}
			start = keyTimes[key2];
		}
	
		int k = 0, j;
		int elapsed = time - start;
		// Returns the first frame whose ticks cover the remaining time: with ticks {3, 5}, elapsed
		// 2 gives frame 0 and 6 gives frame 1, while 10 leaves 2 after a full pass and wraps to
		// frame 0. Zero frames leave k at 0, so the modulo throws ArithmeticException.
		for (j = 0; j < frameRenderer.getFrameCount(); j++) {
			if (frameRenderer.frameTicks[j] >= elapsed) {
				return j;
			}
			int i1 = frameRenderer.frameTicks[j];
			k += i1;
			elapsed -= i1;
		}
		// past the last frame: wrap around the total length
		elapsed %= k;
		for (j = 0; j < frameRenderer.getFrameCount(); j++) {
			if (frameRenderer.frameTicks[j] >= elapsed) {
				return j;
			}
			int k1 = frameRenderer.frameTicks[j];
			k += k1;
			elapsed -= k1;
		}
		return 0;
	
	}

}
