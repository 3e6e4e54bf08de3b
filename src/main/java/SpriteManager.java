/**
 * Keeps a fixed pool of SpriteObject slots and builds three structures over it: an active list of
 * sprites that get updated, a sorted list ordered by layer and then by the data field chosen by
 * sortIndex, and a packed table of per-sprite countdown timers. Each frame, advanceTime fires
 * expired timers as flags and runs the state passes over the active list. It then refreshes list
 * membership from the camera area in updateVisibility, and only after that applies queued
 * creations and removals. renderCell draws one layer's slice of the sorted list, using the prefix
 * offsets in gridCounts. init must run before any other call, and release empties every slot and
 * drops the arrays.
 */
public final class SpriteManager {
    /**
     * Number of entries in activeList; each listed sprite stores its position in data[1].
     */
    public static int activeSize;
    /**
     * Number of occupied slots in sprites. The slot scans below stop once they have seen this many
     * non-null slots.
     */
    public static int activeCount;
    /**
     * Number of shorts used in commandQueue, always a multiple of 8 because each entry takes eight
     * shorts.
     */
    private static int queueLength;
    private static int sortedSize;
    private static int updateCount;
    public static int capacity;
    public static int focusIndex;
    /**
     * Index into each sprite's data array used as the sort key; while it is negative, addToSorted
     * adds nothing.
     */
    public static int sortIndex;
    public static int spriteKind;
    private static int gridCount;
    private static int focusRange;
    private static int cellWidth;
    private static int cellHeight;
    private static int viewWidth2;
    private static int viewHeight2;
    private static int timerCount;
    public static int rangeStart;
    private static int rangeEnd;
    private static boolean followFocus;
    public static boolean pendingAnimation;
    public static SpriteObject[] sprites;
    public static short[] flags;
    /**
     * Prefix counts by layer: entry j holds the number of sorted sprites whose layer is below j.
     * With two sprites on layer 0, one on layer 1 and gridCount 3, it holds [0, 2, 3, 3], so layer
     * 1 occupies sortedList positions 2 to 2.
     */
    private static short[] gridCounts;
    public static short[] activeList;
    private static short[] sortedList;
    private static short[] commandQueue;
    /**
     * Remaining time for each timer, parallel to timerKeys; only the first timerCount entries are
     * live.
     */
    private static int[] timers;
    private static int[] timerKeys;
    /**
     * Cell bounds from the last refresh, used so updateVisibility only rescans when the camera
     * crosses a cell edge.
     */
    private static int lastMinX;
    private static int lastMinY;
    private static int lastMaxX;
    private static int lastMaxY;

    public static void init(int size, int layers) {
        capacity = size;
        activeCount = 0;
        activeSize = 0;
        sortedSize = 0;
        queueLength = 0;
        sortIndex = -1;
        // Every per-slot array is sized by capacity, so slot numbers range from 0 to size - 1.
        sprites = new SpriteObject[capacity];
        activeList = new short[capacity];
        sortedList = new short[capacity];
        // Holds 100 queued commands of eight shorts each; queueCommand and queueRemoval do not
        // check this bound.
        commandQueue = new short[800];
        gridCount = layers;
        gridCounts = new short[gridCount + 1];
        for (int k = 0; k <= gridCount; k++)
            gridCounts[k] = 0;

        flags = new short[65];
        focusIndex = -1;
        spriteKind = 22;
        spriteKind = 23;
        // Visibility cells are an eighth of the screen in each direction, and the tested area is
        // twice the screen size.
        cellWidth = Display2.screenWidth >> 3;
        cellHeight = Display2.screenHeight >> 3;
        viewWidth2 = Display2.screenWidth << 1;
        viewHeight2 = Display2.screenHeight << 1;
        timerCount = 0;
        timers = new int[capacity];
        timerKeys = new int[capacity];
        pendingAnimation = false;
        Display2.initialize();
        Display2.resumeKeys();
    }

    public static void release() {
        // removeSprite returns at once for empty slots, so this unlinks and clears only the
        // occupied ones.
        for (int i = 0; i < capacity; i++)
            removeSprite(i);

        sprites = null;
        activeList = null;
        sortedList = null;
        commandQueue = null;
        gridCounts = null;
        flags = null;
        timers = null;
        timerKeys = null;
        capacity = 0;
        timerCount = 0;
        Display2.release();
        // Only asks the JVM to collect the arrays dropped above; it does not force collection.
        System.gc();
    }

