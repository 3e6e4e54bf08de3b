/**
 * Script opcode handler that reads three parameters and plays the first on the actor's renderer,
 * using the second as a nonzero flag and keeping the renderer's orientation, then optionally
 * starts it.
 */
public class ActorStateOp {

  public static final void updateActorState(int opcode, ActorState actorState, byte[] aScript, int paramPointer) {
    TileRenderer tile = actorState.renderer;
    int id = actorState.readParam(aScript, paramPointer, false);
    int targetState = actorState.readParam(aScript, -1, false);
    boolean automatic = ((actorState.readParam(aScript, -1, false) != 0));

    tile.play(id, (targetState != 0), tile.orientation);
    if (automatic) {
      tile.start();
    }

    // Bit 0x04 of stateFlags tracks whether the renderer is still playing after this call.
    actorState.updateFlags |= 0x01;
    if (tile.isPlaying()) {
      actorState.stateFlags |= 0x04;
    } else {
      actorState.stateFlags &= ~0x04;
    }
  }

}
