/*
 * A map enemy that moves only while the scene is ready. It chases the lead actor when the lead is
 * within 50 units of the enemy's start point on both axes. Otherwise it wanders with random
 * reversals, and either way it is clamped to that box. Each update moves it and then checks for
 * contact with the hero. On contact it rolls a group size from the party size, draws that many
 * enemy ids from the map's table row, starts a battle and releases itself.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import app.animation.Animation;
import rpg.game.sprite.Sprite;
import rpg.extend.data.DataRecord;
import rpg.extend.data.DataTables;
import rpg.gfx.util.GfxUtil;

public final class EnemyActor extends Sprite {
    private int[] enemyIds;
    /**
     * The scene is captured at construction, and every ready check goes through it.
     */
    private GameScene2 scene = GameScene2.getCurrent();

    public EnemyActor(int id, Animation ani) {
        super(id, ani);
    }

    public final void placeAt(int x, int y, int layer) {
        super.placeAt(x, y, layer);
    }

    public final void paint(Graphics g, int offsetX, int offsetY, int anchor) {
        if (scene.isReady()) {
            super.paint(g, offsetX, offsetY, anchor);
        }
    }

    public final void update() {
        if (scene.isReady()) {
            // The box extends 50 units on each side of the start point, in the 1024 scale.
            int maxX = startX + 1024 * 50;
            int minX = startX - 1024 * 50;
            int maxY = startY + 1024 * 50;
            int minY = startY - 1024 * 50;
            int leadX = manager.getLeadActor().posX;
            int leadY = manager.getLeadActor().posY;

            { // chase the lead actor while it is in range, otherwise wander

                boolean inRange = false;
                if (leadX <= maxX && leadX >= minX && leadY <= maxY && leadY >= minY) {
                    inRange = true;
                }

                if (inRange) {
                    Sprite lead = manager.getLeadActor();
                    // Each axis steps toward the lead at speed 3. When the positions are equal on
                    // an axis, that velocity keeps its old value.
                    if (posX < lead.posX) {
                        velX = 1024 * 3;
                    } else if (posX > lead.posX) {
                        velX = -1024 * 3;
                    }

                    if (posY < lead.posY) {
                        velY = 1024 * 3;
                    } else if (posY > lead.posY) {
                        velY = -1024 * 3;
                    }

                } else {

                    // Wandering restarts a stopped axis at speed 3. It flips x on a roll over 88
                    // and y on a roll over 95, so x reverses more often.
                    if (velX == 0) {
                        velX = 1024 * 3;
                    }

                    if (GfxUtil.nextRandom(100, true) > 88) {
                        velX = -velX;
                    }

                    if (velY == 0) {
                        velY = 1024 * 3;
                    }

                    if (GfxUtil.nextRandom(100, true) > 95) {
                        velY = -velY;
                    }
                }

                // keep the enemy inside its area around the start point
                if (posX < startX - 1024 * 50) {
                    posX = startX - 1024 * 50;
                    velX = 1024 * 3;
                } else if (posX > startX + 1024 * 50) {
                    posX = startX + 1024 * 50;
                    velX = -1024 * 3;
                }

                if (posY < startY - 1024 * 50) {
                    posY = startY - 1024 * 50;
                    velY = 1024 * 3;
                } else if (posY > startY + 1024 * 50) {
                    posY = startY + 1024 * 50;
                    velY = -1024 * 3;
                }
            }
            advanceFrame();
            move();

            // battle detect

            if (!this.scene.getHero().isVisible()
                    || !this.scene.isReady() || !this.scene.isPlayerActive()) {

                return;
            }

            if (!this.isTouchingTarget()) {
                return;
            }

            // A nonzero first cheat value suppresses encounters while exiting is allowed.
            if (GameScreen.isExitAllowed() && GameScreen.cheatValues[0] != 0) {
                return;
            }

            // Example: a party of 2 with chance 80 gives 3 enemies, and a single member with
            // chance 50 gives 1. Any other party size keeps 1.
            int chance = GfxUtil.nextRandom(100, true);
            byte count = 1;
            // the enemy group grows with the party size
            switch (GameSave.getInstance().countPartyMembers()) {
            case 1:
                if (chance > 50) {
                    count = 2;
                }
                break;
            case 2:
                if (chance <= 70) {
                    count = 2;
                } else {
                    count = 3;
                }
                break;
            case 3:
                if (chance <= 70) {
                    count = 2;
                } else if (chance > 70 && chance <= 85) {
                    count = 3;
                } else if (chance > 85 && chance <= 95) {
                    count = 3;
                } else {
                    count = 3;
                }
            }

            this.enemyIds = new int[count];

            // The candidate row is the map id. Each slot is an independent random pick,
            // so duplicates can occur.
            int tableId = this.manager.getFocusId();
            DataTables tables = DataTables.getInstance();
            DataRecord record = tables.getRecord(10, tableId);
            int[] candidates = record.getIntArray(0);
            int len2 = candidates.length;

            for (int j2 = 0; j2 < this.enemyIds.length; j2++) {
                this.enemyIds[j2] = candidates[GfxUtil.nextRandom(len2, true)];
            }

            // The battle is started first, and the enemy then releases itself.
            this.scene.startBattle(this.enemyIds, 1);
            GameWorld.getInstance();
            this.release();
        } else {
            // Outside the ready state the velocity is zeroed.
            velX = 0;
            velY = 0;
        }
    }

    public final void move() {
        // All four sides are resolved before velocity becomes the step, so a bounce set by an
        // overridden resolver takes effect on this same tick.
        onTick();
        resolveLeft();
        resolveDown();
        resolveRight();
        resolveUp();

        stepX = velX;
        stepY = velY;
        posX += stepX;
        posY += stepY;
    }

    public final boolean resolveLeft() {
        // On a left-side hit the enemy turns right at speed 3. The right and down overrides
        // reverse it the same way.
        if (super.resolveLeft()) {
            velX = 1024 * 3;
            return true;
        }

        return false;
    }

    public final boolean resolveRight() {
        if (super.resolveRight()) {
            velX = -1024 * 3;
            return true;
        }

        return false;
    }

    public final boolean resolveDown() {
        if (super.resolveDown()) {
            velY = -1024 * 3;
            return true;
        }

        return false;
    }
}