    public static int createSprite(int layer, int type, int x, int y, int facing, int data3, int data4, int data5) {
        // Because activeCount counts occupied slots, passing this check means the scan below finds
        // a free slot.
        if (activeCount >= capacity)
            return -1;
        int slot = 0;
        SpriteObject obj = null;
        for (; slot < sprites.length; slot++) {
            if (sprites[slot] != null)
                continue;
            obj = new SpriteObject(type);
            sprites[slot] = obj;
            activeCount++;
            break;
        }

        short kind;
        // Kind 0 sprites get no position. Coordinates are stored in 8-bit fixed point, so x = 10
        // is stored as 2560.
        if ((kind = obj.data[0]) > 0) {
            obj.setX(x << 8);
            obj.setY(y << 8);
        }
        if (kind >= 2)
            obj.data[21] = (short) facing;
        obj.data[3] = (short) data3;
        obj.data[4] = (short) data4;
        obj.data[5] = (short) data5;
        obj.data[2] = (short) layer;
        obj.clearFlags();
        // Flag 0 is raised on every new sprite so its first state handling runs.
        obj.markFlag(0);
        addToActive(slot);
        // addToSorted does nothing while sortIndex is negative; such sprites join the sorted list
        // later through updateVisibility.
        addToSorted(slot);
        return slot;
    }

    private static void removeSprite(int i) {
        SpriteObject obj;
        if ((obj = sprites[i]) == null)
            return;
        // Links held by Display2 and by other sprites are cut first, while sprites[i] is still
        // readable by those calls.
        Display2.removeActive(i);
        if ((obj.stateFlags & 0x4000000) != 0)
            Display2.unlinkSecondary(i);
        if ((obj.stateFlags & 0x8000000) != 0)
            Display2.unlinkPrimary(i);
        if ((obj.moveFlags & 0x30000) != 0)
            relinkSprite(i);
        removeFromActive(i);
        removeFromSorted(i);
        activeCount--;
        // Drops every timer owned by this slot. After a removal the entries shift left, so j is
        // stepped back to recheck the same position.
        for (int j = 0; j < timerCount; j++) {
            if (i != (timerKeys[j] & 0xfff))
                continue;
            int k = j + 1;
            int l;
            for (l = j; k < timerCount; l++) {
                timers[l] = timers[k];
                timerKeys[l] = timerKeys[k];
                k++;
            }

            timerCount--;
            j--;
        }

        // Clears references to this index held here and in Display2, so a later sprite reusing the
        // slot does not inherit them.
        if (focusIndex == i)
            focusIndex = -1;
        if (Display2.activeIndex == i)
            Display2.activeIndex = -1;
        if (Display2.gameStatus == i)
            Display2.gameStatus = -1;
        if (Display2.heldKey == i)
            Display2.heldKey = -1;
        sprites[i] = null;
    }

    public static void queueCommand(int layer, int type, int x, int y, int facing, int data3, int data4, int data5) {
        // Each value is cast to short, so arguments outside the short range wrap. The entry is
        // only applied at the end of advanceTime.
        commandQueue[queueLength] = (short) layer;
        commandQueue[queueLength + 1] = (short) type;
        commandQueue[queueLength + 2] = (short) x;
        commandQueue[queueLength + 3] = (short) y;
        commandQueue[queueLength + 4] = (short) facing;
        commandQueue[queueLength + 5] = (short) data3;
        commandQueue[queueLength + 6] = (short) data4;
        commandQueue[queueLength + 7] = (short) data5;
        queueLength += 8;
    }

    public static void queueRemoval(int i) {
        SpriteObject obj;
        // Linked sprites are re-targeted now, while the sprite still exists; the slot itself is
        // freed later in advanceTime.
        if ((obj = sprites[i]) != null && (obj.moveFlags & 0x30000) != 0)
            relinkSprite(i);
        // a negative type marks a removal entry; the sprite index sits in slot 4
        commandQueue[queueLength + 1] = -1;
        commandQueue[queueLength + 4] = (short) i;
        queueLength += 8;
    }

