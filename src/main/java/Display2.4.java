/*
 * Static support code for a MIDlet game. It handles sprite-against-sprite landing and contact
 * tests over SpriteManager's active list, a small bitmap format with a bit-count header, settings
 * read from application properties, save slots, back-buffer sizing and the body of background
 * tasks. The collision methods take each candidate's screen position, shifted down by 8, plus box
 * offsets from its mStatus array. They report through their return values and the shared statics
 * mCollisionY and mVerticalSpeed. loadSettings and createCanvas store settings in static fields
 * that later calls rely on; createCanvas sets mCanvasVariance before resizeBuffer adds it to the
 * height. A background task runs after a task number is stored in mCurrentTask, and registerCFTask
 * clears that number's mThreads slot when the task ends.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class Display2 {

    private Image image;
    private Image[] frameImages;
    public int[] frameIndices;
    private static int[] mFlagTable = {0, 0, 0, 0, 184549634, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0};
    public static final byte[] mBossIds = new byte[] {
            6, 17, 50, 57, 66, 68,
            74, 76, 81
        };
    public static byte[][] mScriptsExt;
    public static byte[][] mScripts;
    public static int mGameState;
    private static int mPrevGameState;
    private static int mNextGameState;
    private static int mTickStep = 1;
    public static int mSubState;
    private static int mStateTime;
    private static int mLastStateTime;
    private static short[] mStateParams;
    private static int mParamCount;
    private static Metrics mLoadingAnim;
    private static int mLoadingProgress;
    private static boolean[] mFeatureFlags = new boolean[3];
    private static GameScreen mCanvas;
    public static FAMGUY2 mMIDlet;
    private static int mIdleThreshold = 0;
    private static int mMinimumDelay = 0;
    private static int mYieldDelay = 0;
    /**
     * One slot per task number used by registerCFTask; the task body sets its own slot to null in
     * its finally block, so a null slot means no thread is recorded for that task.
     */
    public static Thread[] mThreads = new Thread[7];
    public static int mCurrentTask;
    public static Object[] mTaskArgs;
    public static int mScreenHeight;
    public static int mScreenWidth;
    public static int mHalfScreenHeight;
    public static int mHalfScreenWidth;
    private static boolean mDoubleBuffered;
    /**
     * Five default control labels; loadSettings overwrites them from a '~'-separated property when
     * that property is set.
     */
    private static String[] mControlLabels = {"Up/2", "Left/4", "Right/6", "OK/5", "Down/8"};
    private static int mRunningTasks = 0;
    private static String mWapType;
    private static String mUpsellUrl;
    public static int mPlatformRequestMode = 0;
    public static boolean mForceTryCatch;
    private static int mLogoOffsetX = 0;
    private static int mLogoOffsetY = 0;
    private static boolean mCheatsEnabled;
    private static boolean mActive = true;
    public static boolean mIgnoreNotify = false;
    public static int mCanvasVariance;
    private static String mVersion;
    private static int mNokiaGOffset;
    private static int mPressedKeyDelay;
    private static boolean mNoCutSfx = false;
    private static boolean mPaused;
    private static Popup mPopup;
    private static Menu mMenu;
    private static boolean mVisible;
    private static boolean mRepaintNeeded;
    private static Image mBackBuffer;
    private static Graphics mBackGraphics;
    private static boolean mSaveFlag;
    private static Player mMusicPlayer;
    /**
     * loadSettings adds the property value to this and then clamps the result: above 100 becomes
     * 100, and zero or below becomes 10.
     */
    private static int mSoundVolume;
    private static ImagePanel mInfoPanel;
    private static int mPanelState;
    private static int mPanelOffset;
    private static int mPanelAreaWidth;
    private static int mPanelAreaHeight;
    private static int mPanelWidth;
    private static int mPanelHeight;
    private static int mPanelTargetHeight;
    private static int mPanelInnerHeight;
    private static Metrics mTitleAnim;
    private static Metrics mCursorAnim;
    private static Metrics mArrowUpAnim;
    private static Metrics mArrowDownAnim;
    private static Metrics mSelectAnim;
    private static Metrics mBackAnim;
    public static int mSelectedIndex;
    private static int mHighlightIndex;
    private static Popup mActivePopup;
    private static int mScrollOffset;
    public static int mPendingIndex;
    private static int mScrollTarget;
    private static boolean mScrolling;
    private static Entry[] mEntries;
    private static int mLeftKeyCode;
    private static int mRightKeyCode;
    private static int mBackKeyCode;
    private static boolean mSoftkeyReverse;
    private static boolean mReleaseAllKeys;
    private static int mLeftKeyOffset;
    private static int mRightKeyOffset;
    private static Command mLeftCommand;
    private static Command mRightCommand;
    private static int mSoftkeyHeight;
    private static char[] mOkLabel;
    private static Display2[] mSoftkeyIcons;
    private static int mLeftCommandPriority;
    private static int mRightCommandPriority;
    /**
     * Only assigned when the key property parses into an even number of integers; otherwise it
     * keeps its earlier value.
     */
    private static int[] mKeyTranslation;
    private static int mSoftkeyWidthOffset;
    private static int mSoftkeyHeightOffset;
    private static int mTouchKeySizeOffset;
    private static boolean mSideSoftkeys;
    /**
     * Output of landOnPlatform: the Y the moving sprite should take after a hit, in whole units.
     */
    public static int mCollisionY;
    /**
     * landOnPlatform sets this to zero whenever a landing or a block stops vertical motion.
     */
    public static int mVerticalSpeed;
    private static int[] mPreloadStringIds;
    private static int mExtraLoadType;
    private static boolean mExtraLoaded;
    private static String[] mMenuLabels;
    private static boolean mLevelReady;
    private static int mLevelId;
    private static int mLoadMode;
    private static int mLoadTarget;
    private static boolean mTestLocalisation;
    private static Metrics mLeftAnim;
    private static Metrics mRightAnim;
    private static Metrics mCenterAnim;
    private static Layer mPanelLayer;
    private static Display2 mLevelData;
    private static Display2[] mLayers;
    private static int mLoadedCount;
    /**
     * Strings keyed by Integer(id & 0x7FFF); task 0 fills it and needs the table to exist already,
     * or put fails.
     */
    private static Hashtable mStrings;

    /**
     * Lands the sprite on a platform or solid sprite it moves onto; the resulting Y goes to mCollisionY.
     */
    public static boolean landOnPlatform(Sprite sprite, int x, int y, int width, int height, int targetY, TileCollisionMap map)
    {
        // A sprite with flag 0x100000 never lands. The floor branch below sets this flag, so from
        // then on the sprite skips every platform check until something clears the flag.
        if ((sprite.mFlags & 0x100000) != 0)
        {return false;}

        // centerY decides, for solid sprites, whether the mover is in the upper or the lower half.
        // minY and maxBottom span the whole sweep from y to targetY, so a thin solid between the
        // two positions is still found. Example: y 50, targetY 70 and height 20 give minY 50 and
        // maxBottom 90.
        int centerY = y + (height >> 1);
        int minY = Math.min(y, targetY);

        int right = x + width;
        int maxBottom = Math.max(y, targetY) + height;

        // Only active sprites with mStatus[0] at least 2 are tested. The first match ends the
        // scan, so list order decides which sprite is used when two overlap.
        for (int i = 0; i < SpriteManager.activeSize; ++i)
        {
            Sprite spr;
            if ((spr = SpriteManager.sprites[SpriteManager.activeList[i]]) != null && spr.mStatus != null && spr.mStatus[0] >= 2)
            {
                // Sprites with flag 0x10000 only catch a mover from above: its bottom must start
                // at or above mStatus[49] + mStatus[7] and reach the top edge by targetY.
                if ((spr.mFlags & 0x10000) != 0)
                {
                    // Screen coordinates carry 8 fraction bits. The box is offset by mStatus[6]
                    // and mStatus[7], with width mStatus[8].
                    int sprX = spr.getScreenX() >> 8;
                    int sprY = spr.getScreenY() >> 8;
                    int sprLeft = sprX + spr.mStatus[6];
                    if (x < sprLeft + spr.mStatus[8] && right > sprLeft)
                    {
                        int sprTop = sprY + spr.mStatus[7];
                        if (y + height <= spr.mStatus[49] + spr.mStatus[7] && targetY + height >= sprTop)
                        {
                            // Rests one unit above the top edge: sprTop 100 and height 20 give
                            // mCollisionY 79, so the box's bottom y+height is 99, just above the
                            // top.
                            mCollisionY = sprTop - height - 1;
                            mVerticalSpeed = 0;
                            // The mover's mStatus[48] receives the SpriteManager.sprites index of
                            // the sprite it stands on.
                            sprite.mStatus[48] = SpriteManager.activeList[i];
                            sprite.set(80);
                            sprite.set(84);
                            sprite.mCollisionFlags |= 0x80000000;
                            sprite.set(125);
                            // A mover with mStatus[0] at least 4 and mStatus[57] of 0 also
                            // triggers set(79) on the sprite it lands on. Other values leave that
                            // sprite untouched.
                            if (sprite.mStatus[0] >= 4) {
                                switch (sprite.mStatus[57]) {
                                    case 0:
                                        spr.set(79);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            return true;
                        }
                    }
                }
                else if ((spr.mFlags & 0x20000) != 0)
                {
                    // Sprites with flag 0x20000 are full solids. The whole swept box is tested
                    // against all four edges, and the bottom edge is the top plus mStatus[9].
                    int sprX = spr.getScreenX() >> 8;
                    int sprY = spr.getScreenY() >> 8;
                    int sprLeft = sprX + spr.mStatus[6];
                    int sprTop = sprY + spr.mStatus[7];
                    int sprRight = sprLeft + spr.mStatus[8];
                    int sprBottom = sprTop + spr.mStatus[9];

                    if (x < sprRight && right > sprLeft && minY < sprBottom && maxBottom > sprTop)
                    {
                        // If the mover's center is above the solid's vertical middle, the mover is
                        // placed on top. The landing side effects run only when getMaxY() is not
                        // negative; otherwise only the position is corrected. Example: top 100 and
                        // bottom 140 give a middle of 120, so a centerY of 110 lands.
                        if (centerY < (sprTop + sprBottom) >> 1)
                        {
                            if (sprite.getMaxY() >= 0)
                            {
                                mCollisionY = sprTop - height - 1;
                                mVerticalSpeed = 0;
                                sprite.mStatus[48] = SpriteManager.activeList[i];
                                sprite.set(80);
                                sprite.set(84);
                                sprite.mCollisionFlags |= 0x80000000;
                                sprite.set(125);
                                if (sprite.mStatus[0] >= 4) {
                                    switch (sprite.mStatus[57]) {
                                        case 0:
                                            spr.set(79);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            else
                                mCollisionY = sprTop - height - 1;
                            return true;
                        }

                        // Otherwise the mover is in the lower half. findSolidRow gives the map's
                        // solid row under the mover's horizontal center, which is used to check
                        // for room beneath the solid.
                        int floorY = map.findSolidRow(x + (width >> 1), y);

                        // The mover is put onto the floor row and flagged 0x100000 when the solid
                        // has a positive getMaxY() and the mover is either already grounded (bit
                        // 0x80000000) or cannot fit between the solid's bottom and that row.
                        // Example: sprBottom 140, height 20 and floorY 160 give 161 >= 160, so
                        // mCollisionY becomes 139.
                        if (spr.getMaxY() > 0 && ((sprite.mCollisionFlags & 0x80000000) != 0 || (sprBottom + height + 1) >= floorY))
                        {
                            sprite.set(57);
                            mCollisionY = floorY - height - 1;
                            mVerticalSpeed = 0;
                            sprite.set(80);
                            sprite.set(84);
                            sprite.mCollisionFlags |= 0x80000000;
                            sprite.mFlags |= 0x100000;
                            sprite.set(125);
                        }
                        else
                        {
                            // There is room, so the mover is pushed below the solid with its top
                            // at sprBottom and its vertical speed cleared.
                            mCollisionY = sprBottom;
                            mVerticalSpeed = 0;
                            sprite.set(80);
                            sprite.set(83);
                        }
                        return true;
                    }
                }
            }
        }
        // Nothing was hit, so mCollisionY and mVerticalSpeed keep their previous values.
        return false;
    }

    /**
     * Returns the Y where a moving box should stop when its bottom crosses a matching sprite's top
     * edge between baseY and targetY; with no such sprite it returns targetY unchanged. A sprite
     * only counts if its mStatus[0] is at least 4 and the bit for its mStatus[57] is set in the
     * mover's mStatus[62] mask; for example, mStatus[57] of 3 needs the bit with value 8.
     */
    public static int bumpFromBelow(Sprite sprite, int baseX, int baseY, int width, int height, int targetY)
   {
        for (int i = 0; i < SpriteManager.activeSize; ++i)
       {
            Sprite spr;
            if ((spr = SpriteManager.sprites[SpriteManager.activeList[i]]) != null &&
                    spr.mStatus != null && spr.mStatus[0] >= 4 &&
                    (sprite.mStatus[62] & (1 << spr.mStatus[57])) != 0)
           {
                int sprX = spr.getScreenX() >> 8;
                int sprY = spr.getScreenY() >> 8;
                int sprLeft = sprX + spr.mStatus[6];
                int sprRight = sprLeft + spr.mStatus[8];

                // The horizontal overlap test includes both edges, unlike the strict test in
                // landOnPlatform.
                if (baseX <= sprRight && (baseX + width) >= sprLeft)
                {
                    int sprTop = sprY + spr.mStatus[7];
                    // The bottom must start strictly above the top and then reach it. With top
                    // 100, height 20, baseY 75 and targetY 82, 95 < 100 and 102 >= 100, so the
                    // result is 80, which puts the bottom exactly on the top edge.
                    if (baseY + height < sprTop && (targetY + height) >= sprTop)
                   {
                        // Both sides get a state call, set(122) on the mover and set(121) on the
                        // sprite it hits, and the first hit ends the scan.
                        sprite.set(122);
                        spr.set(121);
                        return sprTop - height;
                    }
                }
            }
        }
        return targetY;
    }

    /**
     * Returns the index of the first active sprite that has flag 0x10000 and mStatus[0] at least
     * 2, overlaps the box horizontally and has its top edge within 3 units of the box's bottom;
     * otherwise returns -1. Example: a top of 100 matches bottoms from 97 to 103.
     */
    public static short findHitSprite(Sprite sprite, int x, int y, int width, int height)
    {
        int right = x + width;
        int bottom = y + height;

        for (int i = 0; i < SpriteManager.activeSize; ++i)
       {
            Sprite spr;
            if ((spr = SpriteManager.sprites[SpriteManager.activeList[i]]) != null && spr.mStatus != null && spr.mStatus[0] >= 2 && (spr.mFlags & 0x10000) != 0)
           {
                int sprX = spr.getScreenX() >> 8;
                int sprY = spr.getScreenY() >> 8;
                int sprLeft = sprX + spr.mStatus[6];
                int sprTop = sprY + spr.mStatus[7];

                if (x <= sprLeft + spr.mStatus[8] && right >= sprLeft &&
                        bottom >= sprTop - 3 && bottom <= sprTop + 3)
               {
                    // Same side effect as in landOnPlatform: set(79) on the found sprite when the
                    // mover has mStatus[0] at least 4 and mStatus[57] of 0.
                    if (sprite.mStatus[0] >= 4) {
                        switch (sprite.mStatus[57]) {
                            case 0:
                                spr.set(79);
                                break;
                            default:
                                break;
                        }
                    }
                    return SpriteManager.activeList[i];
                }
            }
        }
        return -1;
    }

    /**
     * A left shift by one. Values from 0x40000000 upward wrap past the int range; 0x40000000
     * itself becomes Integer.MIN_VALUE.
     */
    public static int doubleValue(int value) {
        return value << 1;
    }

    /**
     * Bitmap layout: bytes 0-1 hold the capacity in bits, bytes 2-3 the number of set bits, then the bits.
     */
    public static byte[] createEmptyBitmap() {
        // 203 bytes are the 4 header bytes plus 199 bytes for 1588 bits, since 1588 / 8 rounds up
        // to 199. The set-bit count starts at zero because a new array is zero-filled.
        byte[] bitmap = new byte[203];
        Display2.writeShort(bitmap, 0, (short)1588);
        return bitmap;
    }

    public static byte[] readBitmap(DataInputStream stream) throws IOException {
        // The stream holds the capacity, then the count, then the bits. The capacity goes into
        // bytes 0-1, and readFully fills 2 + (size+7)/8 bytes from offset 2, which ends exactly at
        // the array's end. Example: size 12 gives a 6-byte array and 4 bytes read.
        int size = stream.readUnsignedShort();
        byte[] bitmap = new byte[4 + (size + 7) / 8];
        Display2.writeShort(bitmap, 0, (short)size);
        stream.readFully(bitmap, 2, 2 + (size + 7) / 8);
        return bitmap;
    }

    public static void setBit(byte[] bitmap, int index)
    {
        int added = 0;

        // Bit i lives in byte 4 + i/8 at position i%8, starting from the least significant bit;
        // index 10 is bit 2 of byte 5.
        int arrayIndex = 4 + index / 8;
        byte data = bitmap[arrayIndex];

        // The count only grows when the bit was clear, so setting the same bit twice leaves the
        // count unchanged.
        if (!Display2.isBitSet(bitmap, index))
        {
            bitmap[arrayIndex] = (byte)(data | 1 << index % 8);
            added = 1;
        }

        // countBits reads this count back from bytes 2-3, with byte 2 as the high byte.
        Display2.writeShort(bitmap, 2, (short)(countBits(bitmap) + added));
    }

    /**
     * Checks if a bit is set in a bitmap
     * @param bitmap Bitmap to check
     * @param index Bit to check
     * @return TRUE if the bit is one
     */
    public static boolean isBitSet(byte[] bitmap, int index)
    {
        // index must stay below 8 * (bitmap.length - 4), or the array access throws.
        int data = bitmap[4 + index / 8];
        if ((data & 1 << (index % 8)) != 0)
            return true;
        return false;
    }

    /**
     * Returns the number of set bits stored in a bitmap's header
     */
    public static int countBits(byte[] bitmap)
    {
        // Each byte is masked so the sign does not spread, so a count above 32767 still comes back
        // positive; the range is 0 to 65535.
        return 0x0000FFFF & (short)((bitmap[2] << 8) & 0xFF00 | bitmap[3] & 0xFF);
    }

    /**
     * Builds the canvas and reads its display properties. mCanvasVariance must be set before
     * resizeBuffer, which adds it to the height. A non-numeric integer property makes parseInt
     * throw.
     */
    public static GameScreen createCanvas() {
        mCanvas = new GameScreen();
        mCanvasVariance = Integer.parseInt(readAppProperty("Glu-Canvas-Variance", "0"));
        mNokiaGOffset = Integer.parseInt(readAppProperty("Glu-Nokia-G-Offset", "0"));
        mReleaseAllKeys = parseBoolean(readAppProperty("Glu-Release-All-Keys", null));
        mPressedKeyDelay = Integer.parseInt(readAppProperty("Glu-Pressed-Key-Delay", "0"));
        mNoCutSfx = parseBoolean(readAppProperty("Glu-No-Cut-SFX", "false"));
        resizeBuffer(mCanvas.getWidth(), mCanvas.getHeight());
        return mCanvas;
    }

    /**
     * Body of a background task thread; mCurrentTask selects the work to do.
     */
    public static void registerCFTask() {
        // The count rises on entry and falls in finally on every exit path, so it tracks task
        // bodies that are running now.
        mRunningTasks++;
        try {
            // Cases 2 and 3 break out of the switch and so reach notifyDestroyed after it. Every
            // other case returns first, and the finally block runs in all cases.
            switch (mCurrentTask) {
                case 0: {
                    pause(20L);
                    // Task 0 loads startup content in stages. It reads two fixed string ranges and
                    // mPreloadStringIds into mStrings, builds one Display2 per id in the first
                    // resource table while counting them in mLoadedCount, then preloads each id in
                    // the second table.
                    final int[] intArray = readIntArray(623117991);
                    mLoadedCount = 0;
                    for (int i = 0; i < 2; ++i) {
                        final int id = i + 570361546;
                        final String text = readResourceString(id);
                        // Only the low 15 bits of each id form the key.
                        mStrings.put(new Integer(id & 0x7FFF), text);
                    }
                    for (int j = 0; j < 6; ++j) {
                        final int id = j + 570360085;
                        final String text = readResourceString(id);
                        mStrings.put(new Integer(id & 0x7FFF), text);
                    }
                    for (int k = 0; k < mPreloadStringIds.length; ++k) {
                        final int id = mPreloadStringIds[k];
                        final String text = readResourceString(id);
                        mStrings.put(new Integer(id & 0x7FFF), text);
                    }
                    pause(20L);
                    mLayers = new Display2[intArray.length];
                    for (int l = 0; l < intArray.length; ++l) {
                        mLayers[l] = new Display2(loadResourceBytes(intArray[l]));
                        ++mLoadedCount;
                    }
                    final int[] intArray2 = readIntArray(623117992);
                    for (int n = 0; n < intArray2.length; ++n) {
                        preloadResource(intArray2[n]);
                    }
                    pause(20L);
                    final Vector<String> vector = new Vector<String>(20);
                    vector.removeAllElements();
                    vector.addElement(getString(570361578));
                    vector.addElement(getString(570361544));
                    vector.addElement(getString(570361541));
                    vector.addElement(getString(570361570));
                    vector.addElement(getString(570361532));
                    mMenuLabels = vectorToStrings(vector);
                    Animations.reset();
                    pause(20L);
                    initMenus();
                    initScreens();
                    mInfoPanel = new ImagePanel();
                    mPanelOffset = 0;
                    // The panel area spans the full width and a third of the height; the panel
                    // itself is 40 narrower and 19 shorter. Example: a 240 by 320 screen gives an
                    // area of 240 by 105 and a panel of 200 by 86.
                    mPanelAreaWidth = 100 * mScreenWidth / 100;
                    mPanelAreaHeight = 33 * mScreenHeight / 100;
                    mPanelWidth = mPanelAreaWidth - 40;
                    mPanelHeight = mPanelAreaHeight - 19;
                    mPanelTargetHeight = mPanelAreaHeight;
                    mPanelInnerHeight = mPanelHeight;
                    final ImagePanel panel = mInfoPanel;
                    final int width = mPanelWidth;
                    // A changed size sets the panel's cache to null; an unchanged size keeps the
                    // cache.
                    if (width != panel.width) {
                        panel.width = width;
                        panel.cache = null;
                    }
                    final ImagePanel panel2 = mInfoPanel;
                    final int height = mPanelHeight;
                    if (height != panel2.height) {
                        panel2.height = height;
                        panel2.cache = null;
                    }
                    mInfoPanel.setLayer(mPanelLayer);
                    mTitleAnim = new Metrics((byte)0);
                    mCursorAnim = new Metrics((byte)0);
                    mArrowUpAnim = new Metrics((byte)0);
                    mArrowDownAnim = new Metrics((byte)0);
                    mSelectAnim = new Metrics((byte)0);
                    mBackAnim = new Metrics((byte)0);
                    // -1 marks that there is no selection, no highlight and no pending index.
                    mSelectedIndex = -1;
                    mHighlightIndex = -1;
                    mActivePopup = null;
                    mScrollOffset = 0;
                    mPendingIndex = -1;
                    mScrollTarget = 0;
                    mScrolling = false;
                    mPanelState = 0;
                    Animations.load(30, 0);
                    Animations.load(30, 1);
                    mLeftAnim = new Metrics((byte)0);
                    mRightAnim = new Metrics((byte)0);
                    mCenterAnim = new Metrics((byte)0);
                    mLeftAnim.init(30, 0);
                    mRightAnim.init(30, 0);
                    mCenterAnim.init(30, 0);
                    mLeftAnim.setAnimation(18);
                    mRightAnim.setAnimation(19);
                    mCenterAnim.setAnimation(21);
                    return;
                }
                case 2: {
                    ((MIDlet) mMIDlet).platformRequest((String) mTaskArgs[0]);
                    // Task 2 passes the string in mTaskArgs[0] to platformRequest, calls
                    // pause(100L), and then ends the MIDlet after the switch.
                    pause(100L);
                    break;
                }
                case 3: {
                    break;
                }
                case 4: {
                    // Task 4 clears the level data and unloads. Mode 0 builds a fresh level from
                    // mLevelId, mode 1 resumes from mLoadTarget, and any other mode only unloads.
                    // mLevelReady becomes true whenever this case finishes without an exception.
                    mLevelData = null;
                    unloadLevel();
                    if (mLoadMode == 0) {
                        resetLevel();
                        loadLevel(mLevelId);
                        initSubMenus();
                    }
                    else if (mLoadMode == 1) {
                        resumeLevel(mLoadTarget);
                    }
                    mLevelReady = true;
                    return;
                }
                case 5: {
                    // Task 5 loads one extra set chosen by mExtraLoadType; only types 2 and 3 set
                    // mExtraLoaded.
                    switch (mExtraLoadType) {
                        case 2: {
                            loadStageSet();
                            mExtraLoaded = true;
                            return;
                        }
                        case 3: {
                            loadBonusSet();
                            mExtraLoaded = true;
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                default: {
                    return;
                }
            }
            ((MIDlet) mMIDlet).notifyDestroyed();
        }
        catch (Exception ex2) {
            // Errors are printed and dropped. A failing task leaves its ready flag unset and does
            // not end the MIDlet.
            ex2.printStackTrace();
        }
        finally {
            --mRunningTasks;
            // Clears the slot for the task number read at this point. mCurrentTask is a shared
            // static, so it must still hold this task's number when the body ends.
            mThreads[mCurrentTask] = null;
        }
    }

    /**
     * With true, only the demo flag is read. With false, every other setting is read from
     * application properties, and each read passes a default. Integer properties go through
     * parseInt, so a non-numeric value throws.
     */
    public static void loadSettings(final boolean b) {
        if (b) {
            mFeatureFlags[2] = parseBoolean(readAppProperty("Glu-Demo-Enabled", null));
            return;
        }
        mVersion = readAppProperty("MIDlet-Version", "1.0.0");
        setLocale(readAppProperty("Glu-Locale", null));
        mLeftKeyCode = Integer.parseInt(readAppProperty("Glu-Left-Key-Code", String.valueOf(-6)));
        mRightKeyCode = Integer.parseInt(readAppProperty("Glu-Right-Key-Code", String.valueOf(-7)));
        mBackKeyCode = Integer.parseInt(readAppProperty("Glu-Back-Key-Code", String.valueOf(8)));
        boolean softKeyReverse = parseBoolean(readAppProperty("Glu-Softkey-Reverse", null));
        mSoftkeyReverse = softKeyReverse;
        // Reversing the softkeys swaps the priorities 1 and 2 given to the '+' and '-' commands
        // below.
        if (softKeyReverse) {
            mLeftCommandPriority = 2;
            mRightCommandPriority = 1;
        }
        else {
            mLeftCommandPriority = 1;
            mRightCommandPriority = 2;
        }
        mSoftkeyIcons = new Display2[3];
        mSoftkeyIcons[0] = new Display2(readResourceBytes(570884363));
        mSoftkeyIcons[1] = new Display2(readResourceBytes(570884365));
        mSoftkeyIcons[2] = new Display2(readResourceBytes(570884364));
        // The softkey height comes from the first of the three icons built just above.
        mSoftkeyHeight = mSoftkeyIcons[0].getHeight();
        mOkLabel = "OK".toCharArray();
        mLeftCommand = new Command("+", 1, mLeftCommandPriority);
        mRightCommand = new Command("-", 1, mRightCommandPriority);
        mLeftKeyOffset = Integer.parseInt(readAppProperty("Glu-Left-Key-Offset", "0"));
        mRightKeyOffset = Integer.parseInt(readAppProperty("Glu-Right-Key-Offset", "0"));
        mSoftkeyWidthOffset = Integer.parseInt(readAppProperty("Glu-Softkey-Width-Offset", "0"));
        mSoftkeyHeightOffset = Integer.parseInt(readAppProperty("Glu-Softkey-Height-Offset", "0"));
        mTouchKeySizeOffset = Integer.parseInt(readAppProperty("Glu-TouchKey-Size-Offset", "0"));
        mSideSoftkeys = parseBoolean(readAppProperty("Glu-SideSoftkeys-Mode", null));
        final String property = readAppProperty("Glu-Key-Trans", null);
        if (property != null && !property.equals("")) {
            try {
                // The table is split on spaces and kept only when it has an even number of
                // entries. A bad number is caught and leaves mKeyTranslation as it was.
                final String[] token = split(property, 32);
                if ((token.length & 1) == 0) {
                    final int[] keyTranslation = new int[token.length];
                    for (int i = 0; i < keyTranslation.length; ++i) {
                        keyTranslation[i] = Integer.parseInt(token[i]);
                    }
                    mKeyTranslation = keyTranslation;
                }
            }
            catch (Exception ex) {
                System.out.println("JADKEY__KEY_TRANSLATE_TABLE EXCEPTION");
            }
        }
        final String property2 = readAppProperty("Glu-Control-Table", null);
        if (property2 != null && !property2.equals("")) {
            try {
                // The control table is split on '~', and its entries replace the default labels in
                // order.
                final String[] token2 = split(property2, 126);
                for (int j = 0; j < token2.length || j < mControlLabels.length; ++j) {
                    mControlLabels[j] = token2[j];
                }
            }
            catch (Exception ex2) {}
        }

        mIgnoreNotify = parseBoolean(readAppProperty("Glu-Ignore-Notify", null));
        mPlatformRequestMode = Integer.parseInt(readAppProperty("Glu-Plat-Req-Mode", "0"));
        mForceTryCatch = parseBoolean(readAppProperty("Glu-Force-Try-Catch", "true"));
        // The property is added to the current volume, which is then clamped: 130 becomes 100, and
        // 0 or -20 becomes 10, so the volume ends between 1 and 100.
        mSoundVolume += Integer.parseInt(readAppProperty("Glu-Sound-Volume", "0"));
        if (mSoundVolume > 100) {
            mSoundVolume = 100;
        }
        if (mSoundVolume <= 0) {
            mSoundVolume = 10;
        }
        mLogoOffsetX = Integer.parseInt(readAppProperty("Glu-menu-logo-x-off", "0"));
        mLogoOffsetY = Integer.parseInt(readAppProperty("Glu-menu-logo-y-off", "0"));

        // A wap type of "2" is stored as "1"; other values are kept.
        mWapType = readAppProperty("Glu-Wap-Type", "0");
        if (mWapType.equals("2")) {
            mWapType = "1";
        }
        mFeatureFlags[0] = parseBoolean(readAppProperty("Glu-Upsell-Enabled", null));

        // The upsell URL is read only when the upsell flag is on; otherwise mUpsellUrl keeps its
        // previous value.
        if (mFeatureFlags[0]) {
            mUpsellUrl = readAppProperty("Glu-Upsell-URL", null);
        }

        mActive = true;
        mDoubleBuffered = parseBoolean(readAppProperty("Glu-Use-Double-Buffer", null));
        mCheatsEnabled = parseBoolean(readAppProperty("Glu-Cheats-Enable", null));
        mTestLocalisation = parseBoolean(readAppProperty("Glu-Test-Localisation", null));
        mIdleThreshold = Integer.parseInt(readAppProperty("Glu-Idle-Threshold", "0"));
        // When the properties are absent, the delays default to 20 and 500 and the idle threshold
        // to 0.
        mMinimumDelay = Integer.parseInt(readAppProperty("Glu-Minimum-Delay", "20"));
        mYieldDelay = Integer.parseInt(readAppProperty("Glu-Yield-Delay", "500"));
    }

    /**
     * Reads the first boolean of save slot 0 into mSaveFlag. Any failure leaves mSaveFlag false
     * and calls resetState, and an IOException also deletes the slot.
     */
    private static void loadSaveFlag() {
        // b records success. It stays false for a missing slot, for an IOException, and for any
        // other exception swallowed by the outer catch.
        boolean b = false;
        try {
            if (hasSaveSlot(0)) {
                ByteArrayInputStream in = null;
                DataInputStream dis = null;
                try {
                    final byte[] saveSlot = readSaveSlot(0);
                    in = new ByteArrayInputStream(saveSlot);
                    dis = new DataInputStream(in);
                    mSaveFlag = dis.readBoolean();
                    b = true;
                }
                catch (IOException ex) {
                    deleteSaveSlot(0);
                    ex.printStackTrace();
                }
                finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (dis != null) {
                            dis.close();
                        }
                    }
                    catch (IOException ex2) {
                        ex2.printStackTrace();
                    }
                }
            }
        }
        catch (Exception ex3) {}
        if (!b) {
            mSaveFlag = false;
            resetState();
        }
    }

    /**
     * Slot 1 holds the data read by readHeader. A missing slot or an IOException leads to
     * resetState, and an IOException deletes the slot first. There is no outer catch here, unlike
     * loadSaveFlag, so other exceptions propagate.
     */
    private static void loadSaveData() {
        boolean b = false;
        if (hasSaveSlot(1)) {
            ByteArrayInputStream in = null;
            DataInputStream dis = null;
            try {
                final byte[] saveSlot = readSaveSlot(1);
                in = new ByteArrayInputStream(saveSlot);
                readHeader(dis = new DataInputStream(in));
                b = true;
            }
            catch (IOException ex) {
                deleteSaveSlot(1);
                ex.printStackTrace();
            }
            finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (dis != null) {
                        dis.close();
                    }
                }
                catch (IOException ex2) {
                    ex2.printStackTrace();
                }
            }
        }
        if (!b) {
            resetState();
        }
    }

    /**
     * Writes the header into a buffer, pads it with zeros to at least 512 bytes and stores it in
     * slot 1; a header already longer than 512 bytes is stored without padding. The padding is
     * written to out directly, after the header, because DataOutputStream writes straight through
     * to out.
     */
    private static void writeSaveData() {
        ByteArrayOutputStream out = null;
        DataOutputStream dos = null;
        try {
            out = new ByteArrayOutputStream(512);
            dos = new DataOutputStream(out);
            writeHeader(dos);
            for (int padding = 512 - out.size(); padding > 0; --padding) {
                out.write(0);
            }
            out.close();
            writeSaveSlot(1, out.toByteArray());
        }
        catch (IOException ex) {
            // A failure before writeSaveSlot skips the store and is only printed.
            ex.printStackTrace();
        }
        finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (dos != null) {
                    dos.close();
                }
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
            }
        }
    }

    /**
     * mCanvasVariance is added to the height before the back buffer and the stored screen size use
     * it.
     */
    public static void resizeBuffer(int width, int height) {
        resetGraphics();
        height += mCanvasVariance;
        // The back buffer is recreated only when double buffering is on and either no buffer
        // exists or the new size is larger than the stored one in either direction; shrinking
        // keeps the larger image. Example: a 240x320 buffer stays when the size changes to
        // 240x300.
        if (mDoubleBuffered && (mBackBuffer == null || (height > mScreenHeight) || (width > mScreenWidth))) {
            mBackBuffer = null;
            mBackBuffer = Image.createImage(width, height);
            mBackGraphics = mBackBuffer.getGraphics();
        }
        mScreenWidth = width;
        // The half sizes use an unsigned shift; for 240 by 321 they are 120 and 160.
        mHalfScreenWidth = width >>> 1;
        mScreenHeight = height;
        mHalfScreenHeight = height >>> 1;
    }
}
