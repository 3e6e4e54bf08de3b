/**
 * Holds the selected level index and a mode value. pairTable stores two entries per level: even
 * ones are read as width and odd ones as height. An index of 15 or more counts as the last level.
 */
public class LevelState {
	private static int mode;
	private static int levelIndex;

	public static void reset() {
	}

	public static boolean isLastLevel() {
		return LevelState.levelIndex >= 15;
	}

	public static void selectLevel(int player) {
		LevelState.levelIndex = ResourceTables.indexA[player];
	}

	public static int getLevelWidth() {
		return ResourceTables.pairTable[LevelState.levelIndex << 1];
	}

	public static int getLevelHeight() {
		return ResourceTables.pairTable[(LevelState.levelIndex << 1) + 1];
	}

	public static void advanceLevel() {
		LevelState.levelIndex++;
	}

	public static void selectLevelById(int player) {
		LevelState.levelIndex = ResourceTables.indexB[player];
	}

	public static boolean isFinished(int player) {
		return player == GameProgress.getCursorX() && GameProgress.hasCursor();
	}

	public static boolean isPending(int player) {
		// isPending and isFinished are both false with no cursor. With a cursor, exactly one of
		// them is true.
		return player != GameProgress.getCursorX() && GameProgress.hasCursor();
	}

	public static void setMode(int i) {
		LevelState.mode = i;
	}

	public static int getMode() {
		return LevelState.mode;
	}
}