    private static void addToActive(int i) {
        SpriteObject obj;
        // Bit 0x80 marks membership, so a second call does not list the sprite twice.
        if (((obj = sprites[i]).stateFlags & 0x80) == 0) {
            activeList[activeSize] = (short) i;
            obj.data[1] = (short) activeSize;
            activeSize++;
            obj.stateFlags |= 0x80;
        }
        // Sprites with moveFlags 0x30000 are moved to the front of the active list at the end of
        // advanceTime.
        if ((obj.moveFlags & 0x30000) != 0)
            pendingAnimation = true;
    }

    private static void removeFromActive(int i) {
        SpriteObject obj;
        if (((obj = sprites[i]).stateFlags & 0x80) != 0) {
            int j = obj.data[1];
            obj.data[1] = -1;
            obj.stateFlags &= 0xffffff7f;
            // Later entries shift down one place and their stored positions are decremented, which
            // keeps the update order of the other sprites.
            for (j++; j < activeSize; j++) {
                short index;
                sprites[index = activeList[j]].data[1] = (short) (j - 1);
                activeList[j - 1] = (short) index;
            }

            activeSize--;
        }
    }

    private static void addToSorted(int i) {
        SpriteObject obj = sprites[i];
        // Only sprites of a nonzero kind that are not yet listed join, and only once a sort field
        // has been chosen.
        if (sortIndex >= 0 && obj.data[0] > 0 && (obj.stateFlags & 0x100) == 0) {
            // Every layer boundary above this sprite's layer moves up by one, which keeps the
            // layer ranges used by renderCell correct.
            for (int j = obj.data[2] + 1; j <= gridCount; j++)
                gridCounts[j]++;

            sortedList[sortedSize] = (short) i;
            obj.data[10] = (short) sortedSize;
            sortedSize++;
            // The new entry is appended at the end and then bubbled toward the front into its
            // layer and key position.
            reposition(i, false);
            obj.stateFlags |= 0x100;
        }
    }

    private static void removeFromSorted(int i) {
        SpriteObject obj;
        if (((obj = sprites[i]).stateFlags & 0x100) != 0) {
            for (int j = obj.data[2] + 1; j <= gridCount; j++)
                gridCounts[j]--;

            // Same shift as removeFromActive, using data[10] as the stored position in sortedList.
            int k = obj.data[10];
            obj.data[10] = -1;
            obj.stateFlags &= 0xfffffeff;
            for (k++; k < sortedSize; k++) {
                short index;
                sprites[index = sortedList[k]].data[10] = (short) (k - 1);
                sortedList[k - 1] = (short) index;
            }

            sortedSize--;
        }
    }

    /**
     * One insertion-sort step for sprite i, whose key has changed. The order is by layer, then by
     * key. If increased is true, the sprite moves toward the end, otherwise toward the front. For
     * example, with same-layer keys [3, 5, 7] and the first key raised to 6, it passes 5, stops
     * before 7 and ends at position 1, giving [5, 6, 7].
     */
    private static void reposition(int i, boolean increased) {
        SpriteObject obj = sprites[i];
        int j = obj.data[10];
        short layer = obj.data[2];
        short key = obj.data[sortIndex];
        if (increased) {
            for (; j < sortedSize - 1; j++) {
                short nextIndex = sortedList[j + 1];
                SpriteObject next = sprites[nextIndex];
                short nextLayer = next.data[2];
                // Equal keys stop the move, so sprites with the same key keep their relative
                // order.
                if (layer == nextLayer ? key <= next.data[sortIndex] : layer < nextLayer)
                    break;
                sortedList[j] = (short) nextIndex;
                next.data[10] = (short) j;
            }

        } else {
            for (; j > 0; j--) {
                short prevIndex = sortedList[j - 1];
                SpriteObject prev = sprites[prevIndex];
                short prevLayer = prev.data[2];
                if (layer == prevLayer ? key >= prev.data[sortIndex] : layer > prevLayer)
                    break;
                // Each passed neighbour shifts one place back and records its new position; the
                // moving sprite is written once the loop ends.
                sortedList[j] = (short) prevIndex;
                prev.data[10] = (short) j;
            }

        }
        sortedList[j] = (short) i;
        obj.data[10] = (short) j;
    }

