/**
 * Resets the sprite's target-slot state by clearing flag bits 15–17 and attrs 57–62, then stores a
 * non-negative data byte in attrs[57] and sets bit 15.
 */
public class ExtraParamApplier {
    public static final void applyTargetSlot(int op, Sprite sprite, byte[] data, int pos) {
        sprite.stateFlags &= 0xfffc7fff;
        sprite.attrs[57] = -1;
        for (int k = 58; k <= 62; k++) {
            sprite.attrs[k] = 0;
        }
        int slot = sprite.readByte(data, pos, true);
        if (slot >= 0) {
            sprite.attrs[57] = (short)slot;
            sprite.stateFlags |= 32768;
        }
    }
}
