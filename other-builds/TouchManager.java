/*
 * Collects pointer events from the platform callbacks and hands them to the game once per frame.
 * The press, release and drag handlers map rotated coordinates, store the latest position and set
 * request flags. In game states 301 and up they also press or release ActorPicker keys directly.
 * processTargets latches the requests into the per-frame fields, clears them, and tests the active
 * ClickArea groups, which register stores by key and activate and deactivate switch on and off.
 */
import java.util.Hashtable;
import java.util.Vector;

public class TouchManager {
    /**
     * Position latched by processTargets each frame, or -1 after clearPointerState.
     */
    public static int lastPointerX;
    public static int lastPointerY;
    /**
     * Latest position from the callbacks, copied into the last* fields by processTargets.
     */
    private static int pointerX;
    private static int pointerY;
    /**
     * Per-frame edges that stay valid from one processTargets call to the next.
     */
    public static boolean pressedThisFrame;
    public static boolean releasedThisFrame;
    public static boolean pointerDown;
    /**
     * Set by the callbacks and cleared by processTargets, so an event that arrives between frames
     * is seen exactly once.
     */
    private static boolean pressRequested;
    private static boolean releaseRequested;
    private static boolean pointerHeld;
    /**
     * Maps a caller key to its array of ClickArea objects; register never replaces an existing
     * key.
     */
    private static Hashtable targetMap = new Hashtable();
    /**
     * Groups tested each frame; the most recently activated group is checked first.
     */
    private static Vector activeTargets = new Vector(0, 1);
    /**
     * Set when a press lands on an area. pointerDragged does nothing while it is set, and a press
     * in state 301 or later clears it.
     */
    static boolean consumed = false;

    public static void clearPointerState() {
        TouchManager.lastPointerX = -1;
        TouchManager.lastPointerY = -1;
        TouchManager.pointerX = -1;
        TouchManager.pointerY = -1;
        TouchManager.pressedThisFrame = false;
        TouchManager.releasedThisFrame = false;
        TouchManager.pointerDown = false;
        InputState.touchFlag = false;
    }

    public static final void pointerPressed(int x, int y) {
        // On a rotated screen, map the physical coordinates to the logical ones
        if (Screen.isRotated()) {
            // With screenHeight 320, the physical point (50, 200) becomes (200, 270).
            int oldX = x;
            x = y;
            y = Screen.screenHeight - oldX;
        }

        // Only in states from 301 does a new press turn drag handling back on.
        if (GameStateMachine.state >= 301) {
            TouchManager.consumed = false;
        }

        TouchManager.logEvent("pointerPressed", x, y);
        pointerX = x;
        pointerY = y;
        TouchManager.pointerHeld = true;
        // Only recorded here; processTargets turns it into pressedThisFrame on the next frame.
        TouchManager.pressRequested = true;
    }

    public static final void pointerReleased(int x, int y) {
        InputState.touchFlag = false;

        if (Screen.isRotated()) {
            int oldX = x;
            x = y;
            y = Screen.screenHeight - oldX;
        }

        // In game, lifting the pointer releases four ActorPicker keys, including the three that
        // pointerDragged may press. With a dialog open, a lift in the top half also presses
        // 16777232.
        if (GameStateMachine.state >= 301) {
            try {
                ActorPicker.releaseKey(65600);
                ActorPicker.releaseKey(16416);
                ActorPicker.releaseKey(262400);
                ActorPicker.releaseKey(16810000);

                if (DialogManager.active && y < Screen.screenHeight >> 1) {
                    ActorPicker.pressKey(16777232);
                    TouchManager.releaseRequested = true;
                }
            } catch (Exception exception) {
                System.out.println("TouchManager -> pointerReleased");
            }
        }

        TouchManager.logEvent("pointerReleased", x, y);
        pointerX = x;
        pointerY = y;
        // pointerDown becomes false from the next processTargets call.
        TouchManager.pointerHeld = false;
        TouchManager.releaseRequested = true;
    }

