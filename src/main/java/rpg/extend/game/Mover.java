/*
 * Sprite that can walk horizontally inside a tile range and starts a script sequence when its
 * trigger fires. Each onTick first applies the range stop, then, once updatePath succeeds, asks
 * arrive(), which needs the scene manager and isReady to agree and SequenceManager to start the
 * frame's commands. A started sequence moves it to state 3, where it waits until the sequence
 * ends, then recomputes its state and stops. onStop sets velocity and direction flags for a move,
 * and onFinish clears velocity and swaps the direction code for its paired value.
 */
package rpg.extend.game;

import app.animation.Animation;
import app.input.KeyQueue;
import javax.microedition.lcdui.Graphics;
import app.anim.AnimFrame;
import rpg.game.sprite.Sprite;
import rpg.gfx.util.GfxUtil;
import rpg.extend.script.ByteReader;
import rpg.extend.script.SequenceManager;
import rpg.extend.script.WorldCanvas;

public class Mover extends Sprite {
    private int originX;
    private int range;
    /**
     * 0 or 1 from updateState, 3 while a started sequence runs; state 2 does nothing in onTick.
     */
    private int moveState;
    private int queuedDirection; // queued move direction
    private AnimFrame target;

    static {
        int[] direction = {2, -2147483646, 0, 1};
    }

    public Mover(int id, Animation animation) {
        super(id, animation);
    }

    @Override
    public boolean applyDefinition(AnimFrame target) {
        // Kept so isReady and tryCommands can read the layer and command frames; detach and
        // release clear it.
        this.target = target;
        return super.applyDefinition(target);
    }

    @Override
    public final void placeAt(int tileX, int tileY, int layer) {
        super.placeAt(tileX, tileY, layer);
        // 移动后重新判断，更新移动状态
        updateState();
    }

    /**
     * State 1 when the target carries an extra value, otherwise 0; also calls
     * GfxUtil.nextRandom(20, true) in the first case.
     */
    private final void updateState() {
        boolean state = this.target != null && this.target.getExtra() != null;
        if (state) {
            moveState = 1;
            GfxUtil.nextRandom(20, true);
        } else {
            moveState = 0;
        }
    }

    @Override
    public final void detach() {
        this.target = null;
        super.detach();
    }

    @Override
    public final void onTick() {
        //////////////////////////////
        //   移动检测
        ////////////////////////////////////
        // posX holds 10 fractional bits, so 5120 >> 10 gives tile 5.
        int currentTileX = posX >> 10;

        // range is the allowed tile distance from originX, and 0 turns the check off. Motion stops
        // beyond that distance, when either resolve call reports true, or when the sprite sits on
        // originX with no horizontal velocity.
        boolean atTile = range > 0 && (
                Math.abs(currentTileX - originX) > range
                || resolveRight()
                || resolveLeft()
                || currentTileX - originX == 0 && velX == 0);

        if (atTile) {
            velX = 0;
            velY = 0;
        }

        // When updatePath returns false, no trigger check runs on this tick.
        boolean ok = updatePath();
        if (!ok) {
            return;
        }
        if (moveState == 0) {
            if (arrive()) {
                beginQueuedMove();
            }
        } else {
            switch (moveState) {
                // 运动状态 1
                case 1: {
                    if (arrive()) {
                        beginQueuedMove();
                    }
                    break;
                }
                // 停止
                case 2:
                    break;
                case 0: {
                    if (arrive()) {
                        beginQueuedMove();
                    }
                    break;
                }
                // Waits until SequenceManager stops running, then falls back to state 0 or 1 and
                // halts the sprite.
                case 3: {
                    SequenceManager proc = SequenceManager.getInstance();
                    if (!proc.isRunning()) {
                        updateState();
                        velX = 0;
                        velY = 0;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Remembers the current direction flags and enters the waiting state 3.
     */
    private void beginQueuedMove() {
        queuedDirection = flags;
        moveState = 3;
    }

    // 入口：开始移动
    @Override
    protected final void onStop(int direction) {
        // Velocity is set only when a path exists; 7 << 10 is 7168, seven units in posX's fixed
        // point.
        if (getPath() != null) {
            switch (direction) {
                case -2147483643:
                    velX = -7 << 10;
                    velY = 0;
                    break;
                case 3:
                    velX = 0;
                    velY = 7 << 10;
                    break;
                case 4:
                    velX = 0;
                    velY = -7 << 10;
                    break;
                case 5:
                    velX = 7 << 10;
                    velY = 0;
                    break;
            }
        }
        // setFlags is skipped when the direction is unchanged.
        if (flags == direction) {
            return;
        }
        setFlags(direction);
    }

    // 入口：结束移动
    @Override
    protected final void onFinish() {
        velY = 0;
        velX = 0;
        // Codes outside the four cases leave the flags unchanged.
        switch (flags) {
            case -2147483643:
                setFlags(-2147483646);
                break;
            case 3:
                setFlags(0);
                break;
            case 4:
                setFlags(1);
                break;
            case 5:
                setFlags(2);
                break;
        }
    }

    @Override
    public final void release() {
        this.target = null;
        super.release();
    }

    /**
     * All three checks short-circuit, so commands start only when the manager and trigger are both
     * ready.
     */
    protected boolean arrive() {
        return this.manager.isReady() && isReady() && tryCommands();
    }

    /**
     * Target layer 1 needs key code 16 pressed while touching, layer 2 only touching, layer 3
     * nothing; layer 0, other layers and no target never trigger.
     */
    protected final boolean isReady() {
        if (this.target == null) {
            return false;
        }
        int layer = this.target.getLayer();
        switch (layer) {
            case 0: {
                return false;
            }
            case 1: {
                KeyQueue kq = KeyQueue.getInstance();
                boolean pressed = kq.getCurrentKey() == 16;
                if (pressed && isTouchingTarget()) {
                    return true;
                }
                return false;
            }
            case 2: {
                return isTouchingTarget();
            }
            case 3: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    @Override
    public final void paint(Graphics g, int viewX, int viewY, int screenRotation) {
        super.paint(g, viewX, viewY, screenRotation);
    }

    @Override
    public final int getCategory() {
        // Kind 58 maps to -1, kinds 70 and 73 to 1, any other kind to 0.
        if (this.getKind() == 58) {
            return -1;
        }
        if (this.getKind() == 70 || this.getKind() == 73) {
            return 1;
        }
        return 0;
    }

    /**
     * manager must be a GameScene2, because its map field is read and set through a cast.
     */
    protected final boolean tryCommands() {

        // With no selected command frames, nothing starts and arrive stays false.
        ByteReader[] commands = target.getSelectedFrames();
        if (commands == null)
            return false;

        SequenceManager sequenceManager = SequenceManager.getInstance();

        // 如果没有则创建
        if (((GameScene2) manager).map == null) {
            ((GameScene2) manager).map = new WorldCanvas(GameManager.getGraphics(), (GameScene2) manager);
        }
        // The WorldCanvas created once on the scene is shared by every sequence started from it.
        return sequenceManager.start(commands, ((GameScene2) manager).map);
    }

    public Mover() {
    }

    /**
     * velX is speed in the same fixed point as posX, so speed 2 gives 2048. range 0 disables the
     * range stop.
     */
    public final void setWalkRange(int originX, int range, int speed) {
        this.originX = this.range = 0;
        velX = speed << 10;
        this.originX = originX;
        this.range = range;
    }
}
