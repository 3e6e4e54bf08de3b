/**
 * Script command that reads actor and shape ids and passes them to the sprite's SpriteAnimator,
 * creating it on first use. It then sets state flag bit 0x4 when the animator is ready and clears
 * it otherwise.
 */
class ShapeUpdater {

    public static final void apply(int i, Sprite sprite, byte[] script, int pc) {
        int actorId = sprite.readByte(script, pc, false);
        int shapeId = sprite.readByte(script, -1, false);
        SpriteAnimator sa = sprite.scene;
        if (sa == null) {
            sa = new SpriteAnimator();
            sprite.scene = sa;
        }
        sa.setIds(actorId, shapeId);
        int max = 0;
        if (sprite.attrs[0] >= 2) {
            short limit = sprite.attrs[21];
        }
        if (sa.isReady())
            sprite.stateFlags |= 0x4;
        else
            sprite.stateFlags &= 0xFFFFFFFB;
    }
}
