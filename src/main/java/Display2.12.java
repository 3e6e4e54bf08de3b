/*
 * Static state and handlers for touch input and for a byte-coded sprite script. Each private
 * handler decodes its operands from a byte array through the SpriteObject read helpers: the first
 * read starts at pos, and later reads pass -1 to continue in sequence. It then applies the result
 * to the sprite's data array, to its flag words, or to globals in SpriteManager and in this class.
 * Conditional handlers skip script code by adding an offset to SpriteManager.rangeStart. Nested
 * conditions share conditionStack, indexed by scopeDepth, so a scope opened by a negative offset
 * must later be popped. Positions and velocities are fixed point with 8 fraction bits, and touch
 * callbacks turn pointer positions into pressKeys and releaseKeys masks.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class Display2
{
    private Image image;
    private Image[] frameImages;
    public int[] frameIndices;
    private int flags2;
    /**
     * Indexed by playTone's tone operand. A zero entry plays nothing. Outside debugMode2, only
     * entries equal to the one nonzero value here are played, and that one only while heldKey is
     * not negative.
     */
    private static int[] flagTable = { 0, 0, 0, 0, 184549634, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Animation ids chosen by startSpecialAction's first operand, so that operand must be 0 or 1.
     */
    private static int[] keyCodes = { 587990684, 587990691 };
    public static final byte[] itemTypes;
    public static short[][] layerTiles;
    public static short[][] layerCollisions;
    public static short[][] animData;
    /**
     * Sprite index set by setActiveTarget, or -1 for none. startSpecialAction changes that
     * sprite's flags only when this is not negative.
     */
    public static int activeIndex;
    /**
     * Starts true. While it is true, jumpIfFlagSet always treats its test as failed and
     * jumpIfFlagClear as passed, so script key tests ignore the keys.
     */
    private static boolean active2;
    private static int frameCounter3;
    private static int currentMask;
    private static int lastMask;
    private static int FLAG_1;
    private static int FLAG_2;
    private static int FLAG_4;
    /**
     * Sprite indices appended by registerCollision and filled up to activeCount. Additions stop
     * once ten are held.
     */
    private static short[] activeIds;
    private static int activeCount;
    private static int cursorHeight;
    private static int idleLimit;
    private static int lastY;
    private static boolean ready;
    private static boolean paused2;
    public static int screenHeight;
    public static int screenWidth;
    public static int centerX;
    private static int offsetX;
    private static boolean active3;
    private static int elapsed;
    private static boolean debugMode2;
    private static boolean dirty;
    private static int bonusCount;
    private static int gameLimit;
    private static boolean locked;
    private static int lastFrame;
    private static boolean dirty2;
    private static boolean audioActive;
    private static int depth;
    private static int depth2;
    public static int gameStatus;
    /**
     * Animation id of activeCommand. startSpecialAction builds a new Animation only when the
     * requested id differs, so repeating the same id keeps the running one and only updates its
     * segment and loop.
     */
    private static int activeIndex2;
    private static Animation activeCommand;
    public static int heldKey;
    /**
     * Set true by enableScripts and false by startSpecialAction.
     */
    private static boolean centered;
    /**
     * When true, a release in the upper half of the screen presses one extra key mask in
     * pointerReleased.
     */
    private static boolean boundaryHit;
    private static int speed;
    private static Button[] menuSprites;
    /**
     * Two square touch zones. Elements [0],[1] and [2],[3] are their top-left corners, and [4] is
     * the side length shared by both. A drag strictly inside either zone acts as a release.
     */
    private static int[] hitBox;
    private static int phase;
    private static int currentIndex;
    private static int cellWidth2;
    private static int cellHeight2;
    private static int levelColumns;
    private static int levelRows;
    /**
     * Touch handling changes key state only once this reaches 301; before that, touches just
     * record their position.
     */
    private static int frameCounter;
    private static int currentWorld;
    /**
     * Number of used slots in keysA, keysB and keysC. These hold parallel (index, point A, point
     * B) triples written by addPoint.
     */
    private static short entryCount;
    private static short[] keysA;
    private static short[] keysB;
    private static short[] keysC;
    /**
     * Best cursorHeight for each currentIndex, raised by recordHighScore.
     */
    private static short[] counts;
    /**
     * Last pointer position seen by any touch callback, stored after key handling.
     */
    private static int pendingTouchX;
    private static int pendingTouchY;
    private static boolean analogEnabled;
    private static boolean backKeyHeld;
    private static boolean clearedC;
    private static boolean dragPending;
    /**
     * pointerReleased sets this unconditionally, and also when boundaryHit triggers the extra
     * press; pointerPressed sets pressHandled instead.
     */
    private static boolean releaseHandled;
    private static boolean pressHandled;
    /**
     * Maps an event key to its handler entry. activeHandlers holds the entries currently active,
     * each at most once.
     */
    private static Hashtable handlerMap;
    private static Vector activeHandlers;
    /**
     * While true, pointerDragged ignores drags entirely. pointerPressed clears it once the
     * start-up frames have passed.
     */
    private static boolean keyActionFired;
    /**
     * Current level in conditionStack. Jump handlers push on a negative offset and the popScope
     * methods pop.
     */
    private static int scopeDepth;
    /**
     * Per level, whether a test in the current condition chain has already passed. Once true,
     * later tests at that level jump without reading their operands, like an else-if chain.
     */
    private static boolean[] conditionStack;
    /**
     * Used by countedSkip to draw a group value from 0 to 127.
     */
    private static Random random;
    /**
     * Start of the current block's range in countedSkip. groupIndex is the random value those
     * ranges are tested against.
     */
    private static int groupStart;
    private static int groupIndex;
    /**
     * Source of values for randomizeValue.
     */
    private static Random spawnRandom;
    
    static {
        itemTypes = new byte[] { 6, 17, 50, 57, 66, 68, 74, 76, 81 };
        Display2.active2 = true;
        Display2.FLAG_1 = 1;
        Display2.FLAG_2 = 2;
        Display2.FLAG_4 = 4;
        Display2.idleLimit = 0;
        Display2.lastY = 0;
        Display2.ready = true;
        Display2.paused2 = false;
        Display2.offsetX = 0;
        Display2.active3 = true;
        Display2.elapsed = 0;
        Display2.debugMode2 = false;
    }
    
    /**
     * Records a press. After the start-up frames it re-enables drag handling by clearing
     * keyActionFired, then stores the point and sets pressHandled and dragPending; it presses no
     * keys itself.
     */
    public static final void pointerPressed(final int x, final int y) {
        if (Display2.frameCounter >= 301) {
            Display2.keyActionFired = false;
        }
        Display2.pendingTouchX = x;
        Display2.pendingTouchY = y;
        Display2.pressHandled = true;
        Display2.dragPending = true;
    }
    
    /**
     * Releases every movement mask that pointerDragged can press. If boundaryHit is set and the
     * release lies above the vertical midpoint, it also presses one extra mask. Example with
     * screenHeight 320: a release at y 100 is below 160, so the extra mask is pressed.
     */
    public static final void pointerReleased(final int x, final int y) {
        if (Display2.frameCounter >= 301) {
            // Failures in key handling are logged and swallowed so the position below is still
            // stored.
            try {
                releaseKeys(65600);
                releaseKeys(16416);
                releaseKeys(262400);
                releaseKeys(16810000);
                if (Display2.boundaryHit && y < Display2.screenHeight >> 1) {
                    pressKeys(16777232);
                    Display2.releaseHandled = true;
                }
            }
            catch (Exception e) {
                System.out.println("TouchManager -> pointerReleased");
            }
        }
        // Stored on every release, even before frame 301 and after a caught exception.
        Display2.pendingTouchX = x;
        Display2.pendingTouchY = y;
        Display2.pressHandled = false;
        Display2.releaseHandled = true;
    }
    
    /**
     * Turns a drag into key presses. Inside either hitBox zone it behaves as a release. Otherwise
     * the top quarter of the screen presses one mask and anything lower releases it, and the left
     * and right halves press their own masks.
     */
    public static final void pointerDragged(final int x, final int y) {
        if (Display2.keyActionFired) {
            return;
        }
        if (Display2.frameCounter >= 301) {
            // Bounds are strict on all sides, so a point exactly on a zone edge falls through to
            // the movement branch.
            if (x > Display2.hitBox[0] && x < Display2.hitBox[0] + Display2.hitBox[4] && y > Display2.hitBox[1] && y < Display2.hitBox[1] + Display2.hitBox[4]) {
                pointerReleased(x, y);
            }
            else if (x > Display2.hitBox[2] && x < Display2.hitBox[2] + Display2.hitBox[4] && y > Display2.hitBox[3] && y < Display2.hitBox[3] + Display2.hitBox[4]) {
                pointerReleased(x, y);
            }
            else {
                try {
                    // Example with screenHeight 320: y below 80 presses, y above 80 releases, and
                    // y exactly 80 leaves that key unchanged.
                    if (y < Display2.screenHeight >> 2) {
                        pressKeys(262400);
                    }
                    else if (y > Display2.screenHeight >> 2) {
                        releaseKeys(262400);
                    }
                    // A point exactly on the vertical centre line presses neither side. Side
                    // presses are never released here, only in pointerReleased.
                    if (x < Display2.screenWidth >> 1) {
                        pressKeys(65600);
                    }
                    if (x > Display2.screenWidth >> 1) {
                        pressKeys(16416);
                    }
                }
                catch (Exception e) {
                    System.out.println("TouchManager -> pointerDragged");
                }
            }
        }
        Display2.pendingTouchX = x;
        Display2.pendingTouchY = y;
    }
    
    /**
     * Adds the entry only when the key is new, so an existing mapping is never replaced. Returns
     * true when it added.
     */
    private static boolean registerListener(final Object eventKey, final Object[] handlerEntry) {
        boolean b;
        if (b = !Display2.handlerMap.containsKey(eventKey)) {
            Display2.handlerMap.put(eventKey, handlerEntry);
        }
        return b;
    }
    
    /**
     * Appends the mapped entry unless it is already active, so repeated activation keeps one copy.
     * Unknown keys do nothing.
     */
    private static void activateListener(final Object eventKey) {
        Object value;
        if ((value = Display2.handlerMap.get(eventKey)) != null && !Display2.activeHandlers.contains(value)) {
            Display2.activeHandlers.addElement(value);
        }
    }
    
    /**
     * Removes the mapped entry from activeHandlers. Unknown or inactive keys leave the list
     * unchanged.
     */
    private static void deactivateListener(final Object eventKey) {
        Object value;
        if ((value = Display2.handlerMap.get(eventKey)) != null) {
            Display2.activeHandlers.removeElement(value);
        }
    }
    
    private static void resetFlags() {
        Display2.analogEnabled = false;
        Display2.backKeyHeld = false;
        Display2.clearedC = false;
    }
    
    /**
     * Sets or clears bits in one of five mask slots, data[58] to data[62], chosen by the group
     * operand. A non-negative bit operand ORs that bit into the slot, while a negative one zeroes
     * the whole slot. Groups 0 to 2 share stateFlags bit 0x10000, which is cleared only when all
     * three of their slots are zero. Groups 3 and 4 each own a bit, and group 3 also resets
     * data[63] to -1. Example: bit 3 in group 1 ORs 8 into data[59] and sets 0x10000.
     */
    private static void setKeyBit(final SpriteObject sprite, final byte[] script, final int pos) {
        final int bit = sprite.readByteOperand(script, pos, true);
        int group;
        // Groups 5 and above are ignored without changing anything.
        if ((group = sprite.readByteOperand(script, -1, false)) < 5) {
            if (bit >= 0) {
                final short[] masks = sprite.data;
                final int slot = group + 58;
                masks[slot] |= (short)(1 << bit);
                if (group == 0 || group == 1 || group == 2) {
                    sprite.stateFlags |= 0x10000;
                }
                else if (group == 3) {
                    sprite.stateFlags |= 0x20000;
                    sprite.data[63] = -1;
                }
                else if (group == 4) {
                    sprite.stateFlags |= 0x40000;
                }
            }
            else {
                sprite.data[group + 58] = 0;
                if (group == 0 || group == 1 || group == 2) {
                    if (sprite.data[58] == 0 && sprite.data[59] == 0 && sprite.data[60] == 0) {
                        sprite.stateFlags &= 0xFFFEFFFF;
                    }
                }
                else if (group == 3) {
                    sprite.stateFlags &= 0xFFFDFFFF;
                    sprite.data[63] = -1;
                }
                else if (group == 4) {
                    sprite.stateFlags &= 0xFFFBFFFF;
                }
            }
        }
    }
    
    /**
     * Any nonzero operand sets moveFlags bit 0x1000, and zero clears it.
     */
    private static void setLockFlag(final SpriteObject sprite, final byte[] script, final int pos) {
        if (sprite.readByteOperand(script, pos, false) != 0) {
            sprite.moveFlags |= 0x1000;
        }
        else {
            sprite.moveFlags &= 0xFFFFEFFF;
        }
    }
    
    /**
     * Places this sprite at the target's position plus a pixel offset converted to fixed point. A
     * negative target index or a failed linkPair leaves it in place. Example: shiftX 4 adds 1024
     * to the target's x.
     */
    private static void snapToSprite(final int spriteIndex, final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int targetIndex = spriteObject.readByteOperand(array, pos, true);
        final int shiftX = spriteObject.readShortOperand(array, -1, true);
        final int shiftY = spriteObject.readShortOperand(array, -1, true);
        if (targetIndex >= 0 && linkPair(spriteIndex, targetIndex, 0)) {
            final SpriteObject target = SpriteManager.sprites[targetIndex];
            spriteObject.setX(target.getX() + (shiftX << 8));
            spriteObject.setY(target.getY() + (shiftY << 8));
        }
    }
    
    /**
     * Moves this sprite to an anchor on the target. The slot's endFrame and offsetX are used as x
     * and y pixel offsets from the target, and they apply only when the slot's startFrame matches
     * the target's current tile. The requested shift is also kept in data[72] and data[73].
     */
    private static void moveRelativeToAnchor(final int spriteIndex, final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int targetIndex = spriteObject.readByteOperand(array, pos, false);
        final int entryIndex = spriteObject.readByteOperand(array, -1, false);
        final int shiftX = spriteObject.readShortOperand(array, -1, true);
        final int shiftY = spriteObject.readShortOperand(array, -1, true);
        if (linkPair(spriteIndex, targetIndex, entryIndex)) {
            final SpriteObject target = SpriteManager.sprites[targetIndex];
            final Slot entry = target.context.findEntry(entryIndex);
            if (entry != null && entry.startFrame >= 0 && entry.startFrame == target.context.getCurrentTile()) {
                final int anchorX = (target.getX() >> 8) + entry.endFrame;
                final int anchorY = (target.getY() >> 8) + entry.offsetX;
                spriteObject.data[72] = (short)shiftX;
                spriteObject.data[73] = (short)shiftY;
                // Precedence makes this (anchorX + shiftX) << 8, converting the pixel sum to fixed
                // point. Example: target x 25600 (100 px), endFrame 6 and shiftX 2 give 108 px,
                // stored as 27648.
                spriteObject.setX(anchorX + shiftX << 8);
                spriteObject.setY(anchorY + shiftY << 8);
            }
        }
    }
    
    private static void enableScripts() {
        Display2.centered = true;
    }
    
    /**
     * Limits the getMaxX value to the range from -spanX to spanX. Example: spanX 3 and maxX -7
     * give -3.
     */
    private static void clampPosition(final SpriteObject spriteObject) {
        final int spanX = spriteObject.getSpanX();
        final int maxX = spriteObject.getMaxX();
        if (maxX < -spanX) {
            spriteObject.setMaxX(-spanX);
        }
        else if (maxX > spanX) {
            spriteObject.setMaxX(spanX);
        }
    }
    
    /**
     * Records the pair data[66], data[67] for the current index once. A linear scan over the
     * entryCount triples stops at an exact match; otherwise the triple is appended. writeSaveData
     * runs in both cases.
     */
    private static void addPoint(final SpriteObject spriteObject) {
        final short pointA = spriteObject.data[66];
        final short pointB = spriteObject.data[67];
        final short level = (short)Display2.currentIndex;
        int i = 0;
        while (true) {
            if (i >= Display2.entryCount) {
                // not recorded yet: append a new entry
                Display2.keysA[Display2.entryCount] = level;
                Display2.keysB[Display2.entryCount] = pointA;
                Display2.keysC[Display2.entryCount] = pointB;
                ++Display2.entryCount;
                break;
            }
            if (Display2.keysA[i] == level && Display2.keysB[i] == pointA && Display2.keysC[i] == pointB) {
                break;
            }
            ++i;
        }
        writeSaveData();
    }
    
    /**
     * Jumps by the operand only when the current scope's test already passed, so an else block is
     * skipped after a taken branch. The operand is not read otherwise.
     */
    private static void conditionalOffset(final SpriteObject spriteObject, final byte[] array, final int pos) {
        if (Display2.conditionStack[Display2.scopeDepth]) {
            SpriteManager.rangeStart += spriteObject.readByteOperand(array, pos, true);
        }
    }
    
    /**
     * Jumps when groupIndex is below groupStart, that is, when an earlier countedSkip block
     * already covered the drawn value.
     */
    private static void skipIfBeforeCount(final SpriteObject spriteObject, final byte[] array, final int pos) {
        if (Display2.groupIndex < Display2.groupStart) {
            SpriteManager.rangeStart += spriteObject.readByteOperand(array, pos, true);
        }
    }
    
    private static void setMenuButtonEnabled(final SpriteObject spriteObject, final byte[] array, final int pos) {
        Display2.menuSprites[4].enabled = (spriteObject.readByteOperand(array, pos, false) != 0);
    }
    
    /**
     * Leaves one condition scope. Each pop must match a push made by a negative offset in a jump
     * handler.
     */
    private static void popScopeOne() {
        --Display2.scopeDepth;
    }
    
    private static void popScopeTwo() {
        --Display2.scopeDepth;
    }
    
    private static void popScopeThree() {
        --Display2.scopeDepth;
    }
    
    /**
     * Passes the first operand unsigned and the second signed to initLayout, with 0 as the third
     * argument.
     */
    private static void branchOnValue(final SpriteObject spriteObject, final byte[] array, final int pos) {
        initLayout(spriteObject.readByteOperand(array, pos, false), spriteObject.readByteOperand(array, -1, true), 0);
    }
    
    private static void markHidden(final SpriteObject spriteObject) {
        spriteObject.moveFlags |= 0x8000;
    }
    
    /**
     * The raw byte at pos picks the destination. Non-negative values index the sprite's data, and
     * a negative value n maps to SpriteManager.flags[-n-1], so -1 is flags[0]. The value is
     * truncated to short.
     */
    private static void storeByteValue(final int value, final SpriteObject spriteObject, final byte[] array, final int pos) {
        byte slot;
        if ((slot = array[pos]) >= 0) {
            spriteObject.data[slot] = (short)value;
        }
        else {
            SpriteManager.flags[-slot - 1] = (short)value;
        }
    }
    
    /**
     * Test in an if/else-if chain. A negative offset opens a new scope with its flag false. If no
     * earlier test at this level passed, it reads a value, an operator and a signed operand and
     * records the result. The jump by offset is taken when the test fails or an earlier one
     * already passed. Example: operator 2 with value 5 and operand 3 passes, so execution falls
     * through.
     */
    private static void compareJump(final SpriteObject spriteObject, final byte[] array, final int pos) {
        int skip = 1;
        int offset;
        // a negative offset opens a new condition scope
        if ((offset = spriteObject.readByteOperand(array, pos, true)) < 0) {
            offset = -offset;
            Display2.conditionStack[++Display2.scopeDepth] = false;
        }
        if (!(Display2.conditionStack[Display2.scopeDepth])) {
            // The value byte is read directly at readPos and advanced past, then readValue
            // resolves it to a number.
            final int value = spriteObject.readValue(array[SpriteObject.readPos++]);
            final int operator = spriteObject.readByteOperand(array, -1, false);
            final int operand = spriteObject.readShortOperand(array, -1, true);
            boolean b = false;
            // Operators 6 and 7 compare the low 16 bits as unsigned. Any operator above 7 leaves b
            // false, so the test fails and jumps.
            switch (operator) {
                case 0: {
                    b = (value == operand);
                    break;
                }
                case 1: {
                    b = (value != operand);
                    break;
                }
                case 2: {
                    b = (value > operand);
                    break;
                }
                case 3: {
                    b = (value < operand);
                    break;
                }
                case 4: {
                    b = (value >= operand);
                    break;
                }
                case 5: {
                    b = (value <= operand);
                    break;
                }
                case 6: {
                    b = ((value & 0xFFFF) > (operand & 0xFFFF));
                    break;
                }
                case 7: {
                    b = ((value & 0xFFFF) < (operand & 0xFFFF));
                    break;
                }
            }
            skip = (b ? 0 : 1);
            Display2.conditionStack[Display2.scopeDepth] = b;
        }
        if (skip != 0) {
            SpriteManager.rangeStart += offset;
        }
    }
    
    /**
     * Same scope rules as compareJump, but it tests whether the keys selected by a 4-bit button
     * operand are held. Bits 1, 2, 4 and 8 map to masks 64, 256, 32 and 128. Example: buttons 5
     * gives mask 96.
     */
    private static void jumpIfFlagSet(final SpriteObject spriteObject, final byte[] array, final int pos) {
        int skip = 1;
        int offset;
        if ((offset = spriteObject.readByteOperand(array, pos, true)) < 0) {
            offset = -offset;
            Display2.conditionStack[++Display2.scopeDepth] = false;
        }
        if (!Display2.conditionStack[Display2.scopeDepth]) {
            final int buttons = spriteObject.readShortOperand(array, -1, false);
            // map script button bits to key masks
            int keyMask = 0;
            if ((buttons & 0x1) != 0x0) {
                keyMask = 64;
            }
            if ((buttons & 0x2) != 0x0) {
                keyMask |= 0x100;
            }
            if ((buttons & 0x4) != 0x0) {
                keyMask |= 0x20;
            }
            if ((buttons & 0x8) != 0x0) {
                keyMask |= 0x80;
            }
            // With active2 set, the test always fails, so the jump is taken.
            final boolean result = Display2.active2 ? false : isKeyHeld(keyMask);
            skip = (result ? 0 : 1);
            Display2.conditionStack[Display2.scopeDepth] = result;
        }
        if (skip != 0) {
            SpriteManager.rangeStart += offset;
        }
    }
    
    /**
     * Inverse of jumpIfFlagSet: it passes when the selected keys are not held, and always passes
     * while active2 is set.
     */
    private static void jumpIfFlagClear(final SpriteObject spriteObject, final byte[] array, final int pos) {
        int skip = 1;
        int offset;
        if ((offset = spriteObject.readByteOperand(array, pos, true)) < 0) {
            offset = -offset;
            Display2.conditionStack[++Display2.scopeDepth] = false;
        }
        if (!Display2.conditionStack[Display2.scopeDepth]) {
            final int buttons = spriteObject.readShortOperand(array, -1, false);
            int keyMask = 0;
            if ((buttons & 0x1) != 0x0) {
                keyMask = 64;
            }
            if ((buttons & 0x2) != 0x0) {
                keyMask |= 0x100;
            }
            if ((buttons & 0x4) != 0x0) {
                keyMask |= 0x20;
            }
            if ((buttons & 0x8) != 0x0) {
                keyMask |= 0x80;
            }
            final boolean result = Display2.active2 ? true : (!isKeyHeld(keyMask));
            skip = (result ? 0 : 1);
            Display2.conditionStack[Display2.scopeDepth] = result;
        }
        if (skip != 0) {
            SpriteManager.rangeStart += offset;
        }
    }
    
    /**
     * Weighted random choice among consecutive blocks. The first block, marked by a negative
     * offset, draws groupIndex from 0 to 127 and resets groupStart. Each block covers count values
     * from groupStart and runs only when groupIndex falls inside that range; otherwise it is
     * jumped over. Example: counts 64 and 64 with groupIndex 70 skip the first block (0 to 63) and
     * run the second (64 to 127).
     */
    private static void countedSkip(final SpriteObject spriteObject, final byte[] array, final int pos) {
        int offset = spriteObject.readByteOperand(array, pos, true);
        final int count = spriteObject.readByteOperand(array, -1, false);
        // a negative offset starts a new random group
        if (offset < 0) {
            offset = -offset;
            Display2.groupIndex = (Display2.random.nextInt() & 0x7F);
            Display2.groupStart = 0;
        }
        if (Display2.groupIndex < Display2.groupStart || Display2.groupIndex >= Display2.groupStart + count) {
            SpriteManager.rangeStart += offset;
        }
        // Advanced whether or not this block ran, so the next block's range follows on directly.
        Display2.groupStart += count;
    }
    
    /**
     * Writes left op right into a slot, using the same slot encoding as storeByteValue. The short
     * cast wraps results outside -32768 to 32767. Operators 3 and 4 use Java integer division,
     * which truncates toward zero, so -7 / 2 gives -3. Unknown operators leave the slot unchanged.
     */
    private static void arithmeticOp(final SpriteObject spriteObject, final byte[] array, final int pos) {
        int slot = array[pos];
        // Reading starts at pos + 1 because pos holds the raw slot byte, which is not read through
        // the helpers.
        final int left = spriteObject.readShortOperand(array, pos + 1, true);
        final int operator = spriteObject.readByteOperand(array, -1, false);
        final int right = spriteObject.readShortOperand(array, -1, true);
        short[] values = spriteObject.data;
        // negative slots address the global flags
        if (slot < 0) {
            slot = -slot - 1;
            values = SpriteManager.flags;
        }
        switch (operator) {
            case 0: {
                values[slot] = (short)(left + right);
                break;
            }
            case 1: {
                values[slot] = (short)(left - right);
                break;
            }
            case 2: {
                values[slot] = (short)(left * right);
                break;
            }
            case 3: {
                values[slot] = (short)(left / right);
                break;
            }
            case 4: {
                values[slot] = (short)(left % right);
                break;
            }
            case 5: {
                values[slot] = (short)(left & right);
                break;
            }
            case 6: {
                values[slot] = (short)(left | right);
                break;
            }
            case 7: {
                values[slot] = (short)(left ^ right);
                break;
            }
            case 8: {
                values[slot] = (short)Math.max(left, right);
                break;
            }
            case 9: {
                values[slot] = (short)Math.min(left, right);
                break;
            }
        }
    }
    
    /**
     * In mode 3, aims this sprite at the target's position plus a pixel offset, setting setMaxX
     * and setMaxY to a vector whose length is about moveSpeed. Other modes change nothing. The
     * last byte is read only to advance past it.
     */
    private static void moveTowardTarget(final SpriteObject sprite, final byte[] data, final int pos) {
        final int targetIndex = sprite.readShortOperand(data, pos, false);
        final int shiftX = sprite.readShortOperand(data, -1, true);
        final int shiftY = sprite.readShortOperand(data, -1, true);
        // The operand is in half pixels: shifting left 8 then right 1 gives fixed point. Example:
        // 6 becomes 768, which is 3 px.
        final int moveSpeed = sprite.readShortOperand(data, -1, true) << 8 >> 1;
        final int mode = sprite.readByteOperand(data, -1, false);
        sprite.readByteOperand(data, -1, false);
        final SpriteObject target = SpriteManager.sprites[targetIndex];
        if (mode == 3) {
            sprite.stateFlags &= 0xFFFFEFFF;
            sprite.stateFlags &= 0xFFFFDFFF;
            final int x = sprite.getX();
            final int deltaX = target.getX() + (shiftX << 8) - x;
            final int y = sprite.getY();
            final int deltaY = target.getY() + (shiftY << 8) - y;
            final int dx = deltaX >> 8;
            final int dy = deltaY >> 8;
            final int lengthSquared = dx * dx + dy * dy;
            int length;
            // A negative sum means the int overflowed, so the length is capped at 65535 instead.
            if (lengthSquared < 0) {
                length = 65535;
            }
            else if (lengthSquared == 0) {
                length = 0;
            }
            else {
                // integer square root by Newton iteration
                final int numerator = lengthSquared << 2;
                int guess = numerator;
                int next;
                while (true) {
                    next = (guess + numerator / guess) / 2;
                    if (guess <= next) {
                        break;
                    }
                    guess = next;
                }
                length = (next >>> 1);
            }
            if (length != 0) {
                // Each component is the delta times the speed in pixels divided by the length.
                // Example with the 3, 4 case and speed 3 px: 9/5 gives 1 and 12/5 gives 2, each
                // shifted back to fixed point.
                sprite.setMaxX(dx * (moveSpeed >> 8) / length << 8);
                sprite.setMaxY(dy * (moveSpeed >> 8) / length << 8);
            }
        }
    }
    
    /**
     * Sets moveFlags 0x40000 and, for each axis, sets a step of the given pixel size pointing from
     * the current position toward getMinX or getMinY. An axis already at that value keeps its
     * previous setting.
     */
    private static void moveTowardCenter(final SpriteObject sprite, final byte[] data, final int pos) {
        final int step = sprite.readShortOperand(data, pos, true);
        sprite.moveFlags |= 0x40000;
        if (sprite.getMinX() < sprite.getX()) {
            sprite.setMaxX(-step << 8);
        }
        else if (sprite.getMinX() > sprite.getX()) {
            sprite.setMaxX(step << 8);
        }
        if (sprite.getMinY() < sprite.getY()) {
            sprite.setMaxY(-step << 8);
        }
        else if (sprite.getMinY() > sprite.getY()) {
            sprite.setMaxY(step << 8);
        }
    }
    
    /**
     * Starts or updates the shared activeCommand at this sprite's pixel position and remembers the
     * sprite in gameStatus, then clears centered and suspends. If an active sprite is set, it
     * marks five flags on that sprite and zeroes its setMaxX value.
     */
    private static void startSpecialAction(final int spriteIndex, final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int keyIndex = spriteObject.readByteOperand(array, pos, false);
        final int animationId = Display2.keyCodes[keyIndex];
        final int segment = spriteObject.readByteOperand(array, -1, true);
        final boolean loop = spriteObject.readByteOperand(array, -1, false) != 0;
        final int x = spriteObject.getX() >> 8;
        final int y = spriteObject.getY() >> 8;
        if (Display2.activeIndex2 != animationId) {
            Display2.gameStatus = spriteIndex;
            Display2.activeIndex2 = animationId;
            Display2.activeCommand = new Animation(animationId);
            Display2.activeCommand.offsetX = x;
            Display2.activeCommand.offsetY = y;
        }
        Display2.activeCommand.setSegment(segment);
        Display2.activeCommand.loop = loop;
        Display2.centered = false;
        setSuspended(true);
        if (Display2.activeIndex >= 0) {
            final SpriteObject focus = SpriteManager.sprites[Display2.activeIndex];
            if (focus != null) {
                focus.markFlag(19);
                focus.markFlag(21);
                focus.markFlag(18);
                focus.markFlag(20);
                focus.markFlag(22);
                focus.setMaxX(0);
            }
        }
    }
    
    /**
     * Reads a tone index and a repeat flag, then skips a third byte. Nothing plays unless
     * audioActive is set and the table entry is nonzero. Any playing sound is stopped before the
     * new one starts, and repeat is passed on as a boolean.
     */
    private static void playTone(final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int toneIndex = spriteObject.readByteOperand(array, pos, false);
        final int repeat = spriteObject.readByteOperand(array, -1, false);
        spriteObject.readByteOperand(array, -1, false);
        if (Display2.flagTable[toneIndex] != 0 && Display2.audioActive) {
            if (Display2.flagTable[toneIndex] == 184549634 && Display2.heldKey < 0) {
                return;
            }
            if (!Display2.debugMode2 && Display2.flagTable[toneIndex] != 184549634 && Display2.flagTable[toneIndex] != 0) {
                return;
            }
            stopAll();
            playSound(Display2.flagTable[toneIndex], repeat != 0);
        }
    }
    
    private static void setVolumeScript(final SpriteObject spriteObject, final byte[] array, final int pos) {
        playSynced(spriteObject.readShortOperand(array, pos, false));
    }
    
    /**
     * Stores a value from 0 to range-1 in a slot encoded as in storeByteValue. Example: range 6
     * yields 0 to 5.
     */
    private static void randomizeValue(final SpriteObject spriteObject, final byte[] array, final int pos) {
        int slot = array[pos];
        final int range = spriteObject.readShortOperand(array, pos + 1, false);
        short[] values = spriteObject.data;
        if (slot < 0) {
            slot = -slot - 1;
            values = SpriteManager.flags;
        }
        values[slot] = (short)(Math.abs(Display2.spawnRandom.nextInt()) % range);
    }
    
    /**
     * Raises counts for currentIndex when cursorHeight beats the stored value. Mode 0 sets phase
     * 0. Any other mode advances the world through init2, incrementWorld and resetPointer, sets
     * phase 1 and always saves. Otherwise saving happens only when a new best was stored.
     */
    private static void recordHighScore(final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int mode = spriteObject.readByteOperand(array, pos, false);
        final int height = Display2.cursorHeight;
        final int index = Display2.currentIndex;
        boolean b;
        if (Display2.counts[index] < height) {
            Display2.counts[index] = (short)height;
            b = true;
        }
        else {
            b = false;
        }
        if (mode == 0) {
            Display2.phase = 0;
        }
        else {
            b = true;
            init2(Display2.currentWorld);
            incrementWorld(Display2.currentWorld);
            resetPointer();
            Display2.phase = 1;
        }
        if (b) {
            writeSaveData();
        }
    }
    
    /**
     * Stores the number of sprites flagged with itemId as the selection for the current index and
     * saves. stopOthersFlagged runs only afterwards, so the count is taken before any sprite is
     * stopped.
     */
    private static void consumeItem(final int itemId) {
        final int countFlagged = SpriteManager.countFlagged(itemId);
        setSelection((short)Display2.currentIndex, (short)countFlagged);
        writeSaveData();
        SpriteManager.stopOthersFlagged(itemId);
    }
    
    /**
     * Clears stateFlags bits 0x1000 and 0x2000 and sets both velocities from half-pixel operands.
     * Example: 4 becomes 512.
     */
    private static void setPositionScript(final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int velocityX = spriteObject.readShortOperand(array, pos, true) << 8 >> 1;
        final int velocityY = spriteObject.readShortOperand(array, -1, true) << 8 >> 1;
        spriteObject.stateFlags &= 0xFFFFEFFF;
        spriteObject.stateFlags &= 0xFFFFDFFF;
        spriteObject.setVelocityX(velocityX);
        spriteObject.setVelocityY(velocityY);
    }
    
    /**
     * Like setPositionScript for the y velocity only, and it clears only bit 0x2000.
     */
    private static void setXScript(final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int velocityY = spriteObject.readShortOperand(array, pos, true) << 8 >> 1;
        spriteObject.stateFlags &= 0xFFFFDFFF;
        spriteObject.setVelocityY(velocityY);
    }
    
    /**
     * Stores left and top as signed values and width and height as unsigned values in data[6] to
     * data[9].
     */
    private static void setBoundingBox(final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int left = spriteObject.readShortOperand(array, pos, true);
        final int top = spriteObject.readShortOperand(array, -1, true);
        final int width = spriteObject.readShortOperand(array, -1, false);
        final int height = spriteObject.readShortOperand(array, -1, false);
        spriteObject.data[6] = (short)left;
        spriteObject.data[7] = (short)top;
        spriteObject.data[8] = (short)width;
        spriteObject.data[9] = (short)height;
    }
    
    /**
     * Passes the camera target and three unsigned operands, the last two as booleans, to
     * SpriteManager.focusOn.
     */
    private static void triggerEvent(final int cameraTarget, final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int eventId = spriteObject.readByteOperand(array, pos, false);
        final boolean firstFlag = spriteObject.readByteOperand(array, -1, false) != 0;
        final boolean secondFlag = spriteObject.readByteOperand(array, -1, false) != 0;
        SpriteManager.focusOn(cameraTarget, eventId, firstFlag, secondFlag);
    }
    
    /**
     * A zero operand leaves its setting unchanged. The range operand scales half the screen width
     * in 128ths. Example: screenWidth 240 and range 64 give 120 * 64 >> 7 = 60.
     */
    private static void adjustSpeed(final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int range = spriteObject.readByteOperand(array, pos, false);
        final int newSpeed = spriteObject.readByteOperand(array, -1, false);
        if (range > 0) {
            SpriteManager.setFocusRange((Display2.screenWidth >> 1) * range >> 7);
        }
        if (newSpeed > 0) {
            Display2.speed = newSpeed;
        }
    }
    
    /**
     * Clears stateFlags bits 0x8000, 0x10000 and 0x20000 and the five mask slots written by
     * setKeyBit. It then stores a non-negative animation in data[57] with bit 0x8000 set; a
     * negative operand leaves data[57] at -1.
     */
    private static void resetAnimation(final SpriteObject spriteObject, final byte[] array, final int pos) {
        spriteObject.stateFlags &= 0xFFFC7FFF;
        spriteObject.data[57] = -1;
        for (int i = 58; i <= 62; ++i) {
            spriteObject.data[i] = 0;
        }
        int animation;
        if ((animation = spriteObject.readByteOperand(array, pos, true)) >= 0) {
            spriteObject.data[57] = (short)animation;
            spriteObject.stateFlags |= 0x8000;
        }
    }
    
    /**
     * Sets the drag from a half-pixel operand converted to fixed point.
     */
    private static void setHeightScript(final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int drag = spriteObject.readShortOperand(array, pos, true) << 8 >> 1;
        spriteObject.setDragX(drag);
    }
    
    private static void setOriginX(final SpriteObject spriteObject, final byte[] data, final int pos) {
        // Example: operand 10 gives 1280, stored as 0 in data[42] and 1280 in data[43].
        final int value = spriteObject.readShortOperand(data, pos, true) << 8 >> 1;
        // stored as high and low halves
        spriteObject.data[42] = (short)(value >> 16);
        spriteObject.data[43] = (short)value;
    }
    
    /**
     * Like setOriginX, but with an unsigned operand written to data[44] and data[45]. stateFlags
     * bit 0x40000000 tracks whether the value is nonzero.
     */
    private static void setOriginY(final SpriteObject spriteObject, final byte[] data, final int pos) {
        final int value = spriteObject.readShortOperand(data, pos, false) << 8 >> 1;
        spriteObject.data[44] = (short)(value >> 16);
        spriteObject.data[45] = (short)value;
        if (value != 0) {
            spriteObject.stateFlags |= 0x40000000;
        }
        else {
            spriteObject.stateFlags &= 0xBFFFFFFF;
        }
    }
    
    /**
     * A negative operand removes this sprite through removeActive. Otherwise the operand goes into
     * the sprite's data[75] and its index is appended, unless ten are already held, in which case
     * nothing changes.
     */
    private static void registerCollision(final int spriteIndex, final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int value = spriteObject.readByteOperand(array, pos, true);
        if (value < 0) {
            removeActive(spriteIndex);
        }
        else if (Display2.activeCount < 10) {
            SpriteManager.sprites[spriteIndex].data[75] = (short)value;
            Display2.activeIds[Display2.activeCount++] = (short)spriteIndex;
        }
    }
    
    private static void setActiveTarget(final int spriteIndex, final SpriteObject spriteObject, final byte[] array, final int pos) {
        if (spriteObject.readByteOperand(array, pos, false) != 0) {
            Display2.activeIndex = spriteIndex;
        }
        else {
            Display2.activeIndex = -1;
        }
    }
    
    /**
     * Clears moveFlags bits 0x10000 and 0x20000 and sets one of them for layer 0 or 1. Any other
     * value calls relinkSprite instead. pendingAnimation is set in every case.
     */
    private static void setLayer(final int spriteIndex, final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int layer = spriteObject.readByteOperand(array, pos, true);
        spriteObject.moveFlags &= 0xFFFCFFFF;
        if (layer == 0) {
            spriteObject.moveFlags |= 0x10000;
        }
        else if (layer == 1) {
            spriteObject.moveFlags |= 0x20000;
        }
        else {
            SpriteManager.relinkSprite(spriteIndex);
        }
        SpriteManager.pendingAnimation = true;
    }
    
    /**
     * Clears stateFlags bits 0x800000, 0x1000000 and 0x2000000. Mode 0 or 1 sets 0x800000, and
     * mode 1 also sets 0x1000000. It then tests overlap against the whole level rectangle, setting
     * 0x2000000 on overlap and marking flag 99 otherwise. Other modes leave all three bits
     * cleared.
     */
    private static void setPlaceMode(final SpriteObject spriteObject, final byte[] array, final int pos) {
        final int mode = spriteObject.readByteOperand(array, pos, true);
        spriteObject.stateFlags &= 0xFC7FFFFF;
        if (mode >= 0 && mode < 2) {
            spriteObject.stateFlags |= 0x800000;
            if (mode == 1) {
                spriteObject.stateFlags |= 0x1000000;
            }
            if (spriteOverlap(spriteObject, 0, 0, Display2.levelColumns * Display2.cellWidth2, Display2.levelRows * Display2.cellHeight2, mode == 1)) {
                spriteObject.stateFlags |= 0x2000000;
            }
            else {
                spriteObject.markFlag(99);
            }
        }
    }
    
    /**
     * A negative byte leaves sortIndex unchanged.
     */
    private static void storeSortIndex(final byte[] array, final int pos) {
        byte b;
        if ((b = array[pos]) >= 0) {
            SpriteManager.sortIndex = b;
        }
    }
}
