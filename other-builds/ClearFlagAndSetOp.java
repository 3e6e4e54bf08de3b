/**
 * Clears flag bit 4096, resets the actor when attribute bit 64 is set, then sets the direction
 * from a script value shifted left 8 and normalized.
 */
public class ClearFlagAndSetOp {
    public static final void apply(int actorIndex, ActorState actorState, byte[] script, int pos) {
        int angle = ScriptUtil.normalize(actorState.readValue(script, pos, true) << 8);
        actorState.flags &= -4097;
        if ((actorState.attributes & 64) != 0) {
            ScriptUtil.resetActor(actorIndex, actorState, false);
        }
        actorState.setDirection(angle);
    }
}
