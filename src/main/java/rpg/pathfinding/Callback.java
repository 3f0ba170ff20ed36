package rpg.pathfinding;

/**
 * Simple callback interface invoked through {@link CallbackSlot#release()}.
 */
public interface Callback {

    /** Invoked when the slot holding this callback is released */
    void run();
}
