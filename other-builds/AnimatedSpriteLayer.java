/*
 * Adds a keyframe track to a positioned entity that drives a secondary frame sequence, the
 * indicator, drawn at its owner's position. The constructor reads the keyframes from the stream.
 * Update picks the current keyframe and shows or hides the indicator, and draw renders it.
 */
import java.io.DataInputStream;
import java.io.IOException;

class AnimatedSpriteLayer extends PositionedEntity {
	private FrameSequence indicator;

	private int[] frameStarts;
	private byte[] frameIds;
	private boolean[] frameVisible;

	public AnimatedSpriteLayer(FrameSequence owner, DataInputStream dis) throws IOException {
		super(owner, dis);
		final short size = dis.readShort();
		frameStarts = new int[size];
		frameIds = new byte[size];
		frameVisible = new boolean[size];
		for (int i = 0; i < size; ++i) {
			frameStarts[i] = dis.readInt();
			frameIds[i] = dis.readByte();
			frameVisible[i] = dis.readByte() != 0;
			// Only the first keyframe's id builds the indicator, and it starts hidden.
			if (indicator == null) {
				indicator = new FrameSequence(frameIds[i]);
				indicator.setVisible(false);
			}
		}
	}

	public void update(int time) {
		if (updated)
			return;
		super.update(time);
		if (indicator == null)
			return;
		if (!owner.isVisible()) {
			indicator.setVisible(false);
			return;
		}
		findKeyframe(time, frameStarts);
		if (keyPrev != -1 && frameVisible[keyPrev]) {
			indicator.setVisible(true);
			// Time since the keyframe start wraps by the owner's length and then by the
			// indicator's. For example, 1300 past with lengths 1000 and 250 gives 300, then 50.
			int relative = (time - frameStarts[keyPrev]) % owner.getLength();
			indicator.x = owner.x;
			indicator.y = owner.y;
			indicator.setTime(relative % indicator.getLength());
		} else {
			indicator.setVisible(false);
		}
	}

	public void draw() {
		if (indicator != null)
			indicator.render();
	}
}
