/**
 * The actor / layer manager. Owns the live actor array, the visible list, the
 * per-layer sorted list used for rendering order, the deferred add/delete queue,
 * the one-shot timer table, the streaming window and the per-frame update sequence.
 */
public class ActorLayerManager {

	// Visibility and sorted-order lists
	public static int visible;
	public static short[] visSlot;
	public static short[] sortedSlot;
	public static int sortedCount;

	// Deferred add/delete queue (flushed at the end of update())
	public static short[] deferredQueue;
	public static int deferredQueueLength;

	public static short[] layerBase;
	public static int activePool;

	public static Sprite[] actors;

	public static int cameraTarget;
	public static boolean needsReorder;

	public static int stateCounter;

	// Counters
	public static int actorCapacity;
	public static int frameCount;
	public static int layerCount;
	public static int auxCounter;

	public static short[] layerBoundary;

	// Sprite attr index used as the sort key inside a layer
	public static int sortAttr;

	public static int defaultScale = 2;

	// Script line range currently being dispatched
	public static int loopStart;
	public static int loopEnd;

	// Streaming window
	public static int cellWidth;
	public static int cellHeight;
	public static int windowWidth;
	public static int windowHeight;
	public static int currentCellX;
	public static int currentCellY;
	public static int lastCellX;
	public static int lastCellY;

	// One-shot timers
	public static int timerCount;
	public static int[] timerTime;
	public static int[] timerData;

	// Camera rotation following the selected actor's facing
	public static boolean isLeaderFollowerMode;
	public static int leaderFollowerSpeed;


	public static void setup(int capacity, int layers) {
		actorCapacity = capacity;
		activePool = 0;
		visible = 0;
		sortedCount = 0;
		auxCounter = 0;
		deferredQueueLength = 0;
		sortAttr = -1;
		actors = new Sprite[actorCapacity];
		visSlot = new short[actorCapacity];
		sortedSlot = new short[actorCapacity];
		// Queue stride is 8 short slots per op
		deferredQueue = new short[800];
		layerCount = layers;
		// Layer L occupies sortedSlot[layerBase[L] .. layerBase[L+1]), so the last entry always
		// equals sortedCount.
		layerBase = new short[layerCount + 1];
		for (int pass = 0; pass <= layerCount; pass++) {
			layerBase[pass] = 0;
		}
		layerBoundary = new short[65];
		cameraTarget = -1;
		stateCounter = 22;
		stateCounter++;
		// Cells are one eighth of the screen and the window is twice its size. A 240x320 screen
		// gives 30x40 cells and a 480x640 window.
		cellWidth = (Screen.width >> 3);
		cellHeight = (Screen.height >> 3);
		windowWidth = Screen.width << 1;
		windowHeight = Screen.height << 1;
		timerCount = 0;
		timerTime = new int[actorCapacity];
		timerData = new int[actorCapacity];
		needsReorder = false;
		TargetTracker.init();
		CollisionSystem.init(0);
	}


	public static void dispose() {
		removeAll();
		actors = null;
		visSlot = null;
		sortedSlot = null;
		deferredQueue = null;
		layerBase = null;
		layerBoundary = null;
		timerTime = null;
		timerData = null;
		actorCapacity = 0;
		timerCount = 0;
		CollisionSystem.releasePending();
		System.gc();
	}

	public static void removeAll() {
		for (int i = 0; i < actorCapacity; i++) {
			removeActor(i);
		}
	}

	// Allocate a fresh Sprite in the first free slot, initialise it and put it
	// into the visible and sorted lists. Returns the slot, or -1 when full.
	public static int addActor(int layer, int kind, int posX, int posY, int facing, int optFlags, int spawnFlags, int spawnParam) {
		// Checking the count first means the scan below finds a free slot, as long as activePool
		// equals the number of non-null slots.
		if (activePool >= actorCapacity) return -1;
		int fromStart = 0;
		Sprite sprite = null;
		for (fromStart = 0; fromStart < actors.length; fromStart++) {
			if (actors[fromStart] == null) {
				sprite = new Sprite(kind);
				actors[fromStart] = sprite;
				activePool++;
				break;
			}
		}
		// attrs[0] gates spatial data. At 1 or more the position is stored in 8.8 fixed point (10
		// becomes 2560); at 2 or more the facing is stored too.
		int isMoving = sprite.attrs[0];
		if (isMoving >= 1) {
			sprite.setPosX(posX << 8);
			sprite.setPosY(posY << 8);
		}
		if (isMoving >= 2) {
			sprite.attrs[21] = (short) facing;
		}
		sprite.attrs[3] = (short) optFlags;
		sprite.attrs[4] = (short) spawnFlags;
		sprite.attrs[5] = (short) spawnParam;
		// The layer must be stored before addToSorted, which reads attrs[2] to pick the slice.
		sprite.attrs[2] = (short) layer;
		sprite.clearEventBits();
		sprite.setEvent(0);
		addToVisible(fromStart);
		addToSorted(fromStart);
		return fromStart;
	}

