/*
 * Keeps saved progress in static fields: a stage, a cursor pair where -1 means unset, up to 100
 * distinct entries of kind, level and value, the highest unlocked level, and for each index 0 to
 * 10 a best value, a flag mask and a state byte. load and save use the same layout, except that
 * load ignores the leading short. Both rebuild the flag masks from the entries rather than storing
 * them. States start at 3, become 2 when unlocked, and become 0 or 1 once updateState checks them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GameProgress {
	private static short stage;
	private static short cursorX;
	private static short cursorY;
	private static short entryCount;
	private static short[] entryKinds = new short[100];
	private static short[] entryLevels = new short[100];
	private static short[] entryValues = new short[100];
	private static byte currentLevel;
	private static short[] bestValues = new short[11];
	private static byte[] flagMasks = new byte[11];
	private static byte[] states = new byte[11];

	public static void load(DataInputStream stream) throws IOException {
		// The leading short is skipped, and save writes 1 there.
		stream.readShort();
		stage = stream.readShort();
		cursorX = stream.readShort();
		cursorY = stream.readShort();
		entryCount = stream.readShort();
		// entryCount must not exceed 100, the array size.
		for (int i = 0; i < entryCount; i++) {
			entryKinds[i] = stream.readShort();
			entryLevels[i] = stream.readShort();
			entryValues[i] = stream.readShort();
			if (entryLevels[i] > 0) {
				// Kind 2 at level 3 sets 8 in flagMasks[2], and levels of 8 or more fall outside
				// the byte.
				flagMasks[entryKinds[i]] |= 1 << entryLevels[i];
			}
		}
		currentLevel = stream.readByte();
		for (int i = 0; i < 11; i++) {
			states[i] = stream.readByte();
			bestValues[i] = stream.readShort();
		}
	}

	public static void save(DataOutputStream stream) throws IOException {
		stream.writeShort(1);
		stream.writeShort(stage);
		stream.writeShort(cursorX);
		stream.writeShort(cursorY);
		stream.writeShort(entryCount);
		for (int i = 0; i < entryCount; i++) {
			stream.writeShort(entryKinds[i]);
			stream.writeShort(entryLevels[i]);
			stream.writeShort(entryValues[i]);
			if (entryLevels[i] > 0) {
				flagMasks[entryKinds[i]] |= 1 << entryLevels[i];
			}
		}
		stream.writeByte(currentLevel);
		for (int i = 0; i < 11; i++) {
			stream.writeByte(states[i]);
			stream.writeShort(bestValues[i]);
		}
	}

	public static void reset() {
		stage = 0;
		cursorX = -1;
		cursorY = -1;
		entryCount = 0;
		for (int i = 0; i < 11; i++) {
			bestValues[i] = 0;
			flagMasks[i] = 0;
			states[i] = 3;
		}
		currentLevel = 0;
		states[0] = 2;
	}

	public static short getCursorX() {
		return cursorX;
	}

	public static short getCursorY() {
		return cursorY;
	}

	public static void setCursor(short x, short y) {
		cursorX = x;
		cursorY = y;
	}

	public static boolean hasCursor() {
		return cursorX != -1 || cursorY != -1;
	}

	public static short getEntryCount() {
		return entryCount;
	}

	public static short getEntryKind(int i) {
		return entryKinds[i];
	}

	public static short getEntryLevel(int i) {
		return entryLevels[i];
	}

	public static short getEntryValue(int i) {
		return entryValues[i];
	}

	/**
	 * A repeated triple is ignored, and new ones need free room below 100.
	 */
	public static void addEntry(short kind, short level, short value) {
		for (int i = 0; i < entryCount; i++) {
			if (entryKinds[i] == kind && entryLevels[i] == level && entryValues[i] == value) {
				return;
			}
		}
		entryKinds[entryCount] = kind;
		entryLevels[entryCount] = level;
		entryValues[entryCount] = value;
		entryCount++;
	}

	public static boolean recordBestValue(int value) {
		// Register the highest value achieved for the selected level.
		boolean changed = false;
		int level = LevelManager.getCurrentLevel();
		if (bestValues[level] < value) {
			// This only raises the value, and the value must fit in a short.
			bestValues[level] = (short) value;
			changed = true;
		}
		return changed;
	}

	public static int getBestValue(int level) {
		return bestValues[level];
	}

	public static boolean hasFlag(int entry, int bit) {
		return (flagMasks[entry] & (1 << bit)) == (1 << bit);
	}

	public static int getState(int level) {
		return states[level];
	}

	/**
	 * With currentLevel 3, advance(3) unlocks 4. With option 2 on and levelLimit 4, the step is
	 * undone and limitReached is set. Other levels are ignored.
	 */
	public static void advance(int level) {
		if (level != currentLevel) {
			return;
		}
		if (level < 10) {
			currentLevel++;
			if (Screen.options[2] && Rules.levelLimit > 0 && currentLevel >= Rules.levelLimit) {
				currentLevel--;
				Rules.limitReached = true;
			} else {
				states[currentLevel] = 2;
			}
		}
	}

	public static int getLevel() {
		return currentLevel;
	}

	public static void updateState(int state) {
		// State 0 needs the best value to reach the level's width entry and, unless flagsB is 2,
		// flag bits 1 to 3 to be set. Otherwise the state is 1.
		boolean reached = bestValues[state] >= ResourceTables.widths[state];
		boolean flagged = true;
		if (ResourceTables.flagsB[state] != 2) {
			for (int k = 0; k < 3; k++) {
				if (!hasFlag(state, 1 + k)) {
					flagged = false;
					break;
				}
			}
		}
		states[state] = (byte) (reached && flagged ? 0 : 1);
	}

	public static void clearCursor() {
		cursorX = -1;
		cursorY = -1;
	}

	public static void clearCursorY() {
		cursorY = -1;
	}

	public static final void unlockAll() {
		currentLevel = 10;
		for (int i = 0; i < 11; i++) {
			if (states[i] == 3) {
				states[i] = 2;
			}
		}
		// Gives a cursor of (0, -1) if none was set.
		if (!hasCursor()) {
			setCursor((short) 0, (short) -1);
		}
	}
}
