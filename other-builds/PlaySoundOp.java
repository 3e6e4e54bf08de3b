/**
 * Plays audio using two script arguments read in order, with 0 as the last argument.
 */
public class PlaySoundOp {
    public static final void apply(int actorIndex, ActorState actorState, byte[] script, int pos) {
        AudioPlayer.play(actorState.readArg(script, pos, false), actorState.readArg(script, -1, true), 0);
    }
}
