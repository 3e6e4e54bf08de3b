/*
 * Effect holding a table of short triples read from a stream: a count followed by that many x, y,
 * z triples, kept in three parallel arrays indexed by entry.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class TripleTable extends Effect {

    private short count;
    private short[] xs, ys, zs;

    public TripleTable(DataInputStream is) throws IOException {
        // A negative count makes the array allocation throw NegativeArraySizeException.
        count = is.readShort();
        xs = new short[count];
        ys = new short[count];
        zs = new short[count];
        for (int i = 0; i < count; i++) {
            short x = is.readShort();
            short y = is.readShort();
            short z = is.readShort();
            xs[i] = x;
            ys[i] = y;
            zs[i] = z;
        }
    }

    /**
     * Reports the entry count as the type.
     */
    public short getType() {
        return count;
    }

    public short getX(int i) {
        return xs[i];
    }

    public short getY(int i) {
        return ys[i];
    }

    public short getZ(int i) {
        return zs[i];
    }
}
