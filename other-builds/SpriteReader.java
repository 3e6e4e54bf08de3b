/**
 * Reads a short, shifts it left eight bits, scales it with CollisionSystem.scaleDown, and stores
 * it as limitY.
 */
public class SpriteReader {
    public static final void readPosition(int unused, final Sprite sprite, final byte[] data, final int offset) {
        final int localX = sprite.readShort(data, offset, true);
        sprite.setLimitY(CollisionSystem.scaleDown(localX << 8));
    }
}
