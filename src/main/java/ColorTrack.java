/*
 * Reads a run of fixed-size keyframe records from a binary stream, then on each update finds the
 * keyframes around the given time and interpolates a rectangle's size, position and scroll origin
 * between them in 10-bit fixed point. The same update rebuilds the cursor from the earlier
 * keyframe's palette bytes and seeks its sequencer to the frame matching the time elapsed since
 * that palette run began. draw then tiles that frame across the rectangle under a narrowed clip.
 * The cursor and the moved flag carry state from update to draw, so update must run before draw
 * for the frame to appear.
 */
import java.io.DataInputStream;
import java.io.IOException;

// Track that draws a tiled sprite animation clipped to a rectangle interpolated between keyframes.
final class ColorTrack extends PositionedEntity {

    /**
     * Holds the rectangle (offsetX/Y, speed, delay), the scroll origin (originX/Y) and the
     * sequencer whose frame is painted; reused on every update.
     */
    private CursorState cursor = new CursorState();

    /**
     * Reference size captured once in the constructor and passed to scaleXBy/scaleYBy on every
     * update.
     */
    private int boundsWidth;
    private int boundsHeight;
    /**
     * Set true only when update reaches seekFrame; draw paints nothing while it is false.
     */
    private boolean moved;

    // per-keyframe data
    private int[] timestamps;
    private short[] startX;
    private short[] startY;
    private byte[] colorIndex;
    private short[] tileX;
    private short[] tileY;
    private boolean[] active;
    private byte[] paletteA;
    private byte[] paletteB;
    private byte[] paletteC;
    private boolean[] visible;
    private int[] widthPx;
    private int[] heightPx;

    public ColorTrack(Animation anim, DataInputStream stream) throws IOException {
        super(anim, stream);
        // Read as a signed short, so a negative count makes the array allocations below throw
        // NegativeArraySizeException.
        short keyCount = stream.readShort();

        timestamps = new int[keyCount];
        startX = new short[keyCount];
        startY = new short[keyCount];
        colorIndex = new byte[keyCount];
        tileX = new short[keyCount];
        tileY = new short[keyCount];
        active = new boolean[keyCount];
        paletteA = new byte[keyCount];
        paletteB = new byte[keyCount];
        paletteC = new byte[keyCount];
        visible = new boolean[keyCount];
        widthPx = new int[keyCount];
        heightPx = new int[keyCount];

        // Each record is 30 bytes in this exact order: int time, two shorts, a byte, two shorts, a
        // flag byte, three palette bytes, a flag byte, an ignored int, then two ints.
        for (int n = 0; n < keyCount; n++) {
            timestamps[n] = stream.readInt();
            startX[n] = stream.readShort();
            startY[n] = stream.readShort();
            colorIndex[n] = stream.readByte();
            tileX[n] = stream.readShort();
            tileY[n] = stream.readShort();
            active[n] = stream.readByte() != 0;
            paletteA[n] = stream.readByte();
            paletteB[n] = stream.readByte();
            paletteC[n] = stream.readByte();
            visible[n] = stream.readByte() != 0;
            // Read only to keep the stream positioned at the next field.
            stream.readInt();
            // Arithmetic shift drops six low bits, e.g. 640 becomes 10; draw later uses only the
            // low 10 bits of the interpolated value as a scroll fraction.
            widthPx[n] = stream.readInt() >> 6;
            heightPx[n] = stream.readInt() >> 6;
        }

        moved = false;
        for (int n = 0; n < keyCount; n++) {
            // Called once per keyframe, so a paletteA value shared by several keys is passed again
            // for each one.
            SpriteArchetypes.enableHit(paletteA[n], 0);
        }

        // Uses keyframe 0 directly, so a stream with zero keyframes throws
        // ArrayIndexOutOfBoundsException here.
        cursor.setSpeed(paletteA[0]);
        cursor.reset();
        cursor.advance(paletteC[0]);
        // Bounds of the first keyframe's frame become the reference size that scaleXBy and
        // scaleYBy scale against.
        cursor.sequencer.computeBounds();
        // Indices 4 and 5 of the box are treated as width and height, as draw also does.
        boundsWidth = Metrics.boundsBox[4];
        boundsHeight = Metrics.boundsBox[5];
    }

    // CursorState.offsetX/Y = position of the rectangle, speed/delay = its size
    protected final int getX2() {
        return cursor.offsetX;
    }

