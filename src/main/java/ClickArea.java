/**
 * Tracks a screen region, a rectangle or (for kind 1) a circle, and turns pointer input on it into
 * Display2 key actions. The owner hit-tests with contains, passes pointer state to setPointerDown
 * and pointer events to handleEvent, and calls updateDrag with the elapsed time and pointer
 * position. updateDrag measures swipe speed, moves a dragged area and fires the hold timer. The
 * actionType set by configure chooses the behaviour: 0 and 1 hold or tap a key, 5 and 6 measure
 * horizontal or vertical swipe speed, 7 and 8 queue a key when a drag ends, and 9 times repeated
 * presses. Deltas and timers rely on lastX, lastY and holdTicks, which persist between calls, so
 * updateDrag is expected to run on each update.
 */
public class ClickArea
{
    public boolean pressed;
    public int scrollDelta;
    /**
     * 0 selects the rectangle test in contains and 1 the circle test; only the constructor sets
     * it, and create always passes 0.
     */
    private int kind;
    int actionType;
    int actionId;
    /**
     * Queued by action type 9 when the hold timer expires or a press comes after it reached 500.
     */
    private int secondaryActionId;
    public int x;
    public int y;
    public int width;
    public int height;
    boolean pointerDown;
    boolean draggingX;
    boolean draggingY;
    /**
     * -1 means the type 9 timer is idle; values from 0 count elapsed time since the first press.
     */
    int holdTicks;
    /**
     * Pointer position seen by the previous updateDrag call; swipe speed and drag movement are
     * measured from it.
     */
    int lastX;
    int lastY;
    boolean enabled;
    
    private ClickArea(final int kind) {
        this.scrollDelta = 0;
        this.kind = kind;
        // -1 matches no case in the switches, so a new area does nothing until configure sets a
        // type.
        this.actionType = -1;
        this.holdTicks = -1;
        this.pointerDown = false;
        this.pressed = false;
        this.enabled = true;
    }
    
    public static ClickArea create(final int x, final int y, final int width, final int height) {
        final ClickArea clickArea = new ClickArea(0);
        clickArea.x = x;
        clickArea.y = y;
        clickArea.width = width;
        clickArea.height = height;
        return clickArea;
    }
    
