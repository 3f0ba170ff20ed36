/*
 * Stores one Callback; release empties the slot, then runs it once.
 */
package rpg.pathfinding;

public abstract class CallbackSlot {

    public Callback callback;

    public final void release() {
        Callback callback = this.callback;
        // Cleared before running, so the callback may store a replacement here.
        this.callback = null;
        callback.run();
    }
}