    /**
     * Raises flag event on sprites selected by mode: 0 for the single slot target, 1 by id, 2 by
     * kind in data[0], 3 for all, 4 for sprites whose data[70] names target. Every mode requires
     * stateFlags bit 1, and modes 1 to 4 only visit the active list.
     */
    public static void applyToGroup(int event, int mode, int target) {
        done:
        switch (mode) {
            case 0:
                SpriteObject single;
                // An empty, out-of-range or inactive target falls through to default and nothing
                // is flagged.
                if (target < capacity && (single = sprites[target]) != null && (single.stateFlags & 1) != 0) {
                    single.markFlag(event);
                    return;
                }
                // fall through

            default:
                break;

            case 1:
                int idPos = 0;
                // `break done` leaves the whole switch once the active list is exhausted, so the
                // cases do not run into each other.
                do {
                    if (idPos >= activeSize)
                        break done;
                    short index;
                    SpriteObject obj;
                    if (((obj = sprites[index = activeList[idPos]]).stateFlags & 1) != 0 && obj.id == target)
                        obj.markFlag(event);
                    idPos++;
                } while (true);

            case 2:
                int kindPos = 0;
                do {
                    if (kindPos >= activeSize)
                        break done;
                    short index;
                    SpriteObject obj;
                    if (((obj = sprites[index = activeList[kindPos]]).stateFlags & 1) != 0 && obj.data != null && obj.data[0] == target)
                        obj.markFlag(event);
                    kindPos++;
                } while (true);

            case 3:
                int allPos = 0;
                do {
                    if (allPos >= activeSize)
                        break done;
                    short index;
                    SpriteObject obj;
                    if (((obj = sprites[index = activeList[allPos]]).stateFlags & 1) != 0)
                        obj.markFlag(event);
                    allPos++;
                } while (true);

            case 4:
                // Mode 4 applies only if target has bit 0x4000000 set, and each member needs both
                // 0x8000000 and bit 1 set.
                if ((sprites[target].stateFlags & 0x4000000) != 0) {
                    int linkPos = 0;
                    do {
                        if (linkPos >= activeSize)
                            break done;
                        short index;
                        SpriteObject obj;
                        if (((obj = sprites[index = activeList[linkPos]]).stateFlags & 0x8000001) == 0x8000001 && obj.data[70] == target)
                            obj.markFlag(event);
                        linkPos++;
                    } while (true);
                }
                break;
        }
    }

    public static void updateVisibility(boolean force) {
        // The tested area is twice the screen size, centred on the camera. With screen width 240
        // and cameraX 300, left is 180, cellWidth is 30, and the columns run from 6 to (180 + 480)
        // / 30 = 22.
        int left = Display2.cameraX - (viewWidth2 - Display2.screenWidth >> 1);
        int top = Display2.cameraY - (viewHeight2 - Display2.screenHeight >> 1);
        // Integer division truncates toward zero, so negative coordinates round toward zero rather
        // than down.
        int minX = left / cellWidth;
        int minY = top / cellHeight;
        int maxX = (left + viewWidth2) / cellWidth;
        int maxY = (top + viewHeight2) / cellHeight;
        if (force || minX != lastMinX || minY != lastMinY || maxX != lastMaxX || maxY != lastMaxY) {
            lastMinX = minX;
            lastMinY = minY;
            lastMaxX = maxX;
            lastMaxY = maxY;
            int areaLeft = minX * cellWidth;
            int areaTop = minY * cellHeight;
            // The far edge includes the whole last cell. In the example above it is 22 * 30 + 30 =
            // 690.
            int areaRight = maxX * cellWidth + cellWidth;
            int areaBottom = maxY * cellHeight + cellHeight;
            for (int k = 0; k < capacity; k++) {
                SpriteObject obj;
                if ((obj = sprites[k]) == null || obj.data[0] == 0)
                    continue;
                // The hit box is the pixel position plus the offset in data[6] and data[7], with
                // width data[8] and height data[9].
                int spriteLeft = (obj.getX() >> 8) + obj.data[6];
                int spriteTop = (obj.getY() >> 8) + obj.data[7];
                int spriteRight = spriteLeft + obj.data[8];
                int spriteBottom = spriteTop + obj.data[9];
                boolean visible = spriteLeft < areaRight && spriteRight >= areaLeft && spriteTop < areaBottom && spriteBottom >= areaTop;
                short owner;
                // A sprite linked through data[70] to an owner on the active list counts as
                // visible wherever it is.
                if ((obj.stateFlags & 0x8000000) != 0 && (owner = obj.data[70]) >= 0 && (sprites[owner].stateFlags & 0x80) != 0)
                    visible = true;
                if ((obj.stateFlags & 0x80) != 0) {
                    // moveFlags 0x1000 keeps a sprite on the active list while it is off screen.
                    // Sorted membership below, which controls drawing, follows visibility only.
                    if (!visible && (obj.moveFlags & 0x1000) == 0)
                        removeFromActive(k);
                } else if (visible || (obj.moveFlags & 0x1000) != 0)
                    addToActive(k);
                if ((obj.stateFlags & 0x100) != 0) {
                    if (!visible)
                        removeFromSorted(k);
                } else if (visible)
                    addToSorted(k);
            }

        }
    }

