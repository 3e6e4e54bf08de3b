import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a table of records, prefixed by a count, from a stream into parallel column arrays, then
 * returns any column entry by index. Each record is 14 bytes: a type byte, three origin shorts,
 * one byte that is skipped, and three value shorts. All reading happens in the constructor, and
 * the getters only index the arrays it fills.
 */
public class FrameDataTable extends Effect
{
    private short count;
    private short[] valuesA;
    private short[] valuesB;
    private short[] valuesC;
    private byte[] types;
    private short[] originX;
    private short[] originY;
    private short[] originZ;



    public FrameDataTable(DataInputStream in) throws IOException
    {
        byte type;
        short a, b, c;

        // The count is a signed short, so a negative value makes the array allocations below throw
        // NegativeArraySizeException.
        count = in.readShort();
        valuesA = new short[count];
        valuesB = new short[count];
        valuesC = new short[count];
        types = new byte[count];
        originX = new short[count];
        originY = new short[count];
        originZ = new short[count];

        for(int i = 0; i < count; i++)
        {
            type = in.readByte();
            a = in.readShort();
            b = in.readShort();
            c = in.readShort();
            types[i] = type;
            originX[i] = a;
            originY[i] = b;
            originZ[i] = c;

            // The byte between the origin shorts and the value shorts is read and dropped so the
            // stream stays in step with the record layout.
            in.readByte();

            a = in.readShort();
            b = in.readShort();
            c = in.readShort();
            valuesA[i] = a;
            valuesB[i] = b;
            valuesC[i] = c;
        }
    }


    public short getCount()
    {
        return count;
    }


    /**
     * Every index getter expects an index from 0 to getCount() - 1, and any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public short getValueA(int i)
    {
        return valuesA[i];
    }


    public short getValueB(int i)
    {
        return valuesB[i];
    }


    public short getValueC(int i)
    {
        return valuesC[i];
    }


    public byte getType(int i)
    {
        return types[i];
    }


    public short getOriginX(int i)
    {
        return originX[i];
    }


    public short getOriginY(int i)
    {
        return originY[i];
    }


    public short getOriginZ(int i)
    {
        return originZ[i];
    }

}
