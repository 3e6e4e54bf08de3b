/**
 * Holds a slot array with its count, starting at zero with no array.
 */
public final class SlotTable {
    public int count = 0;
    public Slot[] slots = null;
}
