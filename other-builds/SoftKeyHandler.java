/*
 * Turns MIDP key events, and touch presses and releases in the two bottom screen corners, into
 * bitmask input state shared through static fields. handleKey remaps raw codes through keyMap,
 * converts them to game bits with mapGameKey, and records them in heldKeys and newKeys.
 * handleTouch copies newKeys into lastKeys on each call, so isNewlyPressed reports what was added
 * before that call. Soft-key codes go to handleSoftKeyCode, which picks the left or right Command
 * and fires it only when setLabels gave that side a non-blank label. initLabels must run before
 * handleTouch or setLabels, because both read softKeyImages.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

public class SoftKeyHandler {
    /**
     * Snapshot of newKeys taken by handleTouch; isNewlyPressed tests it.
     */
    public static int lastKeys;
    /**
     * Bits of keys currently down: set on press and cleared on release, except for two command
     * bits that are never held.
     */
    public static int heldKeys;
    /**
     * Bits added since the last handleTouch call, by key presses, the cancel key and fired
     * commands.
     */
    public static int newKeys;
    public static int leftSoftKeyCode;
    public static int rightSoftKeyCode;
    public static int cancelKeyCode;
    /**
     * Swaps both the command priorities and the soft-key directions.
     */
    public static boolean mirrored;
    /**
     * While true, any key release wipes heldKeys, newKeys and lastKeys.
     */
    public static boolean keysDisabled = false;
    public static int softKeyHoldTicks = 0;
    public static int softKeyRepeatCount = 0;
    private static Command leftCommand;
    private static Command rightCommand;
    private static char[] leftLabel;
    private static char[] rightLabel;
    public static int softKeyHeight;
    public static char[] leftAltLabel;
    public static char[] rightAltLabel;
    public static char[] okLabel;
    public static SpriteImage[] softKeyImages;
    private static int leftLabelOffset;
    private static int rightLabelOffset;
    private static int leftPriority;
    private static int rightPriority;
    private static boolean useKeyMap = true;
    /**
     * Flat list of (from, to) code pairs applied by handleKey.
     */
    public static int[] keyMap = IntArrayHolder.table;
    public static int lastKeyCode;
    /**
     * Marks a side with no label; it is compared by reference, so another array holding a space
     * still counts as a label.
     */
    private static final char[] blankLabel = {' '};
    public static int softKeyBarHeight = 0;
    /**
     * Set when a press lands in the left corner and cleared by a release in that same corner.
     */
    private static boolean leftPending = false;
    private static boolean rightPending = false;
    public static boolean keyHeld = false;
    public static int leftMarginX = 0;
    public static int leftMarginY = 0;
    public static int softKeyCounter = 0;
    public static boolean softKeysEnabled = false;
    /**
     * Priorities are always 1 and 2 in some order, so fireCommand can tell the two commands apart
     * by priority alone.
     */
    public static void initLabels(boolean mirrored) {
        SoftKeyHandler.mirrored = mirrored;
        if (SoftKeyHandler.mirrored) {
            leftPriority = 2;
            rightPriority = 1;
        } else {
            leftPriority = 1;
            rightPriority = 2;
        }
        // All three images are loaded before any use; handleTouch and setLabels read image 0.
        softKeyImages = new SpriteImage[3];
        softKeyImages[0] = new SpriteImage(ResourceLoader.loadBytes(570884372));
        softKeyImages[1] = new SpriteImage(ResourceLoader.loadBytes(570884374));
        softKeyImages[2] = new SpriteImage(ResourceLoader.loadBytes(570884373));
        softKeyHeight = softKeyImages[0].getHeight();
        okLabel = "OK".toCharArray();
        leftCommand = new Command("+", 1, leftPriority);
        rightCommand = new Command("-", 1, rightPriority);
    }
    /**
     * Each corner is a square whose side is the width of image 0 plus the margins. For example,
     * with width 20, zero margins and a 240x320 screen, the left zone is x≤20, y≥300 and the right
     * zone is x≥220, y≥300.
     */
    public static void handleTouch(int tick) {
        lastKeys = newKeys;
        newKeys = 0;
        if (TouchManager.pressedThisFrame) {
            int leftHit = 1;
            int rightHit = 1;
            int width = softKeyImages[0].getWidth();
            if (leftHit != 0 && TouchManager.lastPointerX <= width + leftMarginX && TouchManager.lastPointerY >= Screen.screenHeight - (width + leftMarginY)) {
                leftPending = true;
                // Clearing the flag consumes the press, so later pointer handlers do not see it.
                TouchManager.pressedThisFrame = false;
            }
            if (rightHit != 0 && TouchManager.lastPointerX >= Screen.screenWidth - (width + leftMarginX) && TouchManager.lastPointerY >= Screen.screenHeight - (width + leftMarginY)) {
                rightPending = true;
                TouchManager.pressedThisFrame = false;
            }
        }
        if (TouchManager.releasedThisFrame) {
            int code = 0;
            int width = softKeyImages[0].getWidth();
            // A release fires only when it is still inside the corner where the press started.
            // While leftPending stays set, a release outside the left corner fires nothing and the
            // right corner is not checked.
            if (leftPending) {
                if (TouchManager.lastPointerX <= width + leftMarginX && TouchManager.lastPointerY >= Screen.screenHeight - (width + leftMarginY)) {
                    code = leftSoftKeyCode;
                    leftPending = false;
                }
            } else if (rightPending && TouchManager.lastPointerX >= Screen.screenWidth - (width + leftMarginX) && TouchManager.lastPointerY >= Screen.screenHeight - (width + leftMarginY)) {
                code = rightSoftKeyCode;
                rightPending = false;
            }
            if (code != 0) {
                handleSoftKeyCode(code);
            }
        }
    }
    public static void resetKeys() {
        clearKeys(true);
    }
    /**
     * Resets all three key masks; the pointer state is cleared only when resetTouch is true.
     */
    public static void clearKeys(boolean resetTouch) {
        lastKeys = 0;
        newKeys = 0;
        heldKeys = 0;
        if (resetTouch) {
            TouchManager.clearPointerState();
        }
    }
    /**
     * Returns true when input is blocked or a soft key was handled, false when a press comes
     * inside the key delay, and otherwise whether the key mapped to a known game bit.
     */
    public static boolean handleKey(int key, boolean pressed) {
        if (Screen.isInputBlocked()) {
            return true;
        }
        if (useKeyMap && keyMap != null) {
            // There is no break, so remapping chains in array order: the pairs {a,b, b,c} turn a
            // into c.
            for (int i = 0; i < keyMap.length; i += 2) {
                if (keyMap[i] == key) {
                    key = keyMap[i + 1];
                }
            }
        }
        lastKeyCode = key;
        int mapped = mapGameKey(key);
        if (pressed) {
            // A press is ignored until keyDelayTicks reaches keyDelayMin, and each accepted press
            // restarts that count.
            if (Screen.keyDelayTicks < Screen.keyDelayMin) {
                return false;
            }
            Screen.keyDelayTicks = 0;
            logKey("keyPressed", key);
            // Soft-key codes are handled before normal mapping, so they never enter heldKeys.
            if (handleSoftKeyCode(key)) {
                return true;
            }
            // Adds the same bit that fireCommand adds for the right command, but only while the
            // right side has a label.
            if (key == cancelKeyCode && rightLabel != blankLabel) {
                addNewKey(10485760);
                return true;
            }
            addHeldKey(mapped);
            addNewKey(mapped);
            // In GameMain state 301, presses and releases are also forwarded to ActorPicker, and
            // keyHeld follows the latest event.
            if (GameMain.state == 301) {
                ActorPicker.keyPressed(mapped);
                keyHeld = true;
            }
        } else {
            logKey("keyReleased", key);
            removeHeldKey(mapped);
            if (GameMain.state == 301) {
                ActorPicker.keyReleased(mapped);
                keyHeld = false;
            }
        }
        // 33554432 is what mapGameKey returns for an unmapped key.
        return mapped != 33554432;
    }
    private static void logKey(String name, int keyCode) {
    }
    /**
     * Number keys 0–9, '#' (35) and '*' (42) are checked first as MIDP character codes; other
     * codes fall back to Canvas game actions.
     */
    public static int mapGameKey(int keyCode) {
        if (48 == keyCode) {
            return 1048576;
        }
        if (49 == keyCode) {
            return 524288;
        }
        if (50 == keyCode) {
            // 262400 is 262144|256, so key '2' also sets the bit returned for UP; keys 4, 6 and 8
            // likewise add the LEFT, RIGHT and DOWN bits.
            return 262400;
        }
        if (51 == keyCode) {
            return 131072;
        }
        if (52 == keyCode) {
            return 65600;
        }
        if (53 == keyCode) {
            // 16810000 is 16777216|32768|16, so key '5' shares bits 16777216 and 16 with FIRE.
            return 16810000;
        }
        if (54 == keyCode) {
            return 16416;
        }
        if (55 == keyCode) {
            return 8192;
        }
        if (56 == keyCode) {
            return 4224;
        }
        if (57 == keyCode) {
            return 2048;
        }
        if (35 == keyCode) {
            return 1024;
        }
        if (42 == keyCode) {
            return 512;
        }
        int gameAction = 0;
        // Any exception from getGameAction leaves gameAction at 0, which falls through to the
        // unknown result.
        try {
            gameAction = ((Canvas)Screen.canvas).getGameAction(keyCode);
        } catch (Exception e) {
        }
        // Canvas actions UP, LEFT, RIGHT, DOWN, FIRE and GAME_A to GAME_D each get their own
        // result.
        switch (gameAction) {
            case 1:
                return 256;
            case 2:
                return 64;
            case 5:
                return 32;
            case 6:
                return 128;
            case 8:
                return 16777232;
            case 9:
                return 8;
            case 10:
                return 4;
            case 11:
                return 2;
            case 12:
                return 1;
        }
        return 33554432;
    }
    /**
     * Returns true for either soft-key code, even when its side has a blank label, and false for
     * codes it does not handle.
     */
    protected static boolean handleSoftKeyCode(int code) {
        int zero = 0;
        int minusOne = -1;
        int one = 1;
        int zeroAlt = 0;
        int leftDir = 1;
        int rightDir = -1;
        if (mirrored) {
            leftDir = -1;
            rightDir = 1;
        }
        int step;
        if (code != leftSoftKeyCode) {
            if (code == -leftSoftKeyCode) {
            }
            if (code != rightSoftKeyCode) {
                if (code == -rightSoftKeyCode) {
                }
                // A code of Integer.MIN_VALUE turns the volume up and counts as handled.
                if (code == Integer.MIN_VALUE) {
                    SoundManager.changeVolume(true);
                    return true;
                }
                if (code == Integer.MIN_VALUE) {
                    SoundManager.changeVolume(false);
                    return true;
                }
                return false;
            }
            step = rightDir;
        } else {
            step = leftDir;
        }
        // A step of -1 selects the right command. With mirrored set, the left soft key gets step
        // -1 and therefore fires rightCommand with rightLabel.
        Command command = leftCommand;
        char[] labelChars = leftLabel;
        if (step == -1) {
            command = rightCommand;
            labelChars = rightLabel;
        }
        if (labelChars != blankLabel) {
            fireCommand(command);
        }
        return true;
    }
    /**
     * True if any bit of mask is held.
     */
    public static boolean isHeld(int mask) {
        return (heldKeys & mask) != 0;
    }
    public static boolean isNewlyPressed(int mask) {
        return (lastKeys & mask) != 0;
    }
    public static void addNewKey(int mask) {
        newKeys |= mask;
    }
    public static void addHeldKey(int mask) {
        // Bits 4194304 and 2097152, which are part of the fireCommand bit sets, are never added to
        // heldKeys.
        if (mask != 4194304 && mask != 2097152) {
            heldKeys |= mask;
        }
    }
    /**
     * While keysDisabled is set, any release clears all masks instead of just the released bits.
     */
    public static void removeHeldKey(int mask) {
        if (!keysDisabled) {
            heldKeys &= ~mask;
        } else {
            heldKeys = 0;
        }
        if (keysDisabled) {
            heldKeys = 0;
            newKeys = 0;
            lastKeys = 0;
        }
    }
    /**
     * A null command or an unmatched priority adds nothing.
     */
    public static void fireCommand(Command command) {
        if (command != null) {
            int priority = command.getPriority();
            if (priority == leftPriority) {
                addNewKey(20971520);
            } else if (priority == rightPriority) {
                addNewKey(10485760);
            }
        }
    }
    /**
     * Each side takes a label only when exactly one of its bits is set: bits 1 and 4 for the left,
     * bits 2, 8 and 16 for the right. Any other combination, such as flags 5 on the left, gives
     * blankLabel and offset -1. For example, flags 3 gives okLabel on the left and rightAltLabel
     * with offset 1 on the right.
     */
    public static void setLabels(int flags) {
        switch (flags & 0x5) {
            case 1:
                leftLabel = okLabel;
                leftLabelOffset = 0;
                break;
            case 4:
                leftLabel = leftAltLabel;
                leftLabelOffset = 0;
                break;
            default:
                leftLabel = blankLabel;
                leftLabelOffset = -1;
                break;
        }
        switch (flags & 0x1A) {
            case 2:
                rightLabel = rightAltLabel;
                rightLabelOffset = 1;
                break;
            case 8:
                rightLabel = rightAltLabel;
                rightLabelOffset = 1;
                break;
            case 16:
                rightLabel = rightAltLabel;
                rightLabelOffset = 2;
                break;
            default:
                rightLabel = blankLabel;
                rightLabelOffset = -1;
                break;
        }
        // Needs softKeyImages from initLabels.
        softKeyBarHeight = softKeyImages[0].getHeight();
    }
}
