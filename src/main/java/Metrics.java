/**
 * Plays one frame sequence of a SpriteArchetypes clip as a timeline. frameTimes holds the duration of
 * each segment, and position runs between 0 and totalLength. previousBoundary and boundary bracket
 * the segment at segmentIndex in the current direction.
 */
public final class Metrics {
	private static int[] clipRect = new int[6];
	/**
	 * Shared by every instance and holding min x, min y, max x, max y, width and height from the
	 * last computeBounds or computeAllBounds call; read it before another call overwrites it.
	 */
	public static int [] boundsBox = new int [ 6 ];
 	int sequenceId;
	int slotIndex;
	/**
	 * A value of -1 means no sequence is loaded, and advance, paint and computeBounds then do
	 * nothing; otherwise it is the second index into the SpriteArchetypes clip tables.
	 */
	int currentFrame;
 	int transformFlags;
	int offsetX;
	int offsetY;
	/**
	 * At 100 tiles draw normally; any other value sends them through drawScaledFrame.
	 */
	private int opacity;
	/**
	 * Bit 16, set by lockRender, lets Display2.dispatchCommand take each tile before the default
	 * handling.
	 */
	private int renderFlags;
	int[] frameTimes;
	private boolean looping;
	/**
	 * Holds +1 or -1 and multiplies every step and wrap.
	 */
	private int direction;
 
	private int position;
	private int previousBoundary;
	private int boundary;
	private int frameCount;
	private int segmentIndex;
	private int totalLength;
	private SlotTable entryPool;
 
	/**
	 * A single buffer shared by all instances and rewritten for each part in drawFrame, so its
	 * contents last only until the next part.
	 */
	private static short[][] scratchTriplets = new short[1][3];

	public Metrics(byte unused) {
		this();
	}

	/**
	 * Leaves currentFrame at -1, so initSequence must run before the object animates or draws.
	 */
	private Metrics() {
		setSequence(0, 0);
		opacity = 100;
		currentFrame = -1;
	}

	/**
	 * True only after initSequence has loaded frameTimes, and only while the hit flag for this
	 * sequence and slot is set.
	 */
	public final boolean isDrawable() {
		if ((SpriteArchetypes.hasHeaders() && SpriteArchetypes.hasHitFlag(sequenceId, slotIndex))) {
			if (frameTimes != null) {
				return true;
			}
		}
		return false;
	}

	public final void setSequence(int sequenceId, int slotIndex) {
		this.sequenceId = sequenceId;
		this.slotIndex = slotIndex;
	}

	public final void setOffset(int dx, int dy) {
		offsetX = dx;
		offsetY = dy;
	}

	/**
	 * Replaces every other render flag with bit 16 alone.
	 */
	public final void lockRender() {
		renderFlags = 16;
	}

	/**
	 * Keeps the current looping setting and transform flags while switching to the given row.
	 */
	public final void restart(int currentFrame) {
		initSequence(currentFrame, looping, transformFlags);
	}

	/*
	 * Selects the frame sequence, restarts playback forward from its first
	 * frame and stores the transform flags (bit 1: flip vertically, bit 2: flip
	 * horizontally, bit 4: swap axes).
	 */
	public final void initSequence(int currentFrame, boolean looping, int flip) {
		initSequence(currentFrame,looping);
		transformFlags = flip;
	}
	/**
	 * Pool slots keep their layer index across restarts, and only startFrame is cleared to -1.
	 */
	private void initSequence(int currentFrame, boolean looping) {
		if (Display2.isFlagSet(sequenceId, currentFrame)) {
			if (entryPool == null) {
				entryPool = new SlotTable();
				SlotTable table = entryPool;
				table.count = 10;
				table.slots = new Slot[table.count];
				int i = 0;
				while (i < table.count) {
					table.slots[i] = new Slot();
					table.slots[i].reset();
					i++;
				}
			}
			SlotTable table = entryPool;
			int i = 0;
			while (i < table.count) {
				table.slots[i].startFrame = -1;
				i++;
			}
		}
		// currentFrame selects the row of SpriteArchetypes.clipHandles that becomes frameTimes.
		// For {3,5,2}, totalLength is 10 and playback starts at position 0 with the first boundary
		// at 3; an empty row fails in initBoundary at frameTimes[0].
		this.currentFrame = currentFrame;
		frameTimes = SpriteArchetypes.clipHandles[sequenceId][this.currentFrame];
		frameCount = frameTimes.length;
		totalLength = 0;
		int i = 0;
		while (i < frameCount) {
			totalLength += frameTimes[i];
			i++;
		}
		this.looping = looping;
		beginMove(1);
	}

