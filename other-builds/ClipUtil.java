/**
 * Saves and restores the graphics clip rectangle on a fixed stack and can fill or re-clip the
 * whole screen. pushClip copies the current clip into the stack, and popClip restores the newest
 * saved clip, so calls must be paired and nested.
 */
public class ClipUtil
{
    /**
     * Holds ten saved rectangles of four ints each, in the order x, y, width, height, so nesting
     * can go at most ten levels deep.
     */
    private static int[] clipStack = new int[10*4];
    /**
     * Counts ints, not rectangles, so it moves by 4 per push or pop.
     */
    private static int clipStackDepth = 0;


    public static void clear(int color)
    {
        ScreenGraphics.setColor(color);
        ScreenGraphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
    }


    public static void pushClip()
    {
        clipStack[clipStackDepth + 0] = ScreenGraphics.getClipX();
        clipStack[clipStackDepth + 1] = ScreenGraphics.getClipY();
        clipStack[clipStackDepth + 2] = ScreenGraphics.getClipWidth();
        clipStack[clipStackDepth + 3] = ScreenGraphics.getClipHeight();

        clipStackDepth += 4;
    }


    public static void popClip()
    {
        // The depth is lowered before reading so that it points at the entry most recently pushed.
        clipStackDepth -= 4;

        ScreenGraphics.setClip(clipStack[clipStackDepth + 0],
                clipStack[clipStackDepth + 1],
                clipStack[clipStackDepth + 2],
                clipStack[clipStackDepth + 3]);
    }


    public static void resetClip()
    {
        ScreenGraphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
    }

}
