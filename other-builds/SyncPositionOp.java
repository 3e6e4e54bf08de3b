/**
 * Copies the actor's current X and Y into its origin.
 */
public class SyncPositionOp {

  public static final void syncPosition(int opcode, ActorState actorState, byte[] aScript, int paramPointer) {
    actorState.setOriginX(actorState.getX());
    actorState.setOriginY(actorState.getY());
  }

}
