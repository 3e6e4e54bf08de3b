/**
 * Opcode 51 sets collision-related state bits according to a rule byte. For rule 1 it uses the
 * stricter overlap test, and when no overlap is found it raises event 99.
 */
public class SetFlagOpcode
{
    public static final void execute(int opcode, final Sprite tgtEntity, final byte actor[], int localVar) {
        boolean isPhysics = false;
        int rule = tgtEntity.readByte(actor, localVar, true);
        // -58720257 is ~0x3800000, so this clears exactly the three bits set below. Any rule other
        // than 0 or 1 leaves all three cleared.
        tgtEntity.stateFlags &= -58720257;
        if(rule >= 0 && rule < 2)
        {
            tgtEntity.stateFlags |= 0x800000;
            if(rule == 1)
                tgtEntity.stateFlags |= 0x1000000;
            isPhysics = CollisionSystem.overlapsActor(tgtEntity, 0, 0, LevelManager.getWidthPx(), LevelManager.getHeightPx(), rule == 1, 15);
            if(isPhysics)
                tgtEntity.stateFlags |= 0x2000000;
            else
                tgtEntity.setEvent(99);
        }
    }
}