	// Free the actor slot and clear every reference to it: collision state,
	// links, the visible and sorted lists, pending timers and the slot
	// references held by other systems.
	public static void removeActor(int index) {
		Sprite sprite = actors[index];
		if (sprite == null) return;
		// Each unlink step below reads the sprite, so actors[index] is nulled only at the very
		// end.
		CollisionSystem.dequeue(index);
		if ((sprite.stateFlags & 67108864) != 0) {
			CollisionSystem.unlinkChild(index);
		}
		if ((sprite.stateFlags & 134217728) != 0) {
			CollisionSystem.unlinkFromLeader(index);
		}
		if ((sprite.optionFlags & 64) != 0) {
			CollisionSystem.stopHomingLegacy(index, sprite, false);
		}
		if ((sprite.optionFlags & 1024) != 0) {
			CollisionSystem.stopHoming(index);
		}
		if ((sprite.optionFlags & 196608) != 0) {
			refreshLinks(index);
		}
		removeFromVisible(index);
		removeFromSorted(index);
		activePool--;
		// Timer entries hold the slot in the low 12 bits. Matching entries are shifted out, and i
		// steps back to recheck the entry that moved in.
		for (int i = 0; i < timerCount; i++) {
			if (index == (timerData[i] & 4095)) {
				for (int j = i + 1, k = i; j < timerCount; j++, k++) {
					timerTime[k] = timerTime[j];
					timerData[k] = timerData[j];
				}
				i--;
				timerCount--;
			}
		}
		if (cameraTarget == index) {
			cameraTarget = -1;
		}
		if (TargetTracker.trackedSlot == index) {
			TargetTracker.trackedSlot = -1;
		}
		if (ActorLinks.primarySlot == index) {
			ActorLinks.primarySlot = -1;
		}
		if (ActorLinks.secondarySlot == index) {
			ActorLinks.secondarySlot = -1;
		}
		actors[index] = null;
	}


	// Queue an "add" operation. The arguments are pushed as 8 shorts in the
	// same order as addActor takes them.
	public static void queueAdd(int layer, int kind, int posX, int posY, int facing, int optFlags, int spawnFlags, int spawnParam) {
		deferredQueue[deferredQueueLength + 0] = (short) layer;
		deferredQueue[deferredQueueLength + 1] = (short) kind;
		deferredQueue[deferredQueueLength + 2] = (short) posX;
		deferredQueue[deferredQueueLength + 3] = (short) posY;
		deferredQueue[deferredQueueLength + 4] = (short) facing;
		deferredQueue[deferredQueueLength + 5] = (short) optFlags;
		deferredQueue[deferredQueueLength + 6] = (short) spawnFlags;
		deferredQueue[deferredQueueLength + 7] = (short) spawnParam;
		deferredQueueLength += 8;
	}


	// Queue a "delete" op for slot index. Same 8-short record shape, tagged
	// with kind slot = -1 and the slot index at position 4.
	public static void queueRemove(int index) {
		Sprite sprite = actors[index];
		// Dependants are relinked now, at queue time. refreshLinks clears these bits, so the later
		// removeActor does not relink again.
		if (sprite != null && (sprite.optionFlags & 196608) != 0) {
			refreshLinks(index);
		}
		// Only positions 1 and 4 are written. The rest keep old data, which flushPending never
		// reads for a removal.
		deferredQueue[deferredQueueLength + 1] = -1;
		deferredQueue[deferredQueueLength + 4] = (short) index;
		deferredQueueLength += 8;
	}


