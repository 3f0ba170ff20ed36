/*
 * MIDlet entry that lazily creates one shared GameManager in getApp, pushes it as the view in
 * initView, shows its pause screen on pauseApp, and on exit runs destroyApp and then
 * notifyDestroyed.
 */
package rpg.extend.game;

import app.view.BaseMidlet;
import app.view.GameView;
import javax.microedition.midlet.MIDletStateChangeException;

public class RPGGameMidlet extends BaseMidlet {
    private static GameManager engine;

    @Override
    protected final BaseMidlet getApp() {
        if (engine == null) {
            engine = GameManager.create(this);
        }

        return this;
    }

    @Override
    protected final void initView(GameView view) {
        // engine is created in getApp, so it is null here if getApp has not run first.
        view.push(engine);
    }

    @Override
    public final void exit() {
        try {
            destroyApp(false);
            notifyDestroyed();
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void pauseApp() {
        engine.showPause();
    }
}
