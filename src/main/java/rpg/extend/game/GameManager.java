/*
 * Central state holder for the game loop. paint dispatches on stateId to the GameScreen view (0),
 * the map scene (1, updated then drawn), the battle world (2), a pause screen (5) or an error text
 * (30). An exception while painting is caught and switches to state 30 with its message and the
 * failing state. setState keeps the previous state so pause and commands can go back. Startup and
 * map loading run one step per call to loadResources or loadScene, which return true when
 * finished, and play time is tracked in whole seconds.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import app.view.BaseMidlet;
import app.input.KeyQueue;
import app.animation.Animation;
import game.sprite.SpriteSet;
import app.script.ScriptResources;
import app.anim.Stage;
import rpg.gfx.util.GfxUtil;
import rpg.extend.script.SequenceManager;
import rpg.extend.data.DataTables;

public final class GameManager {
    /**
     * The singleton set by create. getInstance returns null until create runs.
     */
    private static GameManager instance;
    public GameScreen view;
    protected GameScene2 currentScene;
    private GameWorld subScene;
    /**
     * Static queue shared by the key helpers, and replaceable through setKeyQueue.
     */
    private static KeyQueue keyQueue;
    private int stateId;
    private int prevStateId;
    private int loadStep;
    private int loadedId;
    /**
     * The last Graphics passed to paint, exposed through getGraphics.
     */
    private static Graphics graphics;
    public static RPGGameMidlet midlet;
    private boolean loaded;
    private String debugText;
    private int initStep;
    private long startTime;

    /**
     * Play time accumulated up to startTime. getPlayTime adds the time elapsed since then.
     */
    private long playSeconds;

    public boolean paused = false;

    private GameManager(BaseMidlet baseMidlet) {
        loaded = false;
    }

    public static final GameManager create(BaseMidlet midlet) {
        instance = new GameManager(midlet);
        instance.setState(0);
        instance.view = new GameScreen(instance);
        keyQueue = KeyQueue.getInstance();
        GameManager.midlet = (RPGGameMidlet) midlet;
        return instance;
    }

    public final void paint(Graphics g) {
        graphics = g;

        try {
            switch (stateId) {
            case 0:
                view.paint(g);
                return;
            case 1:
                currentScene.update();
                currentScene.paint(g);
                return;
            case 2:
                subScene.render(g);
                return;
            case 5:
                GfxUtil.fillBand(g, 0, 0, 208, 208, 0);
                GfxUtil.drawText(g, "暂停游戏", 208 / 2, 52,
                        Graphics.HCENTER | Graphics.TOP, 255, 0xffffff);
                GfxUtil.drawText(g, "来电后返回游戏需按", 208 / 2, 104,
                        Graphics.HCENTER | Graphics.TOP, 255, 0xffffff);
                GfxUtil.drawText(g, "手机侧面的音量调节键", 208 / 2,
                        104 + GfxUtil.fontHeight,
                        Graphics.HCENTER | Graphics.TOP, 255, 0xffffff);
                GfxUtil.drawText(g, "重新设置游戏声音", 208 / 2,
                        104 + (GfxUtil.fontHeight << 1),
                        Graphics.HCENTER | Graphics.TOP, 255, 0xffffff);
                GfxUtil.drawText(g, "返回", 208 - 10, 200,
                        Graphics.RIGHT | Graphics.BOTTOM, 255, 0xffffff);

                // The back key returns to the state showPause stored and refreshes the last
                // screen.
                if (isBackKey()) {
                    keyQueue.reset();
                    stateId = prevStateId;
                    GfxUtil.refreshLast();
                }

                return;
            case 30:
                g.setClip(0, 0, 208, 208);
                g.setColor(0xff0000);
                // Case 30 falls through into the empty cases 3 and 4, so states 3 and 4 draw
                // nothing here.
                g.drawString(debugText, 10, 10, 20);
            case 3:
            case 4:
            }
        }

        catch (Exception ex) {
            // The error text records which state failed.
            debugText = ex.toString() + "_state:" + stateId;
            stateId = 30;
            ex.printStackTrace();
        }
    }

    public final boolean isInBattle() {
        if (2 == stateId) {
            return true;
        }

        return false;
    }

    public static Graphics getGraphics() {
        return graphics;
    }

    protected final void setState(int state) {
        prevStateId = stateId;
        stateId = state;
    }

    public final void returnToMenu() {
        currentScene.resetState();
        currentScene.refreshMap();
        setState(1);
    }

    public final void handleCommand(int cmd) {
        // prevStateId records where the command came from. Commands 31 and 25 pick the normal
        // layout only when that was state 0.
        prevStateId = stateId;
        view.setState(cmd);
        if (cmd == 31) {
            if (prevStateId == 0) {
                view.showNormalLayout();
            } else {
                view.showWideLayout();
            }
        }

        if (cmd == 10) {
            view.loadFirstText();
        } else if (cmd == 11) {
            view.loadSecondText();
        } else if (cmd != 8 && cmd != 24) {
            if (cmd == 25) {
                if (prevStateId == 0) {
                    view.showNormalLayout();
                } else {
                    view.showWideLayout();
                }
            }
        }

        setState(0);
    }

    public final GameScene2 getCurrentScene() {
        return currentScene;
    }

    public final GameWorld getSubScene() {
        return subScene;
    }

    public final boolean loadResources() {
        // Each call runs one step and advances initStep. Step 5 returns true and leaves initStep
        // at 5.
        switch (initStep) {
        case 0:
            Animation.initCache(122);
            SpriteSet.initCache(122);
            DataTables.loadAll(11);
            ++initStep;
            break;
        case 1:
            view.loadSlots();
            ++initStep;
            break;
        case 2:
            Animation.load("/res/ani.bin", 71, 1);
            Animation.load("/res/ani.bin", 72, 1);
            ++initStep;
            break;
        case 3:
            Animation.load("/res/ani.bin", 0, 1);
            ScriptResources.loadScript();
            ++initStep;
            break;
        case 4:
            Animation.load("/res/ani.bin", 74, 1);
            Animation.load("/res/ani.bin", 76, 1);
            Animation.load("/res/ani.bin", 81, 1);
            ++initStep;
            break;
        case 5:
            SpriteSet.load("/res/spt.bin", 114, 1);
            recordStartTime();
            return true;
        }

        return false;
    }

    protected final boolean loadScene() {
        switch (loadStep) {
        case 0:
            // Reads the map id from the save. If a scene was loaded before, it first releases the
            // sequence manager and disposes the old scene.
            loadedId = GameSave.getInstance().getMapId();
            Stage.loadedCount = 0;
            if (loaded) {
                SequenceManager manager = SequenceManager.getInstance();
                manager.release();
                currentScene.dispose();
                loadStep = 1;
            } else {
                loadStep = 1;
            }
            break;
        case 1:
            // advanceLoad is polled once per call until it reports done.
            boolean done = GameScene2.advanceLoad(this, loadedId);
            if (done) {
                currentScene = GameScene2.getCurrent();
                loadStep = 2;
            }
            break;
        case 2:
            currentScene.loadScene();
            currentScene.centerOnPlayer();
            loaded = true;
            setState(1);
            // loadStep goes back to 0 so the next map change starts from the first step.
            loadStep = 0;
            return true;
        }

        return false;
    }

    public final void startBattle(boolean replayable, boolean autoMode, boolean locked) {
        // stateId is set directly, so prevStateId keeps its earlier value.
        stateId = 2;
        subScene = GameWorld.getInstance();
        subScene.start(replayable, autoMode, locked);
    }

    public final void setKeyQueue(KeyQueue keys) {
        keyQueue = keys;
    }

    public final void showPause() {
        GfxUtil.stopSound();
        // Repeated pauses keep the state saved by the first one, so the back key returns past the
        // pause.
        if (stateId != 5) {
            prevStateId = stateId;
            stateId = 5;
        }
    }

    public static GameManager getInstance() {
        return instance;
    }

    /**
     * Key checks compare the whole key value, so combined keys never match.
     */
    public static final boolean isLeftSoftKey() {
        if (keyQueue.getCurrentKey() == (1 << 18))
            return true;

        return false;
    }

    public static final boolean isRightSoftKey() {
        if (keyQueue.getCurrentKey() == (1 << 19))
            return true;

        return false;
    }

    public static final boolean isConfirmKey() {
        // Confirm accepts bit 4 or the left soft key value.
        if (keyQueue.getCurrentKey() == (1 << 4)
                || keyQueue.getCurrentKey() == (1 << 18))
            return true;

        return false;
    }

    public static final boolean isBackKey() {
        if (keyQueue.getCurrentKey() == (1 << 19))
            return true;

        return false;
    }

    public static void clearFlags() {
        keyQueue.reset();
    }

    public static int getFlags() {
        return keyQueue.getCurrentKey();
    }

    public final GameScreen getView() {
        return view;
    }

    public final void saveAndExit() {
        try {
            midlet.exit();
        }

        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void recordStartTime() {
        startTime = System.currentTimeMillis() / 1000;
    }

    public final byte[] getPlayTime() {
        byte[] times = { 0, 0 };
        // Seconds since the last mark are added and the mark is reset, so repeated calls never
        // count the same time twice. For example, 3725 seconds gives 1 hour and 2 minutes.
        playSeconds += System.currentTimeMillis() / 1000 - startTime;
        recordStartTime();
        times[0] = (byte) (playSeconds / 60 / 60);
        times[1] = (byte) (playSeconds / 60 % 60);
        return times;
    }

    public final void setPlayTime(int[] time) {
        // time holds hours then minutes: {1, 2} gives (60 + 2) * 60 = 3720 seconds.
        playSeconds = (time[0] * 60 + time[1]) * 60;
        recordStartTime();
    }
}
