/**
 * Sets the actor's delay from a script value shifted left 8, then normalized.
 */
public class SetDelayOp {
    public static final void apply(int actorIndex, ActorState actorState, byte[] script, int pos) {
        actorState.setDelay(ScriptUtil.normalize(actorState.readValue(script, pos, true) << 8));
    }
}
