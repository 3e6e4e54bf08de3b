/**
 * Script command that enables the game screen button when its byte operand is nonzero.
 */
public class VisibilityCommand {

    public static final void apply(int i, Sprite sprite, byte[] script, int pc) {
        boolean visible = (sprite.readByte(script, pc, false) != 0);
        GameScreenManager.setButtonEnabled(visible);
    }
}
