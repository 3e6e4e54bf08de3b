/**
 * Bundles a Metrics sequencer with cursor coordinates that start at zero; setSpeed, reset and
 * advance act only on the sequencer, writing sequenceId, zeroing slotIndex or calling
 * initSequence.
 */
public final class CursorState {
    public Metrics sequencer = new Metrics((byte) 0);
    int originX;
    int originY;
    int offsetX;
    int offsetY;
    int speed = 0;
    int delay = 0;

    public CursorState() {
        this.originX = 0;
        this.originY = 0;
        this.offsetX = 0;
        this.offsetY = 0;
    }

    public final void setSpeed(int value) {
        this.sequencer.sequenceId = value;
    }

    public final void reset() {
        this.sequencer.slotIndex = 0;
    }

    public final void advance(int amount) {
        this.sequencer.initSequence(amount, true, 0);
    }

}
