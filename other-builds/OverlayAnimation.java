/*
 * Loads timed frame records and drives a second animation that follows the parent's position. The
 * overlay is visible only while the parent is visible and the current frame is marked visible. The
 * overlay is built from the first record's type and starts hidden, and dispose draws it.
 */
import java.io.DataInputStream;
import java.io.IOException;

class OverlayAnimation extends AnimationBase {
    private Animation overlay;
    private int[] frameTimes;
    private byte[] frameTypes;
    private boolean[] frameVisible;

    public OverlayAnimation(Animation parentAnim, DataInputStream dataInputStream) throws IOException {
        super(parentAnim, dataInputStream);
        // Records follow the base fields, each an int time, a byte type and a byte visibility
        // flag.
        short count = dataInputStream.readShort();
        this.frameTimes = new int[count];
        this.frameTypes = new byte[count];
        this.frameVisible = new boolean[count];
        for (int i = 0; i < count; i++) {
            this.frameTimes[i] = dataInputStream.readInt();
            this.frameTypes[i] = dataInputStream.readByte();
            this.frameVisible[i] = dataInputStream.readByte() != 0;
            if (this.overlay == null) {
                this.overlay = new Animation(this.frameTypes[i]);
                this.overlay.setVisible(false);
            }
        }
    }

    public void update(int i) {
        if (this.stopped) {
            return;
        }
        super.update(i);
        if (this.overlay == null) {
            return;
        }
        if (!this.parent.isVisible()) {
            this.overlay.setVisible(false);
            return;
        }
        // findFrame leaves its result in the shared AnimationBase.frameIndex, with -1 meaning no
        // frame, so it is read right away.
        AnimationBase.findFrame(i, this.frameTimes);
        if (AnimationBase.frameIndex == -1 || !this.frameVisible[AnimationBase.frameIndex]) {
            this.overlay.setVisible(false);
            return;
        }
        this.overlay.setVisible(true);
        // Time since the frame start wraps by the parent's length and then the overlay's, e.g. 250
        // with lengths 200 and 30 gives 50, then 20.
        int length = (i - this.frameTimes[AnimationBase.frameIndex]) % this.parent.getLength();
        this.overlay.x = this.parent.x;
        this.overlay.y = this.parent.y;
        this.overlay.setTime(length % this.overlay.getLength());
    }

    public void dispose() {
        if (this.overlay != null) {
            this.overlay.draw();
        }
    }
}
