/**
 * Abstract base whose getKind returns 0 and whose apply ignores its arguments.
 */
public abstract class Effect {

	public short getKind() {
		return 0;
	}

	public void apply(int value, int alpha, int unk1, int blendColor, int unk2, int trackingId) {
		// do nothing
	}

}