	// Process every queued op in LIFO order. Negative kind = remove. Called at
	// the end of update().
	public static void flushPending() {
		// Records run last-queued first, so ops queued in one frame apply in reverse order.
		while (deferredQueueLength > 0) {
			deferredQueueLength -= 8;
			// Any negative kind counts as a removal, so add kinds must lie in 0..32767.
			int kindByte = deferredQueue[deferredQueueLength + 1];
			if (kindByte >= 0) {
				// Every field was cut to a short when queued. Positions are whole pixels here, and
				// addActor shifts them to 8.8.
				addActor(deferredQueue[deferredQueueLength + 0],
					kindByte,
					deferredQueue[deferredQueueLength + 2],
					deferredQueue[deferredQueueLength + 3],
					deferredQueue[deferredQueueLength + 4],
					deferredQueue[deferredQueueLength + 5],
					deferredQueue[deferredQueueLength + 6],
					deferredQueue[deferredQueueLength + 7]);
			} else {
				removeActor(deferredQueue[deferredQueueLength + 4]);
			}
		}
	}


	/**
	 * Bit 128 marks membership and attrs[1] keeps the index in visSlot, so a second call does not
	 * add the actor again.
	 */
	public static void addToVisible(int index) {
		Sprite sprite = actors[index];
		if ((sprite.stateFlags & 128) == 0) {
			visSlot[visible] = (short) index;
			sprite.attrs[1] = (short) visible;
			visible++;
			sprite.stateFlags |= 128;
		}
		if ((sprite.optionFlags & 196608) != 0) {
			needsReorder = true;
		}
	}


	// Visible-list compaction: read the sprite's slot in visSlot, clear the bit,
	// then shift every entry above it down by one and rewrite the back-pointers.
	public static void removeFromVisible(int index) {
		Sprite sprite = actors[index];
		if ((sprite.stateFlags & 128) != 0) {
			short visibleIndex = sprite.attrs[1];
			sprite.attrs[1] = -1;
			sprite.stateFlags &= -129;
			for (int i = visibleIndex + 1; i < visible; i++) {
				int id = visSlot[i];
				actors[id].attrs[1] = (short) (i - 1);
				visSlot[i - 1] = (short) id;
			}
			visible--;
		}
	}


	// Move the actor to the head of the visible (update) list, shifting the
	// entries before it back by one.
	public static void moveToFront(int index) {
		Sprite sprite = actors[index];
		short visibleIndex = sprite.attrs[1];
		if (visibleIndex < 0) {
			return;  // not in visible list
		}
		sprite.attrs[1] = 0;
		for (int i = visibleIndex; i > 0; i--) {
			actors[visSlot[i - 1]].attrs[1]++;
			visSlot[i] = visSlot[i - 1];
		}
		visSlot[0] = (short) index;
	}


	// Move every visible actor with optionFlags 196608 to the front of the
	// visible list.
	public static void reorderFront() {
		// moveToFront only shifts entries already visited, so each entry is seen once. Flagged
		// actors end up in reverse scan order: [a,B,c,D] with B and D flagged becomes [D,B,a,c].
		for (int pass = 0; pass < visible; pass++) {
			Sprite sprite = actors[visSlot[pass]];
			if (sprite != null && (sprite.optionFlags & 196608) != 0) {
				moveToFront(visSlot[pass]);
			}
		}
	}


	// Insert sprite index into sortedSlot at its sorted position. No-ops while
	// no sort attr is set, on non-spatial actors (attrs[0] < 1), or when the
	// actor is already in the sorted list. Bumps layerBase[layer+1..layerCount]
	// so the per-layer slice starts stay correct.
	public static void addToSorted(int index) {
		Sprite sprite = actors[index];
		if (sortAttr < 0 || sprite.attrs[0] < 1) {
			return;
		}
		if ((sprite.stateFlags & 256) == 0) {
			// Every later layer slice starts one place further on. With bases [0,2,5,7], adding to
			// layer 0 gives [0,3,6,8].
			for (int i = sprite.attrs[2] + 1; i <= layerCount; i++) {
				layerBase[i]++;
			}
			// The actor is appended after every layer and then walked backward into its slice.
			sortedSlot[sortedCount] = (short) index;
			sprite.attrs[10] = (short) sortedCount;
			sortedCount++;
			insertSorted(index, false);
			sprite.stateFlags |= 256;
		}
	}

	public static void removeFromSorted(int index) {
		Sprite sprite = actors[index];
		if ((sprite.stateFlags & 256) != 0) {
			for (int i = sprite.attrs[2] + 1; i <= layerCount; i++) {
				layerBase[i]--;
			}
			short queueIndex = sprite.attrs[10];
			sprite.attrs[10] = -1;
			sprite.stateFlags &= -257;
			for (int i = queueIndex + 1; i < sortedCount; i++) {
				int id = sortedSlot[i];
				actors[id].attrs[10] = (short) (i - 1);
				sortedSlot[i - 1] = (short) id;
			}
			sortedCount--;
		}
	}


