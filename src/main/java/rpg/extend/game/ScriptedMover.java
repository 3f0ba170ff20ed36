package rpg.extend.game;

import app.animation.Animation;
import app.anim.AnimFrame;

/**
 * Mover whose trigger checks only frame 0 and isReady, and records the scene focus id and tag
 * through GameConfig.addEntry before starting its commands.
 */
public final class ScriptedMover extends Mover {
    public ScriptedMover(int id, Animation animation) {
        super(id, animation);
    }

    @Override
    public final boolean applyDefinition(AnimFrame target) {
        // Reports success whatever the base call returns.
        super.applyDefinition(target);
        return true;
    }

    @Override
    protected final boolean arrive() {
        // Frames other than 0, or frame 0 when isReady is false, return false; the manager
        // readiness check of Mover.arrive is not made here.
        switch (frame) {
            case 0: {
                if (isReady()) {
                    GameConfig.addEntry(manager.getFocusId(), tag);
                    return tryCommands();
                }
            }
        }
        return false;
    }
}
