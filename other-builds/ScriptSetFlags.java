/**
 * Reads three bytes, the first at soundOrActive and the next two after it, and passes them to
 * selectActor as a state and two nonzero-means-true flags.
 */
public class ScriptSetFlags {
    public static final void execute(int id, Sprite sprite, byte[] param, int soundOrActive) {
        int state = sprite.readByte(param, soundOrActive, false);
        int flag1 = sprite.readByte(param, -1, false);
        boolean flag2 = sprite.readByte(param, -1, false) != 0;
        ActorLayerManager.selectActor(id, state, flag1 != 0, flag2);
    }
}
