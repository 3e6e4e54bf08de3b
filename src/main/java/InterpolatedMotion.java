import java.io.DataInputStream;
import java.io.IOException;

/**
 * Keyframed coloured rectangle: size, position, RGB and three alpha channels are interpolated
 * between the current and next key.
 */
public final class InterpolatedMotion extends Track {
    private int left;
    private int top;
    private int right;
    private int bottom;
    private boolean ready;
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
        for (int index = 0; index < count; index++) {
            this.keyTimes[index] = stream.readInt();
            this.startX[index] = stream.readShort();
            this.startY[index] = stream.readShort();
            this.frameIndex[index] = stream.readByte();
            this.endX[index] = stream.readShort();
            this.endY[index] = stream.readShort();
            this.flags[index] = stream.readByte() != 0;
            // Colour and alpha bytes are read unsigned, so they range from 0 to 255.
            this.colorR[index] = (short) stream.readUnsignedByte();
            this.colorG[index] = (short) stream.readUnsignedByte();
            this.colorB[index] = (short) stream.readUnsignedByte();
            this.alphaA[index] = (short) stream.readUnsignedByte();
            this.alphaB[index] = (short) stream.readUnsignedByte();
            this.alphaC[index] = (short) stream.readUnsignedByte();
        }
    }

    protected final int getLeft() {
        return this.left;
    }

    protected final int getTop() {
        return this.top;
    }

    protected final int getRight() {
        return this.right;
    }

    protected final int getBottom() {
        return this.bottom;
    }

    public final void update(int time) {
        if (this.finished) {
            return;
        }
        super.update(time);
        if (!this.animation.enabled) {
            this.ready = false;
            return;
        }
        Track.findKeyframes(time, this.keyTimes);
        // A key with its flag off hides the rectangle until a later key turns it back on.
        if (Track.currentKey != -1 && this.flags[Track.currentKey]) {
            int ratio = Track.keyProgress(time, this.keyTimes[Track.currentKey],
                    this.keyTimes[Track.nextKey]);
            int widthA = resolveWidth(this.frameIndex[Track.currentKey],
                    this.endX[Track.currentKey]) << 10;
            int heightA = resolveHeight(this.frameIndex[Track.currentKey],
                    this.endY[Track.currentKey]) << 10;
            int widthB = resolveWidth(this.frameIndex[Track.nextKey],
                    this.endX[Track.nextKey]) << 10;
            int heightB = resolveHeight(this.frameIndex[Track.nextKey],
                    this.endY[Track.nextKey]) << 10;
            // right and bottom hold the width and height, not edge coordinates.
            this.right = Engine.interpolate(widthA, widthB, ratio) >> 10;
            this.bottom = Engine.interpolate(heightA, heightB, ratio) >> 10;
            // Position is resolved against the uninterpolated key size, so anchoring depends on
            // each key's own dimensions.
            int xA = resolveX(this.frameIndex[Track.currentKey],
                    this.startX[Track.currentKey], widthA >> 10) << 10;
            int yA = resolveY(this.frameIndex[Track.currentKey],
                    this.startY[Track.currentKey], heightA >> 10) << 10;
            int xB = resolveX(this.frameIndex[Track.nextKey],
                    this.startX[Track.nextKey], widthB >> 10) << 10;
            int yB = resolveY(this.frameIndex[Track.nextKey],
                    this.startY[Track.nextKey], heightB >> 10) << 10;
            this.left = Engine.interpolate(xA, xB, ratio) >> 10;
            this.top = Engine.interpolate(yA, yB, ratio) >> 10;
            // Weighted blend in 1024ths. Example: 0 to 255 at ratio 512 gives (512*0 + 512*255) >>
            // 10 = 127.
            this.curR = (1024 - ratio) * this.colorR[Track.currentKey]
                    + ratio * this.colorR[Track.nextKey] >> 10;
            this.curG = (1024 - ratio) * this.colorG[Track.currentKey]
                    + ratio * this.colorG[Track.nextKey] >> 10;
            this.curB = (1024 - ratio) * this.colorB[Track.currentKey]
                    + ratio * this.colorB[Track.nextKey] >> 10;
            this.curA = (1024 - ratio) * this.alphaA[Track.currentKey]
                    + ratio * this.alphaA[Track.nextKey] >> 10;
            this.curAlphaB = (1024 - ratio) * this.alphaB[Track.currentKey]
                    + ratio * this.alphaB[Track.nextKey] >> 10;
            this.curAlphaC = (1024 - ratio) * this.alphaC[Track.currentKey]
                    + ratio * this.alphaC[Track.nextKey] >> 10;
            this.ready = true;
            return;
        }
        this.ready = false;
    }

    public final void render() {
        if (this.ready) {
            Engine.drawColoredRect(this.left + this.animation.offsetX,
                    this.top + this.animation.offsetY,
                    this.right, this.bottom,
                    this.curR, this.curG, this.curB, this.curA,
                    this.curAlphaB, this.curAlphaC);
        }
    }
}
