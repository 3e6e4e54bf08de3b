/**
 * Sets bit 19 of the sprite's option flags when the byte read at pos is nonzero, and clears that
 * bit otherwise.
 */
public class BoolFlagOp {


  public static final void applyFlag(int code, Sprite sprite, byte[] data, int pos) {
    if(sprite.readByte(data, pos, false) != 0)
      sprite.optionFlags |= 1 << 19;
     else
       sprite.optionFlags &= ~(1 << 19);
  }


}
