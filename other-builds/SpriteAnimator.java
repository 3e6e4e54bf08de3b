/**
 * Plays a frame-timed animation sequence of a sprite set held in SpriteArchetypes, and draws,
 * hit-tests or measures its current frame. startSequence loads the per-frame tick counts, and
 * advance moves a progress counter forward or backward through them. advance keeps frameIndex and
 * the current frame's tick window (prevBound, bound) in step, and wraps or stops at the ends.
 * drawFrame walks the frame's parts and layers, applies sprite-map substitution, transform,
 * scaling and offset, then draws, tests against hitBox or grows the static bounds array.
 * frameTicks stays null until startSequence runs, and bounds and the temporary slot arrays are
 * shared by all instances.
 */
public class SpriteAnimator {
    int setId;
    int variantId;
    int sequence;
    int transform;
    int offsetX;
    int offsetY;
    int renderFlags;
    boolean pickable;
    /**
     * Tick length of each frame in the current sequence; this is the array from
     * SpriteArchetypes.animationTimes itself.
     */
    int[] frameTicks;
    private boolean looping;
    /**
     * +1 plays forward and -1 backward, once a sequence has started.
     */
    private int direction;
    /**
     * Tick position from 0 to totalTicks.
     */
    private int progress;
    /**
     * prevBound and bound bracket the current frame; bound is the edge that advance moves toward,
     * its end going forward and its start going backward.
     */
    private int prevBound;
    private int bound;
    private int frameCount;
    private int frameIndex;
    private int totalTicks;
    private SpriteSet overlay;
    /**
     * Holds x, y, w, h and a required depth (-1 for any); mode 1 writes the matching sprite to
     * index 5.
     */
    private static int[] hitBox = new int[6];
    /**
     * Holds minX, minY, maxX, maxY, width and height.
     */
    public static int[] bounds = new int[6];
    /**
     * Each slot holds a sprite id plus an x and a y offset that drawFrame adds to the piece
     * position.
     */
    static short[][] tmpSlot = new short[1][3];
    static short[][] tmpSlots = new short[2][3];
    /**
     * Positions are scaled only while scaled is true, but drawFrame picks drawScaled whenever
     * scalePercent is not 100.
     */
    private int scalePercent;
    private boolean scaled;

