/**
 * Opcode 67 adds a signed script byte to ActorLayerManager.loopStart, but only while the innermost
 * IF result is true.
 */
public class ConditionalAddOpcode
{
    public static final void execute(int instr, final Sprite tgtEntity, final byte actor[], int localVar)
    {
        if(IfCompareOpcode.ifResults[IfCompareOpcode.ifDepth])
            ActorLayerManager.loopStart += tgtEntity.readByte(actor, localVar, true);
    }

}
