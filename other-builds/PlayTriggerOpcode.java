/**
 * Opcode 93 passes two script bytes to DialogManager.showText, with 0 as the third argument.
 */
public class PlayTriggerOpcode
{
    public static final void execute(int opcode, final Sprite tgtEntity, final byte actor[], int localVar)
    {
        DialogManager.showText(tgtEntity.readByte(actor, localVar, false), tgtEntity.readByte(actor, -1, true), 0);
    }

}
