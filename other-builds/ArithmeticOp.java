/**
 * Runs one arithmetic script instruction for a sprite. It reads a register byte, a left operand
 * short, an operation byte and a right operand short, then stores the result, cut to 16 bits, in
 * the sprite's own attrs or in the shared bucket flag table. Operations 0 to 9 are add, subtract,
 * multiply, divide, remainder, and, or, xor, max and min; any other code writes nothing.
 */
public class ArithmeticOp {

    public static final void apply(int i, Sprite sprite, byte[] script, int pc) {
        int reg = script[pc++];
        int lhs = sprite.readShort(script, pc, true);
        int op = sprite.readByte(script, -1, false);
        int rhs = sprite.readShort(script, -1, true);
        short[] target = sprite.attrs;
        // negative register numbers address the shared table
        if (reg < 0) {
            // Maps -1 to slot 0, -2 to slot 1, and so on.
            reg = -reg - 1;
            target = ActorLayerManager.bucketFlags;
        }
        switch (op) {
            case 0:
                // The cast keeps the low 16 bits, so 30000 + 10000 = 40000 is stored as -25536.
                target[reg] = (short) (lhs + rhs);
                break;
            case 1:
                target[reg] = (short) (lhs - rhs);
                break;
            case 2:
                target[reg] = (short) (lhs * rhs);
                break;
            case 3:
                // A zero right operand throws ArithmeticException here and in case 4, as Java
                // integer division does.
                target[reg] = (short) (lhs / rhs);
                break;
            case 4:
                target[reg] = (short) (lhs % rhs);
                break;
            case 5:
                target[reg] = (short) (lhs & rhs);
                break;
            case 6:
                target[reg] = (short) (lhs | rhs);
                break;
            case 7:
                target[reg] = (short) (lhs ^ rhs);
                break;
            case 8:
                target[reg] = (short) Math.max(lhs, rhs);
                break;
            case 9:
                target[reg] = (short) Math.min(lhs, rhs);
                break;
        }
    }
}