    public static void setTimer(int spriteIndex, int timerId, int delay) {
        for (int l = 0; l < timerCount; l++) {
            // Keys pack the timer id above bit 12 and the sprite slot in the low 12 bits, so slots
            // above 4095 would collide. Timer 3 on slot 17 gives the key 3 << 12 | 17 = 12305.
            if (spriteIndex != (timerKeys[l] & 0xfff) || timerId != timerKeys[l] >> 12)
                continue;
            // An existing (slot, id) timer is replaced rather than duplicated, and a delay of zero
            // or less cancels it.
            if (delay > 0)
                timers[l] = delay;
            else
                removeTimer(l);
            return;
        }

        if (delay > 0) {
            timers[timerCount] = delay;
            timerKeys[timerCount] = timerId << 12 | spriteIndex & 0xfff;
            timerCount++;
        }
    }

    /**
     * Shifts the later timers left to keep the live entries packed at the front, preserving their
     * order.
     */
    private static void removeTimer(int i) {
        int j = i + 1;
        for (int k = i; j < timerCount; k++) {
            timers[k] = timers[j];
            timerKeys[k] = timerKeys[j];
            j++;
        }

        timerCount--;
    }

    public static void advanceTime(int elapsed) {
        // Display2 handles its key changes before timers and state handling run for this frame.
        Display2.dispatchKeyChanges();
        for (int j = 0; j < timerCount; j++) {
            timers[j] -= elapsed;
            if (timers[j] <= 0) {
                // An expiring timer raises flag id + 2 on its sprite, so timer 0 raises flag 2.
                // The j-- makes the loop revisit the entry shifted into this place.
                sprites[timerKeys[j] & 0xfff].markFlag((timerKeys[j] >> 12) + 2);
                removeTimer(j--);
            }
        }

        int step = elapsed;
        // Three passes run, but only the first passes elapsed time to advance and to the context.
        // The two zero-time passes repeat the flag swap and state handling without moving
        // anything.
        for (int pass = 0; pass < 3; pass++) {
            int n;
            for (n = 0; n < activeSize; n++) {
                short index;
                SpriteObject obj;
                // For sprites with bits 1 and 0x10 set and 0x20 pending, the pending mark moves to
                // 0x40, which lets processAnimation run below on this pass.
                if (((obj = sprites[index = activeList[n]]).stateFlags & 0x11) == 17 && (obj.stateFlags & 0x20) != 0) {
                    obj.stateFlags &= 0xffffffdf;
                    obj.stateFlags |= 0x40;
                    obj.swapFlags();
                    obj.clearFlags();
                }
            }

            for (n = 0; n < activeSize; n++) {
                short index;
                SpriteObject sprite = sprites[index = activeList[n]];
                short current = index;
                int time = step;
                short oldKey = 0;
                if ((sprite.stateFlags & 1) != 0) {
                    // The key is captured before handling and movement so that a change can
                    // trigger a single reposition in the right direction.
                    if ((sprite.stateFlags & 0x100) != 0)
                        oldKey = sprite.data[sortIndex];
                    if ((sprite.stateFlags & 0x10) != 0 && (sprite.stateFlags & 0x40) != 0)
                        processAnimation(current, sprite);
                    if (time > 0)
                        sprite.advance(current, time);
                    if ((sprite.stateFlags & 0x100) != 0) {
                        short newKey;
                        if (oldKey != (newKey = sprite.data[sortIndex]))
                            reposition(current, newKey > oldKey);
                    }
                }
                // The context only advances when time is positive, bit 4 is set, bit 8 is clear,
                // and either bit 2 or moveFlags 0x1000 is set.
                if (time > 0 && (sprite.stateFlags & 4) != 0 && (sprite.stateFlags & 8) == 0 && ((sprite.stateFlags & 2) != 0 || (sprite.moveFlags & 0x1000) != 0)) {
                    sprite.context.advance(time);
                    // moveFlags bit 1 asks for flag 54 when the context reaches its end; clearing
                    // the bit makes this fire only once.
                    if ((sprite.moveFlags & 1) != 0 && sprite.context.isAtEnd()) {
                        sprite.markFlag(54);
                        sprite.moveFlags &= 0xfffffffe;
                    }
                }
            }

            // only the first pass advances by the elapsed time
            step = 0;
        }

        Display2.tickAnimatorB(elapsed);
        // Visibility is refreshed only after sprites have moved, so list membership matches this
        // frame's positions.
        updateVisibility(false);
        updateCount++;
        if (queueLength > 0) {
            // Entries are taken from the end, so the last one queued is applied first. If slot 5
            // is queued for removal and a creation is queued after it, the creation runs while
            // slot 5 is still occupied and cannot reuse it.
            do {
                queueLength -= 8;
                short type;
                if ((type = commandQueue[queueLength + 1]) >= 0)
                    createSprite(commandQueue[queueLength], type, commandQueue[queueLength + 2], commandQueue[queueLength + 3], commandQueue[queueLength + 4], commandQueue[queueLength + 5],
                            commandQueue[queueLength + 6], commandQueue[queueLength + 7]);
                else
                    removeSprite(commandQueue[queueLength + 4]);
            } while (queueLength > 0);
        }
        if (pendingAnimation) {
            pendingAnimation = false;
            // move linked sprites to the front of the active list
            for (int pos = 0; pos < activeSize; pos++) {
                SpriteObject candidate;
                if ((candidate = sprites[activeList[pos]]) == null || (candidate.moveFlags & 0x30000) == 0)
                    continue;
                short index = activeList[pos];
                SpriteObject moved;
                short position;
                // Entries in front of the moved sprite shift back one place with their stored
                // positions incremented, and the sprite takes position 0.
                if ((position = (moved = sprites[index]).data[1]) >= 0) {
                    moved.data[1] = 0;
                    for (int n = position; n > 0; n--) {
                        sprites[activeList[n - 1]].data[1]++;
                        activeList[n] = activeList[n - 1];
                    }

                    activeList[0] = (short) index;
                }
            }

        }
    }

