/**
 * Reads one parameter: a negative value makes the engine return, and any other value is passed to
 * a call.
 */
public class ReturnOrCallOp {

  public static final void returnOrCall(int opcode, ActorState actorState, byte[] aScript, int paramPointer) {
    int mode = actorState.readParam(aScript, paramPointer, true);
    if (mode < 0)
      Engine.doReturn(opcode);
    else
      Engine.doCall(opcode, mode);
  }

}
