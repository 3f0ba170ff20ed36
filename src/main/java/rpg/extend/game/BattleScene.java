/*
 * Drives one hero during battle. setupHero copies stats and resources from the saved hero. A small
 * menu state machine (command, skill, key item and row selection) then collects the player's
 * choice, and action callbacks play effects, spend costs and apply damage over the skill frames.
 * setState pushes the current menuState onto stateStack before each menu opens, and
 * restorePreviousState pops it, so each cancel steps back one menu. Choices arrive through
 * onEvent, which loads attack, skill or item data and builds target rows before row selection.
 * getDialogLines writes hp, mp and stamina back to the hero and adds experience.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import rpg.pathfinding.Listener;
import rpg.extend.ui.MenuPanel;
import rpg.extend.data.DataRecord;
import rpg.extend.data.DataTables;
import app.animation.Animation;
import app.input.KeyQueue;
import rpg.gfx.util.GfxUtil;

/**
 * Battle actor for one hero. menuState is the open menu: 0 skill list, 2 command menu, 3 key item
 * list, 4 row selection. -1 is only ever a stack entry, meaning "before the command menu".
 */
public final class BattleScene extends UnitActor implements Listener {
    private int menuState;
    private MenuPanel view;
    // menu states to return to when a menu is cancelled
    private IntStack stateStack = new IntStack(4);
    /**
     * The saved hero record this actor was built from. It is set in setupHero and dropped in
     * release.
     */
    public GameCharacter hero;
    /**
     * Set by setupHero. rollEscape can succeed only when this is true.
     */
    private boolean isDemo;

    /**
     * maxHp as captured at setup. It keeps that value even when maxHp is reset by a status expiry,
     * and isHpLow measures against it.
     */
    private int baseHp;

    protected final void collectReadyOpponents() {
        // Fills units with the enemies the world reports as ready and stores how many in
        // unitCount. The formation builders read units and unitCount afterwards.
        unitCount = world.collectReadyEnemies(units);
    }

    protected final void collectAllies() {
        unitCount = world.collectHeroes(units);
    }

    /**
     * stats indices follow setupHero. Other cases are ignored.
     */
    protected final void onStatusExpired(int statId) {
        // Each handled case puts a stat back to the hero's base value from getStats. stats[0..3]
        // are max hp, max mp, attack and defense, as in setupHero.
        int[] stats = hero.getStats();
        switch (statId) {
        case 0:
            if (isDefeated()) {
                return;
            }
            // Status 0 is the timer clearDefend zeroes, so its expiry returns a living hero to the
            // idle pose.
            playIdle();
            break;
        case 3:
            defense = stats[3];
            return;
        case 5:
            attack = stats[2];
            return;
        case 15:
            maxHp = stats[0];
            // After maxHp changes, a zero change sends hp through the shared update path, and the
            // unit bar panel is then resynced to show the new values.
            super.changeHp(0);
            UnitBarPanel.getInstance().syncStats();
            return;
        case 16:
            maxMp = stats[1];
            changeMp(0);
            UnitBarPanel.getInstance().syncStats();
            return;
        }
    }

    protected final void onCommand() {
        // Only row selection (state 4) handles keys here. Every other state returns at once.
        switch (menuState) {
        case 0:
        case 2:
        case 3:
        default:
            return;
        case 4:
            if (GameManager.isBackKey()) {
                this.restorePreviousState();
            }
            // Key 16 confirms the row and ends the turn. Keys 1 or 4 move to the next row and 2 or
            // 8 to the previous one, wrapping: with rowCount 3, row 2 goes to 0 and row 0 goes to
            // 2.
            switch (KeyQueue.getInstance().getCurrentKey()) {
            case 16:
                endTurn();
                break;
            case 1:
            case 4:
                activeRow++;
                if (activeRow > rowCount - 1) {
                    activeRow = 0;
                }
                break;
            case 2:
            case 8:
                activeRow--;
                if (activeRow < 0) {
                    activeRow = rowCount - 1;
                }
                break;
            }
            // The key is consumed so the same press is not handled again on the next call.
            KeyQueue.getInstance().reset();
        }
    }

    /**
     * menuState is set to -1 before setState pushes it. That leaves -1 at the stack bottom, so
     * cancelling the command menu cancels the whole command in the world.
     */
    protected final void onReset() {
        stateStack.clear();
        menuState = -1;
        // A defend left over from the previous turn is cleared before the command menu opens.
        clearDefend();
        this.setState(2);
    }

    /**
     * The current state is pushed before the new one is entered. Each entry method sets menuState
     * itself.
     */
    private final void setState(int next) {
        stateStack.push(menuState);
        switch (next) {
        case 0:
            openSkillMenu();
            break;
        case 2:
            openCommandMenu();
            break;
        case 3:
            openItemMenu();
            break;
        case 4:
            enterRowSelect();
            break;
        }
    }

