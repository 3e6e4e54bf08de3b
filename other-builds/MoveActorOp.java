/**
 * Places this actor at an offset from another actor, applied only when the target index is
 * non-negative and that actor is active.
 */
public class MoveActorOp {
    public static int lastActor = -1;
    public static final void apply(int actorIndex, ActorState actorState, byte[] script, int pos) {
        int target = actorState.readArg(script, pos, true);
        int dx = actorState.readValue(script, -1, true);
        int dy = actorState.readValue(script, -1, true);
        if (target >= 0 && ScriptUtil.isActorActive(actorIndex, target, 0)) {
            ActorState targetState = GameWorld.actors[target];
            // Offsets are shifted left 8, e.g. dx 3 adds 768 to the target's X.
            actorState.setX(targetState.getX() + (dx << 8));
            actorState.setY(targetState.getY() + (dy << 8));
        }
    }
}
