/**
 * Turns a desired camera offset into a clamped scroll position and per-layer parallax tile
 * offsets. moveBy sets the desired offset. update eases an internal target toward it, or jumps in
 * mode 1, and eases smoothX toward offsetZ. While a selected actor is live, it replaces that
 * target with one that keeps the actor in view. When force is passed or a value moved, update
 * clamps the scroll to the map and scales it for each layer, storing the tile and sub-cell values
 * that drawEntity passes to LevelManager.scrollLayer. init needs LevelManager's cell sizes set
 * first.
 */
public class Camera {
    private static int mode = 0;
    public static int scrollX = 0;
    public static int scrollY = 0;
    private static int targetX = 0;
    private static int targetY = 0;
    private static int lastTargetX = 0;
    private static int lastTargetY = 0;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int smoothX = 0;
    private static int offsetZ = 0;
    private static int followRate = 64;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static int tilesX;
    private static int tilesY;
    private static int entityCount;
    /**
     * Index of the last layer, whose pixel size is the reference for every layer's parallax
     * scaling.
     */
    private static int lastIndex;
    private static int[] entityX;
    private static int[] entityY;
    private static int[] subX;
    private static int[] subY;
    private static int[] tileX;
    private static int[] tileY;
    private static int flags;
    public static final void setMode(final int m) {
        mode = m;
    }
    /**
     * Sets layer i's pixel size for the parallax ratio; an index at or above entityCount is
     * ignored.
     */
    public static final void setEntityPos(final int i, final int x, final int y) {
        if (i < entityCount) {
            entityX[i] = x;
            entityY[i] = y;
        }
    }
    public static void init() {
        mode = 0;
        scrollX = 0;
        scrollY = 0;
        targetX = 0;
        targetY = 0;
        lastTargetX = 0;
        lastTargetY = 0;
        offsetX = 0;
        offsetY = 0;
        smoothX = 0;
        offsetZ = 0;
        followRate = 64;
        final int cellWidth = LevelManager.getCellWidth();
        // Covers the screen plus a partial cell at each edge: width 240 with 16-pixel cells gives
        // 15*16+16 = 256, which is 16 tiles, and width 250 adds one more cell for 272, which is 17
        // tiles.
        mapPixelWidth = Screen.width / cellWidth * cellWidth + cellWidth;
        if (Screen.width % cellWidth != 0) mapPixelWidth += cellWidth;
        final int cellHeight = LevelManager.getCellHeight();
        mapPixelHeight = Screen.height / cellHeight * cellHeight + cellHeight;
        if (Screen.height % cellHeight != 0) mapPixelHeight += cellHeight;
        tilesX = mapPixelWidth / cellWidth;
        tilesY = mapPixelHeight / cellHeight;
        // Keeps the arrays non-null with one layer; allocate must be called again with a level's
        // real layer count.
        allocate(1);
        flags = 16;
    }
    private static void reset() {
        scrollX = 0;
        scrollY = 0;
        targetX = 0;
        targetY = 0;
        lastTargetX = 0;
        lastTargetY = 0;
        offsetX = 0;
        offsetY = 0;
        smoothX = 0;
        offsetZ = 0;
        followRate = 64;
    }
    public static void release() {
        entityX = null;
        entityY = null;
        subX = null;
        subY = null;
        tileX = null;
        tileY = null;
        System.gc();
    }
    /**
     * Replaces every per-layer array with zeroed ones of length n and resets the scroll state but
     * not mode, so layer sizes must be set again through setEntityPos.
     */
    public static void allocate(final int n) {
        entityCount = n;
        lastIndex = entityCount - 1;
        entityX = new int[entityCount];
        entityY = new int[entityCount];
        subX = new int[entityCount];
        subY = new int[entityCount];
        tileX = new int[entityCount];
        tileY = new int[entityCount];
        System.gc();
        reset();
    }
    public static void moveBy(final int x, final int y, final int relative) {
        if (relative == 1) {
            offsetX += x;
            offsetY += y;
        } else {
            // An absolute position is taken as the point to centre: x 500 on a 240-wide screen
            // gives offsetX 380.
            offsetX = x - (Screen.width >> 1);
            offsetY = y - (Screen.height >> 1);
        }
        if (mode == 1) {
            lastTargetX = offsetX;
            lastTargetY = offsetY;
        }
    }

