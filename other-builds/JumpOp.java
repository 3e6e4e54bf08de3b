/**
 * Sets a sprite's horizontal velocity from a signed short in the data and clears state bit 12.
 * When option bit 0x40 is set, it calls stopHomingLegacy before the velocity is written.
 */
public class JumpOp {


  public static final void execute(int code, Sprite sprite, byte[] data, int pos) {
    // The short is shifted left by 8 before scaleDown converts it.
    int velX = CollisionSystem.scaleDown(sprite.readShort(data, pos, true) << 8);

    sprite.stateFlags &= ~(1 << 12);

    if((sprite.optionFlags & 0x40) != 0)
      CollisionSystem.stopHomingLegacy(code, sprite, false);

    sprite.setVelocityX( velX );
  }

}
