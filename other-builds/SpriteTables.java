/**
 * Static lookup tables; attrCounts, indexed by type level, gives the attrs array length that the
 * Sprite constructor allocates.
 */
public class SpriteTables {
    public static final int[] codes = {0, 184549634, 184549641, 184549639, 184549636, 0, 0, 0, 0, 0, 0, 184549643, 184549642, 184549635, 184549640, 0, 0, 0, 0, 0, 0, 184549638, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] sizes = {50333375, 50333382};
    public static final byte[] attrCounts = {6, 17, 50, 57, 66, 68, 74, 76, 81};
}
