/*
 * Reads a table of timed keyframes for one animated sprite element, then each update finds the
 * keyframes around the given time and blends size, position and scroll between them in 10-bit
 * fixed point. Animation, layer and frame come from the earlier keyframe only. draw reads the
 * active flag that update sets, and elements aligned to this one read the sprite rectangle through
 * the getX2 family.
 */
import java.io.DataInputStream;
import java.io.IOException;

class AnimatedEntity extends PositionedEntity {
	private TiledSprite sprite = new TiledSprite();
	private int unitWidth;
	private int unitHeight;

	private boolean active;
	private int[] frameStarts;
	private short[] offsetX;
	private short[] offsetY;
	private byte[] frameGroup;
	private short[] sizeX;
	private short[] sizeY;
	private boolean[] mirrored;
	private byte[] animationId;
	private byte[] segment;
	private byte[] layer;
	private boolean[] solid;
	private int[] anchorX;
	private int[] anchorY;

	public AnimatedEntity(FrameSequence frames, DataInputStream stream) throws IOException {
		super(frames, stream);
		// count must be at least one, since keyframe 0 sets the unit size below.
		short count = stream.readShort();
		frameStarts = new int[count];
		offsetX = new short[count];
		offsetY = new short[count];
		frameGroup = new byte[count];
		sizeX = new short[count];
		sizeY = new short[count];
		mirrored = new boolean[count];
		animationId = new byte[count];
		segment = new byte[count];
		layer = new byte[count];
		solid = new boolean[count];
		anchorX = new int[count];
		anchorY = new int[count];
		for (int index = 0; index < count; index++) {
			frameStarts[index] = stream.readInt();
			offsetX[index] = stream.readShort();
			offsetY[index] = stream.readShort();
			frameGroup[index] = stream.readByte();
			sizeX[index] = stream.readShort();
			sizeY[index] = stream.readShort();
			mirrored[index] = stream.readByte() != 0;
			animationId[index] = stream.readByte();
			segment[index] = stream.readByte();
			layer[index] = stream.readByte();
			solid[index] = stream.readByte() != 0;
			// This int is discarded so the anchor fields stay aligned.
			stream.readInt();
			anchorX[index] = stream.readInt() >> 6;
			anchorY[index] = stream.readInt() >> 6;
		}
		active = false;
		// Preload animations referenced by keyframes.
		for (int index = 0; index < count; index++) {
			SpriteArchetypes.loadArchetypeCharacterDefault(animationId[index], 0);
		}
		// Bounding box of the first keyframe's animation gives the unit size.
		sprite.setFrameX(animationId[0]);
		sprite.setFrameY(0);
		sprite.playAnimation(layer[0]);
		sprite.tiles.computeBounds();
		unitWidth = SpriteAnimator.bounds[4];
		unitHeight = SpriteAnimator.bounds[5];
	}

	protected int getX2() {
		return sprite.getX();
	}

	protected int getY2() {
		return sprite.getY();
	}

	protected int getWidth2() {
		return sprite.getWidth();
	}

	protected int getHeight2() {
		return sprite.getHeight();
	}

	public void update(int time) {
		if (updated) {
			return;
		}
		// The base update first updates the target element, so the rectangle that alignX and
		// alignY read is current.
		super.update(time);

		if (!owner.isVisible()) {
			active = false;
		} else {
			// With starts {0, 500, 1000}, time 700 gives keys 1 and 2, while a time below 0 gives
			// keyPrev -1 and hides the element.
			findKeyframe(time, frameStarts);
			if (keyPrev == -1 || !mirrored[keyPrev]) {
				active = false;
			} else {
				int blend = interpolate(time, frameStarts[keyPrev], frameStarts[keyNext]);

				// Apply transformation values.
				int startX = scaleXBy(frameGroup[keyPrev], sizeX[keyPrev], unitWidth) << 10;
				int startY = scaleYBy(frameGroup[keyPrev], sizeY[keyPrev], unitHeight) << 10;
				int endX = scaleXBy(frameGroup[keyNext], sizeX[keyNext], unitWidth) << 10;
				int endY = scaleYBy(frameGroup[keyNext], sizeY[keyNext], unitHeight) << 10;
				sprite.setWidth(FixedMath.lerp(startX, endX, blend) >> 10);
				sprite.setHeight(FixedMath.lerp(startY, endY, blend) >> 10);
				// Each keyframe's position is aligned with that keyframe's own size, not the
				// blended one.
				int posStartX = alignX(frameGroup[keyPrev], offsetX[keyPrev], startX >> 10) << 10;
				int posStartY = alignY(frameGroup[keyPrev], offsetY[keyPrev], startY >> 10) << 10;
				int posEndX = alignX(frameGroup[keyNext], offsetX[keyNext], endX >> 10) << 10;
				int posEndY = alignY(frameGroup[keyNext], offsetY[keyNext], endY >> 10) << 10;
				sprite.setPosition(FixedMath.lerp(posStartX, posEndX, blend) >> 10,
						FixedMath.lerp(posStartY, posEndY, blend) >> 10);
				sprite.setScrollX(FixedMath.lerp(anchorX[keyPrev], anchorX[keyNext], blend));
				sprite.setScrollY(FixedMath.lerp(anchorY[keyPrev], anchorY[keyNext], blend));

				// Sprite animation to play.
				sprite.setFrameX(animationId[keyPrev]);
				sprite.setFrameY(0);
				sprite.playAnimation(layer[keyPrev]);
				// This must follow playAnimation so the frame ticks belong to the chosen
				// animation.
				sprite.setFrame(findFrame(keyPrev, time));
				active = true;
			}
		}
	}

	public void draw() {
		if (active) {
			sprite.drawTiles(owner.x, owner.y);
		}
	}

	/**
	 * Walking back over the preceding keyframes that share animation, segment and layer keeps the
	 * frame clock running across them. If keyframes 2 to 4 share them, index 4 starts at
	 * frameStarts[2].
	 */
	private int findFrame(int index, int time) {
		// Find the first keyframe of the running animation.
		int startTime = frameStarts[index];
		for (int k = index; k != 0; k--) {
			int prev = k - 1;
			if (animationId[prev] != animationId[index] || segment[prev] != segment[index]
					|| layer[prev] != layer[index]) {
				break;
			}
			startTime = frameStarts[prev];
		}

		// Find frame within the sprite.
		int remaining = time - startTime;
		int total = 0;
		for (int frame = 0; frame < sprite.tiles.getFrameCount(); frame++) {
			if (sprite.tiles.frameTicks[frame] >= remaining) {
				return frame;
			}
			total += sprite.tiles.frameTicks[frame];
			remaining -= sprite.tiles.frameTicks[frame];
		}

		// Apply modulo of number of ticks to the looping animation.
		int loopRemaining = remaining % total;
		for (int frame = 0; frame < sprite.tiles.getFrameCount(); frame++) {
			if (sprite.tiles.frameTicks[frame] >= loopRemaining) {
				return frame;
			}
			total += sprite.tiles.frameTicks[frame];
			loopRemaining -= sprite.tiles.frameTicks[frame];
		}
		return 0;
	}
}
