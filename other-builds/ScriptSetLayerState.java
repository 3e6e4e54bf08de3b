/**
 * Reads a sequence id, a start flag and a reverse flag. It restarts the sprite's scene on that
 * sequence with its current transform and reverses it if asked. It then sets bit 0 of optionFlags
 * and makes stateFlags bit 0x4 match scene.isReady().
 */
public class ScriptSetLayerState {
    public static final void execute(int id, Sprite sprite, byte[] data, int pos) {
        SpriteAnimator scene = sprite.scene;
        int sequenceState = sprite.readByte(data, pos, false);
        int startAt = sprite.readByte(data, -1, false);
        boolean reverse = sprite.readByte(data, -1, false) != 0;
        scene.startSequence(sequenceState, startAt != 0, scene.transform);
        if(reverse) {
            scene.reverseDirection();
        }
        sprite.optionFlags |= 0x1;
        if(scene.isReady())
            sprite.stateFlags |= 0x4;
        else
            sprite.stateFlags &= 0xfffffffb;
    }
}
