package rpg.extend.game;

import javax.microedition.lcdui.Graphics;

import app.animation.Animation;
import rpg.gfx.util.GfxUtil;
import rpg.extend.data.DataRecord;
import rpg.extend.data.DataTables;
import rpg.extend.ui.UiDraw;

/**
 * An actor whose turns follow the action list of its data record,
 * each action being taken by chance.
 */
public final class GameScene extends UnitActor {

    /** Current index into the action list. */
    private int actionIndex;
    private DataRecord enemyData;
    /** Action ids from the record. */
    private int[] actionIds;
    /** Chance of each action, in tenths. */
    private int[] actionChances;

    public GameScene(GameWorld world) {
        super(world);
    }

    /**
     * Init from a record id and a row of the side table.
     */
    public void setupEnemy(int enemyId, int slot) {
        GameConfig cfg = GameConfig.getInstance();

        this.enemyData = cfg.getEnemyRecord(enemyId);
        // Read action list and chances from data
        this.actionIds = new int[this.enemyData.getIntArray(7).length];
        this.actionChances = new int[this.enemyData.getIntArray(7).length];
        System.arraycopy(this.enemyData.getIntArray(7), 0, this.actionIds, 0, this.actionIds.length);
        System.arraycopy(this.enemyData.getIntArray(8), 0, this.actionChances, 0, this.actionChances.length);
        this.type = this.enemyData.getInt(9);

        this.sprite = Animation.load("/res/ani.bin", this.type, 2);

        this.maxHp = this.enemyData.getInt(2);
        this.attack = this.enemyData.getInt(3);
        this.defense = this.enemyData.getInt(4);

        this.crit = cfg.getStep(1);
        this.speed = cfg.getLimit(1);
        this.hp = this.maxHp;

        // Starts before the first entry so the first advance in onCommand lands on index 0.
        this.actionIndex = -1;
        spawn(cfg.findRow(slot));
        stopMovement();
        this.spriteSlot = this.enemyData.getInt(10);
    }

    public void releaseResources() {
        this.enemyData = null;
        this.sprite = null;
    }

    protected boolean isHpLow() {
        return false;
    }

    protected boolean sharesExp() {
        return false;
    }

    public boolean rollEscape() {
        if (!this.isDefending()) {
            return true;
        }
        return false;
    }

    protected int getTargetX() {
        // Offsets are in the 1/1024 units that drawOverlay shifts down by 10: 51200 is 50 pixels
        // to the left.
        return this.posX - 51200;
    }

    protected int getTargetY() {
        return this.posY + 2;
    }

    protected int getSideX() {
        return this.posX - 25600;
    }

    protected int getSideY() {
        return this.posY - 10240;
    }

    protected int getRetreatX() {
        return this.posX + 6144;
    }

    protected int getRetreatY() {
        return this.posY;
    }

    protected int getCenterX() {
        return this.posX;
    }

    protected int getCenterY() {
        return this.posY - 12288;
    }

    /** No dialogs in scene actors. */
    protected String[][] getDialogLines(int index) {
        return null;
    }

    protected void collectReadyOpponents() {
        this.unitCount = this.world.collectReadyHeroes(this.units);
    }

    protected void collectAllies() {
        this.unitCount = this.world.collectEnemies(this.units);
    }

    protected int getExpReward() {
        // Record values are given only once defeated; otherwise 0.
        return this.isDefeated() ? this.enemyData.getInt(1) : 0;
    }

    protected int getGoldReward() {
        return this.isDefeated() ? this.enemyData.getInt(6) : 0;
    }

    protected int[] getDrops() {
        return this.isDefeated() ? this.enemyData.getIntArray(5) : null;
    }

    protected void onTurnReset() {
        this.state[0] = 5;
    }

    protected void onDeath() {
        this.world.requestEnemyCheck();
    }

    protected void onStatusExpired(int attr) {}

    protected void renderUi(Graphics g) {}

    protected void renderBody(Graphics g, int screenX, int screenY) {}

    /** Draws the health bar above the actor. */
    protected void drawOverlay(Graphics g) {
        // Positions carry 10 fractional bits, so px 51200 draws at x 50 and the 15-wide bar spans
        // x 43 to 57, 50 pixels above the actor.
        UiDraw.drawGradientBar(g, (this.posX >> 10) - 7, (this.posY >> 10) - 50, 15, 4, this.hp, this.maxHp);
    }

