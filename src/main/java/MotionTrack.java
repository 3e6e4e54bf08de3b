/*
 * Loads keyframes that pick a sprite sequence, direction and alignment, and on update places that
 * sequence between the keyframes around the given time and selects the frame for the time elapsed.
 * Two cache slots, prev for the keyPrev keyframe and cur for keyNext, each keep the bounds
 * measured for one frame index and direction pair, so the Metrics is re-measured only when a pair
 * changes. Measuring and painting share one Metrics instance, so update configures it for painting
 * last, before reading the final bounds. keyPrev and keyNext are static fields set by
 * PositionedEntity.findKeyframe and read right after that call.
 */
import java.io.DataInputStream;
import java.io.IOException;

final class MotionTrack extends PositionedEntity {
    /**
     * Single Metrics used both for bound measurements and for painting; update leaves it set to
     * the frame that draw paints.
     */
    private Metrics metrics = new Metrics((byte) 0);
    private int left;
    private int top;
    private int right;
    private int bottom;
    private boolean ready;
    /**
     * prevFrameA and curFrameA hold a frame index and prevFrameB and curFrameB a direction; -1
     * marks a slot not yet filled.
     */
    private int prevFrameA = -1;
    private int prevFrameB = -1;
    /**
     * XA and YA hold entries 0 and 1, XB and YB entries 4 and 5 of Metrics.boundsBox for the
     * cached pair.
     */
    private int prevXA;
    private int prevYA;
    private int prevXB;
    private int prevYB;
    private int curFrameA = -1;
    private int curFrameB = -1;
    private int curXA;
    private int curYA;
    private int curXB;
    private int curYB;
    private int[] keyTimes;
    private short[] startX;
    private short[] startY;
    private byte[] flags;
    private byte[] frameIndex;
    private byte[] easing;
    private byte[] direction;
    private boolean[] visible;
    private boolean[] active;

    public MotionTrack(Animation animation, DataInputStream stream) throws IOException {
        super(animation, stream);
        short count = stream.readShort();
        this.keyTimes = new int[count];
        this.startX = new short[count];
        this.startY = new short[count];
        this.flags = new byte[count];
        this.frameIndex = new byte[count];
        this.easing = new byte[count];
        this.direction = new byte[count];
        this.visible = new boolean[count];
        this.active = new boolean[count];
        // Each keyframe takes 30 bytes: int time, two shorts, six bytes, and four ints that are
        // read and discarded so the next record starts at the right place.
        for (int index = 0; index < count; index++) {
            this.keyTimes[index] = stream.readInt();
            this.startX[index] = stream.readShort();
            this.startY[index] = stream.readShort();
            this.flags[index] = stream.readByte();
            this.frameIndex[index] = stream.readByte();
            this.easing[index] = stream.readByte();
            this.direction[index] = stream.readByte();
            this.visible[index] = stream.readByte() != 0;
            this.active[index] = stream.readByte() != 0;
            stream.readInt();
            stream.readInt();
            stream.readInt();
            stream.readInt();
        }
        this.ready = false;
        // Runs after all keyframes are read, calling SpriteArchetypes.enableHit once per
        // keyframe's frame index, duplicates included.
        for (int index = 0; index < count; index++) {
            SpriteArchetypes.enableHit(this.frameIndex[index], 0);
        }
    }

    protected final int getX2() {
        return this.left;
    }

    protected final int getY2() {
        return this.top;
    }

    protected final int getWidth2() {
        return this.right;
    }

    protected final int getHeight2() {
        return this.bottom;
    }

