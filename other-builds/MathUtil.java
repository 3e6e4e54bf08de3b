public class MathUtil {
    private static final long[] bufferA = new long[2];
    private static final long[] bufferB = new long[2];
    private static final long[] bufferC = new long[2];
    
    // Newton iteration on 4 * v; the result is halved to get the square root of v
    public static final int sqrt(int v) {
        if (v < 0) {
            return 0xFFFF;
        }
        if (v == 0) {
            return 0;
        }
        int s = v << 2;
        int x = s;
        // Stops when the estimate stops shrinking; v = 9 gives 36, 18, 10, 6, 6, then 6 >>> 1 = 3.
        for (;;) {
            int scaled = (s / x + x) / 2;
            if (x <= scaled) {
                x = scaled;
                break;
            }
            x = scaled;
        }
        return x >>> 1;
    }
}
