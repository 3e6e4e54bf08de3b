/**
 * Tests one comparison from the script and jumps forward by an offset unless it passes. It keeps
 * one result per nested scope, so once a test in a scope passes, later tests there are not
 * evaluated and jump. AddIfTrueOp reads that result and PopBranchOp closes the scope.
 */
public class ConditionalBranchOp {
    /**
     * Index of the innermost open scope; -1 means none is open.
     */
    public static int callDepth = -1;
    public static boolean[] branchResults = new boolean[4];
    public static final void apply(int actorIndex, ActorState actorState, byte[] script, int pos) {
        boolean jump = true; // Jump unless the condition holds
        int offset = actorState.readArg(script, pos, true);
        // A negative offset opens a new scope with a false result, and its magnitude is the jump
        // distance, e.g. -12 jumps 12.
        if (offset < 0) {
            offset = -offset;
            branchResults[++callDepth] = false; // Initialize the condition for the scope
        }
        boolean result = branchResults[callDepth];
        if (!result) {
            int left = actorState.resolveOperand(script[ActorState.scriptPos++]);
            int op = actorState.readArg(script, -1, false);
            int right = actorState.readValue(script, -1, true);
            // Ops 6 and 7 compare the low 16 bits unsigned, so -1 counts as 65535; any other op
            // leaves result false and jumps.
            switch (op) {
                case 0:
                    result = left == right;
                    break;
                case 1:
                    result = left != right;
                    break;
                case 2:
                    result = left > right;
                    break;
                case 3:
                    result = left < right;
                    break;
                case 4:
                    result = left >= right;
                    break;
                case 5:
                    result = left <= right;
                    break;
                case 6:
                    result = (left & 65535) > (65535 & right);
                    break;
                case 7:
                    result = (left & 65535) < (65535 & right);
                    break;
            }
            boolean skip = !result;
            branchResults[callDepth] = result;
            jump = skip;
        }
        if (jump) {
            GameWorld.scriptPointer += offset;
        }
    }
}