    /**
     * Handles the flags of each stacked state from obj.slot down to 0. When a conditional entry
     * matches the id bit, later entries with the same bit are skipped; when it does not match, the
     * effect range is emptied and the flag stays set for the next entry with the same bit.
     */
    public static void processAnimation(int index, SpriteObject obj) {
        // Clears the bit that advanceTime sets to request this call, so the handling runs once per
        // request.
        obj.stateFlags &= 0xffffffbf;
        // Walks the state stack from the top (slot) down to the base; tableA[state] and
        // tableA[state + 1] bound that state's entries.
        for (int j = obj.slot; j >= 0; j--) {
            byte state = obj.extraBytes[j];
            int k = obj.tableA[state];
            short end = obj.tableA[state + 1];
            while (k < end) {
                int bit;
                // The entry's bit number selects a byte and a mask in altFlagBits. Bit 19 gives
                // byte 2 and mask 8.
                int l = (bit = obj.tableB[k] & 0xff) >> 3;
                int mask = 1 << (bit & 7);
                if ((obj.altFlagBits[l] & mask) != 0) {
                    obj.altFlagBits[l] &= ~mask;
                    rangeStart = obj.tableE[k];
                    rangeEnd = obj.tableE[k + 1];
                    short condition;
                    if ((condition = obj.tableC[k]) >= 0) {
                        // tableD is a bitset starting at offset condition, indexed by the low five
                        // bits of id. For id 13 it tests byte condition + 1 with mask 1 << 5.
                        int idBit = obj.id & 0x1f;
                        if ((obj.tableD[condition + (idBit >> 3)] & 1 << (idBit & 7)) != 0) {
                            for (; k + 1 < end && (obj.tableB[k + 1] & 0xff) == bit; k++) ;
                        } else {
                            rangeStart = rangeEnd;
                            if (k + 1 < end && (obj.tableB[k + 1] & 0xff) == bit)
                                obj.altFlagBits[l] |= mask;
                        }
                    }
                    // Runs the commands in tableF from rangeStart up to rangeEnd, each with its
                    // argument from tableG.
                    for (; rangeStart < rangeEnd; rangeStart++)
                        Display2.executeCommand(obj.tableF[rangeStart], index, obj, obj.tableH, obj.tableG[rangeStart]);

                }
                k++;
            }
        }
        // rank holds a pending stack change: the high 16 bits select the operation and the low
        // byte gives the state. For example, 3 << 16 | 7 pushes state 7.
        if (obj.rank != 0) {
            short previous;
            switch (obj.rank >> 16) {
                case 2:
                    // Operation 2 replaces the top state; operation 3 pushes a new one. Both raise
                    // flag 0 so the new state's entry handling runs.
                    obj.extraBytes[obj.slot] = (byte) obj.rank;
                    obj.markFlag(0);
                    break;

                case 3:
                    obj.slot++;
                    obj.extraBytes[obj.slot] = (byte) obj.rank;
                    obj.markFlag(0);
                    break;

                case 4:
                    // Operation 4 pops one level and overwrites the new top. Flag 0 is raised only
                    // if this changes the state at the top.
                    previous = obj.extraBytes[obj.slot];
                    obj.slot--;
                    obj.extraBytes[obj.slot] = (byte) obj.rank;
                    if (obj.extraBytes[obj.slot] != previous)
                        obj.markFlag(0);
                    break;

                default:
                    break;
            }
            // Cleared so the same stack change is not applied again on a later call.
            obj.rank = 0;
        }
    }

