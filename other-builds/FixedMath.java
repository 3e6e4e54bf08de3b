/**
 * Integer helpers for 10-bit fixed point, where 1024 stands for 1.0, plus a vertical two-colour
 * gradient fill.
 */
public class FixedMath {
    /**
     * Converts a value in thousandths to 10-bit fixed point.
     */
    public static final int percentToFixed(int i) {
        // 500 thousandths give 512, half of 1024.
        return (int) (((long) i << 10) / 1000);
    }

    /**
     * Linear interpolation.
     */
    public static final int lerp(int from, int to, int ratio) {
        // lerp(100, 300, 512) gives 200, and the long product keeps large spans from overflowing.
        return from + (int) ((long) (to - from) * ratio >> 10);
    }

    /**
     * Converts a 10-bit fixed point value to an integer.
     */
    public static final int fixedToInt(int i) {
        return i >> 10;
    }

    /**
     * Divides two integer factors into a fixed point fraction.
     */
    public static final int fixedDivide(int dividend, int divisor) {
        // fixedDivide(1, 4) gives 256, and a zero divisor throws ArithmeticException.
        return (int) (((long) dividend << 10) / divisor);
    }

    public static void fillGradient(int x, int y, int w, int h, int red1, int green1, int blue1, int red2, int green2, int blue2) {
        int deltaRed = red2 - red1;
        int deltaGreen = green2 - green1;
        int deltaBlue = blue2 - blue1;

        // Heights of one row or less take this branch, which also keeps lastRow from being zero.
        if (h <= 1 || (deltaRed == 0 && deltaGreen == 0 && deltaBlue == 0)) {
            ScreenGraphics.setColor((red1 << 16) | (green1 << 8) | blue1);
            ScreenGraphics.fillRect(x, y, w, h);
        } else {
            final int lastRow = h - 1;
            for (int row = 0; row < h; row++) {
                // Red 0 to 255 over 3 rows gives 0, 127, 255.
                int r = (row * deltaRed / lastRow) + red1;
                int g = (row * deltaGreen / lastRow) + green1;
                int b = (row * deltaBlue / lastRow) + blue1;
                ScreenGraphics.setColor((r << 16) | (g << 8) | b);
                ScreenGraphics.fillRect(x, y + row, w, 1);
            }
        }
    }
}
