public class PointerState {

    public int pointerId;
    public int pointerX;
    public int pointerY;
    public int startX;
    public int startY;
    public int pressure;

    /**
     * A new slot starts free, with pointerId set to -1.
     */
    public PointerState() {
        reset();
    }

    /** Clears the slot. */
    public void reset() {
        pointerId = -1;
        pointerX = pointerY = 0;
        startX = startY = 0;
        pressure = 0;
    }

    /** Marks the pointer position as invalid. */
    public void invalidate() {
        // Only X is set to -1. Y, start position and ownership are kept.
        pointerX = -1;
    }

    /**
     * Updates the pointer state.
     * Claims the slot if it is free, otherwise only accepts the owning pointer ID.
     *
     * @param id    pointer identifier
     * @param x     current X position
     * @param y     current Y position
     * @param sx    start X position
     * @param sy    start Y position
     * @param p     pressure
     * @return true if the event is accepted, false if rejected
     */
    public boolean accept(int id, int x, int y, int sx, int sy, int p) {
        // ID 0 is accepted without touching the slot, and negative IDs are always rejected. The
        // first positive ID claims the slot and keeps it until reset, and other IDs are rejected
        // meanwhile.
        if (id == 0) {
            // No ID: accepted without updating the state
            return true;
        }
        if (id < 0) {
            return false;
        }

        if (pointerId == -1) {
            pointerId = id;
        } else if (pointerId != id) {
            return false;
        }

        pointerX = x;
        pointerY = y;
        startX = sx;
        startY = sy;
        pressure = p;
        return true;
    }
}
