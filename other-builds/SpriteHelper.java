/**
 * Static reset hook that only ends dialog input; all arguments are ignored.
 */
public class SpriteHelper {
    public static final void reset(int index, Sprite sprite, byte[] data, int offset) {
        DialogManager.endInput();
    }
}