    private final void restorePreviousState() {
        // Reopens the state pushed last. The popped entry is gone, so repeated cancels step
        // further back toward the -1 at the bottom.
        switch (stateStack.pop()) {
        case 0:
            openSkillMenu();
            break;
        case 2:
            openCommandMenu();
            break;
        case 3:
            // onEvent removed the chosen key item from the save. storeKeyItem adds the item held
            // in state[16] back before the list is rebuilt.
            storeKeyItem();
            openItemMenu();
            break;
        case 4:
            enterRowSelect();
            break;
        // This is the bottom entry pushed by onReset. Leaving the command menu undoes a defend and
        // hands control back to the previous unit.
        case -1:
            if (isDefending()) {
                clearDefend();
            }

            world.selectPreviousUnit();
            break;
        }
    }

    private final void storeKeyItem() {
        GameSave save = GameSave.getInstance();
        // Also called by refundItem when state[0] is 2.
        save.addKeyItem(state[16]);
    }

    private final void openCommandMenu() {
        menuState = 2;
        // A new panel is built on every open, and view refers only to the current one.
        view = MenuPanel.create(this);
        view.showPaged();
    }

    /**
     * ids and amounts follow the save's entry order. A menu choice index maps back to the same
     * entry in onEvent.
     */
    private final void openItemMenu() {
        menuState = 3;
        GameSave save = GameSave.getInstance();
        byte[][] keyItems = save.getKeyItemEntries();
        int count = save.getKeyItemEntryCount();
        DataTables tables = DataTables.getInstance();
        String[] names = new String[count];
        int[] ids = new int[count];
        int[] amounts = new int[count];

        for (int i = 0; i < save.getKeyItemEntryCount(); i++) {
            // Table 6 is looked up by the entry's first byte, which is also stored as the id.
            // Names are trimmed for display.
            DataRecord record = tables.getRecord(6, keyItems[i][0]);
            ids[i] = keyItems[i][0];
            names[i] = record.getString(1).trim();
            amounts[i] = save.getKeyItemCount(keyItems[i][0]);
        }

        view = MenuPanel.create(this);
        view.loadItems(ids, amounts, null, 3);
    }

    private final void openSkillMenu() {
        // Every usable skill is listed, and flags carry each one's affordability to the panel. For
        // example, mp 10 against a field-8 cost of 12 gives false.
        menuState = 0;
        DataTables tables = DataTables.getInstance();
        int[] usableSkills = hero.getUsableSkills();
        boolean[] flags = new boolean[usableSkills.length];

        for (int i = 0; i < flags.length; i++) {
            DataRecord record = tables.getRecord(5, usableSkills[i]);
            // a skill is usable only when both costs can be paid
            flags[i] = mp >= record.getInt(8) && stamina >= record.getInt(9);
        }

        view = MenuPanel.create(this);
        view.loadItems(usableSkills, null, flags, 2);
    }

    private final void enterRowSelect() {
        menuState = 4;
        this.resetRow();
    }

    public final void enterDodge() {
        super.enterDodge();
        timer = 5;
    }

    public final void act() {
        // state[2] is set to 1 here and in enterSkill, to 2 by onCharge and to 0 by onAttack. The
        // actor stays hidden while the effect plays.
        state[2] = 1;
        timer = 3;
        visible = false;
        this.playActEffect();
    }

    public final void enterAttack() {
        super.enterAttack();
        timer = 3;
        this.playActEffect();
    }

    private void playActEffect() {
        playEffect(1, 72, 2, this, new UnitActor[] { this });
    }

    public final void enterSkill() {
        int skillId = state[12];
        playEffect(1, 76, 0, this, new UnitActor[] { this });
        // The timer waits for the first slot of animation 76, the effect started just above.
        timer = Animation.getAnimation(76).getSlotFrame(0);
        state[2] = 1;
        DataTables tables = DataTables.getInstance();
        DataRecord record = tables.getRecord(5, skillId);

        // Costs come from record fields 8 (mp) and 9 (stamina), the same fields openSkillMenu
        // checks. If stamina cannot cover field 9, the actor goes back to its start position and
        // idles.
        if (mp >= record.getInt(8)) {
            mp -= record.getInt(8);
        }

        if (stamina >= record.getInt(9)) {
            stamina -= record.getInt(9);
        } else {
            resetPosition();
            playIdle();
        }
    }

    protected final void onCharge() {
        state[2] = 2;
        GameConfig.getInstance();
        timer = 0;
        // Positions in this class are scaled by 1024, so this moves 10 of those units.
        posX += 1024 * 10;
    }

    protected final void onAttack() {
        state[2] = 0;
        timer = 0;
        // skillStep restarts at 0 so onPrepare begins at the first skill frame.
        skillStep = 0;
        this.startEffects();
    }

