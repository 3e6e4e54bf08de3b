/**
 * Static handlers for script commands, plus shared camera, screen and playback state. Each handler
 * reads its arguments from a byte script at an offset through the sprite's read methods. It then
 * writes the result into the sprite's flag words, its numbered data slots or its limits. The
 * offset setters all scale the value the same way and split it into a high and a low short in two
 * slots. startScript resets the command cursor and counters before touching the active sprite.
 */
public final class Display2
{
    private static int[] keyCodes = { 587990684, 587990691 };
    public static int activeIndex;
    private static int frameCounter3;
    private static int currentMask;
    private static int FLAG_8 = 8;
    private static int FLAG_16 = 16;
    private static int cameraX;
    private static int cameraY;
    private static int activeCount;
    private static int cursorHeight;
    private static int idleLimit = 0;
    private static int lastY = 0;
    public static int screenHeight;
    public static int screenWidth;
    private static int offsetY = 0;
    private static int itemSpacing;
    private static int activeButton;
    private static int commandIndex;
    public static int heldKey;
    private static int pendingCount;
    public static int cameraX2;
    public static int cameraY2;

    private static void applyPathMode(Sprite sprite, byte[] script, int offset)
    {
        int mode = sprite.readArg(script, offset, true);
        int shift = sprite.readArg(script, offset, true);
        // All three path bits are cleared first, so a mode outside 0..1 leaves them clear and
        // pathMode unchanged.
        sprite.stateFlags &= ~0x700000;
        if (mode >= 0 && mode < 2)
        {
            sprite.stateFlags |= 0x100000;
            if (mode == 1)
            {
                sprite.stateFlags |= 0x200000;
            }

            // The sprite is tested against the camera rectangle. The result picks between setting
            // 0x400000 and marking flag 92.
            if (spriteOverlap(sprite, cameraX2, cameraY2, screenWidth, screenHeight, mode == 1))
            {
                sprite.stateFlags |= 0x400000;
            }
            else
            {
                sprite.markFlag(92);
            }

            // -1 selects all four directions
            sprite.pathMode = shift == -1 ? 15 : 1 << shift;
        }
    }

    private static void setPartOffsetA(Sprite sprite, byte[] script, int offset)
    {
        // The arithmetic shifts give value times 128 with the sign kept, while bits above the low
        // 24 are lost. For example, 3 becomes 768 and then 384, so data[29] gets 0 and data[33]
        // gets 384.
        int value = sprite.readValue(script, offset, true) << 8 >> 1;
        Sprite spriteRef = sprite;
        // high half and low half are stored in separate slots
        sprite.data[29] = (short) (value >> 16);
        spriteRef.data[33] = (short) value;
    }

    private static void setPartOffsetB(Sprite sprite, byte[] script, int offset)
    {
        int value = sprite.readValue(script, offset, true) << 8 >> 1;
        Sprite spriteRef = sprite;
        sprite.data[28] = (short) (value >> 16);
        spriteRef.data[32] = (short) value;
    }

    private static void setPartOffsetC(Sprite sprite, byte[] script, int offset)
    {
        int value = sprite.readValue(script, offset, true) << 8 >> 1;
        Sprite spriteRef = sprite;
        sprite.data[30] = (short) (value >> 16);
        spriteRef.data[34] = (short) value;
    }

    private static void clearJumpFlag(Sprite sprite, byte[] script, int offset)
    {
        int value = sprite.readValue(script, offset, true) << 8 >> 1;
        sprite.stateFlags &= ~0x2000;
        // Bit 0x100 is cleared only when both 0x40 and 0x80 are set. Otherwise moveFlags is left
        // alone and only the 0x2000 state bit is dropped.
        if ((sprite.moveFlags & 0x40) != 0 && (sprite.moveFlags & 0x80) != 0)
        {
            sprite.moveFlags &= ~0x100;
        }

        sprite.setMaxY(value);
    }

    private static void setPartOffsetD(Sprite sprite, byte[] script, int offset)
    {
        int value = sprite.readValue(script, offset, true) << 8 >> 1;
        Sprite spriteRef = sprite;
        sprite.data[46] = (short) (value >> 16);
        spriteRef.data[47] = (short) value;
    }

    private static void setFlagG(Sprite sprite, byte[] script, int offset)
    {
        // Any nonzero argument sets the bit, and zero clears it.
        if (sprite.readArg(script, offset, false) != 0)
        {
            sprite.stateFlags |= 0x80000;
        }
        else
        {
            sprite.stateFlags &= ~0x80000;
        }

    }

    private static void setTimerFromScript(int timerId, Sprite sprite, byte[] script, int offset)
    {
        // The first value read is passed as the last argument, after the value read next.
        int first = sprite.readValue(script, offset, false);
        // an offset of -1 continues reading after the previous value
        SpriteManager.setTimer(timerId, sprite.readValue(script, -1, false), first);
    }

    private static void startScript(int key)
    {
        // The command cursor and pending count restart at zero for the new key.
        commandIndex = 0;
        heldKey = key;
        pendingCount = 0;
        setSuspended(true);
        Sprite sprite;
        // A negative activeIndex or an empty slot skips the sprite updates, but the counters above
        // are still reset.
        if (activeIndex >= 0 && (sprite = SpriteManager.sprites[activeIndex]) != null)
        {
            sprite.markFlag(19);
            sprite.markFlag(21);
            sprite.markFlag(18);
            sprite.markFlag(20);
            sprite.markFlag(22);
            sprite.setMaxX(0);
        }
    }

    private static void resetState()
    {
        resetPlayback();
    }

    private static void setMoveFlag(Sprite sprite, byte[] script, int offset)
    {
        if (sprite.readArg(script, offset, false) != 0)
        {
            sprite.moveFlags |= 0x80000;
        }
        else {
            sprite.moveFlags &= ~0x80000;
        }

    }

    /**
     * The unchecked cast lets a checked exception be thrown without declaring it. The call never
     * returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
