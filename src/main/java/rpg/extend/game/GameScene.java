package rpg.extend.game;

import javax.microedition.lcdui.Graphics;

import app.animation.Animation;
import rpg.gfx.util.GfxUtil;
import rpg.extend.data.DataRecord;
import rpg.extend.data.DataTables;
import rpg.extend.ui.BarPainter;

/**
 * An actor whose turns follow the action list of its data record,
 * each action being taken by chance.
 */
public final class GameScene extends UnitActor {

    /** Current index into the action list. */
    private int frameIndex2;
    private DataRecord animData;
    /** Action ids from the record. */
    private int[] frameIds;
    /** Chance of each action, in tenths. */
    private int[] frameDelays;

    public GameScene(GameWorld world) {
        super(world);
    }

    /**
     * Init from a record id and a row of the side table.
     */
    public void applyHpChange(int enumId, int teamSide) {
        GameConfig cfg = GameConfig.getInstance();

        this.animData = cfg.loadAnimation(enumId);
        // Read action list and chances from data
        this.frameIds = new int[this.animData.getIntArray(7).length];
        this.frameDelays = new int[this.animData.getIntArray(7).length];
        System.arraycopy(this.animData.getIntArray(7), 0, this.frameIds, 0, this.frameIds.length);
        System.arraycopy(this.animData.getIntArray(8), 0, this.frameDelays, 0, this.frameDelays.length);
        this.type = this.animData.getInt(9);

        this.sprite = Animation.load("/res/ani.bin", this.type, 2);

        this.maxHp = this.animData.getInt(2);
        this.atk = this.animData.getInt(3);
        this.animData.getInt(3);
        this.def = this.animData.getInt(4);

        this.spd = cfg.getStep(1);
        this.lmt = cfg.getLimit(1);
        this.hp = this.maxHp;

        // Starts before the first entry so the first advance in onCommand lands on index 0.
        this.frameIndex2 = -1;
        this.face = teamSide;
        initFromData(cfg.findRow(teamSide));
        stopMovement();
        this.slot = this.animData.getInt(10);
    }

    public void releaseResources() {
        this.animData = null;
        this.sprite = null;
    }

    protected boolean shouldFlee() {
        return false;
    }

    protected boolean isBlocked() {
        return false;
    }

    protected boolean isFree() {
        if (!this.isEngaged()) {
            return true;
        }
        return false;
    }

    protected int getTargetX() {
        // Offsets are in the 1/1024 units that drawHealthBar shifts down by 10: 51200 is 50 pixels
        // to the left.
        return this.px - 51200;
    }

    protected int getTargetY() {
        return this.py + 2;
    }

    protected int getSideX() {
        return this.px - 25600;
    }

    protected int getSideY() {
        return this.py - 10240;
    }

    protected int getRetreatX() {
        return this.px + 6144;
    }

    protected int getRetreatY() {
        return this.py;
    }

    protected int getGuardX() {
        return this.px;
    }

    protected int getGuardY() {
        return this.py - 12288;
    }

    /** No dialogs in scene actors. */
    protected String[][] getDialogs(int index) {
        return null;
    }

    protected void onFormationUpdate() {
        this.squadSize = this.world.updateFormation(this.squad);
    }

    protected void onFormationSet() {
        this.squadSize = this.world.setFormation(this.squad);
    }

    protected int getBaseMaxHp() {
        // Record values are given only while waiting; otherwise 0.
        return this.isWaiting() ? this.animData.getInt(1) : 0;
    }

    protected int getBaseMp() {
        return this.isWaiting() ? this.animData.getInt(6) : 0;
    }

    protected int[] getStatArray() {
        return this.isWaiting() ? this.animData.getIntArray(5) : null;
    }

    protected void onTurnReset() {
        this.state[0] = 5;
    }

    protected void onTurnStart() {
        this.world.refresh();
    }

    protected void onStatusExpired(int attr) {}

    protected void renderOverlay(Graphics g) {}

    protected void renderBody(Graphics g, int screenX, int screenY) {}

    /** Draws the health bar above the actor. */
    protected void drawHealthBar(Graphics g) {
        // Positions carry 10 fractional bits, so px 51200 draws at x 50 and the 15-wide bar spans
        // x 43 to 57, 50 pixels above the actor.
        BarPainter.drawBar(g, (this.px >> 10) - 7, (this.py >> 10) - 50, 15, 4, this.hp, this.maxHp);
    }