    public SpriteAnimator() {
        this(0, 0);
    }
    public SpriteAnimator(int setId, int variantId) {
        setIds(setId, variantId);
        scalePercent = 100;
        scaled = false;
        // -1 means no sequence, and render, advance and computeBounds then return at once.
        sequence = -1;
    }
    public boolean isReady() {
        return SpriteArchetypes.isInitialized() && SpriteArchetypes.isCharacterLoaded(setId, variantId) && frameTicks != null;
    }
    public void setIds(int setId, int variantId) {
        this.setId = setId;
        this.variantId = variantId;
    }
    public void setPosition(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
    public void setRenderFlags(int renderFlags) {
        this.renderFlags = renderFlags;
    }
    /**
     * Restarts the sequence, keeping the current looping and transform settings.
     */
    public void playSequence(int sequence) {
        startSequence(sequence, looping, transform);
    }
    /**
     * Tick counts {3,5,2} give totalTicks 10. The sequence is then rewound to frame 0 at progress
     * 0, playing forward.
     */
    public void startSequence(int sequence, boolean looping, int transform) {
        // Called before the sequence field changes, because it tests the new sequence's bit.
        ensureOverlay(sequence);
        this.sequence = sequence;
        frameTicks = SpriteArchetypes.animationTimes[setId][this.sequence];
        frameCount = frameTicks.length;
        totalTicks = 0;
        for (int i = 0; i < frameCount; i++) {
            totalTicks += frameTicks[i];
        }
        setLooping(looping);
        setDirection(1);
        setTransform(transform);
    }
    public void setTransform(int transform) {
        prepare();
        this.transform = transform;
    }
    /**
     * Returns true only when a non-looping sequence reaches its end during this call; every other
     * path returns false. Tick counts {3,5,2} at progress 4 in frame 1 (window 3–8) with
     * advance(7) give progress 11. The loop moves to frame 2 (window 8–10), and since 11 exceeds
     * 10, progress is clamped to 8. One call therefore never skips past the start of the next
     * frame it enters.
     */
    public boolean advance(int steps) {
        if (sequence == -1) {
            return false;
        }
        boolean done = false;
        prepare();
        if (!isFinished() && steps != 0) {
            progress += (direction * steps);
            while ((direction > 0 && progress >= bound) || (direction < 0 && progress <= bound)) {
                // At the last frame going forward, or the first going backward, the sequence
                // either wraps or ends.
                if (frameIndex == (direction > 0 ? (frameCount - 1) : 0)) {
                    if (looping) {
                        // Wrapping keeps the overshoot: with total 10, progress 12 becomes 2, and
                        // initBounds sets frame 0 again.
                        progress -= (direction * totalTicks);
                        initBounds(direction);
                    } else {
                        // Putting progress on the end edge makes isFinished true from now on.
                        progress = (direction > 0 ? totalTicks : 0);
                        return true;
                    }
                } else {
                    frameIndex += direction;
                    prevBound = bound;
                    bound += (direction * frameTicks[frameIndex]);
                    // An overshoot past the new frame's edge is dropped, so progress restarts at
                    // the new frame's beginning.
                    if ((direction > 0 && progress > bound) || (direction < 0 && progress < bound)) {
                        progress = prevBound;
                    }
                }
            }
        } else {
            return done;
        }
        return done;
    }
    public void render() {
        if (sequence == -1) {
            return;
        }
        drawFrame(0);
    }
    /**
     * The offsets are shifted only for this draw and restored afterwards.
     */
    public void renderAt(int dx, int dy) {
        if (sequence == -1) {
            return;
        }
        offsetX += dx;
        offsetY += dy;
        render();
        offsetX -= dx;
        offsetY -= dy;
    }
    public void computeBounds() {
        if (sequence == -1) {
            return;
        }
        prepare();
        // The extreme starting values are replaced by the first drawn piece; if no piece is drawn,
        // they stay as they are.
        bounds[0] = Integer.MAX_VALUE;
        bounds[1] = Integer.MAX_VALUE;
        bounds[2] = Integer.MIN_VALUE;
        bounds[3] = Integer.MIN_VALUE;
        drawFrame(2);
        bounds[4] = bounds[2] - bounds[0];
        bounds[5] = bounds[3] - bounds[1];
    }
    /**
     * Takes the union of every frame's box and restores frameIndex afterwards; progress and the
     * tick window are left as they were.
     */
    public void computeAllBounds() {
        prepare();
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int savedFrame = frameIndex;
        for (int i = 0; i < frameCount; i++) {
            frameIndex = i;
            computeBounds();
            minX = Math.min(minX, bounds[0]);
            minY = Math.min(minY, bounds[1]);
            maxX = Math.max(maxX, bounds[2]);
            maxY = Math.max(maxY, bounds[3]);
        }
        frameIndex = savedFrame;
        bounds[0] = minX;
        bounds[1] = minY;
        bounds[2] = maxX;
        bounds[3] = maxY;
        bounds[4] = bounds[2] - bounds[0];
        bounds[5] = bounds[3] - bounds[1];
    }
    public void setLooping(boolean looping) {
        this.looping = looping;
    }
    /**
     * Rewinds to the starting frame of the current direction.
     */
    public void reset() {
        prepare();
        setDirection(direction);
    }
    /**
     * From direction +1, setDirection(-1) places the animation at the last frame with progress
     * totalTicks. reverseDirection then swaps the window to (total-last, total) and sets direction
     * back to +1.
     */
    public void playBackward() {
        prepare();
        setDirection(-1 * direction);
        reverseDirection();
    }
    /**
     * Swapping the window edges keeps the same frame but makes the other edge the target, so
     * advance moves back from the current progress.
     */
    public void reverseDirection() {
        prepare();
        int tmp = prevBound;
        prevBound = bound;
        bound = tmp;
        direction = -direction;
    }
    /**
     * Only frameIndex changes; progress and the tick window keep the rewound frame's values, and a
     * frame of frameCount or more is ignored.
     */
    public void seekFrame(int frame) {
        prepare();
        setDirection(direction);
        if (frame < frameCount) {
            frameIndex = frame;
        }
    }
    public boolean isLooping() {
        return looping;
    }
    public int getSequence() {
        return sequence;
    }
    public boolean isFinished() {
        prepare();
        // A looping sequence never counts as finished.
        return !looping && (frameIndex == (direction > 0 ? frameCount - 1 : 0)) && progress == bound;
    }
    public int getCurrentFrameId() {
        prepare();
        return SpriteArchetypes.animationSpriteIds[setId][sequence][frameIndex];
    }
    public int getFrameCount() {
        prepare();
        return frameCount;
    }
    public SpriteSet getOverlay() {
        return overlay;
    }
    public PointerState getOverlayPart(int part) {
        if (overlay == null) {
            return null;
        }
        return overlay.getPart(part);
    }
    /**
     * Only sequences whose bit is set for this set create or clear the overlay, with an initial
     * capacity of 10. For other sequences, an existing overlay keeps its contents.
     */
    private void ensureOverlay(int sequence) {
        if (GameUtils.isBitSet(setId, sequence)) {
            if (overlay == null) {
                overlay = new SpriteSet();
                overlay.ensureCapacity(10);
            }
            overlay.clear();
        }
    }
    // Empty hook called before state access.
    private void prepare() {
    }
    // mode 0 draws, mode 1 hit-tests against hitBox, mode 2 accumulates bounds.
    private void drawFrame(int mode) {
        SpriteArchetypes.hintCharacterUnload(setId, variantId);
        short animSprite = SpriteArchetypes.animationSpriteIds[setId][sequence][frameIndex];
        // Parts and layers are walked from last to first, so earlier entries are drawn on top, and
        // in mode 1 they write hitBox[5] last.
        for (int f = SpriteArchetypes.frameSizes[setId][animSprite] - 1; f >= 0; f--) {
            short layer = SpriteArchetypes.frameSpriteIds[setId][animSprite][f];
            // Each position packs x in the high 16 bits and y in the low 16, both signed:
            // 0xFFFE0005 gives x -2, y 5.
            short baseX = (short) (SpriteArchetypes.framePositions[setId][animSprite][f] >> 16);
            short baseY = (short) (SpriteArchetypes.framePositions[setId][animSprite][f] & 65535);
            for (int l = SpriteArchetypes.layerSizes[setId][layer] - 1; l >= 0; l--) {
                short spriteId = SpriteArchetypes.layerSpriteIds[setId][layer][l];
                // A value of -1 means the set has no sprite map, so each sprite is used as it is.
                byte variant = SpriteArchetypes.characterFlags[setId][variantId];
                short[][] slots;
                if (variant == -1) {
                    setSlot(tmpSlot[0], spriteId, (short) 0, (short) 0);
                    slots = tmpSlot;
                } else {
                    // spritemapX must be sorted ascending; a hit replaces the sprite with the
                    // spritemapY entry and uses the width and height entries as offsets.
                    int index = binarySearch(SpriteArchetypes.spritemapX[variant], spriteId);
                    if (index == -1) {
                        setSlot(tmpSlot[0], spriteId, (short) 0, (short) 0);
                        slots = tmpSlot;
                    } else {
                        int branch = 0;
                        short sy = SpriteArchetypes.spritemapY[variant][index];
                        short sw = SpriteArchetypes.spritemapWidths[variant][index];
                        short sh = SpriteArchetypes.spritemapHeights[variant][index];
                        if (branch == 0) {
                            setSlot(tmpSlot[0], sy, sw, sh);
                            slots = tmpSlot;
                        } else {
                            int pick = branch == 1 ? 0 : 1;
                            setSlot(tmpSlots[pick], spriteId, (short) 0, (short) 0);
                            setSlot(tmpSlots[1 - pick], sy, sw, sh);
                            slots = tmpSlots;
                        }
                    }
                }
                for (int k = 0; k < slots.length; k++) {
                    short slotSprite = slots[k][0];
                    int pos = SpriteArchetypes.layerPositions[setId][layer][l];
                    int x = baseX + (short) (pos >> 16) + slots[k][1];
                    int y = baseY + (short) (pos & 65535) + slots[k][2];
                    // Width is in the high 16 bits and height in the low 16, both read as
                    // unsigned.
                    int packed = SpriteArchetypes.getPackedSize(slotSprite);
                    int w = packed >>> 16;
                    int h = packed & 65535;
                    // Bit 2 mirrors the box about x=0: a piece at x 10 with width 6 moves to -16.
                    // Bit 1 does the same for y, and bit 4 then swaps the axes and the size.
                    if ((transform & 2) != 0) {
                        x = -(x + w);
                    }
                    if ((transform & 1) != 0) {
                        y = -(y + h);
                    }
                    if ((transform & 4) != 0) {
                        int swapX = x;
                        x = y;
                        y = swapX;
                        int swapW = w;
                        w = h;
                        h = swapW;
                    }
                    // The overlay records the box before scaling and offset, together with the
                    // sprite's depth.
                    if (overlay != null) {
                        overlay.addRect(SpriteArchetypes.getSpriteDepth(slotSprite), animSprite, x, y, w, h);
                    }
                    // Integer division truncates toward zero: at 50%, x -5 becomes -2.
                    if (scaled) {
                        x = (scalePercent * x) / 100;
                        y = (scalePercent * y) / 100;
                        w = (scalePercent * w) / 100;
                        h = (scalePercent * h) / 100;
                    }
                    int drawX = x + offsetX;
                    int drawY = y + offsetY;
                    // With render flag 16 set, RenderInterceptor may take the piece, and a true
                    // result skips the default handling.
                    if ((renderFlags & 16) == 0 || !RenderInterceptor.intercept(mode, this, animSprite, layer, slotSprite, drawX, drawY)) {
                        if (mode == 0) {
                            if (SpriteArchetypes.isImageSprite(slotSprite)) {
                                int bits = BitMixer.mix(transform, SpriteArchetypes.getSpriteFlags(slotSprite));
                                if (scalePercent == 100) {
                                    SpriteArchetypes.getSpriteImage(slotSprite, false).drawTransformed(drawX, drawY, bits);
                                } else {
                                    SpriteArchetypes.getSpriteImage(slotSprite, false).drawScaled(drawX, drawY, bits, scalePercent);
                                }
                            } else {
                                // Ids that are not images index rectIds from 3336, and a color of
                                // -1 draws nothing.
                                int color = SpriteArchetypes.rectIds[slotSprite - 3336];
                                if (color != -1) {
                                    ScreenGraphics.setColor(color);
                                    ScreenGraphics.fillRect(drawX, drawY, w, h);
                                }
                            }
                        } else if (mode == 1) {
                            // Only pieces that are not pickable, or blank rects, take part in the
                            // hit test.
                            if (!pickable || SpriteArchetypes.isBlankRect(slotSprite)) {
                                int hx = hitBox[0];
                                int hy = hitBox[1];
                                int hw = hitBox[2];
                                int hh = hitBox[3];
                                // The overlap test is strict, so boxes that only touch at an edge
                                // do not match.
                                if (hx + hw > drawX && hx < drawX + w && hy + hh > drawY && hy < drawY + h) {
                                    if (hitBox[4] == -1 || hitBox[4] == SpriteArchetypes.getSpriteDepth(slotSprite)) {
                                        hitBox[5] = slotSprite;
                                    }
                                }
                            }
                        } else {
                            // Grows the box to contain this piece.
                            bounds[0] = drawX < bounds[0] ? drawX : bounds[0];
                            bounds[2] = drawX + w < bounds[2] ? bounds[2] : drawX + w;
                            bounds[1] = drawY < bounds[1] ? drawY : bounds[1];
                            bounds[3] = drawY + h < bounds[3] ? bounds[3] : drawY + h;
                        }
                    }
                }
            }
        }
    }
    /**
     * Rewinds to the start edge of the given direction, with progress on prevBound.
     */
    private void setDirection(int direction) {
        initBounds(direction);
        progress = prevBound;
        this.direction = direction;
    }
    /**
     * Tick counts {3,5,2} with dir -1 give frame 2, prevBound 10 and bound 8.
     */
    private void initBounds(int dir) {
        if (dir == 1) {
            frameIndex = 0;
            prevBound = 0;
            bound = frameTicks[0];
        } else {
            frameIndex = frameCount - 1;
            prevBound = totalTicks;
            bound = totalTicks - frameTicks[frameCount - 1];
        }
    }
    /**
     * Standard search over an ascending array; it returns -1 when the key is missing, including
     * for an empty array.
     */
    private static int binarySearch(short[] values, int key) {
        int lo = 0;
        int hi = values.length - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >> 1;
            short v = values[mid];
            if (v == key) {
                return mid;
            }
            if (key < v) {
                hi = mid - 1;
            } else if (key > v) {
                lo = mid + 1;
            }
        }
        return -1;
    }
    private static void setSlot(short[] slot, short a, short b, short c) {
        slot[0] = a;
        slot[1] = b;
        slot[2] = c;
    }
}