	// Move one actor within the sorted list so it stays ordered by layer and,
	// inside a layer, by the sort attr. Forward walks toward the end of the
	// list, backward toward the front.
	public static void insertSorted(int index, boolean forward) {
		Sprite sprite = actors[index];
		int qHead = sprite.attrs[10];
		int layer = sprite.attrs[2];
		int value = sprite.attrs[sortAttr];
		if (forward) {  // finding new forward location, need to check further forward
			while (qHead < sortedCount-1) {
				int nextIndex = sortedSlot[qHead + 1];
				Sprite nextSprite = actors[nextIndex];
				int nextLayer = nextSprite.attrs[2];
				// The walk stops before a higher layer or an equal-or-larger key. Equal keys are
				// never passed, so ties keep their order.
				if (layer == nextLayer ? value <= nextSprite.attrs[sortAttr] : layer < nextLayer) break;
				sortedSlot[qHead] = (short) nextIndex;
				nextSprite.attrs[10] = (short) qHead;
				qHead++;
			}
		} else { // finding new backward location, need to check further backward
			while (qHead > 0) {
				int nextIndex = sortedSlot[qHead - 1];
				Sprite nextSprite = actors[nextIndex];
				int nextLayer = nextSprite.attrs[2];
				// This is the mirror case: the walk stops at a lower layer or an equal-or-smaller
				// key.
				if (layer == nextLayer ? value >= nextSprite.attrs[sortAttr] : layer > nextLayer) break;
				sortedSlot[qHead] = (short) nextIndex;
				nextSprite.attrs[10] = (short) qHead;
				qHead--;
			}
		}
		sortedSlot[qHead] = (short) index;
		sprite.attrs[10] = (short) qHead;
	}

	// Fire event idx on actors whose stateFlags bit 1 is set. kind selects the targets:
	//   0 — the actor in slot val
	//   1 — visible actors with typeId == val
	//   2 — visible actors with attrs[0] == val
	//   3 — all visible actors
	//   4 — visible actors with flag 134217728 linked (attrs[70]) to slot val,
	//       if that actor has flag 67108864
	public static void dispatchEvent(int idx, int kind, int val) {
		switch (kind) {
		case 0:
			if (val < actorCapacity) {
				Sprite sprite = actors[val];
				if(sprite != null) {
					if((sprite.stateFlags & 0x00000001) != 0) {
						sprite.setEvent(idx);
					}
				}
			}
			break;
		case 1:
			for (int pass = 0; pass < visible; pass++) {
				Sprite s = actors[visSlot[pass]];
				if ((s.stateFlags & 1) != 0 && s.typeId == val) {
					s.setEvent(idx);
				}
			}
			break;
		case 2:
			for (int pass = 0; pass < visible; pass++) {
				Sprite s = actors[visSlot[pass]];
				if ((s.stateFlags & 1) != 0) {
					if (s.attrs != null && s.attrs[0] == val) {
						s.setEvent(idx);
					}
				}
			}
			break;
		case 3:
			for (int pass = 0; pass < visible; pass++) {
				Sprite s = actors[visSlot[pass]];
				if ((s.stateFlags & 1) != 0) {
					s.setEvent(idx);
				}
			}
			break;
		case 4:
			if ((actors[val].stateFlags & 67108864) != 0) {
				for (int pass = 0; pass < visible; pass++) {
					Sprite actor = actors[visSlot[pass]];
					// 134217729 is 134217728 plus bit 1, so both bits must be set.
					if ((actor.stateFlags & 134217729) == 134217729 && actor.attrs[70] == val) {
						actor.setEvent(idx);
					}
				}
			}
			break;
		}
	}