    public static final void pointerDragged(int x, int y) {
        if (TouchManager.consumed) {
            return;
        }

        // The raw coordinates are kept because pointerReleased applies the rotation again itself.
        int rawX = x;
        int rawY = y;

        if (Screen.isRotated()) {
            int oldX = x;
            x = y;
            y = Screen.screenHeight - oldX;
        }

        if (GameStateMachine.state >= 301) {
            // buttonPositions holds two button origins at indexes 0-1 and 2-3 and a shared square
            // size at index 4. Dragging strictly inside either square acts as a release.
            if (x > GameScreenManager.buttonPositions[0] && x < GameScreenManager.buttonPositions[0] + GameScreenManager.buttonPositions[4] && y > GameScreenManager.buttonPositions[1] && y < GameScreenManager.buttonPositions[1] + GameScreenManager.buttonPositions[4]) {
                TouchManager.pointerReleased(rawX, rawY);
            } else if (x > GameScreenManager.buttonPositions[2] && x < GameScreenManager.buttonPositions[2] + GameScreenManager.buttonPositions[4] && y > GameScreenManager.buttonPositions[3] && y < GameScreenManager.buttonPositions[3] + GameScreenManager.buttonPositions[4]) {
                TouchManager.pointerReleased(rawX, rawY);
            } else {
                try {
                    // Otherwise the drag steers. The top quarter presses 262400 and any lower
                    // point releases it, and left or right of the centre presses 65600 or 16416. A
                    // point exactly on a dividing line changes neither key; with a height of 320,
                    // y 80 does nothing to 262400.
                    if (y < Screen.screenHeight >> 2) {
                        ActorPicker.pressKey(262400);
                    } else if (y > Screen.screenHeight >> 2) {
                        ActorPicker.releaseKey(262400);
                    }

                    if (x < Screen.screenWidth >> 1) {
                        ActorPicker.pressKey(65600);
                    }

                    if (x > Screen.screenWidth >> 1) {
                        ActorPicker.pressKey(16416);
                    }
                } catch (Exception exception) {
                    System.out.println("TouchManager -> pointerDragged");
                }
            }
        }

        TouchManager.logEvent("pointerDragged", x, y);
        pointerX = x;
        pointerY = y;
    }

    /**
     * Returns false and keeps the old group when the key is already registered.
     */
    public static final boolean register(Object key, Object[] targets) {
        boolean added = !TouchManager.targetMap.containsKey(key);

        if (added) {
            TouchManager.targetMap.put(key, targets);
        }

        return added;
    }

    public static final void activate(Object key) {
        Object targets = TouchManager.targetMap.get(key);

        // Vector.contains uses equals, which for arrays is identity, so the same group array is
        // added at most once.
        if (targets != null && !TouchManager.activeTargets.contains(targets)) {
            TouchManager.activeTargets.addElement(targets);
        }
    }

    public static final void deactivate(Object key) {
        Object targets = TouchManager.targetMap.get(key);

        // Keys that were never registered are ignored.
        if (targets != null) {
            TouchManager.activeTargets.removeElement(targets);
        }
    }

    public static final void processTargets(int frameDelta) {
        // Latching and then clearing means that a press and a release arriving between two frames
        // are both seen in the same frame.
        TouchManager.pressedThisFrame = TouchManager.pressRequested;
        TouchManager.releasedThisFrame = TouchManager.releaseRequested;
        TouchManager.pressRequested = false;
        TouchManager.releaseRequested = false;
        TouchManager.lastPointerX = pointerX;
        TouchManager.lastPointerY = pointerY;
        TouchManager.pointerDown = pointerHeld;
        int constraint = 0;
        // Walks the groups from the most recently activated, and each group's areas from last to
        // first, so the later entries take the single hit.
        int iterator = TouchManager.activeTargets.size() - 1;

        while (iterator >= 0) {
            Object[] current = (Object[]) (Object[]) TouchManager.activeTargets.elementAt(iterator);
            int innerIdx = current.length - 1;

            while (innerIdx >= 0) {
                ClickArea area = (ClickArea) current[innerIdx];

                // While softKeyCounter is nonzero, each area grows on every pass by twice the
                // counter in width and by the counter in height, with x moved left by the counter.
                // For example, a counter of 3 adds 6 to the width, adds 3 to the height and
                // subtracts 3 from x.
                if (SoftKeyHandler.softKeyCounter != 0) {
                    area.width += 2 * SoftKeyHandler.softKeyCounter;
                    area.height += SoftKeyHandler.softKeyCounter;
                    area.x -= SoftKeyHandler.softKeyCounter;
                }

                // Drag tracking runs for every area, hit or not, before the hit test.
                area.updateDrag(frameDelta, TouchManager.lastPointerX, TouchManager.lastPointerY);
                // Only the first area found under the pointer counts as hit
                int inArea = constraint == 0 && ClickArea.contains(area, TouchManager.lastPointerX, TouchManager.lastPointerY) ? 1 : 0;

                if (inArea != 0) {
                    constraint = 1;
                }

                // Only the hit area sees the pointer as down; every other area is given false.
                ClickArea.setPointerDown(area, inArea != 0 && TouchManager.pointerDown);

                // A press on the hit area sends event 0 and sets consumed, which blocks drag
                // handling until the next press in game states.
                if (TouchManager.pressedThisFrame && inArea != 0) {
                    ClickArea.handleEvent(area, 0);
                    TouchManager.consumed = true;
                }

                // Inside this branch inArea is nonzero, so the event sent is always 1.
                if (TouchManager.releasedThisFrame && inArea != 0) {
                    ClickArea.handleEvent(area, inArea != 0 ? 1 : 2);
                }

                innerIdx--;
            }

            iterator--;
        }
    }

    private static void logEvent(String label, int x, int y) {
    }

    public static void reset() {
        // Clears the frame edges and the held flag, but not the pending requests or the stored
        // positions.
        TouchManager.pressedThisFrame = false;
        TouchManager.releasedThisFrame = false;
        TouchManager.pointerDown = false;
    }
}
