package rpg.pathfinding;

/**
 * Receiver notified through a {@link ListenerSlot}.
 * Implementations handle both value events and completion.
 */
public interface Listener {
    
    /**
     * Reached through ListenerSlot, which clears the slot before calling.
     */
    void onEvent(int value);
    
    void onFinish();
}
