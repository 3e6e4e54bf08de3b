/*
 * Reads a keyframe track after the fields PositionedEntity reads, and on each update computes a
 * rectangle (offset and size) between the two keyframes around the given time. update leaves the
 * rectangle invalid when the owner is disabled or there is no usable previous keyframe. Otherwise
 * it blends sizes first and offsets second, because alignX and alignY take each keyframe's size.
 * findKeyframe reports through the static PositionedEntity.keyPrev and keyNext, so update reads
 * them right after that call. The public getters return 0 while invalid and add the owner's offset
 * to X and Y; the protected variants ending in 2 return the last computed local values regardless.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Interpolator extends PositionedEntity
{
    private int offsetX;
    private int offsetY;
    private int sizeX;
    private int sizeY;
    /**
     * Set by update; while false the public getters return 0.
     */
    private boolean valid;
    private int[] times;
    private short[] inValues;
    private short[] outValues;
    private byte[] modes;
    private short[] inTangents;
    private short[] outTangents;
    private boolean[] enabled;
    
    /**
     * Each keyframe takes 15 bytes: an int time, two shorts later used for position, a mode byte,
     * two shorts later used for size, an enabled byte (any nonzero value is true) and a byte that
     * is read and dropped. A negative count throws at the first allocation.
     */
    public Interpolator(final Animation animation, final DataInputStream input) throws IOException {
        super(animation, input);
        final short count = input.readShort();
        this.times = new int[count];
        this.inValues = new short[count];
        this.outValues = new short[count];
        this.modes = new byte[count];
        this.inTangents = new short[count];
        this.outTangents = new short[count];
        this.enabled = new boolean[count];
        for (int i = 0; i < count; ++i) {
            this.times[i] = input.readInt();
            this.inValues[i] = input.readShort();
            this.outValues[i] = input.readShort();
            this.modes[i] = input.readByte();
            this.inTangents[i] = input.readShort();
            this.outTangents[i] = input.readShort();
            this.enabled[i] = (input.readByte() != 0);
            input.readByte();
        }
    }
    
    public final int getX() {
        if (this.valid) {
            // The result is the local offset plus the owner's offset; width and height get no
            // owner term.
            return this.offsetX + this.owner.offsetX;
        }
        return 0;
    }
    
    public final int getY() {
        if (this.valid) {
            return this.offsetY + this.owner.offsetY;
        }
        return 0;
    }
    
    public final int getWidth() {
        if (this.valid) {
            return this.sizeX;
        }
        return 0;
    }
    
    public final int getHeight() {
        if (this.valid) {
            return this.sizeY;
        }
        return 0;
    }
    
    protected final int getX2() {
        return this.offsetX;
    }
    
    protected final int getY2() {
        return this.offsetY;
    }
    
    protected final int getWidth2() {
        return this.sizeX;
    }
    
    protected final int getHeight2() {
        return this.sizeY;
    }
    
    public final void update(final int time) {
        // Once updated is set, further calls keep the previous result.
        if (this.updated) {
            return;
        }
        super.update(time);
        if (!this.owner.enabled) {
            this.valid = false;
            return;
        }
        findKeyframe(time, this.times);
        // With no previous keyframe, or a disabled one, the rectangle is hidden rather than
        // blended.
        if (PositionedEntity.keyPrev == -1 || !this.enabled[PositionedEntity.keyPrev]) {
            this.valid = false;
            return;
        }
        // t is the blend factor derived from the time between the two keyframe times; it is passed
        // unchanged to every Display2.interpolate call below.
        int t = interpolate(time, this.times[PositionedEntity.keyPrev], this.times[PositionedEntity.keyNext]);
        // Interpolation is done in fixed point with 10 fractional bits.
        final int startW = scaleX(this.modes[PositionedEntity.keyPrev], this.inTangents[PositionedEntity.keyPrev]) << 10;
        final int startH = scaleY(this.modes[PositionedEntity.keyPrev], this.outTangents[PositionedEntity.keyPrev]) << 10;
        final int endW = scaleX(this.modes[PositionedEntity.keyNext], this.inTangents[PositionedEntity.keyNext]) << 10;
        final int endH = scaleY(this.modes[PositionedEntity.keyNext], this.outTangents[PositionedEntity.keyNext]) << 10;
        // Shifting back by 10 drops the fraction: a size of 5 enters the blend as 5120, and the
        // blended value is truncated to whole units.
        this.sizeX = Display2.interpolate(startW, endW, t) >> 10;
        this.sizeY = Display2.interpolate(startH, endH, t) >> 10;
        // alignX and alignY receive each keyframe's whole-unit size (startW >> 10 and so on),
        // which is why sizes are computed first.
        final int startX = alignX(this.modes[PositionedEntity.keyPrev], this.inValues[PositionedEntity.keyPrev], startW >> 10) << 10;
        final int startY = alignY(this.modes[PositionedEntity.keyPrev], this.outValues[PositionedEntity.keyPrev], startH >> 10) << 10;
        final int endX = alignX(this.modes[PositionedEntity.keyNext], this.inValues[PositionedEntity.keyNext], endW >> 10) << 10;
        final int endY = alignY(this.modes[PositionedEntity.keyNext], this.outValues[PositionedEntity.keyNext], endH >> 10) << 10;
        this.offsetX = Display2.interpolate(startX, endX, t) >> 10;
        this.offsetY = Display2.interpolate(startY, endY, t) >> 10;
        this.valid = true;
    }
}
