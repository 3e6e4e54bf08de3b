/*
 * Static helpers that read and write big-endian binary data from streams and byte arrays.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class StreamHelper {

	public static byte[] readBytes(DataInputStream dis, int size) throws IOException {
		final byte[] bytes = new byte[size];
		dis.readFully(bytes);
		return bytes;
	}

	public static int[] readIntArray(DataInputStream dos) throws IOException {
		// The count is a signed 16-bit value read before the ints.
		int[] s = new int[dos.readShort()];
	    for (int i = 0; i < s.length; i++) {
	    	s[i] = dos.readInt();
	    }
		return s;
	}

	public static short readShort(final byte[] b, final int i) {
		// Masking keeps the low byte unsigned, so bytes 0x12 and 0x34 give 0x1234.
		return (short) (((b[i] << 8) & 0xFF00) | (b[i+1] & 0xFF));
	}

	public static short writeShort(final byte[] b, final int i, final short d) {
		b[i] = (byte) ((d>>8) & 0xFF);
		b[i+1] = (byte) (d & 0xFF);
		return d;
	}
}
