/**
 * Saves ActorLayerManager.countFlagged's result with the current level as the progress cursor,
 * refreshes the screen, then calls notifyFlagged.
 */
public class EntityRemover {
    public static final void removeEntity(final int actorIndex, final Sprite sprite, final byte[] data, final int offset) {
        final int entityId = ActorLayerManager.countFlagged(actorIndex);
        GameProgress.setCursor((short) LevelManager.getCurrentLevel(), (short) entityId);
        Screen.refresh();
        ActorLayerManager.notifyFlagged(actorIndex);
    }
}
