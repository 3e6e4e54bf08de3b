/*
 * Reads a record count and then that many 14-byte records from the stream into parallel arrays: a
 * flag byte, three shorts kept in valuesA to valuesC, one byte that is read and dropped, and three
 * shorts kept in valuesD to valuesF. getKind returns the record count.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class FrameTable extends Effect
{
    short count;
    short[] valuesD;
    short[] valuesE;
    short[] valuesF;
    byte[] flags;
    short[] valuesA;
    short[] valuesB;
    short[] valuesC;
    
    public FrameTable(final DataInputStream input) throws IOException {
        // A negative count makes the first allocation throw NegativeArraySizeException. A count of
        // zero gives empty arrays and reads nothing more.
        this.count = input.readShort();
        this.valuesD = new short[this.count];
        this.valuesE = new short[this.count];
        this.valuesF = new short[this.count];
        this.flags = new byte[this.count];
        this.valuesA = new short[this.count];
        this.valuesB = new short[this.count];
        this.valuesC = new short[this.count];
        for (int i = 0; i < this.count; ++i) {
            final byte flag = input.readByte();
            final short a = input.readShort();
            final short b = input.readShort();
            final short c = input.readShort();
            this.flags[i] = flag;
            this.valuesA[i] = a;
            this.valuesB[i] = b;
            this.valuesC[i] = c;
            // This byte sits between the two groups of shorts. It must be consumed so the next
            // reads stay aligned to the record.
            input.readByte();
            final short d = input.readShort();
            final short e = input.readShort();
            final short f = input.readShort();
            this.valuesD[i] = d;
            this.valuesE[i] = e;
            this.valuesF[i] = f;
        }
    }
    
    public final short getKind() {
        return this.count;
    }
}
