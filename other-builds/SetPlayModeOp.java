/**
 * Sets a play mode: mode 0 or 1 marks the mode, and mode 1 adds a second bit. It then tries
 * placing the actor on the map, flagging success or raising event 99 on failure.
 */
public class SetPlayModeOp {
    public static final void apply(int actorIndex, ActorState actorState, byte[] script, int pos) {
        int mode = actorState.readArg(script, pos, true);
        // Clears bits 8388608, 16777216 and 33554432, the three set below, so any mode first
        // resets them.
        actorState.flags &= 0xfc7fffff;
        if (mode >= 0 && mode < 2) {
            actorState.flags |= 8388608;
            if (mode == 1) {
                actorState.flags |= 16777216;
            }
            if (ScriptUtil.placeInArea(actorState, 0, 0, Engine.getMapWidth(), Engine.getMapHeight(), mode == 1, 15)) {
                actorState.flags |= 33554432;
            } else {
                actorState.setEvent(99);
            }
        }
    }
}
