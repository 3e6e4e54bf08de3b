/*
 * Reads a count followed by that many triples of big-endian shorts, six bytes each, into three
 * parallel arrays; getKind returns the count.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ShortTable extends Effect
{
    short count;
    short[] firstValues;
    short[] secondValues;
    short[] thirdValues;
    
    public ShortTable(final DataInputStream input) throws IOException {
        // A count of zero leaves the arrays empty and reads nothing more. A negative count fails
        // at the first allocation.
        this.count = input.readShort();
        this.firstValues = new short[this.count];
        this.secondValues = new short[this.count];
        this.thirdValues = new short[this.count];
        for (int i = 0; i < this.count; ++i) {
            final short first = input.readShort();
            final short second = input.readShort();
            final short third = input.readShort();
            this.firstValues[i] = first;
            this.secondValues[i] = second;
            this.thirdValues[i] = third;
        }
    }
    
    public final short getKind() {
        return this.count;
    }
}
