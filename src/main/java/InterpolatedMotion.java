/*
 * Loads keyframes that each carry start and end coordinates, a frame index, an enable flag and six
 * byte channels, then on update blends the keyframe pair around the given time into one rectangle
 * plus channel values that draw fills as a gradient. update relies on
 * PositionedEntity.findKeyframe leaving keyPrev and keyNext in shared static fields, so those are
 * read right after that call. Blends use 10-bit fixed point, where a ratio of 1024 means fully at
 * keyNext. ready records whether the last update produced a rectangle, and draw paints only then,
 * shifted by the owner's offset.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class InterpolatedMotion extends PositionedEntity {
    /**
     * left and top hold the blended position; right and bottom hold the blended width and height,
     * which getWidth2 and getHeight2 return.
     */
    private int left;
    private int top;
    private int right;
    private int bottom;
    private boolean ready;
    /**
     * Weighted averages of the two keyframes' 0..255 channel values, recomputed on each successful
     * update.
     */
    private int curR;
    private int curG;
    private int curB;
    private int curA;
    private int curAlphaB;
    private int curAlphaC;
    private int[] keyTimes;
    private short[] startX;
    private short[] startY;
    private byte[] frameIndex;
    private short[] endX;
    private short[] endY;
    private boolean[] flags;
    private short[] colorR;
    private short[] colorG;
    private short[] colorB;
    private short[] alphaA;
    private short[] alphaB;
    private short[] alphaC;

    public InterpolatedMotion(Animation animation, DataInputStream stream) throws IOException {
        super(animation, stream);
        short count = stream.readShort();
        this.keyTimes = new int[count];
        this.startX = new short[count];
        this.startY = new short[count];
        this.frameIndex = new byte[count];
        this.endX = new short[count];
        this.endY = new short[count];
        this.flags = new boolean[count];
        this.colorR = new short[count];
        this.colorG = new short[count];
        this.colorB = new short[count];
        this.alphaA = new short[count];
        this.alphaB = new short[count];
        this.alphaC = new short[count];
        // Each keyframe takes 20 bytes: int time, two shorts, a byte frame index, two shorts, a
        // flag byte and six unsigned bytes.
        for (int index = 0; index < count; index++) {
            this.keyTimes[index] = stream.readInt();
            this.startX[index] = stream.readShort();
            this.startY[index] = stream.readShort();
            this.frameIndex[index] = stream.readByte();
            this.endX[index] = stream.readShort();
            this.endY[index] = stream.readShort();
            this.flags[index] = stream.readByte() != 0;
            // readUnsignedByte keeps channel values at 0..255, where readByte would turn 200 into
            // -56.
            this.colorR[index] = (short) stream.readUnsignedByte();
            this.colorG[index] = (short) stream.readUnsignedByte();
            this.colorB[index] = (short) stream.readUnsignedByte();
            this.alphaA[index] = (short) stream.readUnsignedByte();
            this.alphaB[index] = (short) stream.readUnsignedByte();
            this.alphaC[index] = (short) stream.readUnsignedByte();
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
        // Returns without work when updated is already set.
        if (this.updated) {
            return;
        }
        super.update(time);
        // A disabled owner clears ready so draw paints nothing.
        if (!this.owner.enabled) {
            this.ready = false;
            return;
        }
        PositionedEntity.findKeyframe(time, this.keyTimes);
        // Blends only when a keyframe precedes time and that keyframe's flag is set; otherwise
        // ready is cleared below.
        if (PositionedEntity.keyPrev != -1 && this.flags[PositionedEntity.keyPrev]) {
            int ratio = PositionedEntity.interpolate(time, this.keyTimes[PositionedEntity.keyPrev],
                    this.keyTimes[PositionedEntity.keyNext]);
            // Sizes are shifted left by 10 before blending and right by 10 after, so
            // Display2.interpolate works with 10 fractional bits and the result is whole pixels
            // again.
            int widthA = scaleX(this.frameIndex[PositionedEntity.keyPrev],
                    this.endX[PositionedEntity.keyPrev]) << 10;
            int heightA = scaleY(this.frameIndex[PositionedEntity.keyPrev],
                    this.endY[PositionedEntity.keyPrev]) << 10;
            int widthB = scaleX(this.frameIndex[PositionedEntity.keyNext],
                    this.endX[PositionedEntity.keyNext]) << 10;
            int heightB = scaleY(this.frameIndex[PositionedEntity.keyNext],
                    this.endY[PositionedEntity.keyNext]) << 10;
            this.right = Display2.interpolate(widthA, widthB, ratio) >> 10;
            this.bottom = Display2.interpolate(heightA, heightB, ratio) >> 10;
            // alignX and alignY get the unshifted size (widthA >> 10), so each keyframe's position
            // is placed using its own whole-pixel size.
            int xA = alignX(this.frameIndex[PositionedEntity.keyPrev],
                    this.startX[PositionedEntity.keyPrev], widthA >> 10) << 10;
            int yA = alignY(this.frameIndex[PositionedEntity.keyPrev],
                    this.startY[PositionedEntity.keyPrev], heightA >> 10) << 10;
            int xB = alignX(this.frameIndex[PositionedEntity.keyNext],
                    this.startX[PositionedEntity.keyNext], widthB >> 10) << 10;
            int yB = alignY(this.frameIndex[PositionedEntity.keyNext],
                    this.startY[PositionedEntity.keyNext], heightB >> 10) << 10;
            this.left = Display2.interpolate(xA, xB, ratio) >> 10;
            this.top = Display2.interpolate(yA, yB, ratio) >> 10;
            // Addition binds tighter than >>, so the weighted sum is shifted as a whole: ratio 512
            // with values 0 and 200 gives (512*0 + 512*200) >> 10 = 100.
            this.curR = (1024 - ratio) * this.colorR[PositionedEntity.keyPrev]
                    + ratio * this.colorR[PositionedEntity.keyNext] >> 10;
            this.curG = (1024 - ratio) * this.colorG[PositionedEntity.keyPrev]
                    + ratio * this.colorG[PositionedEntity.keyNext] >> 10;
            this.curB = (1024 - ratio) * this.colorB[PositionedEntity.keyPrev]
                    + ratio * this.colorB[PositionedEntity.keyNext] >> 10;
            this.curA = (1024 - ratio) * this.alphaA[PositionedEntity.keyPrev]
                    + ratio * this.alphaA[PositionedEntity.keyNext] >> 10;
            this.curAlphaB = (1024 - ratio) * this.alphaB[PositionedEntity.keyPrev]
                    + ratio * this.alphaB[PositionedEntity.keyNext] >> 10;
            this.curAlphaC = (1024 - ratio) * this.alphaC[PositionedEntity.keyPrev]
                    + ratio * this.alphaC[PositionedEntity.keyNext] >> 10;
            this.ready = true;
            return;
        }
        this.ready = false;
    }

    public final void draw() {
        if (this.ready) {
            // Position is kept relative to the owner, so the owner's offset is added here at draw
            // time rather than stored in left and top.
            Display2.fillGradient(this.left + this.owner.offsetX,
                    this.top + this.owner.offsetY,
                    this.right, this.bottom,
                    this.curR, this.curG, this.curB, this.curA,
                    this.curAlphaB, this.curAlphaC);
        }
    }
}