    public static void setOffsetZ(int offsetZ) { Camera.offsetZ = offsetZ; }
    public static void setFollowRate(final int followRate) { Camera.followRate = followRate; }
    public static void update(int dt, boolean force) {
        // update ends by copying target into lastTarget, so a difference here can only come from
        // moveBy in mode 1, and the target then jumps to that offset.
        if (targetX != lastTargetX || targetY != lastTargetY) {
            targetX = lastTargetX;
            targetY = lastTargetY;
            force = true;
        }
        if (targetX != offsetX) {
            targetX = approach(dt, targetX, offsetX);
            force = true;
        }
        if (targetY != offsetY) {
            targetY = approach(dt, targetY, offsetY);
            force = true;
        }
        if (smoothX != offsetZ) {
            smoothX = approach(dt, smoothX, offsetZ);
            force = true;
        }
        if (ActorLayerManager.selectedIndex >= 0) {
            final Sprite sp = ActorLayerManager.actors[ActorLayerManager.selectedIndex];
            // A live selected actor overrides the eased target; positions are shifted right 8 bits
            // to pixels, and attrs[7] moves its vertical reference.
            if (sp != null && sp.attrs != null && sp.attrs[0] >= 1) {
                final int px = sp.getPosX() >> 8;
                final int py = (sp.getPosY() >> 8) + sp.attrs[7];
                final short lift = sp.attrs[9];
                targetX = px - (Screen.width >> 1);
                final int base = Screen.height - lift;
                // The multiply happens before the shift: with followRate 64, screen height 320 and
                // lift 0, this gives py - 160, which centres the actor vertically.
                targetY = py - (followRate * base >> 7);
            }
        }
        if (force) {
            final int oldScrollX = scrollX;
            final int oldScrollY = scrollY;
            scrollX = targetX + smoothX;
            scrollY = targetY;
            final int maxX = LevelManager.getWidthPx() - Screen.width - 1;
            final int maxY = LevelManager.getHeightPx() - Screen.height - 1;
            if (scrollX > maxX) scrollX = maxX;
            else if (scrollX < 0) scrollX = 0;
            // While flag value 2 is set, the scroll may not move left.
            if ((flags & 2) != 0 && scrollX < oldScrollX) scrollX = oldScrollX;
            if (scrollY > maxY) scrollY = maxY;
            else if (scrollY < 0) scrollY = 0;
            final int cellWidth = LevelManager.getCellWidth();
            final int cellHeight = LevelManager.getCellHeight();
            // The last layer gets the full scroll, and every other layer scrolls in proportion to
            // its own size minus the screen.
            final int refDx = entityX[lastIndex] - Screen.width;
            final int refDy = entityY[lastIndex] - Screen.height;
            for (int i = 0; i < entityCount; ++i) {
                final int dx = entityX[i] - Screen.width;
                final int dy = entityY[i] - Screen.height;
                final int sx = dx * scrollX / refDx;
                final int sy = dy * scrollY / refDy;
                // Example: a layer 800 wide, last layer 1600, screen 240 and scrollX 680 give sx =
                // 560*680/1360 = 280, which is tile 17 plus 8 pixels with 16-pixel cells.
                subX[i] = sx % cellWidth;
                subY[i] = sy % cellHeight;
                tileX[i] = sx / cellWidth;
                tileY[i] = sy / cellHeight;
            }
        }
        lastTargetX = targetX;
        lastTargetY = targetY;
    }
    /**
     * Moves current toward target by dt/1000 of the gap, stepping by one when that share rounds to
     * zero: dt 50 from 0 to 100 gives 5, and dt 0 moves by 1.
     */
    private static int approach(final int dt, final int current, final int target) {
        final int delta = dt * (target - current) / 1000;
        if (delta != 0) return current + delta;
        if (target > current) return current + 1;
        if (target < current) return current - 1;
        return current;
    }
    public static void drawEntity(final int i) {
        if (i >= entityCount) return;
        // Hands layer i its negated sub-cell remainder, its start tile and the tile counts
        // computed in init.
        LevelManager.scrollLayer(i, -subX[i], -subY[i], tileX[i], tileY[i], tilesX, tilesY);
    }
}
