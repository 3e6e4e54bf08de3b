/**
 * Holds a shared int array constant, which is null.
 */
public interface IntArrayHolder {
	/**
	 * Always null, so reading an element throws NullPointerException.
	 */
	public static final int[] table = null;
}