	public final void setTransform(int flip) {
		transformFlags = flip;
	}

	/**
	 * Returns true only when a non-looping run reaches its end during this call. It returns false
	 * in every other case, including when already at the end or when step is 0.
	 */
	public final boolean advance(int step) {
		if (currentFrame == -1) {
			return false;
		}
		if (isAtEnd() || step == 0) {
			return false;
		}
		position += direction * step;
		while ((direction > 0 && position >= boundary) || (direction < 0 && position <= boundary)) {
			// At the last segment in this direction, a looping run wraps by one total length and
			// re-enters the first segment, while a non-looping run clamps to the end and stops.
			if (segmentIndex == (direction > 0 ? frameCount - 1 : 0)) {
				if (looping) {
					position -= direction * totalLength;
					initBoundary(direction);
				} else {
					position = (direction > 0 ? totalLength : 0);
					return true;
				}
			} else {
				segmentIndex += direction;
				previousBoundary = boundary;
				boundary += direction * frameTimes[segmentIndex];
				// One call crosses at most one inner boundary, because a step that overshoots the
				// new segment restarts at that segment's start. With {3,5,2} starting from 0,
				// advance(10) lands at 3 in segment 1, while advance(4) lands at 4.
				if (direction > 0 ? position > boundary : position < boundary) {
					position = previousBoundary;
				}
			}
		}
		return false;
	}
	/**
	 * Shifts the offsets for this draw only and takes them back afterwards, so repeated paints do
	 * not drift.
	 */
	public final void paint(int x, int y ) {
		offsetX+=x;
		offsetY+=y;
		if (!(currentFrame == -1)) {
			if (!(currentFrame == -1)) {
				drawFrame(0);
			}
		}
		offsetX-=x;
		offsetY-=y;
	}

	public final void computeBounds() {
		if (currentFrame == -1) {
			return;
		}
		// Starting at the extremes lets the first tile set every edge.
		boundsBox[0] = Integer.MAX_VALUE;
		boundsBox[1] = Integer.MAX_VALUE;
		boundsBox[2] = Integer.MIN_VALUE;
		boundsBox[3] = Integer.MIN_VALUE;
		drawFrame(2);
		boundsBox[4] = boundsBox[2] - boundsBox[0];
		boundsBox[5] = boundsBox[3] - boundsBox[1];
	}

	/**
	 * Unions the boxes of every segment of the loaded row, then restores segmentIndex, leaving the
	 * overall box in boundsBox.
	 */
	public final void computeAllBounds() {
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		int savedSegment = segmentIndex;
		int i = 0;
		while (i < frameCount) {
			segmentIndex = i;
			computeBounds();
			minX = Math.min(minX, boundsBox[0]);
			minY = Math.min(minY, boundsBox[1]);
			maxX = Math.max(maxX, boundsBox[2]);
			maxY = Math.max(maxY, boundsBox[3]);
			i++;
		}
		segmentIndex = savedSegment;
		boundsBox[0] = minX;
		boundsBox[1] = minY;
		boundsBox[2] = maxX;
		boundsBox[3] = maxY;
		boundsBox[4] = boundsBox[2] - boundsBox[0];
		boundsBox[5] = boundsBox[3] - boundsBox[1];
	}

	public final void moveForward() {
		beginMove(direction);
	}

	/**
	 * Lands at the far end of the current travel while keeping the direction. Moving forward with
	 * {3,5,2}, it ends at position 10 in the last segment with boundary 10, so a non-looping run
	 * reports isAtEnd.
	 */
	public final void turnAround() {
		beginMove(-1 * direction);
		flipDirection();
	}

	/**
	 * Reverses in place: the segment and position stay while the two boundaries swap, so the old
	 * start becomes the next edge. Moving forward in segment 1 at 5 (bounds 3 and 8), it turns to
	 * backward with boundary 3.
	 */
	public final void flipDirection() {
		int tmp = previousBoundary;
		previousBoundary = boundary;
		boundary = tmp;
		direction = -direction;
	}

	/**
	 * Only segmentIndex moves; position and the boundaries stay at the start that beginMove set
	 * for the direction.
	 */
	public final void seekFrame(int frameIndex) {
		beginMove(direction);
		if (frameIndex < frameCount) {
			segmentIndex = frameIndex;
		}
	}

	public final boolean isLooping() {
		return looping;
	}

	public final int getCurrentFrame() {
		return currentFrame;
	}

