/**
 * Swaps a byte segment with, or copies it over, a fixed region that starts at offset 41 inside a
 * larger byte vector.
 */
public class SaveDataUtil
{


    private static int[] scratch = new int[3];


    public static void swapRegion(byte[] vector, byte[] segment)
    {
        // The terms add up to 41, so vector must hold at least 41 + segment.length bytes.
        // Afterwards segment holds the bytes that vector used to have there.
        int offset = 0 + 1 + 10 + 10 + 12 + 6 + 1 + 1;

        for(int i = 0; i < segment.length; i++)
        {
            byte b = vector[offset + i];
            vector[offset + i] = segment[i];
            segment[i] = b;
        }
    }


    public static byte[] mergeRegion(byte[] srcVector, byte[] segment)
    {
        // Works on a new copy, so srcVector is left unchanged.
        byte[] vector = new byte[srcVector.length];

        int offset = 0 + 1 + 10 + 10 + 12 + 6 + 1 + 1;

        System.arraycopy(srcVector, 0, vector, 0, srcVector.length);
        // Overwrites the bytes starting at offset 41, and throws if the segment would run past the
        // end of the vector.
        System.arraycopy(segment, 0, vector, offset, segment.length);

        return vector;
    }


}
