public class PopConditionOpcode
{
    public static final void execute(int opcode, final Sprite tgtEntity, final byte actor[], int localVar)
    {
        // Every level opened by a negative-offset opcode 66 needs one of these pops.
        IfCompareOpcode.ifDepth--;/**Код 68. Вернуть флаг if на 1 уровень вверх*/
    }

}
