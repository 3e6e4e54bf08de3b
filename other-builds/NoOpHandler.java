/**
 * A handler with the shared (code, sprite, data, pos) signature that ignores all of its arguments.
 */
public class NoOpHandler  {


  public static final void execute(int code, Sprite sprite, byte[] data, int pos) {}

}
