/**
 * Closes the innermost condition scope opened by ConditionalBranchOp by lowering its depth.
 */
public class PopBranchOp {
    public static final void apply(int actorIndex, ActorState actorState, byte[] script, int pos) {
        ConditionalBranchOp.callDepth--;
    }
}
