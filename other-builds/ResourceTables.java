/**
 * Holds constant lookup tables: seven arrays of eleven entries each that can be read at a shared
 * index, a four-entry id array, four -1 markers, a zero pair and a thirty-value pair table.
 */
public class ResourceTables {
    public static final int[] widths = new int[] {130, 4, 135, 190, 149, 4, 157, 174, 220, 265, 4};
    /**
     * Entries 4 and 9, and entries 5 and 10, repeat the same code.
     */
    public static final int[] codes = new int[] {570361598, 570361596, 570361591, 570361561, 570361559, 570361613, 570361610, 570361595, 570361578, 570361559, 570361613};
    public static final int[] flagsA = new int[] {0, 0, 1, 0, 1, 0, 0, 0, 1, 0, 0};
    public static final int[] flagsB = new int[] {1, 2, 1, 1, 1, 2, 1, 1, 1, 1, 2};
    public static final int[] indicesA = new int[] {50333372, 50333376, 50333377, 50333381};
    public static final int[] markers = new int[] {-1, -1, -1, -1};
    public static final int[] zeroPair = new int[] {0, 0};
    public static final int[] pairTable = new int[] {0, 0, 1, 0, 1, 1, 2, 1, 1, 2, 1, 3, 1, 4, 1, 5, 1, 6, 2, 2, 1, 7, 1, 8, 1, 9, 1, 10, 2, 3};
    /**
     * Differs from indexB only in its first entry, 0 versus 1.
     */
    public static final int[] indexA = new int[] {0, 2, 4, 5, 6, 7, 8, 10, 11, 12, 13};
    public static final int[] indexB = new int[] {1, 2, 4, 5, 6, 7, 8, 10, 11, 12, 13};
    public static final int[] groupIds = new int[] {1, 1, 2, 3, 4, 4, 5, 6, 7, 8, 8};
}
