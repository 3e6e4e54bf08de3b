/**
 * Copies four operand shorts, in read order, into attrs[6] through attrs[9], each cast back to
 * short.
 */
public class ScriptSetStatsOp {

	public static final void execute(int scriptOwner, Sprite sprite, byte[] script, int i) {
		int j = sprite.readShort(script, i, true);
		int k = sprite.readShort(script, -1, true);
		int l = sprite.readShort(script, -1, false);
		int i1 = sprite.readShort(script, -1, false);
		sprite.attrs[6] = (short)j;
		sprite.attrs[7] = (short)k;
		sprite.attrs[8] = (short)l;
		sprite.attrs[9] = (short)i1;
	}

}