    public void setBounds(final int x, final int y, final int width, final int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
    
    public static void configure(final ClickArea clickArea, final int actionType, final int actionId) {
        clickArea.actionType = actionType;
        clickArea.actionId = actionId;
    }
    
    public static void setPointerDown(final ClickArea clickArea, final boolean pointerDown) {
        // Detects the transition from down to up, so pressed is cleared only on the release edge.
        final boolean changed = clickArea.pointerDown != pointerDown;
        clickArea.pointerDown = pointerDown;
        switch (clickArea.actionType) {
            case 0: {
                final int actionId = clickArea.actionId;
                if (clickArea.pointerDown) {
                    Display2.pressKey(actionId);
                    break;
                }
                if (changed && !clickArea.pointerDown) {
                    clickArea.pressed = false;
                }
                if (Display2.isKeyHeld(actionId)) {
                    Display2.releaseKey(actionId);
                    break;
                }
                break;
            }
            case 1: {
                final int actionId2 = clickArea.actionId;
                // The key stays held while Display2.actionHeld is set, even after the pointer
                // lifts.
                if (clickArea.pointerDown || Display2.actionHeld) {
                    Display2.pressKey(actionId2);
                    break;
                }
                if (changed && !clickArea.pointerDown) {
                    clickArea.pressed = false;
                }
                if (Display2.isKeyHeld(actionId2)) {
                    Display2.releaseKey(actionId2);
                    // Type 1 also calls releaseKeys, pairing with the pressKeys call that
                    // handleEvent makes on press.
                    Display2.releaseKeys(actionId2);
                    break;
                }
                break;
            }
        }
    }
    
    // Kind 1 is a circle centered on (x, y); height then holds the squared radius.
    public static boolean contains(final ClickArea clickArea, final int px, final int py) {
        if (clickArea.kind == 1) {
            final int dx = px - clickArea.x;
            final int dy = py - clickArea.y;
            return dx * dx + dy * dy < clickArea.height;
        }
        // Half-open bounds: with x = 10 and width = 20, px 10 to 29 hit and 30 misses.
        return px >= clickArea.x && px < clickArea.x + clickArea.width && py >= clickArea.y && py < clickArea.y + clickArea.height;
    }
    
    public static void handleEvent(final ClickArea clickArea, final int event) {
        switch (clickArea.actionType) {
            case 0: {
                // A tap is event 0 then event 1; event 2 clears pressed without queuing the key.
                if (clickArea.pressed && event == 1) {
                    Display2.queueKey(clickArea.actionId);
                }
                clickArea.pressed = (event == 0);
                break;
            }
            case 1: {
                if (event == 0) {
                    Display2.pressKey(clickArea.actionId);
                    Display2.queueKey(clickArea.actionId);
                    Display2.pressKeys(clickArea.actionId);
                    break;
                }
                break;
            }
            case 6:
            case 5: {
                clickArea.pressed = (event == 0);
                if (event == 0) {
                    // A new press restarts the swipe speed at zero until updateDrag sees movement.
                    clickArea.scrollDelta = 0;
                    break;
                }
                break;
            }
            case 7: {
                if (event == 0) {
                    clickArea.draggingX = true;
                    break;
                }
                if (clickArea.draggingX && (event == 1 || event == 2)) {
                    clickArea.draggingX = false;
                    Display2.queueKey(clickArea.actionId);
                    break;
                }
                break;
            }
            case 8: {
                if (event == 0) {
                    clickArea.draggingY = true;
                    break;
                }
                if (clickArea.draggingY && (event == 1 || event == 2)) {
                    clickArea.draggingY = false;
                    // Event 2 still ends the drag but queues nothing; only event 1 fires the key.
                    if (event == 1) {
                        Display2.queueKey(clickArea.actionId);
                    }
                    break;
                }
                break;
            }
            case 9: {
                if (event == 0) {
                    // The first press starts the timer; a second press before 500 queues actionId,
                    // later ones queue secondaryActionId.
                    if (clickArea.holdTicks == -1) {
                        clickArea.holdTicks = 0;
                        break;
                    }
                    if (clickArea.holdTicks < 500) {
                        Display2.queueKey(clickArea.actionId);
                        clickArea.holdTicks = -1;
                        break;
                    }
                    Display2.queueKey(clickArea.secondaryActionId);
                    clickArea.holdTicks = -1;
                    break;
                }
                else {
                    if ((event == 1 || event == 2) && clickArea.holdTicks >= 500) {
                        Display2.queueKey(clickArea.secondaryActionId);
                        clickArea.holdTicks = -1;
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    public void updateDrag(final int elapsed, final int pointerX, final int pointerY) {
        if (this.pressed) {
            // Movement of at most 5 on both axes counts as holding still and zeroes the speed.
            if (Math.abs(pointerX - this.lastX) <= 5 && Math.abs(pointerY - this.lastY) <= 5) {
                this.scrollDelta = 0;
            }
            else {
                // Equals 1024000 / elapsed; elapsed must be nonzero here or the integer division
                // throws ArithmeticException.
                final int speedFactor = (int)(1048576000L / (1024 * elapsed));
                switch (this.actionType) {
                    case 5: {
                        // Speed per 1000 elapsed units, scaled by 1024: moving 8 in 50 units gives
                        // speedFactor 20480 and (8192 * 20480) >> 10 = 163840, that is 160 * 1024.
                        this.scrollDelta = (int)((pointerX - this.lastX << 10) * (long)speedFactor >> 10);
                        break;
                    }
                    case 6: {
                        this.scrollDelta = (int)((pointerY - this.lastY << 10) * (long)speedFactor >> 10);
                        break;
                    }
                }
            }
        }
        if (this.draggingX) {
            // A drag moves the area by the pointer's movement on both axes, even though only
            // draggingX is tested.
            this.x += pointerX - this.lastX;
            this.y += pointerY - this.lastY;
        }
        if (this.actionType == 9 && this.holdTicks >= 0) {
            this.holdTicks += elapsed;
            // Once 500 is reached the timer fires secondaryActionId once and returns to idle.
            if (this.holdTicks >= 500) {
                Display2.queueKey(this.secondaryActionId);
                this.holdTicks = -1;
            }
        }
        // Stored last so the next call's deltas are measured from this position.
        this.lastX = pointerX;
        this.lastY = pointerY;
    }
    
    public int getActionId() {
        return this.actionId;
    }
    
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    
    public boolean isEnabled() {
        return this.enabled;
    }
}
