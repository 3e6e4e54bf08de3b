public class CheckpointOpcode {
	/**
	 * The current level becomes the entry kind, and attributes 66 and 67 fill the level and value
	 * slots. Progress is then saved; exact repeats are dropped by addEntry.
	 */
	public static final void recordPlayerState(int code, Sprite sprite, byte[] data, int offset) {
		// Record the sprite's position for the current level.
		short x = sprite.attrs[66];
		short y = sprite.attrs[67];
		GameProgress.addEntry((short) LevelManager.getCurrentLevel(), x, y);
		Screen.saveProgress();
	}
}
