/*
 * Reads a list of frame boundaries after the base entity fields, hiding a leading 0 and a last
 * entry at or past the owner's length; lookups outside the kept range return the owner's length,
 * so each segment runs from the previous boundary to the next.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class FrameIndexList extends PositionedEntity {
    private int[] frames;
    private short trimOffset = 0;
    private short frameCount;

    public FrameIndexList(Animation animation, DataInputStream stream) throws IOException {
        super(animation, stream);
        this.frameCount = stream.readShort();
        this.frames = new int[this.frameCount];
        for (int index = 0; index < this.frameCount; index++) {
            this.frames[index] = stream.readInt();
        }
        // Example: entries {0, 30, 60, 100} with owner length 100 give trimOffset 1 and frameCount
        // 2, so getFrame yields 30, 60, then 100 for index 2.
        boolean startsAtZero = this.frames[0] == 0;
        boolean endsAfterLength = this.frames[this.frames.length - 1] >= this.owner.length;
        if (startsAtZero) {
            this.trimOffset++;
            this.frameCount--;
        }
        if (endsAfterLength) {
            this.frameCount--;
        }
    }

    public final int getFrame(int index) {
        if (index >= 0 && index < this.frameCount) {
            return this.frames[this.trimOffset + index];
        }
        return this.owner.length;
    }

    // Ported from B's IndexedOffsetTable.getOffsetBefore: start of a segment is the previous entry.
    public final int getSegmentStart(int index) {
        return 0 < index ? getFrame(index - 1) : 0;
    }
}