	// Recompute which actors lie inside the streaming window around the camera
	// (twice the screen size, snapped to cells of 1/8 screen) and move them into
	// or out of the visible and sorted lists. Does nothing unless the window's
	// cells changed or force is set.
	public static void updateVisibility(boolean force) {
		// The window is centred on the camera. With a 240-wide screen, 480 window and 30 cells,
		// scrollX 300 gives windowX 180, cells 6 to 22 and the range 180..690.
		int windowX = Camera.scrollX - ((windowWidth - Screen.width) >> 1);
		int windowY = Camera.scrollY - ((windowHeight - Screen.height) >> 1);
		int newCellX = windowX / cellWidth;
		int newCellY = windowY / cellHeight;
		int offCellX = (windowX + windowWidth) / cellWidth;
		int offCellY = (windowY + windowHeight) / cellHeight;
		// Membership is rescanned only when a window edge crosses a cell, not on every scroll
		// step.
		if (force || newCellX != currentCellX || newCellY != currentCellY || offCellX != lastCellX || offCellY != lastCellY) {
			currentCellX = newCellX;
			currentCellY = newCellY;
			lastCellX = offCellX;
			lastCellY = offCellY;
			
			int fromX = currentCellX * cellWidth;
			int fromY = currentCellY * cellHeight;
			// The far edge is pushed one cell further, so the range overhangs the window by up to
			// a cell.
			int toX = (offCellX * cellWidth) + cellWidth;
			int toY = (offCellY * cellHeight) + cellHeight;
			
			for (int idx = 0; idx < actorCapacity; idx++) {
				Sprite sprite = actors[idx];
				if (sprite != null && sprite.attrs[0] != 0) {
					int left = (sprite.getPosX() >> 8) + sprite.attrs[6];
					int top = (sprite.getPosY() >> 8) + sprite.attrs[7];
					int right = left + sprite.attrs[8];
					int bot = top + sprite.attrs[9];
					boolean outside = !(left < toX && right >= fromX && top < toY && bot >= fromY);
					// A linked child stays in while its parent (attrs[70]) is visible. The
					// parent's bit is read as it stands now, so a parent in a later slot counts
					// with its state from before this scan.
					if ((sprite.stateFlags & 134217728) != 0) {
						int parentIdx = sprite.attrs[70];
						if (parentIdx >= 0) {
							if ((actors[parentIdx].stateFlags & 128) != 0) {
								outside = false;
							}
						}
					}
					if ((sprite.stateFlags & 128) != 0) {
						if (outside) {
							// optionFlags 4096 keeps an actor in the visible list wherever it is,
							// but not in the sorted list.
							if ((sprite.optionFlags & 4096) == 0) {
								removeFromVisible(idx);
							}
						}
					} else if (!outside || (sprite.optionFlags & 4096) != 0) {
						addToVisible(idx);
					}
					if ((sprite.stateFlags & 256) != 0) {
						if (outside) {
							removeFromSorted(idx);
						}
					} else if (!outside) {
						addToSorted(idx);
					}
				}
			}
		}
	}

	/**
	 * Timers are keyed by slot and function. Rescheduling restarts the countdown, and frames of 0
	 * or less cancel it; a new key with frames <= 0 is ignored.
	 */
	public static void scheduleTimer(int slotIdx, int fnIdx, int frames) {
		for (int timerIdx = 0; timerIdx < timerCount; timerIdx++) {
			if (slotIdx == (timerData[timerIdx] & 4095) && fnIdx == timerData[timerIdx] >> 12) {
				if (frames > 0) {
					timerTime[timerIdx] = frames;
				} else {
					removeTimer(timerIdx);
				}
				return;
			}
		}
		if (frames > 0) {
			timerTime[timerCount] = frames;
			// slot 7 with function 3 packs to (3 << 12) | 7 = 12295.
			timerData[timerCount] = (fnIdx << 12) | (slotIdx & 4095);
			timerCount++;
		}
	}

	public static void removeTimer(int timer) {
		for (int i = timer + 1, j = timer; i < timerCount; i++, j++) {
			timerTime[j] = timerTime[i];
			timerData[j] = timerData[i];
		}
		timerCount--;
	}

	/**
	 * Every timer loses dt. Expired timers fire event 2 plus their function index and are dropped,
	 * with i stepping back over the shift.
	 */
	public static void tickTimers(int dt) {
		for (int i = 0; i < timerCount; i++) {
			timerTime[i] -= dt;
			if (timerTime[i] <= 0) {
				Sprite actor = actors[timerData[i] & 4095];
				actor.setEvent(2 + (timerData[i] >> 12));
				removeTimer(i--);
			}
		}
	}