    /**
     * skillStep steps through the skill's frame list, one frame per call. Once it passes the end, the
     * class sprite is shown and cooldown begins.
     */
    protected final void onPrepare() {
        DataTables tables = DataTables.getInstance();
        DataRecord record = tables.getRecord(5, state[12]);
        int[] frames = record.getIntArray(11);
        // Base damage is field 10 times attack over 10. Field 10 = 15 with attack 40 gives 60.
        int damage = record.getInt(10) * attack / 10;
        int skillType = record.getInt(4);
        if (skillStep < frames.length) {
            int frame = frames[skillStep];
            setSprite(frame);
            // skillStep advances after it is read, so the timer matches the frame just set.
            timer = sprite.getSlotFrame(frames[skillStep++]);
        } else {
            skillStep++;
            timer = 0;
            // After the last frame, the sprite comes from the category table row for the clamped
            // type, and idle is scheduled.
            int category = GameConfig.categoryTable[GameConfig.clampIndex(type)][0];
            setSprite(category);
            this.scheduleIdle();
        }

        // The first step is skipped. The damage is split evenly per frame: 60 over 3 frames is -20
        // per step.
        if (skillStep > 1 && isDamageSkill(skillType) && damage > 0) {
            this.applyToAllies(-damage / frames.length);
        }
    }

    public final void resetPosition() {
        // Returns the actor to its spawn point and stops all motion.
        posX = startX;
        posY = startY;
        velX = 0;
        velY = 0;
    }

    public final void onHurt() {
        if (this.isDefending()) {
            timer = 3;
        } else {
            // When not defending, the actor shows the sprite from base stat 1 and is pushed along
            // x by velX.
            int baseSprite = this.getBaseStat(1);
            setSprite(baseSprite);
            timer = 3;
            velX = 1024 * 2;
        }

        // phase becomes 4 whether or not the actor is defending.
        phase = 4;
    }

    /**
     * view is dropped first because the menu has closed. choice indexes the list that menuState's
     * menu was built from.
     */
    public final void onEvent(int choice) {
        view = null;
        switch (menuState) {
        case 0:
            // choice indexes the same getUsableSkills list that openSkillMenu showed. The hero's
            // level is passed along with the skill id.
            int[] usableSkills = hero.getUsableSkills();

            loadSkillData(usableSkills[choice], hero.level);
            this.buildTargetRows();
            return;
        case 2:
            switch (choice) {
            case 0:
                this.loadAttackData();
                this.buildTargetRows();
                return;
            case 1:
                // When the hero cannot act, the command menu is rebuilt without pushing, so the
                // stack is left unchanged.
                if (this.canAct()) {
                    this.setState(0);
                } else {
                    this.openCommandMenu();
                }
                return;
            case 2:
                GameSave.getInstance();
                this.setState(3);
                return;
            case 3:
                // Defend ends the turn at once, without target selection.
                this.enterDefend();
                endTurn();
                return;
            case 4:
                this.enterEscape();
                // Setting world.state to 1 also stops renderEffects, which draws cursors only
                // while world.state is 0.
                world.state = 1;
                this.startAction();
                return;
            default:
                return;
            }
        case 3:
            GameSave save = GameSave.getInstance();
            byte[][] entries = save.getKeyItemEntries();
            // choice maps into the same entry array the item menu was built from. The item is
            // removed now, and storeKeyItem puts it back on cancel or through refundItem.
            byte itemId = entries[choice][0];
            loadItemData(itemId);
            save.removeKeyItem(itemId);
            this.buildTargetRows();
        }
    }

    public final void onFinish() {
        // The panel's closing callback. Here it always steps back one state.
        view = null;
        restorePreviousState();
    }

    protected final void endTurn() {
        super.refreshWorld();
    }

    private final void buildTargetRows() {
        // state[1] picks the targets. 1 and 2 take heroes, 3 and 7 take ready enemies. 1 and 3
        // fill in collected order (3 after an initiative sort), and 2 and 7 use
        // fillFormationSorted. Any other value leaves units as they were.
        switch (state[1]) {
        case 1:
            this.collectAllies();
            fillFormation();
            break;
        case 2:
            collectAllies();
            fillFormationSorted();
            break;
        case 3:
            collectReadyOpponents();
            sortByInitiative(units);
            fillFormation();
            break;
        case 4:
        case 5:
        case 6:
        default:
            break;
        case 7:
            collectReadyOpponents();
            fillFormationSorted();
        }

        this.countRows();
        this.setState(4);
    }

    public final void closeMenu() {
        if (view != null) {
            // Unlinking the listener stops the panel from reaching this actor through it.
            view.listener = null;
            view = null;
        }
    }

    public final void playSprite(int spriteId) {
        setSprite(spriteId);
    }

