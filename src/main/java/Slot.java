/**
 * Mutable record of an index, a frame range, an x/y offset and a delay. The constructor calls
 * reset, which sets index to -1 and zeroes the rest.
 */
public final class Slot {
    public int index;
    public int startFrame;
    public int endFrame;
    public int offsetX;
    public int offsetY;
    public int delay;

    public Slot() {
        this.reset();
    }

    public final void reset() {
        this.index = -1;
        this.startFrame = 0;
        this.endFrame = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.delay = 0;
    }
}