    public final void update(int time) {
        if (this.updated) {
            return;
        }
        super.update(time);
        if (!this.owner.enabled) {
            this.ready = false;
            return;
        }
        PositionedEntity.findKeyframe(time, this.keyTimes);
        // Only an active keyPrev keyframe produces a placement; otherwise ready is cleared at the
        // end.
        if (PositionedEntity.keyPrev != -1 && this.active[PositionedEntity.keyPrev]) {
            byte frameA = this.frameIndex[PositionedEntity.keyPrev];
            byte dirA = this.direction[PositionedEntity.keyPrev];
            byte frameB = this.frameIndex[PositionedEntity.keyNext];
            byte dirB = this.direction[PositionedEntity.keyNext];
            byte nextFrameB = frameB;
            byte nextDirA = dirA;
            byte nextFrameA = frameA;
            MotionTrack self = this;
            // Both slots are copied before either changes, so when the pairs swap each slot takes
            // the other's old values instead of ones already overwritten.
            int savedPrevFrameA = self.prevFrameA;
            int savedPrevFrameB = self.prevFrameB;
            int savedPrevXA = self.prevXA;
            int savedPrevYA = self.prevYA;
            int savedPrevXB = self.prevXB;
            int savedPrevYB = self.prevYB;
            int savedCurFrameA = self.curFrameA;
            int savedCurFrameB = self.curFrameB;
            int savedCurXA = self.curXA;
            int savedCurYA = self.curYA;
            int savedCurXB = self.curXB;
            int savedCurYB = self.curYB;
            // Fills the prev slot for keyPrev's pair: it reuses the cur slot when that already
            // holds the pair, as when time moves into the next segment, and otherwise measures it.
            if (nextFrameA != self.prevFrameA || nextDirA != self.prevFrameB) {
                if (nextFrameA == savedCurFrameA && nextDirA == savedCurFrameB) {
                    self.prevFrameA = savedCurFrameA;
                    self.prevFrameB = savedCurFrameB;
                    self.prevXA = savedCurXA;
                    self.prevYA = savedCurYA;
                    self.prevXB = savedCurXB;
                    self.prevYB = savedCurYB;
                } else {
                    // Measuring resets offset and sequence, then reads the static
                    // Metrics.boundsBox straight after computeAllBounds, before any other
                    // measurement reuses it.
                    self.metrics.setOffset(0, 0);
                    self.metrics.setSequence(nextFrameA, 0);
                    self.metrics.restart(nextDirA);
                    self.metrics.computeAllBounds();
                    self.prevFrameA = nextFrameA;
                    self.prevFrameB = nextDirA;
                    self.prevXA = Metrics.boundsBox[0];
                    self.prevYA = Metrics.boundsBox[1];
                    self.prevXB = Metrics.boundsBox[4];
                    self.prevYB = Metrics.boundsBox[5];
                }
            }
            // Same for the cur slot with keyNext's pair, falling back on the saved prev values.
            if (nextFrameB != self.curFrameA || dirB != self.curFrameB) {
                if (nextFrameB == savedPrevFrameA && dirB == savedPrevFrameB) {
                    self.curFrameA = savedPrevFrameA;
                    self.curFrameB = savedPrevFrameB;
                    self.curXA = savedPrevXA;
                    self.curYA = savedPrevYA;
                    self.curXB = savedPrevXB;
                    self.curYB = savedPrevYB;
                } else {
                    self.metrics.setOffset(0, 0);
                    self.metrics.setSequence(nextFrameB, 0);
                    self.metrics.restart(dirB);
                    self.metrics.computeAllBounds();
                    self.curFrameA = nextFrameB;
                    self.curFrameB = dirB;
                    self.curXA = Metrics.boundsBox[0];
                    self.curYA = Metrics.boundsBox[1];
                    self.curXB = Metrics.boundsBox[4];
                    self.curYB = Metrics.boundsBox[5];
                }
            }
            int ratio = PositionedEntity.interpolate(time, this.keyTimes[PositionedEntity.keyPrev],
                    this.keyTimes[PositionedEntity.keyNext]);
            // Bit value 4 is masked out for x and bit value 1 for y before alignment; those bits
            // instead decide below whether the bounds origin is subtracted.
            int xA = alignX(this.flags[PositionedEntity.keyPrev] & ~4,
                    this.startX[PositionedEntity.keyPrev],
                    this.prevXB) << 10;
            int yA = alignY(this.flags[PositionedEntity.keyPrev] & ~1,
                    this.startY[PositionedEntity.keyPrev],
                    this.prevYB) << 10;
            int xB = alignX(this.flags[PositionedEntity.keyNext] & ~4,
                    this.startX[PositionedEntity.keyNext],
                    this.curXB)
                    << 10;
            int yB = alignY(this.flags[PositionedEntity.keyNext] & ~1,
                    this.startY[PositionedEntity.keyNext],
                    this.curYB)
                    << 10;
            int x = Display2.interpolate(xA, xB, ratio) >> 10;
            int y = Display2.interpolate(yA, yB, ratio) >> 10;
            // With bit value 4 set the x origin counts as 0, otherwise as cached bounds entry 0;
            // for example, both origins -8 make offX -8, so setOffset receives x + 8.
            int offXA = (this.flags[PositionedEntity.keyPrev] & 4) != 0 ? 0 : this.prevXA;
            int offYA = (this.flags[PositionedEntity.keyPrev] & 1) != 0 ? 0 : this.prevYA;
            int offXB = (this.flags[PositionedEntity.keyNext] & 4) != 0 ? 0 : this.curXA;
            int offYB = (this.flags[PositionedEntity.keyNext] & 1) != 0 ? 0 : this.curYA;
            int offX = Display2.interpolate(offXA << 10, offXB << 10, ratio) >> 10;
            int offY = Display2.interpolate(offYA << 10, offYB << 10, ratio) >> 10;
            this.metrics.setOffset(x - offX, y - offY);
            // The Metrics is switched back to keyPrev's sequence because the measurements above
            // left it on whichever pair was measured last.
            this.metrics.setSequence(this.frameIndex[PositionedEntity.keyPrev], 0);
            this.metrics.initSequence(this.direction[PositionedEntity.keyPrev], this.visible[PositionedEntity.keyPrev], 0);
            Metrics metrics = this.metrics;
            int index = PositionedEntity.keyPrev;
            MotionTrack cur = this;
            int start = cur.keyTimes[index];
            // Walks back over earlier keyframes with the same frame index, easing and direction so
            // the sequence keeps playing across them: with times {0, 100, 200} all matching and
            // time 250, start is 0 and elapsed 250.
            for (int j = index; j != 0; j--) {
                int prev = j - 1;
                if (cur.frameIndex[prev] != cur.frameIndex[index]
                        || cur.easing[prev] != cur.easing[index]
                        || cur.direction[prev] != cur.direction[index]) {
                    break;
                }
                start = cur.keyTimes[prev];
            }
            int elapsed = time - start;
            int acc = 0;
            int idx = 0;
            int result;
            // Picks the frame for the elapsed time, wrapping once the whole sequence has run.
            search:
            while (true) {
                // Past the last frame, elapsed has already been reduced by the total acc, and
                // taking it modulo acc wraps it: three frames of 100 and elapsed 650 leave 350,
                // rem 50, so frame 0.
                if (idx >= cur.metrics.getFrameCount()) {
                    int rem = elapsed % acc;
                    for (int j = 0; j < cur.metrics.getFrameCount(); j++) {
                        if (cur.metrics.frameTimes[j] >= rem) {
                            result = j;
                            break search;
                        }
                        rem -= cur.metrics.frameTimes[j];
                    }
                    result = 0;
                    break;
                }
                // Uses >=, so an elapsed time exactly at a frame's end stays on that frame:
                // elapsed 100 with a first frame of 100 picks frame 0.
                if (cur.metrics.frameTimes[idx] >= elapsed) {
                    result = idx;
                    break;
                }
                acc += cur.metrics.frameTimes[idx];
                elapsed -= cur.metrics.frameTimes[idx];
                idx++;
            }
            metrics.seekFrame(result);
            // Bounds are measured for the chosen frame at the final offset and become what getX2
            // to getHeight2 return.
            this.metrics.computeBounds();
            this.left = Metrics.boundsBox[0];
            this.top = Metrics.boundsBox[1];
            this.right = Metrics.boundsBox[4];
            this.bottom = Metrics.boundsBox[5];
            this.ready = true;
            return;
        }
        this.ready = false;
    }

    public final void draw() {
        if (this.ready) {
            // Paints at the owner's offset, on top of the offset set in update.
            this.metrics.paint(this.owner.offsetX, this.owner.offsetY);
        }
    }
}
