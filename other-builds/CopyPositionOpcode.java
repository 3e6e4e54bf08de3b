/**
 * Opcode 56 moves this sprite to another actor's position plus an offset scaled by 256, so an
 * offset of 3 adds 768.
 */
public class CopyPositionOpcode
{
    public static int currentIndex = -1;
    public static final void execute(int instr, final Sprite tgtEntity, final byte actor[], int localVar)
    {
        int lastActor = instr;
        // All operands are read before the check, so the read position advances even when the move
        // is skipped.
        int destEntity = tgtEntity.readByte(actor, localVar, true);
        int xOffset = tgtEntity.readShort(actor, -1, true);
        int yOffset = tgtEntity.readShort(actor, -1, true);
        if (destEntity >= 0 && CollisionSystem.linkToTarget(lastActor, destEntity, 0)) {
            Sprite toNevel = ActorLayerManager.actors[destEntity];
            tgtEntity.setPosX(toNevel.getPosX() + (xOffset << 8));
            tgtEntity.setPosY(toNevel.getPosY() + (yOffset << 8));
        }
    }

}
