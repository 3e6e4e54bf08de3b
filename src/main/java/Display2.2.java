/*
 * Draws an image scaled to a percentage of its size, and loads per-entry level and collision
 * tables from a resource stream. It also tracks directional key input and turns changes in it into
 * flag events on the active sprite. pressKeys and releaseKeys update two bit masks, held keys and
 * effective directions, and dispatchKeyChanges compares snapshots of them once per call.
 * executeCommand is the script interpreter: it reads operands for one opcode and changes a
 * SpriteObject, queues work on SpriteManager or passes the work to a helper method.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Display2 {

	private Image image;

	/**
	 * Cached pre-scaled images; drawScaledFrame pairs entry i with the percentage in
	 * frameIndices[i].
	 */
	private Image[] frameImages;

	/**
	 * Scale percentages that match frameImages by index; drawScaledFrame uses the nearest one that
	 * lies within 5 percent of the request.
	 */
	public int[] frameIndices;

	private int frameCount;

	private static int[] resourceTable = {0, 0, 0, 0, 184549634, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0};

	private static int[] resourceIds = {587990684, 587990691};

	public static final byte[] commandIds = {6, 17, 50, 57, 66, 68, 74, 76, 81};

	public static byte[] dataBuffer;

	public static short[][] layerTiles;

	public static byte[][] animationData;

	public static short[][] layerCollisions;

	public static byte[][] layerFlags;

	public static short[][] levelData;

	public static byte[] objectData;

	public static short[][] animData;

	public static byte[][] animFrames;

	public static int activeIndex;

	// while true, key presses and releases are ignored
	private static boolean active2 = true;

	/**
	 * Bit mask of keys physically held, with no cancelling of opposite directions; isKeyHeld tests
	 * this mask.
	 */
	private static int frameCounter3;

	/**
	 * Effective key mask: like frameCounter3, but of two held opposite directions only the most
	 * recent one stays set.
	 */
	private static int pendingMask;

	/**
	 * Snapshot of pendingMask taken by dispatchKeyChanges; lastMask keeps the one before it so
	 * edges can be found.
	 */
	private static int currentMask;

	private static int lastMask;

	private static int FLAG_1 = 1;

	private static int FLAG_2 = 2;

	private static int FLAG_4 = 4;

	private static int FLAG_8 = 8;

	private static int FLAG_16 = 16;

	private static int savedX;

	private static int savedY;

	private static int savedWidth;

	private static int savedHeight;

	private static int shiftX = 0;

	private static int shiftY = 0;

	private static boolean drawEnabled = true;

	private static boolean updateEnabled = true;

	private static boolean redrawPending = false;

	public static int tick;

	private static int selectionIndex = 0;

	private static int scrollOffset = 0;

	private static boolean visible = true;

	private static boolean busy;

	private static int timer;

	private static boolean waiting;

	private static int waitTimer;

	private static boolean locked;

	private static Graphics graphics;

	private static boolean dirty;

	private static int targetX;

	private static int targetY;

	private static int targetIndex;

	/**
	 * frameIndex picks one of eight pixel transforms applied after scaling, and transforms 5, 6, 7
	 * and 4 swap the output width and height.
	 */
	public final void drawScaledFrame(int frameX, int frameY, int frameIndex, int newPercent) {

		// Integer percent scaling truncates: with a 40x30 source at 50 percent this gives 20x15,
		// and at 3 percent it gives 1x0, which the next checks raise to 1x1.
		int newW = (newPercent * getWidth2()) / 100;

		int newH = (newPercent * getHeight2()) / 100;

		if (newW == 0) {

			newW = 1;

		}

		if (newH == 0) {

			newH = 1;

		}

		int bestFrame;

		// An exact cached frame is drawn as is, which skips the per-pixel work below.
		if ((bestFrame = indexOfFrame(newPercent)) != -1) {

			drawRegion(frameImages[bestFrame], frameImages[bestFrame]
					.getWidth(), frameImages[bestFrame].getHeight(),
					frameIndex, frameX, frameY);

			return;

		}

		// When no exact match exists, the closest cached percentage is searched by absolute
		// difference, keeping the first of any ties.
		if (frameIndices != null) {

			int closestMatch = Integer.MAX_VALUE;

			for (int i = 0; i < frameIndices.length; i++) {

				int difference;

				if ((difference = Math
						.abs(frameIndices[i] - newPercent)) < closestMatch) {

					closestMatch = difference;

					bestFrame = i;

				}

			}

			// The window is open at both ends: for a cached 50, requests 46 to 54 use it, but 45
			// and 55 fall through to scaling.
			if (newPercent > frameIndices[bestFrame] - 5
					&& newPercent < frameIndices[bestFrame] + 5) {

				drawRegion(frameImages[bestFrame], frameImages[bestFrame]
						.getWidth(), frameImages[bestFrame].getHeight(),
						frameIndex, frameX, frameY);

				return;

			}

		}

		// Starts zero-filled, so at 0 percent the single 1x1 pixel stays zero, which drawRGB with
		// alpha processing draws as fully transparent.
		int[] newRGB = new int[newW * newH];

		if (newPercent != 0) {
			int[] oldRGB = new int[getWidth2() * getHeight2()];

			this.image
					.getRGB(oldRGB, 0, getWidth2(), 0, 0, getWidth2(), getHeight2());

			int ww = getWidth2();

			int wh = getHeight2();

			int[] dstPixels = newRGB;

			int[] srcPixels = oldRGB;

			int hhh = newH;

			int www = newW;

			// nearest-neighbour scaling with integer steps and error accumulators
			int j = (wh / hhh) * ww - ww;

			// For the 40x30 to 20x15 case: stepx is 2, errw and errh are 0, and j is 40, so each
			// output row takes every second pixel and then skips one whole source row; remainders
			// gather in errx and err and add an extra pixel or row when they reach the target
			// size.
			int errh = wh % hhh;

			int stepx = ww / www;

			int errw = ww % www;

			int dx = 0;

			int k = 0;

			int err = 0;

			// Counts down from hhh, so the loop runs exactly hhh times and dx fills the output in
			// row-major order.
			for (int y = hhh; --y >= 0;) {

				int errx = 0;

				for (int x = www; --x >= 0;) {

					dstPixels[dx++] = srcPixels[k];

					k += stepx;

					if ((errx += errw) >= www) {

						errx -= www;

						k++;

					}

				}

				// After a row, k has moved stepx*www plus the carried pixels, which is ww when
				// there is no remainder; adding j then skips the source rows between the sampled
				// ones.
				k += j;

				if ((err += errh) >= hhh) {

					err -= hhh;

					k += ww;

				}

			}
		}

		// Only one branch below can match, because frameIndex is a single value; each branch
		// builds a fresh array and leaves newRGB untouched until it is complete.
		if (frameIndex != 0) {

			// Rotates 90 degrees clockwise: output row x, column y takes source row newH-1-y,
			// column x.
			if (frameIndex == 5) {

				int[] rotatedRGB = new int[newRGB.length];

				for (int x = 0; x < newW; x++) {

					for (int y = 0; y < newH; y++) {

						rotatedRGB[newH * x + y] =

								newRGB[newW * (newH - 1 - y) + x];

					}

				}

				newRGB = rotatedRGB;

				int temp = newH;

				newH = newW;

				newW = temp;

			}

			// Reading the buffer backwards reverses both rows and columns, which is a 180 degree
			// turn with no change of size.
			if (frameIndex == 3) {

				int[] flippedRGB = new int[newRGB.length];

				int srcIndex = 0;

				int destIndex = newRGB.length - 1;

				while (srcIndex < newRGB.length) {

					flippedRGB[srcIndex] = newRGB[destIndex];

					srcIndex++;

					destIndex--;

				}

				newRGB = flippedRGB;

			}

			// Rotates 90 degrees counter-clockwise: output row x, column y takes source row y,
			// column newW-1-x.
			if (frameIndex == 6) {

				int[] rotatedRGB = new int[newRGB.length];

				for (int y = 0; y < newH; y++) {

					for (int x = 0; x < newW; x++) {

						rotatedRGB[newH * x + y] =

								newRGB[newW * y + (newW - 1 - x)];

					}

				}

				newRGB = rotatedRGB;

				int temp = newH;

				newH = newW;

				newW = temp;

			}

			// Mirrors each row left to right; size stays the same.
			if (frameIndex == 2) {

				int[] flippedRGB = new int[newRGB.length];

				for (int x = 0; x < newW; x++) {

					for (int y = 0; y < newH; y++) {

						flippedRGB[y * newW + x] =

								newRGB[y * newW + (newW - 1 - x)];

					}

				}

				newRGB = flippedRGB;

			}

			// Reflects across the anti-diagonal: source row i, column j lands at output row
			// newW-1-j, column newH-1-i.
			if (frameIndex == 7) {

				int[] rotatedRGB = new int[newRGB.length];

				for (int x = 0; x < newW; x++) {

					for (int y = 0; y < newH; y++) {

						rotatedRGB[newH * (newW - 1 - x) + y] =

								newRGB[newW * (newH - 1 - y) + x];

					}

				}

				newRGB = rotatedRGB;

				int temp = newH;

				newH = newW;

				newW = temp;

			}

			// Flips vertically by reversing row order; size stays the same.
			if (frameIndex == 1) {

				int[] flippedRGB = new int[newRGB.length];

				for (int x = 0; x < newW; x++) {

					for (int y = 0; y < newH; y++) {

						flippedRGB[y * newW + x] =

								newRGB[(newH - 1 - y) * newW + x];

					}

				}

				newRGB = flippedRGB;

			}

			// Transposes: the substitutions cancel, so source row i, column j lands at output row
			// j, column i.
			if (frameIndex == 4) {

				int[] flippedRGB = new int[newRGB.length];

				for (int y = 0; y < newH; y++) {

					for (int x = 0; x < newW; x++) {

						flippedRGB[newH * (newW - 1 - x) + y] =

								newRGB[newW * y + (newW - 1 - x)];

					}

				}

				newRGB = flippedRGB;

				int temp = newH;

				newH = newW;

				newW = temp;

			}

		}

		// Uses the width and height after any swap, so the scan length matches the transformed
		// buffer.
		graphics.drawRGB(newRGB, 0, newW, frameX, frameY,

				newW, newH, true);

	}

	/**
	 * Any exception ends loading; arrays keep whatever entries were filled before it.
	 */
	private static void loadTables() {

		try {
			int firstTvoE = 50333425;

			DataInputStream stream = openResourceStream(firstTvoE);

			short count = stream.readShort();

			// Header sizes are prefix-summed into start offsets: sizes 10, 0, 6 give {0, 10, 10,
			// 16}, so entry i spans temp[i] to temp[i+1].
			short[] temp = new short[count + 1];

			temp[0] = 0;

			for (int i = 0; i < count; i++)

				temp[i + 1] =
						(short) (temp[i] + stream.readShort());

			dataBuffer =

					new byte[count];

			layerTiles =
					new short[count][];

			animationData =

					new byte[count][];

			layerCollisions =

					new short[count][];

			layerFlags =
					new byte[count][];

			levelData =
					new short[count][];

			animData =

					new short[count][];

			animFrames =

					new byte[count][];

			// Tracks the stream offset on the assumption that reading an entry uses exactly its
			// listed size.
			short position = 0;

			for (int i = 0; i < count; i++) {
				int temp2 = i;

				short offset = temp[temp2];

				// Skips ahead if the stream is behind the start of this entry.
				if (offset > position) {

					stream.skip((offset - position));

				}

				// entries with an empty offset range carry no data
				if ((position = temp[i + 1]) != offset) {
					// Layout of one entry: a byte, a group count, one width byte per group, that
					// many data bytes, one height byte per item, optional frame bytes, then
					// per-wall flag bytes and shorts.
					dataBuffer[i] = stream.readByte();
					byte collisionShapes = stream.readByte();

					// Group widths are prefix-summed, so group j covers animationData[i] from
					// layerTiles[i][j] to layerTiles[i][j+1]; the last element is the total item
					// count.
					layerTiles[i] = new short[(collisionShapes + 1)];

					layerTiles[i][0] = 0;

					for (int j = 0; j < collisionShapes; j++) {

						byte width = stream.readByte();

						layerTiles[i][j + 1] = (short) (layerTiles[i][j] + width);

					}

					short totalCollisions;

					animationData[i] =

							new byte[totalCollisions = (short) layerTiles[i][collisionShapes]];

					// Fills the item bytes; the item count comes from the summed widths.
					stream.read(animationData[i]);

					layerCollisions[i] = new short[(totalCollisions + 1)];

					animData[i] =

							new short[totalCollisions];

					layerCollisions[i][0] = 0;

					int frameIndex = 0;

					for (int j = 0; j < totalCollisions; j++) {

						byte firstHeight;

						// a negative byte marks an entry with four extra frame bytes
						if ((firstHeight = stream.readByte()) < 0) {

							animData[i][j] =

									(short) frameIndex;

							frameIndex += 4;

						} else
							animData[i][j] =
									-1;

						// The low seven bits are a height added to a running sum, so
						// layerCollisions[i] holds start offsets into the wall arrays; the high
						// bit, tested above, gives the item a four-byte block whose start animData
						// records, for example 0, 4, 8, or -1 when there is none.
						layerCollisions[i][j + 1] = (short) (layerCollisions[i][j] + (firstHeight & 0x7F));

					}

					short wallHeights;

					wallHeights = (short) layerCollisions[i][totalCollisions];

					// animFrames[i] stays null when no item had the high bit set.
					if (frameIndex > 0) {

						animFrames[i] =

								new byte[frameIndex];

						stream.read(animFrames[i]);

					}

					// The summed heights size both the per-wall flag bytes and the per-wall shorts
					// that follow them.
					layerFlags[i] = new byte[wallHeights];

					stream.read(layerFlags[i]);

					levelData[i] =

							new short[wallHeights];

					for (int j = 0; j < wallHeights; j++)

						levelData[i][j] =

								stream.readShort();

				}

			}

			// One length-prefixed block follows every entry.
			objectData =

					new byte[stream.readShort()];

			stream.read(objectData);

		} catch (Exception exception) {

		}

	}

	/**
	 * Leaves active2 true, so pressKeys ignores input, and clears every mask so no held key
	 * carries over.
	 */
	public static final void resume()

	{

		active2 =

				true;

		resetMasks();

	}

	/**
	 * Clears the held mask, the effective mask and both snapshots, so the next dispatchKeyChanges
	 * sees no edges.
	 */
	private static void resetMasks() {

		frameCounter3 =

				pendingMask =

						currentMask =

								lastMask =

										0;

	}

	/**
	 * Passing false lets pressKeys record input again without clearing masks; passing true clears
	 * them.
	 */
	private static void setSuspended(boolean active) {

		active2 = active;

		if (active)

			resetMasks();

	}

	public static final void pressKeys(int keyCode) {

		if (!active2)

		{

			// Every press is recorded as held; only pendingMask drops the opposite direction.
			frameCounter3 |= keyCode;

			pendingMask |= keyCode;

			// opposite directions cancel each other
			if ((keyCode & 0x20) != 0)

				pendingMask &= (0x40 ^ 0xFFFFFFFF);

			if ((keyCode & 0x40) != 0)

				pendingMask &= (0x20 ^ 0xFFFFFFFF);

			if ((keyCode & 0x80) != 0)

				pendingMask &= (0x100 ^ 0xFFFFFFFF);

			if ((keyCode & 0x100) != 0)

				pendingMask &= (0x80 ^ 0xFFFFFFFF);

		}

	}

	/**
	 * The horizontal stop check below runs whether or not input is being ignored.
	 */
	private static void releaseKeys(int keyCode) {

		SpriteObject spriteObj = SpriteManager.sprites[activeIndex];

		// Runs when one of 0x20 or 0x40 is released while the other is still held.
		if (((keyCode & 0x40) != 0
				&& (frameCounter3 & 0x20) != 0
				|| (keyCode & 0x20) != 0
				&& (frameCounter3 & 0x40) != 0)

				&& spriteObj != null)

		{

			// Clearing frameCounter3 here means the restore step below finds nothing held, so no
			// horizontal direction stays active.
			resetMasks();

			spriteObj.setVelocityX(0);

			// Velocity is zeroed and drag is set from global flag 16, shifted into 8-bit fixed
			// point.
			spriteObj.setDragX((SpriteManager.flags[16] << 8));

		}

		// Released keys leave both masks.
		if (!active2) {

			frameCounter3 &= (keyCode ^ 0xFFFFFFFF);

			pendingMask &= (keyCode ^ 0xFFFFFFFF);

			// a still held opposite direction becomes active again
			if ((keyCode & 0x20) != 0
					&& (frameCounter3 & 0x40) != 0)

				pendingMask |= 0x40;

			if ((keyCode & 0x40) != 0
					&& (frameCounter3 & 0x20) != 0)

				pendingMask |= 0x20;

			if ((keyCode & 0x80) != 0 && (frameCounter3 & 0x100) != 0)

				pendingMask |= 0x100;

			if ((keyCode & 0x100) != 0 && (frameCounter3 & 0x80) != 0)

				pendingMask |= 0x80;

		}

	}

	/**
	 * Tests the physical held mask, so a direction cancelled in pendingMask still counts as held.
	 */
	private static boolean isKeyHeld(int keyCode) {

		if ((frameCounter3 & keyCode) != 0)

			return true;

		return false;

	}

	/**
	 * Call once per update: each call moves the snapshots forward, so calling twice in a row
	 * reports an edge only once.
	 */
	public static void dispatchKeyChanges() {

		lastMask = currentMask;

		currentMask = pendingMask;

		// Rising and falling edges: going from 0x20 to 0x40 gives changedOn 0x40, which marks flag
		// 0x19, and changedOff 0x20, which marks flag 0x12.
		int changedOn = (currentMask & (lastMask ^ 0xFFFFFFFF));

		int changedOff = ((currentMask ^ 0xFFFFFFFF) & lastMask);

		// A negative activeIndex means no sprite gets key events; the edges are still used up.
		if (activeIndex >= 0) {

			SpriteObject sprite = SpriteManager.sprites[activeIndex];

			if ((changedOn & 0x20) != 0)

				sprite.markFlag(0x18);

			if ((changedOn & 0x40) != 0)

				sprite.markFlag(0x19);

			if ((changedOn & 0x80) != 0)

				sprite.markFlag(0x1A);

			if ((changedOn & 0x100) != 0)

				sprite.markFlag(0x1B);

			if ((changedOn & 0x10) != 0)

				sprite.markFlag(0x1C);

			if ((changedOff & 0x20) != 0)

				sprite.markFlag(0x12);

			if ((changedOff & 0x40) != 0)

				sprite.markFlag(0x13);

			if ((changedOff & 0x80) != 0)

				sprite.markFlag(0x14);

			if ((changedOff & 0x100) != 0)

				sprite.markFlag(0x15);

			if ((changedOff & 0x10) != 0)

				sprite.markFlag(0x16);

		}

	}

	/**
	 * Opcodes with an empty case, and unknown opcodes, do nothing; the rest either act here or
	 * pass the script and offset to a helper.
	 */
	public static final void executeCommand(int opcode, int spriteIndex,
			SpriteObject sprite, byte[] script, int offset) {

		switch (opcode) {

		case 0: {

			// Only the first read gets offset; the reads after it pass -1 and so rely on the order
			// of the reads before them.
			int objectType = sprite.readShortOperand(script, offset, false);

			int spawnX = sprite.readShortOperand(script, -1, true);

			int spawnY = sprite.readShortOperand(script, -1, true);

			int spawnMode = sprite.readByteOperand(script, -1, false);

			int spawnArg1 = sprite.readShortOperand(script, -1, true);

			int spawnArg2 = sprite.readShortOperand(script, -1, true);

			int spawnArg3 = sprite.readShortOperand(script, -1, true);

			int offsetX = 0;

			int offsetY = 0;

			// A positive data[0] makes the spawn point relative: coordinates are 8-bit fixed
			// point, so an x of 2560 adds 10 whole units.
			if (sprite.data[0] > 0) {

				offsetX = sprite.getX() >> 8;

				offsetY = sprite.getY() >> 8;

			}

			// The spawn is queued, not created at once.
			SpriteManager.queueCommand(sprite.data[2], objectType, offsetX + spawnX, offsetY + spawnY, spawnMode, spawnArg1, spawnArg2, spawnArg3);

			break;

		}

		case 1:

			break;

		case 2: {

			int objectType = sprite.readShortOperand(script, offset, false);

			int spawnX = sprite.readShortOperand(script, -1, true);

			int spawnY = sprite.readShortOperand(script, -1, true);

			int spawnMode = sprite.readByteOperand(script, -1, false);

			int spawnArg1 = sprite.readShortOperand(script, -1, true);

			int spawnArg2 = sprite.readShortOperand(script, -1, true);

			int spawnArg3 = sprite.readShortOperand(script, -1, true);

			int offsetX = 0;

			int offsetY = 0;

			if (sprite.data[0] > 0) {

				offsetX = sprite.getX() >> 8;

				offsetY = sprite.getY() >> 8;

			}

			// Read after the spawn operands; a count of 0 queues nothing.
			int repeat = sprite.readByteOperand(script, -1, false);

			for (int j = 0; j < repeat; j++)

				SpriteManager.queueCommand(sprite.data[2], objectType, offsetX + spawnX, offsetY + spawnY, spawnMode, spawnArg1, spawnArg2, spawnArg3);

			break;

		}

		case 3:

			// Removal is queued for this sprite index.
			SpriteManager.queueRemoval(spriteIndex);

			break;

		case 4:

			break;

		case 5:

			// The high part tags the kind of action, 2 here and 3 in the next case, and the
			// operand byte fills the low bits.
			sprite.actionCode = 0x20000 | sprite.readByteOperand(script, offset, false);

			break;

		case 6:

			sprite.actionCode = 0x30000 | sprite.readByteOperand(script, offset, false);

			break;

		case 7:

			break;

		case 8:

			break;

		case 9: {

			// a negative slot addresses the global flags
			byte slot = script[offset++];

			// A negative slot -s writes global flag s-1, so -1 maps to flags[0].
			int value = sprite.readShortOperand(script, offset, true);

			if (slot >= 0)

				sprite.data[slot] = (short) value;

			else

				SpriteManager.flags[(-slot - 1)] = (short) value;

			break;

		}

		case 10: {

			int flag = sprite.readByteOperand(script, offset, false);

			int group;

			// A group of -1 marks only this sprite; any other value sends the flag to that group.
			if ((group = sprite.readShortOperand(script, -1, true)) == -1)

				sprite.markFlag(flag);

			else

				SpriteManager.applyToGroup(flag, 0, group);

			break;

		}

		case 11:

			SpriteManager.applyToGroup(

					sprite.readByteOperand(script, offset, false),

					1, sprite.readShortOperand(script, -1, false));

			break;

		case 12: {

			int flag = sprite.readByteOperand(script, offset, false);

			// Bit 0x4000000 sends the flag to a group; failing that, bit 0x8000000 sends it to the
			// sprite whose index is in data[70]; with neither bit set nothing happens.
			if ((sprite.stateFlags & 0x4000000) != 0)

				SpriteManager.applyToGroup(flag, 4, spriteIndex);

			else if ((sprite.stateFlags & 0x8000000) != 0)

				SpriteManager.sprites[sprite.data[70]].markFlag(flag);

			break;

		}

		case 13:

			break;

		case 14:

			if (sprite.readByteOperand(script, offset, false) != 0)

				sprite.stateFlags |= 2;

			else

				sprite.stateFlags &= 0xFFFFFFFD;

			break;

		case 15:

			break;

		case 16: {

			int sequence = sprite.readByteOperand(script, offset, false);

			int value = sprite.readByteOperand(script, -1, false);

			Metrics context;

			// Metrics is created the first time it is needed; bit 4 of stateFlags then follows
			// isDrawable.
			if ((context = sprite.context) == null)

				sprite.context = context =

						new Metrics(

								(byte) 0);

			context.setSequence(sequence, value);

			if (context.isDrawable())

				sprite.stateFlags |= 4;

			else

				sprite.stateFlags &= 0xFFFFFFFB;

			break;

		}

		case 17: {

			// Needs sprite.context to be set already, for example by opcode 16, because it is used
			// with no null check.
			Metrics context = sprite.context;

			int sequence = sprite.readByteOperand(script, offset, false);

			int looping = sprite.readByteOperand(script, -1, false);

			int flip = sprite.readByteOperand(script, -1, false) != 0 ? 1 : 0;

			context.initSequence(sequence, looping != 0, context.transformFlags);

			if (flip != 0)

				context.flipDirection();

			// Sets bit 1 of moveFlags after a sequence restart.
			sprite.moveFlags |= 1;

			if (context.isDrawable())

				sprite.stateFlags |= 4;

			else

				sprite.stateFlags &= 0xFFFFFFFB;

			break;

		}

		case 18: {

			int frame = sprite.context.getCurrentFrame();

			byte slot;

			if ((slot = script[offset]) >= 0)

				sprite.data[slot] = (short) frame;

			else

				SpriteManager.flags[(-slot - 1)] = (short) frame;

			break;

		}

		case 19:

			break;

		case 20:

			if (sprite.readByteOperand(script, offset, false) != 0)

				sprite.stateFlags |= 8;

			else

				sprite.stateFlags &= 0xFFFFFFF7;

			break;

		case 21: {

			int direction;

			// Bits 1 and 2 of data[21] record the facing: positive sets 2, negative sets 1, and
			// zero clears both; the transform is 0 or 2 when a context exists.
			if ((direction = sprite.readByteOperand(script, offset, true)) > 0) {

				sprite.data[21] |= 2;

				sprite.data[21] &= 0xFFFFFFFE;

				if (sprite.context != null)

					sprite.context.setTransform(0);

			} else if (direction < 0) {

				sprite.data[21] |= 1;

				sprite.data[21] &= 0xFFFFFFFD;

				if (sprite.context != null)

					sprite.context.setTransform(2);

			} else {

				sprite.data[21] &= 0xFFFFFFFC;

			}

			// The camera is updated only when this sprite is the focus.
			if (SpriteManager.focusIndex == spriteIndex)

				SpriteManager.updateCamera(spriteIndex);

			break;

		}

		case 22:

			break;

		case 23:

			sprite.setMinX(sprite.getX());

			sprite.setMinY(sprite.getY());

			break;

		case 24:

			// Script values are in whole units and are shifted into 8-bit fixed point.
			sprite.setMinX(sprite.readShortOperand(script, offset, true) << 8);

			sprite.setMinY(sprite.readShortOperand(script, -1, true) << 8);

			break;

		case 25: {

			// Shifting left 8 and then right 1 gives half a unit in fixed point, so 3 becomes 384,
			// and the arithmetic shift keeps negative values negative.
			int speed = sprite.readShortOperand(script, offset, true) << 8 >> 1;

			sprite.stateFlags &= 0xFFFFEFFF;

			if ((sprite.moveFlags & 1 << 6) != 0 && (sprite.moveFlags & 1 << 8) != 0)

				sprite.moveFlags &= 0xFFFFFF7F;

			sprite.setMaxX(speed);

			break;

		}

		case 26:

			setTimerScript(sprite, script, offset);

			break;

		case 27:

			setDelayScript(sprite, script, offset);

			break;

		case 28:

			setCounterScript(sprite, script, offset);

			break;

		case 29:

			setOffsetScript(sprite, script, offset);

			break;

		case 30:

			break;

		case 31:

			break;

		case 32:

			break;

		case 33:

			setPositionScript(sprite, script, offset);

			break;

		case 34: {

			int speed = sprite.readShortOperand(script, offset, true) << 8 >> 1;

			sprite.stateFlags &= 0xFFFFEFFF;

			sprite.setVelocityX(speed);

			break;

		}

		case 35:

			setXScript(sprite, script, offset);

			break;

		case 36:

			setHeightScript(sprite, script, offset);

			break;

		case 37:

			setOriginX(sprite, script, offset);

			break;

		case 38:

			clampPosition(sprite);

			break;

		case 39:

			moveTowardTarget(sprite, script, offset);

			break;

		case 40:

			moveTowardCenter(sprite, script, offset);

			break;

		case 41:

			adjustSpeed(sprite, script, offset);

			break;

		case 42:

			triggerEvent(spriteIndex, sprite, script, offset);

			break;

		case 43:

			setActiveTarget(spriteIndex, sprite, script, offset);

			break;

		case 44:

			setTargetLayer(spriteIndex, sprite, script, offset);

			break;

		case 45:

			setSoundMode(script, offset);

			break;

		case 46:

			setOriginY(sprite, script, offset);

			break;

		case 47:

			setCursorScript(sprite, script, offset);

			break;

		case 48:

			setBoundingBox(sprite, script, offset);

			break;

		case 49:

			setIdleScript(sprite, script, offset);

			break;

		case 50:

			setMenuScript(sprite, script, offset);

			break;

		case 51:

			setPlaceMode(sprite, script, offset);

			break;

		case 52:

			resetAnimation(sprite, script, offset);

			break;

		case 53:

			setKeyBit(sprite, script, offset);

			break;

		case 54:

			storeByteValue(spriteIndex, sprite, script, offset);

			break;

		case 55:

			break;

		case 56:

			snapToSprite(spriteIndex, sprite, script, offset);

			break;

		case 57:

			moveRelativeToAnchor(spriteIndex, sprite, script, offset);

			break;

		case 58:

			unlinkPrimary(spriteIndex);

			break;

		case 59:

			break;

		case 60:

			jumpIfFlagSet(sprite, script, offset);

			break;

		case 61:

			break;

		case 62:

			popScopeTwo();

			break;

		case 63:

			jumpIfFlagClear(sprite, script, offset);

			break;

		case 64:

			break;

		case 65:

			popScopeThree();

			break;

		case 66:

			compareJump(sprite, script, offset);

			break;

		case 67:

			conditionalOffset(sprite, script, offset);

			break;

		case 68:

			popScopeOne();

			break;

		case 69:

			countedSkip(sprite, script, offset);

			break;

		case 70:

			skipIfBeforeCount(sprite, script, offset);

			break;

		case 71:

			break;

		case 72:

			arithmeticOp(sprite, script, offset);

			break;

		case 73:

			break;

		case 74:

			playTone(sprite, script, offset);

			break;

		case 75:

			break;

		case 76:

			break;

		case 77:

			break;

		case 78:

			break;

		case 79:

			setVolumeScript(sprite, script, offset);

			break;

		case 80:

			registerCollision(spriteIndex, sprite, script, offset);

			break;

		case 81:

			break;

		case 82:

			break;

		case 83:

			setLockFlag(sprite, script, offset);

			break;

		case 84:

			consumeItem(spriteIndex);

			break;

		case 85:

			randomizeValue(sprite, script, offset);

			break;

		case 86:

			addPoint(sprite);

			break;

		case 87:

			markHidden(sprite);

			break;

		case 88:

			setLayer(spriteIndex, sprite, script, offset);

			break;

		case 89:

			setStatusScript(sprite, script, offset);

			break;

		case 90:

			recordHighScore(sprite, script, offset);

			break;

		case 91:

			setLayoutIndex(spriteIndex);

			break;

		case 92:

			// Stops pressKeys from ignoring input; the masks are kept as they are.
			setSuspended(false);

			break;

		case 93:

			branchOnValue(sprite, script, offset);

			break;

		case 94:

			startSpecialAction(spriteIndex, sprite, script, offset);

			break;

		case 95:

			clearActiveButton();

			break;

		case 96:

			setFlagD2(sprite, script, offset);

			break;

		case 97:

			enableScripts();

			break;

		default:

			break;

		}

	}

}
