/*
 * Player-controlled sprite. Each tick, once the path update and manager allow it, the current key
 * is turned into a velocity and walking state by onStop, or into a stop and standing state by
 * onFinish. update advances the frame and moves the hero by its velocity in fixed point, 1024
 * units per pixel. Outside a running sequence it then pushes the hero back out of the first
 * overlapping solid sprite. An optional walk range from setWalkRange zeroes the velocity once the
 * hero strays too far from originX.
 */
package rpg.extend.game;

import app.animation.Animation;
import app.input.KeyQueue;
import javax.microedition.lcdui.Graphics;
import app.anim.Stage;
import rpg.game.sprite.Sprite;
import rpg.extend.script.SequenceManager;

public final class Hero extends Sprite {
    public static int instanceCount;

    // Walk range offsets
    private int originX, range;

    public Hero(int id, Animation anim) {
        super(id, anim);
    }

    @Override
    public final void onTick() {
        // Constrain movement
        if (range > 0) {
            int tx;

            // posX >> 10 turns fixed point into pixels. Example: originX 50, range 20, posX 75 <<
            // 10 gives |75 - 50| = 25 > 20, so movement stops. Because of short-circuit
            // evaluation, resolveRight and resolveLeft only run while the hero is inside the
            // range.
            if ((Math.abs((tx = this.posX >> 10) - originX) > range) || resolveRight() ||
                    resolveLeft()) tx = 1;
            else tx = 0;

            if (tx != 0) {
                // Both velocities are cleared, but a direction key handled later in the same tick
                // sets them again through onStop.
                velY = velX = 0;
            }
        }

        // Key input is ignored for this tick while updatePath returns false or the manager is not
        // ready.
        if (updatePath() == false || manager.isReady() == false) {
            return;
        }

        // Direction from the current key
        switch (KeyQueue.getInstance().getCurrentKey()) {
            case 1:
                // Left
                onStop(-2147483643);
                break;
            case 2:
                // Right
                onStop(5);
                break;
            case 4:
                // Up
                onStop(4);
                break;
            case 8:
                // Down
                onStop(3);
                break;
            case 128:
                // This key clears the game flags and leaves velocity and state unchanged.
                GameManager.clearFlags();
                break;
            default:
                // No direction key: the hero stops and switches to its standing state.
                onFinish();
                break;
        }
    }

    @Override
    public final void paint(Graphics g, int x, int y, int a) {
        // The last argument is always passed as 0, whatever a is.
        super.paint(g, x, y, 0);
    }

    @Override
    public final Sprite attachTo(Stage where, int to) {
        super.attachTo(where, to);

        // The stage is told about the hero only when GameScene2.findEntry accepts the target.
        // Returning this lets calls be chained.
        if (GameScene2.findEntry(to)) where.onHeroChanged(this);

        return this;
    }

    @Override
    public final void setPaused(boolean pause) {
        super.setPaused(pause);
    }

    @Override
    public final void update() {
        // Forward time
        if (advance()) {
            advanceFrame();
            // Position moves by stepX and stepY, which start as the velocity. The four resolve
            // calls run between the copy and the add, so whatever they leave in the step is what
            // moves the hero.
            stepX = velX;
            stepY = velY;
            resolveLeft();
            resolveRight();
            resolveUp();
            resolveDown();
            posX += stepX;
            posY += stepY;

            // Push back out of the first solid sprite hit
            if (!SequenceManager.getInstance().isRunning()) {
                // count is an out-parameter that receives how many entries of the returned array
                // are valid.
                int[] count = {0};
                Sprite[] sprites = manager.getActiveSprites(count);
                for (int i = 0; i < count[0]; i++) {
                    Sprite other = sprites[i];
                    // Only category 0 sprites other than the hero itself count as solid, and kinds
                    // 109 and 100 are excluded.
                    if (other.getCategory() == 0 && other != this && other.getKind() != 109 && other.getKind() != 100
                            && collidesWith(other)) {
                        // Box edges are in pixels and are shifted into fixed point. Example:
                        // other.posX 100 << 10 with boxLeft -8 gives left = 92 << 10.
                        int left = other.posX + (other.boxLeft << 10);
                        int right = other.posX + (other.boxRight << 10);
                        int top = other.posY + (other.boxTop << 10);
                        int bottom = other.posY + (other.boxBottom << 10);
                        // Horizontal walking and standing states resolve along x, and vertical
                        // ones resolve along y, matching the velocities onStop and onFinish give
                        // each state.
                        switch (flags) {
                            case -2147483646:
                            case -2147483643:
                            case 2:
                            case 5:
                                if (posX < other.posX) {
                                    // The hero's right edge is placed on the other sprite's left
                                    // edge. Example: left 92 << 10 and boxRight 8 give posX 84 <<
                                    // 10.
                                    posX = left - (boxRight << 10);
                                } else {
                                    posX = right - (boxLeft << 10);
                                }
                                velX = 0;
                                return;
                            case 0:
                            case 1:
                            case 3:
                            case 4:
                                if (posY < other.posY) {
                                    posY = top - (boxBottom << 10);
                                    return;
                                }
                                posY = bottom - (boxTop << 10);
                                break;
                            default:
                                break;
                        }
                        // Whatever the state, the first colliding sprite ends the pass, so at most
                        // one push-back happens per update.
                        return;
                    }
                }
            }
        }
    }

    @Override
    protected final void onStop(int finalDir) {
        if (getPath() != null) {
            switch (finalDir) {
                case -2147483643:
                    // 7168 is 7 << 10, which is 7 pixels per update. The same mapping applies with
                    // or without a path, and any other finalDir leaves the velocity unchanged.
                    velX = -7168;
                    velY = 0;
                    break;
                case 3:
                    velX = 0;
                    velY = 7168;
                    break;
                case 4:
                    velX = 0;
                    velY = -7168;
                    break;
                case 5:
                    velX = 7168;
                    velY = 0;
                    break;
            }
        } else // Normal direction change
        {
            // Update velocities
            switch (finalDir) {
                case -2147483643:
                    velX = -7168;
                    velY = 0;
                    break;
                case 3:
                    velX = 0;
                    velY = 7168;
                    break;
                case 4:
                    velX = 0;
                    velY = -7168;
                    break;
                case 5:
                    velX = 7168;
                    velY = 0;
                    break;
            }
        }

        // Already has that state
        if (flags == finalDir) return;
        // Switch to new state
        setFlags(finalDir);
    }

    @Override
    protected final void onFinish() {
        // Each walking state maps to its standing counterpart. Flags that are already standing, or
        // any other value, stay as they are.
        velX = velY = 0;
        // Released control: switch to the standing state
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

    // Reset walk range
    public final void setWalkRange(int originX, int range, int speed) {
        // speed is in pixels per update; originX and range are in pixels, compared with posX >>
        // 10 in onTick. A range of 0 turns the limit off.
        this.originX = this.range = 0;
        // Only the horizontal velocity is set, and velY keeps its value. Example: speed 3 gives
        // velX 3072, which is 3 pixels per update to the right.
        velX = speed << 10;
        this.originX = originX;
        this.range = range;
    }
}
