package rpg.pathfinding;

/**
 * Holds a {@link Listener} that is notified once and then cleared.
 */
public abstract class ListenerSlot {

    /** Listener to be notified */
    public Listener listener;

    /**
     * Notify the listener with a value,
     * then clear the listener reference.
     */
    public final void fire(int eventId) {
        // Requires a listener to be set. Both fire methods consume it, so each assignment gives at
        // most one notification.
        Listener l = this.listener;
        this.listener = null; // clear reference to avoid double-fire
        l.onEvent(eventId);
    }

    /**
     * Notify the listener that the operation has finished.
     */
    public final void fireDone() {
        Listener l = this.listener;
        this.listener = null; // clear reference to avoid double-fire
        l.onFinish();
    }
}
