import java.io.DataInputStream;
import java.io.IOException;

/**
 * Base for elements of an Animation, placed by a target index read as the first stream byte.
 */
public abstract class PositionedEntity {
	/**
	 * These are shared by all instances, so results from findKeyframe must be used before any
	 * other element calls it.
	 */
	protected static int keyPrev;
	protected static int keyNext;
	public boolean updated;
	protected Animation owner;
	private short targetIndex;

	public PositionedEntity(Animation owner, DataInputStream stream) throws IOException {
		this.owner = owner;
		// Index of the element this one is positioned against; 0xFF for none, 0xFE for the screen.
		targetIndex = (short) stream.readUnsignedByte();
	}

	/**
	 * The updated flag stops repeat work and cycles. The target updates first, so its box is
	 * current when alignX and alignY read it.
	 */
	public void update(int time) {
		if (!updated) {
			updated = true;
			if (targetIndex != 0xFF && targetIndex != 0xFE) {
				owner.getFrame(targetIndex).update(time);
			}
		}
	}

	public void draw() {
	}

	/**
	 * With a target, 0x20 adds the reference width and 0x08 subtracts it. Without one, 0x20
	 * rescales from owner width to the even-rounded screen width: 241 becomes 242, and position
	 * 120 over 240 gives 121.
	 */
	protected int alignX(int flags, int position, int size) {
		if (targetIndex != 0xFF) {
			// Reference element is either the screen or another element of the sequence.
			int offset;
			int width;
			if (targetIndex == 0xFE) {
				offset = -Display2.centerX;
				width = Display2.screenWidth;
			} else {
				PositionedEntity other = owner.getFrame(targetIndex);
				offset = other.getX2();
				width = other.getWidth2();
			}
			if ((flags & 0x20) != 0) {
				position += width;
			}
			position += offset;
			if ((flags & 0x08) != 0) {
				position -= width;
			}
		} else {
			// Position is relative to the base viewport resolution.
			if ((flags & 0x20) != 0) {
				int width = Display2.screenWidth;
				position = (width + (width & 1)) * position / owner.width;
			}
			if ((flags & 0x04) != 0) {
				position -= size >> 1;
			} else if ((flags & 0x08) != 0) {
				position -= size;
			}
		}
		return position;
	}

	protected int alignY(int flags, int position, int size) {
		if (targetIndex != 0xFF) {
			// Reference element is either the screen or another element of the sequence.
			int offset;
			int height;
			if (targetIndex == 0xFE) {
				offset = -Display2.footerY;
				height = Display2.screenHeight;
			} else {
				PositionedEntity other = owner.getFrame(targetIndex);
				offset = other.getY2();
				height = other.getHeight2();
			}
			if ((flags & 0x10) != 0) {
				position += height;
			}
			position += offset;
			if ((flags & 0x02) != 0) {
				position -= height;
			}
		} else {
			// Position is relative to the base viewport resolution.
			if ((flags & 0x10) != 0) {
				int height = Display2.screenHeight;
				position = (height + (height & 1)) * position / owner.height;
			}
			if ((flags & 0x01) != 0) {
				position -= size >> 1;
			} else if ((flags & 0x02) != 0) {
				position -= size;
			}
		}
		return position;
	}

	protected int scaleX(int flags, int value) {
		return scaleXBy(flags, value, 1024);
	}

	protected int scaleXBy(int flags, int value, int scale) {
		int result;
		if ((flags & 0x80) != 0) {
			// Transform to viewport factor.
			int width = Display2.screenWidth;
			// With maxWidth 240 and owner width 240, a value is kept as is.
			result = (width + (width & 1)) * value / owner.width;
		} else {
			// Value is a 10-bit fixed point fraction of the scale.
			result = (value * scale) >> 10;
		}
		return result;
	}

	protected int scaleY(int flags, int value) {
		return scaleYBy(flags, value, 1024);
	}

	protected int scaleYBy(int flags, int value, int scale) {
		int result;
		if ((flags & 0x40) != 0) {
			// Transform to viewport factor.
			int height = Display2.screenHeight;
			result = (height + (height & 1)) * value / owner.height;
		} else {
			// Value is a 10-bit fixed point fraction of the scale.
			result = (value * scale) >> 10;
		}
		return result;
	}

	protected int getX2() {
		return 0;
	}

	protected int getY2() {
		return 0;
	}

	protected int getWidth2() {
		return 0;
	}

	protected int getHeight2() {
		return 0;
	}

	/**
	 * Times must be ascending. keyNext is the first key later than time, and keyPrev is the key
	 * before it, or -1. At or past the last key, both point to it. For an empty array, both are
	 * -1.
	 */
	protected static void findKeyframe(int time, int[] times) {
		keyPrev = -1;
		keyNext = -1;
		for (int k = 0; k < times.length; k++) {
			if (times[k] > time) {
				if (k > 0) {
					keyPrev = k - 1;
				}
				keyNext = k;
				break;
			}
		}
		if (keyNext == -1) {
			keyPrev = keyNext = times.length - 1;
		}
	}

	/**
	 * The value is clamped, converted from thousandths, and returned as 0 to 1024. Min 1000, max
	 * 2000 and value 1500 give 512. Equal bounds give 0.
	 */
	protected static int interpolate(int value, int min, int max) {
		if (value < min) {
			value = min;
		} else if (value > max) {
			value = max;
		}

		value = Display2.millisToFixed(value);
		min = Display2.millisToFixed(min);
		max = Display2.millisToFixed(max);
		max = max - min;
		if (max == 0) {
			return 0;
		}
		value = Display2.fixedDivide(value - min, max);
		return value;
	}
}
