/**
 * Opcode 24 reads two shorts, shifts each left 8 bits, and stores them as the sprite's minimum x
 * and y bounds.
 */
public class SetPositionOpcode
{
    public static final void execute(int opcode, final Sprite tgtEntity, final byte actor[], int localVar)
    {
        tgtEntity.setBoundMinX(tgtEntity.readShort(actor, localVar, true) << 8);
        tgtEntity.setBoundMinY(tgtEntity.readShort(actor, -1, true) << 8);
    }

}