    protected void onCommand() {
        if (this.isBusy()) {
            this.refreshWorld();
            return;
        }
        if (!this.isHalted()) {
            if (!this.isHalted()) {
                // Skip -1 placeholders in the action list
                while (advanceFrameSequence()) {
                }
            }
            if (!this.isHalted()) {
                // A wrapped or unstarted index restarts at 0, so the list repeats from its first
                // entry. Index 0 is read here in any case, so the list must not be empty.
                if (this.frameIndex2 <= -1) {
                    this.frameIndex2 = 0;
                }
                // Take the current action by its chance, else fall back to 0
                int frameId = GfxUtil.nextRandom(100, true) < this.frameDelays[this.frameIndex2] * 10 ? this.frameIds[this.frameIndex2] : 0;
                switch (frameId) {
                case 0:
                    this.initStats();
                    break;
                case 100:
                    this.enterWait();
                    break;
                default:
                    this.loadActionData(frameId, 0);
                    break;
                }
            }
            // State 4 leaves the squad as it is. Only state[1] == 1 makes a squad of this actor
            // alone; every other value clears it.
            if (this.state[0] != 4) {
                if (this.state[1] == 7 || this.state[1] == 2) {
                    this.clearSquad();
                    this.resetTarget();
                } else if (this.state[1] == 1) {
                    this.squad[0] = this;
                    this.squadSize = 1;
                    this.regroup();
                    this.squadIndex = 0;
                } else {
                    this.clearSquad();
                    this.resetTarget();
                }
            }
            this.refreshWorld();
        }
    }

    /**
     * Advance the action list by one step.
     * Returns true while the reached entry is a -1 placeholder;
     * at the last entry the index goes back to -1 and false is returned.
     */
    private boolean advanceFrameSequence() {
        // This also covers an empty list, where length - 1 is -1, so the index stays -1.
        if (this.frameIndex2 >= this.frameIds.length - 1) {
            this.frameIndex2 = -1;
            return false;
        }
        this.frameIndex2++;
        int fid = this.frameIds[this.frameIndex2];
        switch (fid) {
        case -1:
            return true;
        case 0:
            return false;
        default:
            return false;
        }
    }

    protected void stepAttack() {
        DataRecord skill = DataTables.getInstance().getRecord(5, this.state[12]);
        int[] actions = skill.getIntArray(11);
        // Power is in tenths of atk: power 15 with atk 20 gives 30.
        int damage = skill.getInt(10) * this.atk / 10;
        int hitChance = skill.getInt(4);
        // phaseIdx counts from 0 after onAttack. Each call plays one action, and the call after
        // the last plays the first entry of the type's categoryTable row and ends the attack.
        if (this.phaseIdx < actions.length) {
            this.playAction(actions[this.phaseIdx]);
            this.animTimer = this.sprite.getLength(actions[this.phaseIdx++]);
        } else {
            this.phaseIdx++;
            this.animTimer = 0;
            this.playAction(GameConfig.categoryTable[GameConfig.clampIndex(this.type)][0]);
            this.endAttack();
        }
        // Damage is spread over the steps of the action list
        if (this.phaseIdx > 1 && this.rollHit(hitChance) && damage > 0) {
            // Rolls come on calls 2 through length + 1, one per action. With 3 actions and damage
            // 30, each hit deals 10, and integer division drops any remainder.
            this.dealDamage(-damage / actions.length);
        }
    }

    public void onHurt() {
        this.phase = 4;
        this.animTimer = 3;
        this.velX = -4096;
    }

    public void onDefeated() {
        this.defeat();
    }

    protected void onRetreat() {
        this.velX = 0;
        this.velY = 0;
        this.world.refresh();
    }

    protected void onPrepare() {}

    public void onFinish2() {
        this.velX = -this.getRetreatX() / 3;
        this.velY = -this.py / 3;
        this.animTimer = 3;
    }

    protected void onAttack() {
        this.animTimer = 0;
        this.phaseIdx = 0;
        this.state[2] = 0;
        this.startAttack();
    }

    protected void onCharge() {
        this.state[2] = 2;
        this.animTimer = 0;
    }

    public void onIdle() {
        this.animTimer = 0;
        this.state[2] = 1;
    }

    public void enterHurt() {
        super.enterHurt();
        this.animTimer = 5;
    }

    public boolean isSceneActor() {
        return true;
    }
}
