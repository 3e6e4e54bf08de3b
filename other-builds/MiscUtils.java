/*
 * Holds a masked binary search, a sleep that clears Screen.gameThread when Thread.sleep throws,
 * and a shared time-seeded Random.
 */
import java.util.Random;

public class MiscUtils {

	/**
	 * The array must be sorted by masked value; a negative mask means all bits, a negative stop
	 * means the last index, and a miss returns -1.
	 */
	public static int binarySearch(int[] array, int key, int mask, int stop) {
		int start = 0;
		if (mask < 0) {
			mask = -1;
		}
		if (stop < 0) {
			stop = array.length - 1;
		}
		key &= mask;
		while (start <= stop) {
			int middle = (start + stop) >> 1;
			int middle_value = array[middle] & mask;
			if (key < middle_value) {
				stop = middle - 1;
			} else if (key > middle_value) {
				start = middle + 1;
			} else {
				return middle;
			}
		}
		return -1;
	}

	public static void sleep(long msec) {
		try {
			Thread.sleep(msec);
		} catch (Exception exception) {
			Screen.gameThread = null;
		}
	}

	public static Random random = new Random(System.currentTimeMillis());

}
