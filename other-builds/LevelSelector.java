/**
 * Holds a menu choice and a current level index. The index is set from the entry or stage tables
 * or advanced by one, and picks two entries per level from levelInfo.
 */
public class LevelSelector {
    private static int menuChoice;
    private static int levelIndex;

    public static void reset() {
    }

    public static boolean isLastLevel() {
        // Index 15 or above counts as the last level.
        return levelIndex >= 15;
    }

    public static void selectLevelA(int i) {
        levelIndex = LevelTables.entryLevels[i];
    }

    public static int getLevelDataA() {
        // levelInfo holds two ints per level, so level 3 reads elements 6 and 7.
        return LevelTables.levelInfo[levelIndex << 1];
    }

    public static int getLevelDataB() {
        return LevelTables.levelInfo[(levelIndex << 1) + 1];
    }

    public static void advanceLevel() {
        levelIndex++;
    }

    public static void selectLevelB(int i) {
        levelIndex = LevelTables.stageLevels[i];
    }

    public static boolean isCurrentActor(int i) {
        // True only for the party's active index while the party is active.
        return i == Party.getActiveIndex() && Party.isActive();
    }

    public static boolean isOtherActor(int i) {
        return i != Party.getActiveIndex() && Party.isActive();
    }

    public static void setMenuChoice(int i) {
        menuChoice = i;
    }

    public static int getMenuChoice() {
        return menuChoice;
    }
}