    public static void renderCell(int layer) {
        if (layer >= gridCount)
            return;
        // The layer's sprites occupy sortedList from gridCounts[layer] up to gridCounts[layer +
        // 1], because the list is ordered by layer first.
        short first = gridCounts[layer];
        short last = gridCounts[layer + 1];
        for (int k = first; k < last; k++) {
            short index;
            SpriteObject obj;
            if (((obj = sprites[index = sortedList[k]]).stateFlags & 2) != 0) {
                if ((obj.stateFlags & 4) != 0) {
                    // Fixed-point positions are shifted back to pixels and then offset by the
                    // camera when drawn.
                    int x = obj.getX() >> 8;
                    int y = obj.getY() >> 8;
                    int stepX = 0;
                    int columns = 1;
                    int halfColumns = 0;
                    int stepY = 0;
                    int rows = 1;
                    int halfRows = 0;
                    // tiled sprites repeat across the view in the flagged directions
                    if ((obj.moveFlags & 0x6000) != 0) {
                        obj.context.computeBounds();
                        // Tile spacing is read from entries 4 and 5 of the box filled in by
                        // computeBounds.
                        int[] steps = Metrics.boundsBox;
                        if ((obj.moveFlags & 0x2000) != 0) {
                            stepX = steps[4];
                            // For example, with screenWidth 240 and stepX 64, halfColumns = 1 + (3
                            // >> 1) = 2 and columns = 5, covering the view with one extra tile on
                            // each side.
                            halfColumns = 1 + (Display2.screenWidth / stepX >> 1);
                            columns = halfColumns << 1 | 1;
                        }
                        if ((obj.moveFlags & 0x4000) != 0) {
                            stepY = steps[5];
                            halfRows = 1 + (Display2.screenHeight / stepY >> 1);
                            rows = halfRows << 1 | 1;
                        }
                    }
                    // Drawing starts halfColumns tiles before the sprite's own position, so the
                    // grid is centred on it.
                    int drawX = x - Display2.cameraX - halfColumns * stepX;
                    for (int col = 0; col < columns; col++) {
                        int drawY = y - Display2.cameraY - halfRows * stepY;
                        for (int row = 0; row < rows; row++) {
                            obj.context.paint(drawX, drawY);
                            drawY += stepY;
                        }

                        drawX += stepX;
                    }

                }
            } else if ((obj.stateFlags & 0x20000) != 0 && (obj.stateFlags & 4) != 0)
                obj.context.computeBounds();
        }

        // Display2.updateActors runs once per frame, after the last layer has been drawn.
        if (layer == gridCount - 1)
            Display2.updateActors();
    }