	private static void updateActor(int frametime, int currentSlot, Sprite currentActor) {
		int previousTaileryPos = 0;
		int segementIdx = 0;
		if ((currentActor.stateFlags & 1) != 0) {
			// Save previous sort value
			if ((currentActor.stateFlags & 256) != 0) {
				// The key is captured before events and movement so a change can be spotted; a
				// rise sorts forward and a fall backward.
				previousTaileryPos = currentActor.attrs[sortAttr];
			}
			if ((currentActor.stateFlags & 16) != 0 && (currentActor.stateFlags & 64) != 0) {
				fireActorEvents(currentSlot, currentActor);
			}
			if (frametime > 0) {
				currentActor.moveStep(currentSlot, frametime);
			}

			// SORT moved actors
			if ((currentActor.stateFlags & 256) != 0) {
				segementIdx = currentActor.attrs[sortAttr];
				if (previousTaileryPos != segementIdx) {
					insertSorted(currentSlot, segementIdx > previousTaileryPos);
				}
			}
		}
		if (frametime > 0 && (currentActor.stateFlags & 4) != 0 && (currentActor.stateFlags & 8) == 0) {
			if ((currentActor.stateFlags & 2) != 0 || (currentActor.optionFlags & 4096) != 0) {
				currentActor.scene.advance(frametime);
				if ((currentActor.optionFlags & 1) != 0 && currentActor.scene.isFinished()) {
					// optionFlags bit 1 is one-shot: event 54 fires once when the scene ends, then
					// the bit is cleared.
					currentActor.setEvent(54);
					currentActor.optionFlags &= -2;
				}
			}
		}
	}


	// One update tick. Advances the tracker and the timers, then runs three
	// passes over the visible list: each pass first promotes actors with flag 32
	// to flag 64, then updates every actor. Only the first pass gets the frame
	// time. Afterwards the collision system and the streaming window are
	// updated, the deferred queue is flushed and flagged actors are re-fronted.
	public static void update(int p_dt) {
		int dt = p_dt;
		TargetTracker.update(dt);
		tickTimers(dt);
		// Passes 2 and 3 run with dt 0 and only handle events. An actor flagged 32 during one pass
		// is promoted at the start of the next, so event handling can chain up to three rounds a
		// frame.
		for (int pass = 0; pass < 3; pass++) {
			for (int vlist = 0; vlist < visible; vlist++) {
				int currentSlot = visSlot[vlist];
				Sprite currentActor = actors[currentSlot];
				if ((currentActor.stateFlags & 17) == 17 && (currentActor.stateFlags & 32) != 0) {
					currentActor.stateFlags &= -33;
					currentActor.stateFlags |= 64;
					currentActor.swapEventBits();
					currentActor.clearEventBits();
				}
			}
			for (int fromStart = 0; fromStart < visible; fromStart++) {
				int currentSlot = visSlot[fromStart];
				updateActor(dt, currentSlot, actors[currentSlot]);
			}
			// With dt zeroed, movement and scene advance happen once per frame.
			dt = 0;
		}

		CollisionSystem.processPending(p_dt);
		updateVisibility(false);
		frameCount++;
		if (deferredQueueLength > 0) {
			flushPending();
		}
		// This runs after the flush so actors added this frame are moved too.
		if (needsReorder) {
			needsReorder = false;
			reorderFront();
		}
	}

