/**
 * Sets the sprite's target Y from the short at pc, shifted left 8 and scaled down. It also clears
 * state bit 0x2000, and under option 0x40 it clears 0x100 when 0x80 is set, or else stops homing.
 */
public class ObjectFlagUpdater {
    public static final void applyObjectUpdate(int _opcode, Sprite sprite, byte[] code, int pc) {
        int scaledY = CollisionSystem.scaleDown(sprite.readShort(code, pc, true) << 8);
        sprite.stateFlags &= ~0x2000;

        if ((sprite.optionFlags & 0x40) != 0) {
            if ((sprite.optionFlags & 0x80) != 0) {
                sprite.optionFlags &= ~0x100;
            } else {
                CollisionSystem.stopHomingLegacy(_opcode, sprite, false);
            }
        }

        sprite.setTargetY(scaledY);
    }
}
