/**
 * Sets X then Y velocity from two script values, each scaled by 256, e.g. 2 becomes 512.
 */
public class SetPairOp {
    public static final void apply(int actorIndex, ActorState actorState, byte[] script, int pos) {
        actorState.setVelocityX(actorState.readValue(script, pos, true) << 8);
        actorState.setVelocityY(actorState.readValue(script, -1, true) << 8);
    }
}
