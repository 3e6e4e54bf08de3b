/*
 * Reads a short count and that many int offsets after the DataBlock header. It then hides a
 * leading zero offset and a final offset at or past ScreenManager.getLength() by moving firstIndex
 * forward and shrinking count.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class IndexedOffsetTable extends DataBlock {
    private int[] offsets;
    private short firstIndex = 0;
    private short count;

    public IndexedOffsetTable(FrameSequence frameSequences, DataInputStream dis) throws IOException {
        super(frameSequences, dis);

        count = dis.readShort();
        offsets = new int[count];

        for (int k = 0; k < count; k++) {
            offsets[k] = dis.readInt();
        }

        // A leading zero offset and a trailing end-of-data offset are skipped
        int skipFirst = offsets[0] == 0 ? 1 : 0;
        int skipLast = offsets[offsets.length - 1] >= ScreenManager.getLength() ? 1 : 0;

        if (skipFirst != 0) {
            firstIndex++;
            count--;
        }

        if (skipLast != 0) {
            count--;
        }
    }

    public int getOffset(int index) {
        // With offsets {0, 10, 20, L}, where L is the screen length, firstIndex is 1 and count is
        // 2. Index 0 then gives 10, and index 2 falls outside the range and gives L.
        return 0 <= index && index < count ? offsets[firstIndex + index] : ScreenManager.getLength();
    }

    public int getOffsetBefore(int index) {
        return 0 < index ? getOffset(index - 1) : 0;
    }
}
