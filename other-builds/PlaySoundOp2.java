/**
 * Script opcode handler that passes the opcode, one parameter and two nonzero-tested flags to
 * SoundPlayer.play.
 */
public class PlaySoundOp2 {

  public static final void playSound(int opcode, ActorState actorState, byte[] aScript, int paramPointer) {
    SoundPlayer.play(opcode, actorState.readParam(aScript, paramPointer, false), (actorState.readParam(aScript, -1, false) != 0), (actorState.readParam(aScript, -1, false) != 0));
  }

}
