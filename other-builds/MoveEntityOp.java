/**
 * Runs a move-to-entity command read from a byte stream: the target actor index is read at offset,
 * followed by x and y offsets, a speed, a mode and one skipped byte. Only mode 3 is handled. It
 * clears two state bits, stops homing when option bit 0x40 is set, and splits speed along the
 * pixel vector to the target plus offsets: a 30 by 40 gap with speed 5 gives targets 3<<8 and
 * 4<<8. Any other mode only logs a message.
 */
public class MoveEntityOp {
    public static final void moveToward(final int unused, final Sprite sprite, final byte[] data, final int offset) {
        final int targetIdx = sprite.readShort(data, offset, false);
        final int dx = sprite.readShort(data, -1, true);
        final int dy = sprite.readShort(data, -1, true);
        final int speed = CollisionSystem.scaleDown(sprite.readShort(data, -1, true) << 8);
        final int mode = sprite.readByte(data, -1, false);
        sprite.readByte(data, -1, false);
        final Sprite target = ActorLayerManager.actors[targetIdx];
        if (mode == 3) {
            sprite.stateFlags &= -4097;
            sprite.stateFlags &= -8193;
            if ((sprite.optionFlags & 0x40) != 0x0) {
                CollisionSystem.stopHomingLegacy(unused, sprite, false);
            }
            final int posX = sprite.getPosX();
            final int dxFixed = target.getPosX() + (dx << 8) - posX;
            final int posY = sprite.getPosY();
            final int dyFixed = target.getPosY() + (dy << 8) - posY;
            final int dxPx = dxFixed >> 8;
            final int dxSq = dxPx * dxPx;
            final int dyPx = dyFixed >> 8;
            final int mag = dxSq + dyPx * dyPx;
            final int length = MathUtil.sqrt(mag);
            if (length != 0) {
                sprite.setTargetX((dxFixed >> 8) * (speed >> 8) / length << 8);
                sprite.setTargetY((dyFixed >> 8) * (speed >> 8) / length << 8);
            }
        } else {
            CollisionSystem.logMessage(false, "f_moveToEntity is no longer maintained");
        }
    }
}