    public static void focusOn(int index, int mode, boolean reset, boolean follow) {
        focusIndex = index;
        SpriteObject obj = sprites[index];
        // If reset is set, mode 1 is applied before the scroll and the requested mode is applied
        // after it.
        if (reset)
            Display2.setMode(1);
        Display2.setScroll(obj.getX() >> 8, obj.getY() >> 8);
        Display2.setMode(mode);
        followFocus = follow;
        updateCamera(focusIndex);
    }

    public static void setFocusRange(int i) {
        focusRange = i;
    }

    /**
     * Passes a camera lead offset to Display2. With follow enabled and a kind of 2 or more, facing
     * bit 2 gives +focusRange, otherwise bit 1 gives -focusRange, and the default is 0.
     */
    public static void updateCamera(int i) {
        SpriteObject obj = sprites[i];
        int offset = 0;
        if (followFocus && obj.data[0] >= 2) {
            short facing;
            if (((facing = obj.data[21]) & 2) != 0)
                offset = focusRange;
            else if ((facing & 1) != 0)
                offset = -focusRange;
        }
        Display2.setRate(offset);
    }

    public static int countFlagged(int limit) {
        int count = 0;
        int seen = 0;
        // Counts sprites with moveFlags 0x8000 among slots below limit, stopping early once every
        // occupied slot has been seen.
        for (int l = 0; seen < activeCount && l < limit; l++) {
            SpriteObject obj;
            if ((obj = sprites[l]) != null) {
                if ((obj.moveFlags & 0x8000) != 0)
                    count++;
                seen++;
            }
        }

        return count;
    }

    public static SpriteObject findFlagged(int i) {
        int seen = 0;
        int slot = 0;
        do {
            if (seen < activeCount) {
                SpriteObject obj;
                if ((obj = sprites[slot]) != null) {
                    // Returns the i-th flagged sprite in slot order, counting from zero. With i =
                    // 1, the first match only decrements i and the second is returned.
                    if ((obj.moveFlags & 0x8000) != 0 && i-- <= 0)
                        return obj;
                    seen++;
                }
                slot++;
                continue;
            }
            return null;
        } while (true);
    }

    public static void stopOthersFlagged(int i) {
        int seen = 0;
        int slot = 0;
        while (seen < activeCount) {
            SpriteObject obj;
            if ((obj = sprites[slot]) != null) {
                if (slot != i && (obj.moveFlags & 0x8000) != 0)
                    obj.markFlag(154);
                seen++;
            }
            slot++;
        }
    }

    public static SpriteObject findByKey(short primaryKey, short secondaryKey) {
        int seen = 0;
        int slot = 0;
        do {
            if (seen < activeCount) {
                SpriteObject obj;
                if ((obj = sprites[slot]) != null) {
                    // Only kind 5 sprites are matched, on the key pair stored in data[66] and
                    // data[67]; the first match in slot order is returned.
                    if (obj.data != null && obj.data[0] == 5 && obj.data[66] == primaryKey && obj.data[67] == secondaryKey)
                        return obj;
                    seen++;
                }
                slot++;
                continue;
            }
            return null;
        } while (true);
    }

    /**
     * Clears the link bits of sprite i. Every sprite of kind 2 or more whose data[48] points at i
     * is re-targeted to whatever Display2 finds under its hit box.
     */
    public static void relinkSprite(int i) {
        sprites[i].moveFlags &= 0xfffcffff;
        int seen = 0;
        int slot = 0;
        while (seen < activeCount) {
            SpriteObject obj;
            if ((obj = sprites[slot]) != null) {
                if (obj.data != null && obj.data[0] >= 2 && obj.data[48] == i) {
                    short hit;
                    // If nothing is found, stateFlags bit 31 is cleared and flag 124 is raised;
                    // the result, even a negative one, is stored in data[48].
                    if ((hit = Display2.findHitSprite(obj, (obj.getX() >> 8) + obj.data[6], (obj.getY() >> 8) + obj.data[7], obj.data[8], obj.data[9])) < 0) {
                        obj.stateFlags &= 0x7fffffff;
                        obj.markFlag(124);
                    }
                    obj.data[48] = hit;
                }
                seen++;
            }
            slot++;
        }
    }
}
