/**
 * Advances the script pointer by a read offset only when the innermost condition scope recorded a
 * passing test.
 */
public class AddIfTrueOp {
    public static final void apply(int actorIndex, ActorState actorState, byte[] script, int pos) {
        if (ConditionalBranchOp.branchResults[ConditionalBranchOp.callDepth]) {
            GameWorld.scriptPointer += actorState.readArg(script, pos, true);
        }
    }
}
