/**
 * Holds constant integer rows: an empty row array and a fixed table of one- and two-element rows.
 */
public class FrameDataTables {
    public static final int[][] emptyRows = new int[0][];
    public static final int[][] dataTable = new int[][] {{1610612736, 256}, {4}, {1}, {0}, {8}, {268435460}, {0}, {0}, {4}, {0}, {1610612736, 256}, {0}, {4}, {0}, {15205630}, {0}, {0, 0}, {0}, {34}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0, 0}, {-2147483460, 487}, {0}, {0}};
}
