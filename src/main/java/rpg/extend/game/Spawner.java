/*
 * Drives up to 20 short animation effects, each held in a slot of 14 ints. Index 0 marks the slot
 * alive, 2 and 3 hold its fixed-point position, 5 and 7 its per-update step, 9 its frame counter
 * and 10 its frame count. start fills the slots according to a mode: mode 1 places an effect on
 * each target, mode 2 makes effects travel from the owner to each target, and mode 3 spawns one
 * random effect per update. update ages and moves the slots and render draws them, until no slot
 * is alive and reset deactivates the spawner for reuse.
 */
package rpg.extend.game;

import app.animation.Animation;
import javax.microedition.lcdui.Graphics;
import rpg.gfx.util.GfxUtil;

public final class Spawner {
    // Max effects count
    private static final int MAX_SPAWN_COUNT = 20;

    // Single spawn slots
    private int[][] slots = new int[MAX_SPAWN_COUNT][14];
    private int[] config = new int[14];

    private UnitActor owner;

    private UnitActor[] targets;

    private int spread, cursor, activeSlots;
    private boolean active;

    /**
     * Nothing happens while inactive. Mode 0 simply deactivates on the first update.
     */
    public final void update() {
        if (active == false) return;
        switch (config[2]) {
            case 0:
                reset();
                return;
            case 1:
                for (int i = 0; i < activeSlots; i++) {
                    // Still dynamic & alive
                    if (slots[i][0] == 1) {
                        // The counter starts at -1, so the first update shows frame 0. Example:
                        // with a frame count of 4 the slot draws frames 0 to 3 and dies on the
                        // fifth update.
                        if ((++slots[i][9]) >= slots[i][10]) {
                            slots[i][0] = 0;
                        }
                    }
                }

                // Once all slots are idle, stop updating
                if (activeSlots != -1 && isIdle()) {
                    // Setting activeSlots to -1 marks the run as finished, so every loop bounded
                    // by it stops iterating.
                    activeSlots = -1;
                    reset();
                }
                return;
            case 2: {
                for (int i = 0; i < activeSlots; i++) {
                    // Still dynamic & alive
                    if (slots[i][0] == 1) {
                        if ((++slots[i][9]) >= slots[i][10]) {
                            slots[i][0] = 0;
                        } else {
                            // A slot moves only on updates where it has not expired, adding its
                            // step to x and y.
                            slots[i][2] += slots[i][5];
                            slots[i][3] += slots[i][7];
                        }
                    }
                }

                // Once all slots are idle, stop updating
                if (activeSlots != -1 && isIdle()) {
                    activeSlots = -1;
                    reset();
                }
            }
            break;
            case 3: {
                // One new spawn per update until the limit is reached
                if (activeSlots != -1 && activeSlots < config[3]) {
                    slots[activeSlots][0] = 1;
                    // The slot's position is a random value from GfxUtil.nextRandom times 10
                    // pixels, converted to fixed point. The pixel offsets in config[4] and
                    // config[5] are added next.
                    slots[activeSlots][2] = 0 + (GfxUtil.nextRandom(spread, true) * 10 << 10);
                    slots[activeSlots][3] = 0 + (GfxUtil.nextRandom(10, false) * 10 << 10);
                    // Apply offsets
                    slots[activeSlots][2] += config[4] << 10;
                    slots[activeSlots][3] += config[5] << 10;
                    // Reset frame counters
                    slots[activeSlots][9] = -1;
                    slots[activeSlots][10] = Animation.getAnimation(config[0]
                    ).getSlotFrame(config[1] & 0xffff);
                    activeSlots += 1;
                }

                for (int i = 0; i < activeSlots; i++) {
                    // Still dynamic & alive
                    if (slots[i][0] == 1) {
                        if ((++slots[i][9]) >= slots[i][10]) {
                            slots[i][0] = 0;
                        }
                    }
                }

                // Once all slots are idle, stop updating
                if (activeSlots != -1) {
                    int j = 0;
                    // Slots that have not spawned yet are still zero from start, so this ends the
                    // run as soon as no spawned slot is alive, even before all 20 have spawned.
                    for (; j < config[3]; j++) if (slots[j][0] != 0) break;
                    if (j >= config[3]) {
                        activeSlots = -1;
                        reset();
                    }
                }
            }
            return;
            default:
                break;
        }
    }