	// Run the script lines of every state on the actor's state stack whose
	// event bit is set, then apply a pending state change
	// (2 = replace top, 3 = push, 4 = pop and replace).
	public static void fireActorEvents(int p_slotIdx, Sprite actor) {
		// Clear the pending-events flag
		actor.stateFlags &= -65;
		// The top state is handled first. Each event bit is consumed when its line runs, so lower
		// states do not see that event unless it is raised again.
		for (int eventPos = actor.scratchIndex; eventPos >= 0; --eventPos) {
			// State id on the stack
			byte pByte = actor.scratch[eventPos];
			// A state id indexes two neighbouring entries that bound its line range.
			int lineStart = actor.frameTable[pByte + 0];
			int lineEnd = actor.frameTable[pByte + 1];
			for (int cLine = lineStart; cLine < lineEnd; ++cLine) {
				// The event number picks a byte and a bit: event 13 is byte 1, mask 0x20.
				int eb = actor.sequenceTable[cLine] & 0xFF;
				int wIdx = eb >> 3;
				int mask = 1 << (eb & 7);
				// If the line's event bit is set, consume it and run the line
				if ((actor.eventBits[wIdx] & mask) != 0) {
					// The bit is cleared before the commands run, so a command that raises the
					// same event leaves it set.
					actor.eventBits[wIdx] = (byte) (actor.eventBits[wIdx] & ~mask);
					// The loop below re-reads the static loopStart each step, so moving it changes
					// which command runs next.
					loopStart = actor.rateTable[cLine];
					loopEnd = actor.rateTable[cLine + 1];
					// Lines with a type mask only run for a matching typeId
					int cDir = actor.stepTable[cLine];
					if (cDir >= 0) {
						// The low 5 bits of typeId select one bit in a 4-byte mask at
						// directionTable[cDir]; typeId 10 tests bit 2 of byte cDir + 1.
						int clientBit = (actor.typeId & 31);
						boolean isMatch = (actor.directionTable[cDir + (clientBit >> 3)] & (1 << (clientBit & 7))) != 0;
						if (isMatch) {
							// Skip forward to the last line with the same event bit
							while (cLine + 1 < lineEnd && (actor.sequenceTable[cLine + 1] & 0xFF) == eb) {
								++cLine;
							}
						} else {
							// With no match the range becomes empty and nothing runs for this
							// line. A following line for the same event keeps the bit.
							loopStart = loopEnd;
							if (cLine + 1 < lineEnd && (actor.sequenceTable[cLine + 1] & 0xFF) == eb) {
								actor.eventBits[wIdx] |= mask;
							}
						}
					}
					// Iterate the [start,end) command range for this line and
					// dispatch each one through CommandDispatcher
					for (int ii = 0; loopStart < loopEnd; ++loopStart) {
						CommandDispatcher.dispatch(actor.sizeTable[loopStart], p_slotIdx, actor, actor.lookupTable, actor.offsetTable[loopStart]);
					}
				}
			}
		}
		// The high 16 bits hold the operation and the low byte the state id: (3 << 16) | 5 pushes
		// state 5.
		int dir = actor.pendingState >> 16;
		if (actor.pendingState != 0) {
			switch (dir) {
			case 3:
				actor.scratchIndex++;
				actor.scratch[actor.scratchIndex] = (byte) (actor.pendingState & 0xFF);
				actor.setEvent(0);
				break;
			case 4:
				int oldV = actor.scratch[actor.scratchIndex];
				actor.scratchIndex--;
				actor.scratch[actor.scratchIndex] = (byte) (actor.pendingState & 0xFF);
				// Event 0 is raised only when the new top differs from the popped state.
				if (actor.scratch[actor.scratchIndex] != oldV) {
					actor.setEvent(0);
				}
				break;
			case 2:
				actor.scratch[actor.scratchIndex] = (byte) (actor.pendingState & 0xFF);
				actor.setEvent(0);
				break;
			}
			actor.pendingState = 0;
		}
	}

	// Draw the actors of one layer; flags 8192/16384 tile the actor across the
	// screen horizontally/vertically.
	public static void renderLayer(int layer) {
		if (layer >= layerCount) {
			return;
		}
		int qBegin = layerBase[layer];
		int qEnd = layerBase[layer + 1];
		for (int positionInLayer = qBegin; positionInLayer < qEnd; positionInLayer++) {
			int slot = sortedSlot[positionInLayer];
			Sprite actor = actors[slot];
			if ((actor.stateFlags & 2) != 0) {
				if ((actor.stateFlags & 4) != 0) {
					int x = actor.getPosX() >> 8;
					int y = actor.getPosY() >> 8;
					int gw = 0;
					int xFuckLoop1 = 0;
					int gh = 0;
					int yFuckLoop1 = 0;
					int xFuckLoop = 1;
					int yFuckLoop = 1;
					if ((actor.optionFlags & 24576) != 0) {
						actor.scene.computeBounds();
						int[] bounds = Scene.bounds;
						if ((actor.optionFlags & 8192) != 0) {
							// number of iterations in x is dependent on width across visible area
							int gridWidth = bounds[4];
							// Copies run 2k + 1 across, centred on the actor. With screen 240 and
							// tile 64, 240 / 64 = 3 shifts to 1, so k = 2 gives five copies from x
							// - 128 to x + 128.
							xFuckLoop1 = (1 + (Screen.width / gridWidth >> 1));
							xFuckLoop = xFuckLoop1 << 1 | 1;
							gw = gridWidth;
						}
						// Same for y
						if ((actor.optionFlags & 16384) != 0) {
							int gridHeight = bounds[5];
							yFuckLoop1 = (1 + (Screen.height / gridHeight >> 1));
							yFuckLoop = yFuckLoop1 << 1 | 1;
							gh = gridHeight;
						}
					}
					x -= (xFuckLoop1 * gw);
					for (int i = 0; i < xFuckLoop; i++) {
						int y2 = y - (yFuckLoop1 * gh);
						for (int j = 0; j < yFuckLoop; j++) {
							actor.scene.renderAt(x - Camera.scrollX, y2 - Camera.scrollY);
							y2 += gh;
						}
						x += gw;
					}
				}
				actor.onUpdate(slot);
			} else if ((actor.stateFlags & 131072) != 0 && (actor.stateFlags & 4) != 0) {
				actor.scene.computeBounds();
			}
		}
		if (layer == layerCount - 1) {
			CollisionSystem.renderOverlay();
		}
	}