    protected final int getY2() {
        return cursor.offsetY;
    }

    protected final int getWidth2() {
        return cursor.speed;
    }

    protected final int getHeight2() {
        return cursor.delay;
    }

    public final void update(int time) {
        // When updated is already set, the cursor and moved keep the values from the earlier call.
        if (updated) {
            return;
        }
        super.update(time);
        // A disabled owner clears moved so the following draw skips this track.
        if (!owner.enabled) {
            moved = false;
            return;
        }
        int n;
        int frac;
        PositionedEntity.findKeyframe(time, timestamps);
        // keyPrev is -1 when findKeyframe finds no keyframe for this time; an inactive keyframe
        // hides the rectangle until the next key.
        if (PositionedEntity.keyPrev == -1 || !active[PositionedEntity.keyPrev]) {
            moved = false;
            return;
        }
        // interpolate the rectangle size between the two keyframes (10-bit fixed point)
        frac = PositionedEntity.interpolate(time, timestamps[PositionedEntity.keyPrev], timestamps[PositionedEntity.keyNext]);
        // Shifting left by 10 lets the blend keep sub-pixel precision before the result is shifted
        // back down.
        int leftPx0 = scaleXBy(colorIndex[PositionedEntity.keyPrev], tileX[PositionedEntity.keyPrev], boundsWidth) << 10;
        int topPx0 = scaleYBy(colorIndex[PositionedEntity.keyPrev], tileY[PositionedEntity.keyPrev], boundsHeight) << 10;
        int leftPx1 = scaleXBy(colorIndex[PositionedEntity.keyNext], tileX[PositionedEntity.keyNext], boundsWidth) << 10;
        int topPx1 = scaleYBy(colorIndex[PositionedEntity.keyNext], tileY[PositionedEntity.keyNext], boundsHeight) << 10;
        cursor.speed = Display2.interpolate(leftPx0, leftPx1, frac) >> 10;
        cursor.delay = Display2.interpolate(topPx0, topPx1, frac) >> 10;
        // interpolate the rectangle position
        int normX0 = alignX(colorIndex[PositionedEntity.keyPrev], startX[PositionedEntity.keyPrev], leftPx0 >> 10) << 10;
        int normY0 = alignY(colorIndex[PositionedEntity.keyPrev], startY[PositionedEntity.keyPrev], topPx0 >> 10) << 10;
        int normX1 = alignX(colorIndex[PositionedEntity.keyNext], startX[PositionedEntity.keyNext], leftPx1 >> 10) << 10;
        int normY1 = alignY(colorIndex[PositionedEntity.keyNext], startY[PositionedEntity.keyNext], topPx1 >> 10) << 10;
        cursor.offsetX = Display2.interpolate(normX0, normX1, frac) >> 10;
        cursor.offsetY = Display2.interpolate(normY0, normY1, frac) >> 10;
        // Origins are blended without shifting, since draw reads only their low 10 bits.
        cursor.originX = Display2.interpolate(widthPx[PositionedEntity.keyPrev], widthPx[PositionedEntity.keyNext], frac);
        cursor.originY = Display2.interpolate(heightPx[PositionedEntity.keyPrev], heightPx[PositionedEntity.keyNext], frac);
        // setup + seek
        cursor.setSpeed(paletteA[PositionedEntity.keyPrev]);
        cursor.reset();
        cursor.advance(paletteC[PositionedEntity.keyPrev]);
        // walk backwards to find when this palette config started (to compute animation time)
        int startTime = timestamps[PositionedEntity.keyPrev];
        // Stops at key 0 or at the first earlier key whose three palette bytes differ; e.g. keys
        // at times 0, 100, 200 where keys 1 and 2 match but key 0 differs, with keyPrev 2, give
        // startTime 100.
        for (n = PositionedEntity.keyPrev; n != 0; n--) {
            if (paletteA[n - 1] != paletteA[PositionedEntity.keyPrev] || paletteB[n - 1] != paletteB[PositionedEntity.keyPrev]
                    || paletteC[n - 1] != paletteC[PositionedEntity.keyPrev]) {
                break;
            }
            startTime = timestamps[n - 1];
        }
        // find frame for elapsed animation time, wrapping around after the last frame
        int elapsed = time - startTime;
        int txCount = 0;
        n = -1;
        // Subtracts each frame's duration until one covers what is left; e.g. durations 50, 50 and
        // elapsed 70 leave 20 after frame 0, so frame 1 is chosen.
        for (int i = 0; i < cursor.sequencer.getFrameCount(); i++) {
            if (cursor.sequencer.frameTimes[i] >= elapsed) {
                n = i;
                break;
            }
            txCount += cursor.sequencer.frameTimes[i];
            elapsed -= cursor.sequencer.frameTimes[i];
        }
        if (n == -1) {
            // txCount now holds the total duration; e.g. durations 50, 50 and elapsed 130 leave
            // 30, and 30 % 100 = 30 selects frame 0. A total of zero throws ArithmeticException.
            int wrapped = elapsed % txCount;
            // Falls back to frame 0 if the wrapped search matches no frame.
            n = 0;
            for (int i = 0; i < cursor.sequencer.getFrameCount(); i++) {
                if (cursor.sequencer.frameTimes[i] >= wrapped) {
                    n = i;
                    break;
                }
                wrapped -= cursor.sequencer.frameTimes[i];
            }
        }
        cursor.sequencer.seekFrame(n);
        moved = true;
    }

