/**
 * Opcode 66 is the script's IF. It reads a jump offset, compares two values and jumps by adding
 * the offset to ActorLayerManager.loopStart. Results are kept per nesting level in ifResults, with
 * ifDepth as the top. Opcode 68 pops a level, and opcode 67 acts only while the top is true.
 */
public class IfCompareOpcode
{
    public static int ifDepth = -1;
    public static boolean ifResults[] = new boolean[4]; /**Код 66. Сравнение значений (IF). Если ветка не выполняется, к ActorLayerManager.loopStart прибавляется смещение*/

    public static final void execute(int opcode, final Sprite tgtEntity, final byte actor[], int localVar)
    {
        boolean ifCurResult;
        int offset = tgtEntity.readByte(actor, localVar, true);
        int nestedIf = 1;
        // A negative offset starts a chain by pushing a new level that begins false. A positive
        // offset continues the chain at the current level, like an else-if.
        if(offset < 0)
        {
            offset = -offset;
            ifResults[++ifDepth] = false;
        }
        ifCurResult = ifResults[ifDepth];
        if(!ifCurResult)
        {
            /**Получаем первый операнд*/
            int firstCompareValue = tgtEntity.resolveValue(actor[Sprite.readPos++]);
            /**Получаем код операции и второй операнд*/
            int op = tgtEntity.readByte(actor, -1, false);
            int secondCompareValue = tgtEntity.readShort(actor, -1, true);
            // An operator outside 0..7 leaves the result false, so the branch is jumped over.
            switch(op)
            {
            case 0:
                ifCurResult = firstCompareValue == secondCompareValue;
                break;

            case 1:
                ifCurResult = firstCompareValue != secondCompareValue;
                break;

            case 2:
                ifCurResult = firstCompareValue > secondCompareValue;
                break;

            case 3:
                ifCurResult = firstCompareValue < secondCompareValue;
                break;

            case 4:
                ifCurResult = firstCompareValue >= secondCompareValue;
                break;

            case 5:
                ifCurResult = firstCompareValue <= secondCompareValue;
                break;

            case 6:
                // Ops 6 and 7 compare the low 16 bits as unsigned, so -1 becomes 65535 and is
                // greater than 1.
                ifCurResult = (firstCompareValue & 0xffff) > (secondCompareValue & 0xffff);
                break;

            case 7:
                ifCurResult = (firstCompareValue & 0xffff) < (secondCompareValue & 0xffff);
                break;
            }
            nestedIf = ifCurResult ? 0 : 1;
            ifResults[ifDepth] = ifCurResult;
        }
        // Jumps when this test was false, or when an earlier test at this level already succeeded,
        // so at most one branch of a chain runs.
        if(nestedIf != 0)
            ActorLayerManager.loopStart += offset;
    }

}
