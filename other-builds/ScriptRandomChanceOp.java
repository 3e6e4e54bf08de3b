import java.util.Random;

public class ScriptRandomChanceOp {

	public static final void execute(int scriptOwner, Sprite sprite, byte[] script, int i) {
		int l = sprite.readByte(script, i, true);
		int i1 = sprite.readByte(script, -1, false);
		// First visit, generate new random number
		if (l < 0) {
			l = -l;
			roll = rand.nextInt() & 0x7f;
			chanceStart = 0;
		}
		// Goto next object or skip to end of group
		if (roll < chanceStart || roll >= chanceStart + i1) {
			ActorLayerManager.loopStart += l;
		}
		chanceStart += i1;
	}

	public static Random rand = new Random(System.currentTimeMillis());

	public static int chanceStart, roll;

}
