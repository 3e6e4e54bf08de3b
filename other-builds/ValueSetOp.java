/**
 * Sets the sprite's horizontal acceleration from the short at pos, shifted left by 8 and passed
 * through scaleDown.
 */
public class ValueSetOp {


  public static final void execute(int code, Sprite sprite, byte[] data, int pos) {
    sprite.setAccelX(CollisionSystem.scaleDown(sprite.readShort(data, pos, true) << 8));
  }

}
