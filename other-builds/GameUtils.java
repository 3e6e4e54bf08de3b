public class GameUtils {
    /**
     * Dumps the cached sprite archetypes (except type 30) and forces garbage collection.
     */
    public static void clearCaches() {
        // Type 30 is kept. The bound of 35 requires characterCounts to have at least 35 entries.
        for (int type = 0; type < 35; type++) {
            if (type == 30) continue;
            for (int index = 0; index < SpriteArchetypes.characterCounts[type]; index++) {
                SpriteArchetypes.dumpArchetypeCharacter2(type, index);
            }
        }
        System.gc();
    }
    /**
     * Opens the message box with the preset label text.
     */
    public static void showTitleScreen() {
        MessageBox.show(StringTable.labelC, GameMain.font, true);
        MessageBox.visible = true;
        MessageBox.position = 0;
    }
    /**
     * In-place quicksort on an int array.
     */
    public static void quickSort(final int[] arr, int lo, int hi) {
        int i = lo;
        int j = hi;
        // Ranges of one element or fewer are already sorted.
        if (i >= hi) return;
        int pivot = arr[(i + j) / 2];
        while (i < j) {
            while (i < j && arr[i] < pivot) i++;
            while (i < j && arr[j] > pivot) j--;
            if (i < j) {
                int tmp = arr[i];
                arr[i] = arr[j];
                arr[j] = tmp;
                j--;
            }
        }
        if (j < i) { i = j; }
        quickSort(arr, lo, i);
        // When the split lands on lo, the right half starts at lo + 1, so each call shrinks its
        // range and the recursion ends.
        quickSort(arr, i == lo ? i + 1 : i, hi);
    }

    /**
     * Sorts an int array in ascending order.
     */
    public static void sort(final int[] arr) {
        // For an empty array, hi is -1 and the sort returns immediately.
        quickSort(arr, 0, arr.length - 1);
    }
    public static boolean isBitSet(final int table, final int bit) {
        final int[] bits = FrameDataTables.dataTable[table];
        // For example, bit 37 is word 1, shift 5.
        final int word = bit / 32;
        final int shift = bit % 32;
        return (bits[word] >> shift & 1) != 0;
    }
}
