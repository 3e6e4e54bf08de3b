import java.io.DataInputStream;
import java.io.IOException;

/**
 * A keyframed rectangle track; offset and size come from interpolating between the current pair of
 * keyframes.
 */
public final class Interpolator extends Track
{
    private int offsetX;
    private int offsetY;
    private int sizeX;
    private int sizeY;
    private boolean valid;
    private int[] times;
    private short[] inValues;
    private short[] outValues;
    private byte[] modes;
    private short[] inTangents;
    private short[] outTangents;
    private boolean[] enabled;
    
    public Interpolator(final Animation animation, final DataInputStream input) throws IOException {
        super(animation, input);
        // Each record is 17 bytes: int time, four shorts, a mode byte, an enabled byte and one
        // byte of padding.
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
            // The padding byte is discarded to keep records aligned.
            input.readByte();
        }
    }
    
    public final int getX() {
        // While not valid, every getter reports 0 so that a disabled track contributes nothing.
        if (this.valid) {
            return this.offsetX + this.animation.offsetX;
        }
        return 0;
    }
    
    public final int getY() {
        if (this.valid) {
            return this.offsetY + this.animation.offsetY;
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
    
    protected final int getOffsetX() {
        return this.offsetX;
    }
    
    protected final int getOffsetY() {
        return this.offsetY;
    }
    
    protected final int getSizeX() {
        return this.sizeX;
    }
    
    protected final int getSizeY() {
        return this.sizeY;
    }
    
    public final void advanceTrack(final int time) {
        if (this.done) {
            return;
        }
        super.advanceTrack(time);
        if (!this.animation.enabled) {
            this.valid = false;
            return;
        }
        findSegment(time, this.times);
        // A disabled start keyframe hides the rectangle until the next segment.
        if (Track.startIndex == -1 || !this.enabled[Track.startIndex]) {
            this.valid = false;
            return;
        }
        int t = weight(time, this.times[Track.startIndex], this.times[Track.endIndex]);
        // Interpolation is done in fixed point with 10 fractional bits.
        final int startW = tangentX(this.modes[Track.startIndex], this.inTangents[Track.startIndex]) << 10;
        final int startH = tangentY(this.modes[Track.startIndex], this.outTangents[Track.startIndex]) << 10;
        final int endW = tangentX(this.modes[Track.endIndex], this.inTangents[Track.endIndex]) << 10;
        final int endH = tangentY(this.modes[Track.endIndex], this.outTangents[Track.endIndex]) << 10;
        // Sizes are interpolated first, because the position helpers take the whole-unit size of
        // each keyframe.
        this.sizeX = Display2.lerp(startW, endW, t) >> 10;
        this.sizeY = Display2.lerp(startH, endH, t) >> 10;
        final int startX = interpX(this.modes[Track.startIndex], this.inValues[Track.startIndex], startW >> 10) << 10;
        final int startY = interpY(this.modes[Track.startIndex], this.outValues[Track.startIndex], startH >> 10) << 10;
        final int endX = interpX(this.modes[Track.endIndex], this.inValues[Track.endIndex], endW >> 10) << 10;
        final int endY = interpY(this.modes[Track.endIndex], this.outValues[Track.endIndex], endH >> 10) << 10;
        this.offsetX = Display2.lerp(startX, endX, t) >> 10;
        this.offsetY = Display2.lerp(startY, endY, t) >> 10;
        this.valid = true;
    }
}
