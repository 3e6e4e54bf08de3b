/**
 * Opcode 26 shifts one script short left 8 bits, scales it down, and sets it as the x limit.
 */
public class SetScaledPositionOpcode
{
    public static final void execute(int opcode, final Sprite tgtEntity, final byte actor[], int localVar)
    {
        tgtEntity.setLimitX(CollisionSystem.scaleDown(tgtEntity.readShort(actor, localVar, true) << 8));
    }
}