    public final void render(Graphics g) {
        if (active == false) return;
        switch (config[2]) {
            case 0:
                return;
            case 3:
            case 2:
            case 1:
                // Each live slot is drawn at its position in pixels, using its frame counter as
                // the frame. A finished run with activeSlots -1 draws nothing.
                for (int i = 0; i < activeSlots; i++) {
                    if (slots[i][0] == 1) {
                        Animation.getAnimation(config[0]
                        ).draw(g, (slots[i][2]) >> 10, (slots[i][3]) >> 10,
                                config[1], slots[i][9], 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void start(int mode, int id, int param, UnitActor owner, UnitActor[] targets) {
        // Every slot value is cleared first, so state left over from the last run cannot carry
        // into the new one.
        for (int i = 0; i < MAX_SPAWN_COUNT; i++) {
            for (int j = 0; j
                    < 14; j++) {
                slots[i][j] = 0;
            }
        }

        // Reset
        activeSlots = cursor = 0;

        // Update accordingly
        config[2] = mode;
        config[0] = id;
        config[1] = param;
        this.owner = owner;
        this.targets = targets;
        active = true;
        config[3] = Math.min(config[3], MAX_SPAWN_COUNT);

        // Configure spawner
        switch (mode) {
            case 1:
                config[3] = targets.length;
                activeSlots = 0;
                for (int i = 0; i < config[3]; i++) {
                    // Valid
                    if (targets[i] != null && targets[i].isActive()) {
                        // A null or inactive target still takes up its slot index but stays dead,
                        // which keeps slot i matched with targets[i].
                        slots[i][0] = 1; // Constant
                        // Apply offsets
                        slots[i][2] = targets[i].getCenterX();
                        slots[i][3] = targets[i].getCenterY();
                        // Reset frame counters
                        slots[i][9] = -1;
                        slots[i][10] = Animation.getAnimation(config[0]
                        ).getSlotFrame(config[1] & 0xffff);
                        activeSlots += 1;
                    } else {
                        activeSlots += 1;
                        slots[i][0] = 0;
                    }
                }
                break;
            case 2:
                config[3] = targets.length;
                activeSlots = 0;
                for (int i = 0; i < config[3]; i++) {
                    // Valid
                    if (targets[i] != null && targets[i].isActive()) {
                        // Reset frame counters
                        slots[i][10] = Animation.getAnimation(config[0]
                        ).getSlotFrame(config[1] & 0xffff);
                        slots[i][0] = 1; // Constant
                        slots[i][2] = owner.getPosX();
                        slots[i][3] = owner.getPosY();
                        // Moving direction to sprites
                        slots[i][7] = (targets[i].getCenterY() - owner.getPosY()) / slots[i][10];
                        slots[i][5] = (targets[i].getCenterX() - owner.getPosX()) / slots[i][10];
                        // Reset accumulator
                        slots[i][9] = -1;
                        activeSlots += 1;
                    } else {
                        activeSlots += 1;
                        slots[i][0] = 0;
                    }
                }
                break;
            case 3:
                config[3] = MAX_SPAWN_COUNT;
                activeSlots = 0;
                // Position
                if (owner.posX <= (104 << 10)) {
                    config[4] = 52;
                    config[5] = 104;
                } else {
                    config[4] = 69;
                    config[5] = 104;
                }
                spread = 17;
                break;
            default:
                break;
        }

        // This one id and param pair also starts a shake on the sub scene.
        if (id == 0x49 && param == 2) {
            GameManager.getInstance().getSubScene().startShake(9, 3);
        }
    }

    public final boolean isActive() {
        return this.active;
    }

    // Make this reusable
    private final void reset() {
        owner = null;
        targets = null;
        active = false;
    }

    /**
     * Returns true when no slot below activeSlots is alive, which includes the case where
     * activeSlots is 0 or -1.
     */
    private boolean isIdle() {
        boolean idle = true;
        for (int i = 0; i < activeSlots; i++) {
            if (slots[i][0] != 0) {
                idle = false;
                break;
            }
        }
        return idle;
    }
}
