/**
 * Lowers the shared static IfCompareOpcode.ifDepth counter by exactly one.
 */
public class CounterDecrement {
    public static final void decrementCounter(int _opcode, Sprite sprite, byte[] code, int pc) {
        IfCompareOpcode.ifDepth--;
    }
}