	public final boolean isAtEnd() {
		// Forward runs end at totalLength and backward runs at 0, because boundary holds
		// cumulative times.
		return (!looping && segmentIndex == (direction > 0 ? frameCount - 1 : 0) && position == boundary);
	}

	public final int getCurrentTile() {
		return SpriteArchetypes.clipOffsets[sequenceId][currentFrame][segmentIndex];
	}

	public final int getFrameCount() {
		return frameCount;
	}

	public final SlotTable getEntryPool() {
		return entryPool;
	}

	/**
	 * Searches the slots linearly by index and returns null when there is no pool or no match.
	 */
	public final Slot findEntry(int index) {
		if (entryPool == null) {
			return null;
		}
		SlotTable table = entryPool;
		int slotIndex = index;
		SlotTable pool = table;
		int i = 0;
		while (i < pool.count) {
			if (pool.slots[i].index == slotIndex) {
				return pool.slots[i];
			}
			i++;
		}
		return null;
	}

	private void drawFrame(int mode) {
		short clipId = SpriteArchetypes.clipOffsets[sequenceId][currentFrame][segmentIndex];
		// Layers are walked from last to first, so index 0 is drawn last.
		int i = SpriteArchetypes.shapeLayers[sequenceId][clipId] - 1;
		while (i >= 0) {
			short shapePart = SpriteArchetypes.shapeOffsets[sequenceId][clipId][i];
			// Each handle packs a signed x in the high 16 bits and a signed y in the low 16, so
			// 0x0005FFFE gives x 5 and y -2.
			int shapeX = SpriteArchetypes.shapeHandles[sequenceId][clipId][i] >> 16;
			short shapeY = (short) SpriteArchetypes.shapeHandles[sequenceId][clipId][i];
			int j = SpriteArchetypes.partLayers[sequenceId][shapePart] - 1;
			while (j >= 0) {
				short partId = SpriteArchetypes.partOffsets[sequenceId][shapePart][j];
				short[][] triplets;
				byte hitIndex = -1;
				// When the slot has a hit table, the part id is searched in animKeysA[hitIndex],
				// which must be ascending for the binary search. A match swaps in the tile key
				// from animKeysB and an extra x and y from animKeysC and animKeysD; otherwise the
				// part draws as itself with no shift.
				if ((hitIndex = SpriteArchetypes.hitFlags[sequenceId][slotIndex]) != -1) {
					short[] keys = SpriteArchetypes.animKeysA[hitIndex];
					short key = partId;
					short k = key;
					short[] keysCopy = keys;
					int left = 0;
					int right = keysCopy.length - 1;
					int found = -1;
					while (left <= right) {
						int mid = (left + right) >> 1;
						short midKey = keysCopy[mid];
						if (midKey == k) {
							found = mid;
							break;
						} else {
							if (k < midKey) {
								right = mid - 1;
							} else if (k > midKey) {
								left = mid + 1;
							}
						}
					}
					int foundIdx = found;
					if (found == -1) {
						setTriplet(scratchTriplets[0], partId, (short) 0,
								(short) 0);
						triplets = scratchTriplets;
					} else {
						short t1 = SpriteArchetypes.animKeysB[hitIndex][foundIdx];
						short t2 = SpriteArchetypes.animKeysC[hitIndex][foundIdx];
						short t3 = SpriteArchetypes.animKeysD[hitIndex][foundIdx];
						setTriplet(scratchTriplets[0], t1, t2, t3);
						triplets = scratchTriplets;
					}
				} else {
					setTriplet(scratchTriplets[0], partId, (short) 0,
							(short) 0);
					triplets = scratchTriplets;
				}
				int t = 0;
				while (t < triplets.length) {
					short tileKey = triplets[t][0];
					int hitValue = SpriteArchetypes.partHandles[sequenceId][shapePart][j];
					int tileX = shapeX + (hitValue >> 16) + triplets[t][1];
					int tileY = shapeY + (short) hitValue + triplets[t][2];
					// Tile size packs the width in the high 16 bits and the height in the low 16.
					int tileSize = SpriteArchetypes.getTileKey(tileKey);
					int w = tileSize >>> 16;
					int h = tileSize & 65535;
					// Flips mirror about the origin and include the tile size, so a tile over x
					// 2..6 moves to -6..-2. The axis swap runs after both flips.
					if ((transformFlags & 2) != 0) {
						tileX = -(tileX + w);
					}
					if ((transformFlags & 1) != 0) {
						tileY = -(tileY + h);
					}
					if ((transformFlags & 4) != 0) {
						int swap = tileX;
						tileX = tileY;
						tileY = swap;
						int swapSize = w;
						w = h;
						h = swapSize;
					}
					// Records this tile's placement, before offsets, in a pool slot. Layer 0 stops
					// the scan and records nothing, negative layers record nothing, and positive
					// layers go to the first slot that is free or already holds that layer.
					if (entryPool != null) {
						SlotTable table = entryPool;
						int layer = SpriteArchetypes.getTileLayer(tileKey);
						int done = 0;
						int e = 0;
						while (done == 0 && e < table.count) {
							Slot slot = table.slots[e];
							done = 0;
							if (layer == 0) {
								done = 1;
							} else if (layer < 0) {
								done = 0;
							} else {
								if (slot.index == -1) {
									slot.index = layer;
								} else {
									if (slot.index != layer) {
										done = 0;
										e++;
										continue;
									}
								}
								slot.startFrame = clipId;
								slot.endFrame = tileX;
								slot.offsetX = tileY;
								slot.offsetY = w;
								slot.delay = h;
								done = 1;
							}
							e++;
						}
					}
					// The offsets are added only after recording, so pool entries stay relative to
					// the sprite origin.
					int drawX = tileX + offsetX;
					int drawY = tileY + offsetY;
						// With bit 16 set, Display2.dispatchCommand may take the tile; the
						// default handling runs only when it returns false.
						if ((renderFlags & 16) == 0 || !(Display2.dispatchCommand(mode, tileKey, drawX, drawY))) {
							if (mode != 0) {
								if (mode == 1) {
									int cx = clipRect[0];
									int cy = clipRect[1];
									int cw = clipRect[2];
									int ch = clipRect[3];
									if (cx + cw > drawX && cx < drawX + w
											&& cy + ch > drawY && cy < drawY + h
											&& (clipRect[4] == -1 || clipRect[4] == SpriteArchetypes
													.getTileLayer(tileKey))) {
										clipRect[5] = tileKey;
									}
								} else {
									// Mode 2 grows boundsBox by this tile's rectangle after
									// transforms and offsets.
									boundsBox[0] = drawX < boundsBox[0] ? drawX: boundsBox[0];
									boundsBox[2] = drawX + w < boundsBox[2] ? boundsBox[2]:(drawX + w);
									boundsBox[1] = drawY < boundsBox[1] ? drawY : boundsBox[1];
									boundsBox[3] = drawY + h < boundsBox[3] ? boundsBox[3] : (drawY + h);
								}
							} else {
								// Tiles naming an image region draw with their own flags combined
								// with transformFlags by Display2.rotateBits. Other keys fill a
								// solid rectangle when spriteOffsets holds a color, and -1 there
								// means nothing is drawn.
								if (SpriteArchetypes.isTileIndex(tileKey)) {
									int tileFlags = Display2.rotateBits(
											transformFlags, SpriteArchetypes
													.getTileFlags(tileKey));
									if (opacity != 100) {
										SpriteArchetypes.getRegion(tileKey, 0 != 0).drawScaledFrame(drawX,drawY,tileFlags,opacity);
									} else {
										SpriteArchetypes.getRegion(tileKey, 0 != 0).draw(drawX,drawY,tileFlags);
									}
								} else {
									int region;
									if ((region = SpriteArchetypes.spriteOffsets[tileKey - 3316]) != -1) {
										Display2.setColor(region);
										Display2.fillRect(drawX, drawY, w, h);
									}
								}
							}
						}
					t++;
				}
				j--;
			}
			i--;
		}
	}

	/**
	 * Puts position on the start edge of the first segment in newDirection.
	 */
	private void beginMove(int newDirection) {
		initBoundary(newDirection);
		position = previousBoundary;
		direction = newDirection;
	}

	/**
	 * Forward starts at segment 0, spanning 0 to frameTimes[0]. Backward starts at the last
	 * segment, spanning totalLength down to totalLength minus that segment's time, so {3,5,2}
	 * gives 10 down to 8.
	 */
	private void initBoundary(int dir) {
		if (dir == 1) {
			segmentIndex = 0;
			previousBoundary = 0;
			boundary = frameTimes[0];
		} else {
			segmentIndex = frameCount - 1;
			previousBoundary = totalLength;
			boundary = totalLength - (frameTimes[frameCount - 1]);
		}
	}

	private static void setTriplet(short[] triplet, short a, short b, short c) {
		triplet[0] = a;
		triplet[1] = b;
		triplet[2] = c;
	}
}
