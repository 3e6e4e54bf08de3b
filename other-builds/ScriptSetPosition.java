/**
 * Copies the sprite's current X and Y into its minimum bounds.
 */
public class ScriptSetPosition {
    public static final void execute(int id, Sprite sprite, byte[] param, int pos) {
        sprite.setBoundMinX(sprite.getPosX());
        sprite.setBoundMinY(sprite.getPosY());
    }
}