    protected void onCommand() {
        if (!this.canAct()) {
            this.refreshWorld();
            return;
        }
        if (!this.isNotIdle()) {
            if (!this.isNotIdle()) {
                // Skip -1 placeholders in the action list
                while (advanceAction()) {
                }
            }
            if (!this.isNotIdle()) {
                // A wrapped or unstarted index restarts at 0, so the list repeats from its first
                // entry. Index 0 is read here in any case, so the list must not be empty.
                if (this.actionIndex <= -1) {
                    this.actionIndex = 0;
                }
                // Take the current action by its chance, else fall back to 0
                int actionId = GfxUtil.nextRandom(100, true) < this.actionChances[this.actionIndex] * 10 ? this.actionIds[this.actionIndex] : 0;
                switch (actionId) {
                case 0:
                    this.loadAttackData();
                    break;
                case 100:
                    this.enterEscape();
                    break;
                default:
                    this.loadSkillData(actionId, 0);
                    break;
                }
            }
            // State 4 leaves the squad as it is. Only state[1] == 1 makes a squad of this actor
            // alone; every other value clears it.
            if (this.state[0] != 4) {
                if (this.state[1] == 7 || this.state[1] == 2) {
                    this.clearFormation();
                    this.resetRow();
                } else if (this.state[1] == 1) {
                    this.units[0] = this;
                    this.unitCount = 1;
                    this.fillFormation();
                    this.activeRow = 0;
                } else {
                    this.clearFormation();
                    this.resetRow();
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
    private boolean advanceAction() {
        // This also covers an empty list, where length - 1 is -1, so the index stays -1.
        if (this.actionIndex >= this.actionIds.length - 1) {
            this.actionIndex = -1;
            return false;
        }
        this.actionIndex++;
        int id = this.actionIds[this.actionIndex];
        switch (id) {
        case -1:
            return true;
        case 0:
            return false;
        default:
            return false;
        }
    }

    protected void onPrepare() {
        DataRecord skill = DataTables.getInstance().getRecord(5, this.state[12]);
        int[] actions = skill.getIntArray(11);
        // Power is in tenths of atk: power 15 with atk 20 gives 30.
        int damage = skill.getInt(10) * this.attack / 10;
        int skillType = skill.getInt(4);
        // skillStep counts from 0 after onAttack. Each call plays one action, and the call after
        // the last plays the first entry of the type's categoryTable row and ends the attack.
        if (this.skillStep < actions.length) {
            this.setSprite(actions[this.skillStep]);
            this.timer = this.sprite.getSlotFrame(actions[this.skillStep++]);
        } else {
            this.skillStep++;
            this.timer = 0;
            this.setSprite(GameConfig.categoryTable[GameConfig.clampIndex(this.type)][0]);
            this.scheduleIdle();
        }
        // Damage is spread over the steps of the action list
        if (this.skillStep > 1 && this.isDamageSkill(skillType) && damage > 0) {
            // Rolls come on calls 2 through length + 1, one per action. With 3 actions and damage
            // 30, each hit deals 10, and integer division drops any remainder.
            this.applyToAllies(-damage / actions.length);
        }
    }

    public void onHurt() {
        this.phase = 4;
        this.timer = 3;
        this.velX = -4096;
    }

    public void onEscapeFailed() {
        this.resetPosition();
        this.playIdle();
    }

    protected void onEscaped() {
        this.velX = 0;
        this.velY = 0;
        this.world.requestEnemyCheck();
    }

    protected void onReset() {}

    public void onEscapeStart() {
        this.velX = -this.getRetreatX() / 3;
        this.velY = -this.posY / 3;
        this.timer = 3;
    }

    protected void onAttack() {
        this.timer = 0;
        this.skillStep = 0;
        this.state[2] = 0;
        this.startEffects();
    }

    protected void onCharge() {
        this.state[2] = 2;
        this.timer = 0;
    }

    public void act() {
        this.timer = 0;
        this.state[2] = 1;
    }

    public void enterDodge() {
        super.enterDodge();
        this.timer = 5;
    }

    public boolean isVisible() {
        return true;
    }
}
