/**
 * Stores a script value into a world variable; the value comes before the variable id in the
 * script.
 */
public class SetVariableOp {
    public static final void apply(int actorIndex, ActorState actorState, byte[] script, int pos) {
        int value = actorState.readValue(script, pos, false);
        GameWorld.setVariable(actorIndex, actorState.readValue(script, -1, false), value);
    }
}
