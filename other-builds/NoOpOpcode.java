/**
 * Opcode handler that ignores its arguments and changes nothing.
 */
public class NoOpOpcode {
	public static final void skipOperation(int code, Sprite sprite, byte[] data, int offset) {
	}
}