	/**
	 * Camera mode 1 is used only for the jump to the actor, and then p_oldCoordMode is restored.
	 * p_resetAngle turns facing-based rotation on or off.
	 */
	public static void selectActor(int p_slot, int p_oldCoordMode, boolean p_resetCoord, boolean p_resetAngle) {
		cameraTarget = p_slot;
		Sprite actor = actors[cameraTarget];
		if (p_resetCoord) {
			Camera.setMode(1);
		}
		Camera.moveBy(actor.getPosX() >> 8, actor.getPosY() >> 8, 0);
		Camera.setMode(p_oldCoordMode);
		isLeaderFollowerMode = p_resetAngle;
		applyRotation(cameraTarget);
	}


	public static void setRotateSpeed(int p_speed) {
		leaderFollowerSpeed = p_speed;
	}


	// When enabled, tilt the camera by leaderFollowerSpeed according to the
	// actor's facing bits (attrs[21]); otherwise reset it to zero.
	public static void applyRotation(int p_target) {
		Sprite actor = actors[p_target];
		int angle = 0;
		if (isLeaderFollowerMode && actor.attrs[0] >= 2) {
			int ma = actor.attrs[21];
			// Bit 2 wins over bit 1; with neither set the angle stays 0.
			if ((ma & 2) != 0) {
				angle = leaderFollowerSpeed;
			} else if ((ma & 1) != 0) {
				angle = -leaderFollowerSpeed;
			}
		}
		Camera.setOffsetZ(angle);
	}

	
	public static void onTick() {
	
	}
	
	
	/**
	 * Counts actors with optionFlags 32768 in slots below argId. The scan stops after activePool
	 * occupied slots, which relies on that count matching the array.
	 */
	public static int countFlagged(int argId) {
		int n = 0;
		for (int checked = 0, slot = 0; checked < activePool && slot < argId; slot++) {
			Sprite s = actors[slot];
			if (s != null) {
				if ((s.optionFlags & 32768) != 0) {
					n++;
				}
				checked++;
			}
		}
		return n;
	}

	/**
	 * Returns the i-th (zero-based) actor with optionFlags 32768 in slot order, or null.
	 */
	public static Sprite findFlagged(int i) {
		for (int swapCount = 0, pos = 0; swapCount < activePool; pos++) {
			Sprite s = actors[pos];
			if (s != null) {
				if ((s.optionFlags & 32768) != 0) {
					if (i-- <= 0) {
						return s;
					}
				}
				swapCount++;
			}
		}
		return null;
	}

	public static void notifyFlagged(int skipSlot) {
		for (int swapCount = 0, slot = 0; swapCount < activePool; slot++) {
			Sprite s = actors[slot];
			if (s != null) {
				if (slot != skipSlot) {
					if ((s.optionFlags & 32768) != 0) {
						s.setEvent(154);
					}
				}
				swapCount++;
			}
		}
	}

	/**
	 * Only actors with attrs[0] == 5 are matched, on the pair attrs[66], attrs[67].
	 */
	public static Sprite findActorByKey(short value0, short value1) {
		for (int swapCount = 0, slot = 0; swapCount < activePool; slot++) {
			Sprite s = actors[slot];
			if (s != null) {
				if (s.attrs != null && s.attrs[0] == 5) {
					if (s.attrs[66] == value0 && s.attrs[67] == value1) {
						return s;
					}
				}
				swapCount++;
			}
		}
		return null;
	}

	/**
	 * Actors whose attrs[48] names the removed slot look for another solid under their box. If
	 * none is found they lose bit 31 and get event 124.
	 */
	public static void refreshLinks(int removedActor) {
		Sprite srcSprite = actors[removedActor];
		srcSprite.optionFlags &= -196609;
		for (int swapCount = 0, slot = 0; swapCount < activePool; slot++) {
			Sprite s = actors[slot];
			if (s != null) {
				if (s.attrs != null) {
					if (s.attrs[0] >= 2) {
						if (s.attrs[48] == removedActor) {
							int virtX = (s.getPosX() >> 8) + s.attrs[6];
							int virtY = (s.getPosY() >> 8) + s.attrs[7];
							short newLink = CollisionSystem.findSolidAt(s, virtX, virtY, s.attrs[8], s.attrs[9]);
							if (newLink < 0) {
								s.stateFlags &= Integer.MAX_VALUE;
								s.setEvent(124);
							}
							s.attrs[48] = newLink;
						}
					}
				}
				swapCount++;
			}
		}
	}

}
