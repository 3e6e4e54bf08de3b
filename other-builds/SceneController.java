/**
 * Holds the pending scene id and type. enter records them, clears loaded, shows the title screen,
 * switches to game state 5 and resets the soft-key labels. loadContent later loads type 2 or
 * unloads the level for type 3, then marks the scene loaded; other types leave it unloaded.
 */
public class SceneController {

    private static int sceneId;
    private static int sceneType;
    private static boolean loaded;

    public static void reset() {
        loaded = false;
    }

    public static void enter(int id, int type) {
        sceneId = id;
        sceneType = type;
        loaded = false;

        GameUtils.showTitleScreen();

        FAMGUY2.setState(5, null);
        SoftKeyHandler.setLabels(0);
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static int getSceneId() {
        return sceneId;
    }

    public static void loadContent() {
        switch (sceneType) {
            case 2:
                SceneLoaderA.load();
                loaded = true;
                return;
            case 3:
                LevelManager.unload();
                loaded = true;
                return;
        }
    }
}