    public final void draw() {
        int x0;
        int x1;
        int y0;
        int y1;
        int clipX;
        int clipY;
        int clipW;
        int clipH;
        int absX;
        int absY;
        int absW;
        int absH;
        if (moved) {
            CursorState state = cursor;
            int baseX = owner.offsetX;
            int baseY = owner.offsetY;
            // Negative sizes pass this test but make the clip intersection below empty, so they
            // return there too.
            if (state.speed == 0 || state.delay == 0) {
                return;
            }
            // Recomputes the box for the frame seeked in update: indices 0 and 1 give its screen
            // position, 4 and 5 its tile size.
            state.sequencer.computeBounds();
            int screenX = Metrics.boundsBox[0];
            int screenY = Metrics.boundsBox[1];
            int tileW = Metrics.boundsBox[4];
            int tileH = Metrics.boundsBox[5];
            // Subtracting the offset between the box corner and the sequencer's own offset lines
            // the painted box up with the tile grid.
            int dx = screenX - state.sequencer.offsetX;
            int dy = screenY - state.sequencer.offsetY;
            // The low 10 bits act as a fraction of a tile, so fixedToInt(scrollFracX * tileW)
            // shifts the grid by part of one tile.
            int scrollFracX = state.originX & 1023;
            int scrollFracY = state.originY & 1023;
            // The grid reaches one tile past each edge so the scroll shift leaves no gap; e.g.
            // width 40 with 16-pixel tiles spans 72 pixels and paints 5 columns.
            x0 = baseX + state.offsetX + Display2.fixedToInt(scrollFracX * tileW) - dx - tileW;
            x1 = baseX + state.offsetX + state.speed + Display2.fixedToInt(scrollFracX * tileW) - dx + tileW;
            y0 = baseY + state.offsetY + Display2.fixedToInt(scrollFracY * tileH) - dy - tileH;
            y1 = baseY + state.offsetY + state.delay + Display2.fixedToInt(scrollFracY * tileH) - dy + tileH;
            clipX = Display2.getClipX();
            clipY = Display2.getClipY();
            clipW = Display2.getClipWidth();
            clipH = Display2.getClipHeight();
            absX = baseX + state.offsetX;
            absY = baseY + state.offsetY;
            absW = state.speed;
            absH = state.delay;
            // Intersects the caller's clip with the rectangle; an empty overlap returns before the
            // clip is changed.
            int cx0 = Math.max(clipX, absX);
            int cy0 = Math.max(clipY, absY);
            int cw = Math.min(clipX + clipW, absX + absW) - cx0;
            int ch = Math.min(clipY + clipH, absY + absH) - cy0;
            if (cw <= 0 || ch <= 0) {
                return;
            }
            // Tiles reaching outside the rectangle are cut off by this clip.
            Display2.setClip(cx0, cy0, cw, ch);
            int yy = y0;
            // Paints row by row, stepping by the tile size measured above.
            while (yy < y1) {
                int xx = x0;
                while (xx < x1) {
                    state.sequencer.paint(xx, yy);
                    xx += tileW;
                }
                yy += tileH;
            }
            // Restores the clip read earlier so drawing after this track is not confined to the
            // rectangle.
            Display2.setClip(clipX, clipY, clipW, clipH);
        }
    }
}