    protected final void renderUi(Graphics g) {
        // Only the three menu states draw a panel. Row selection draws its cursors in
        // renderEffects instead.
        switch (menuState) {
        case 0:
        case 2:
        case 3:
            if (view != null) {
                view.render(g);
                return;
            }
        default:
        }
    }

    protected final void renderBody(Graphics g, int x, int y) {
        sprite.draw(g, x, y, spriteFlags, frameIndex, spriteSlot);
    }

    public final void renderEffects(Graphics g) {
        boolean draw = (world.state == 0 && menuState == 4);
        if (!draw) {
            return;
        }

        // The clip is reset to the full 208 by 208 area. Cursors are then drawn for each unit in
        // the active row, and null slots are skipped.
        g.setClip(0, 0, 208, 208);
        UnitActor[] row = formation[activeRow];

        for (int i = 0; i < row.length; i++) {
            if (row[i] != null) {
                row[i].renderCursor(g);
            }
        }
    }

    protected final boolean isVisible() {
        return visible;
    }

    protected final void onTurnReset() {
        // A pending key item is returned to the save before the actor is marked ready again.
        this.refundItem();
        ready = true;
    }

    private void clearDefend() {
        if (this.isDefending()) {
            // Zeroing status timer 0 ends the defend, and the actor goes back to idle.
            statusTimers[0] = 0;
            playIdle();
        }
    }

    protected final int getExpReward() {
        return 0;
    }

    protected final int[] getDrops() {
        return null;
    }

    protected final int getGoldReward() {
        return 0;
    }

    protected final boolean sharesExp() {
        // Only a hero still standing shares experience.
        if (!isDefeated())
            return true;
        return false;
    }

    protected final String[][] getDialogLines(int amount) {
        // Stats are written back to the saved hero first. A defeated hero gets no experience, and
        // null is returned.
        this.refundItem();
        hero.setHp(hp);
        hero.setMp(mp);
        hero.setRage(stamina);
        if (!isDefeated()) {
            return hero.addExp(amount);
        }
        return null;
    }

    public final void refundItem() {
        if (state[0] == 2) {
            storeKeyItem();
        }
    }

    protected final void changeHp(int amount) {
        super.changeHp(amount);
    }

    protected final int getTargetX() {
        // These anchors offset posX/posY in the 1024 scale: target 50 right, target y 1 down,
        // retreat 4096 right and down, center 13 up, side 25 right and 10 down.
        return posX + 1024 * 50;
    }

    protected final int getTargetY() {
        return posY + 1;
    }

    protected final int getRetreatX() {
        return posX + 4096;
    }

    protected final int getRetreatY() {
        return posY + 4096;
    }

    protected final int getCenterX() {
        return posX;
    }

    protected final int getCenterY() {
        return posY - 13 * 1024;
    }

    protected final int getSideX() {
        return posX + 25 * 1024;
    }

    protected final int getSideY() {
        return posY + 10 * 1024;
    }

    protected final void onEscaped() {
        world.showEscapeSuccess();
    }

    public final boolean rollEscape() {
        // Escape succeeds only in demo mode, and only when a random roll over a range of 10 comes
        // out below 7.
        if (isDemo)
            if (GfxUtil.nextRandom(10, true) < 7)
                return true;

        return false;
    }

    public final void onEscapeStart() {
        this.updateTargetPos();
    }

    protected final void onDeath() {
        world.requestHeroCheck();
    }

    public final void setupHero(int heroId, int configRow, boolean demo) {
        // Max hp, max mp, attack and defense come from stats[0..3]. Current hp, mp and rage come
        // from the hero, and the stamina maximum is fixed at 100.
        hero = GameSave.getInstance().getHero(heroId);
        type = hero.getTypeId();
        sprite = Animation.load("/res/ani.bin", type, 1);
        int[] stats = hero.getStats();
        maxHp = stats[0];
        maxMp = stats[1];
        baseHp = maxHp;
        maxStamina = 100;
        hp = hero.getHp();
        mp = hero.getMp();
        stamina = hero.getRage();
        attack = stats[2];
        defense = stats[3];
        speed = GameConfig.getInstance().getLimit(0);
        crit = GameConfig.getInstance().getStep(0);
        // configRow selects a GameConfig row, which is handed to spawn.
        int[] statusRow = GameConfig.getInstance().loadRow(configRow, 0);
        isDemo = demo;
        spawn(statusRow);
        stopMovement();
    }

    public final void release() {
        hero = null;
        sprite = null;
    }

    public BattleScene(GameWorld world) {
        super(world);
    }

    protected final boolean isHpLow() {
        // Integer math: baseHp 95 gives a threshold of 19, so hp 18 counts as low and hp 19 does
        // not.
        if (hp < baseHp * 20 / 100) {
            return true;
        }

        return false;
    }
}
