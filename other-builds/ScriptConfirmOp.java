/**
 * Handles a yes/no choice: 0 sets level mode 0, anything else advances progress for the selected
 * level and sets mode 1; the state is saved after a yes or when recordBestValue reports true.
 */
public class ScriptConfirmOp {

	public static final void execute(int scriptOwner, Sprite sprite, byte[] script, int i) {
		final int MENU_NO = 0;
		int j = sprite.readByte(script, i, false);
		boolean k = GameProgress.recordBestValue(CollisionSystem.cachedStep);
		if (j == MENU_NO) {
			LevelState.setMode(0);
		} else {
			k = true;
			GameProgress.updateState(GameStateMachine.selectedLevel);
			GameProgress.advance(GameStateMachine.selectedLevel);
			GameProgress.clearCursor();
			LevelState.setMode(1);
		}
		if (k) {
			Screen.saveState();
		}
	}

}
