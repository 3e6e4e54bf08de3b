/*
 * Builds three arrays of menu labels by looking up numeric ids in StringTable, collecting them in
 * a Vector and converting it with Text.toStringArray. The help list is fixed, while the main and
 * toggle lists depend on Screen feature flags, cursor availability, the sound and effects switches
 * and music state. Those two lists therefore need rebuilding after any of these values changes.
 */
import java.util.Vector;

public class MenuLabels {
    public static String[] mainMenuItems;
    public static String[] helpMenuItems;
    public static String[] toggleMenuItems;
    /**
     * Fills helpMenuItems with five fixed entries, two of which are also used by the main menu.
     */
    public static void init() {
        Vector vector = new Vector(20);
        vector.removeAllElements();
        vector.addElement(StringTable.getString(570361611));
        vector.addElement(StringTable.getString(570361577));
        vector.addElement(StringTable.getString(570361574));
        vector.addElement(StringTable.getString(570361603));
        vector.addElement(StringTable.getString(570361565));
        helpMenuItems = Text.toStringArray(vector);
    }
    /**
     * Optional entries come first and the last four are always present in this order, so the array
     * holds five to eight labels.
     */
    public static void buildMainMenu() {
        Vector vector = new Vector(20);
        if (Screen.featureFlags[2]) {
            vector.addElement(StringTable.getString(570361580));
        }
        if (GameProgress.hasCursor()) {
            vector.addElement(StringTable.getString(570361564));
        }
        // Feature flag 2 picks one of two alternative entries, so exactly one of this pair is
        // always added.
        if (Screen.featureFlags[2]) {
            vector.addElement(StringTable.getString(570361570));
        } else {
            vector.addElement(StringTable.getString(570361597));
        }
        // Screen.configValue is dereferenced here, so it must be non-null whenever feature flag 0
        // is set.
        if (Screen.featureFlags[0] && !Screen.configValue.equals("0")) {
            vector.addElement(StringTable.getString(570361582));
        }
        vector.addElement(StringTable.getString(570361574));
        vector.addElement(StringTable.getString(570361603));
        vector.addElement(StringTable.getString(570361608));
        vector.addElement(StringTable.getString(570361573));
        mainMenuItems = Text.toStringArray(vector);
    }
    /**
     * Produces one to three entries; the sound line is always first.
     */
    public static void buildToggleMenu() {
        Vector vector = new Vector(4);
        // Each switch line is a label, a space and one of two state strings chosen by the matching
        // enabled flag.
        vector.addElement(new StringBuffer().append(StringTable.getString(570361606)).append(" ").append(SoundManager.soundEnabled ? StringTable.getString(570361579) : StringTable.getString(570361567)).toString());
        if (!Screen.effectsOptionHidden) {
            vector.addElement(new StringBuffer().append(StringTable.getString(570361601)).append(" ").append(SoundManager.effectsEnabled ? StringTable.getString(570361579) : StringTable.getString(570361567)).toString());
        }
        if (GameMain.musicOn) {
            vector.addElement(StringTable.getString(570361566));
        }
        toggleMenuItems = Text.toStringArray(vector);
    }
}
