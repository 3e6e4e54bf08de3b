/**
 * Keeps bit 2 of data, takes bit 1 from data shifted left by shift / 4 and bit 0 from data shifted
 * right by the same amount, then XORs shift into the result.
 */
public class BitMixer {


  public static int mix(int data, int shift)
  {
        return shift^((( data  & 4 ) | (( data << (shift >> 2) ) & 2) | (( data >> (shift >> 2) ) & 1)));
  }

}
