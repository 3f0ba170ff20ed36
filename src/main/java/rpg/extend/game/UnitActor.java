/*
 * Base class for a battle unit. It holds the unit's stats, a per-turn action record in `state`,
 * turn-based status counters and a 3x3 formation of targets. `startAction` picks targets and puts
 * the unit in phase 2. `updateState`, called once per frame, then counts `timer` down and steps
 * through the action's sub-steps, and `runRowActions` applies the attack, skill or item to every
 * unit in the active row. `paintUnit` draws the sprite and a six-slot ring of floating numbers,
 * while subclasses supply positions, targets, rewards and reaction callbacks. Positions are
 * fixed-point with 10 fractional bits, so a pixel is 1024 units.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import app.animation.Animation;
import rpg.gfx.util.GfxUtil;
import rpg.extend.data.DataRecord;
import rpg.extend.data.DataTables;
import rpg.extend.ui.UiDraw;

public abstract class UnitActor {
	private int[][] markers = new int[1][3];
	/**
	 * Action record for this turn. Index 0 is the kind (0 attack, 1 skill, 2 item, 3 defend, 4
	 * escape, 5 none) and index 1 the targeting mode read by refreshFormation. Index 2 is the
	 * sub-step within updateState, and the other indices hold the values loaded by loadAttackData,
	 * loadSkillData and loadItemData.
	 */
	protected int[] state = new int[22];
	/**
	 * Static, so one buffer is shared by every unit. runRowActions copies `state` here before
	 * applying it, so per-target changes such as clearing the crit flag never touch the actor's
	 * own record.
	 */
	private static int[] stateBackup = new int[22];
	protected int maxHp;
	protected int maxMp;
	protected int maxStamina;
	protected int hp;
	protected int mp;
	protected int stamina;
	protected int attack;
	protected int defense;
	protected int speed;
	protected int crit;
	protected int initiative;
	public int type;
	public boolean ready;
	protected int posX;
	protected int posY;
	protected int frameIndex;
	/**
	 * Number of frames in the current sprite slot, set by setSprite; advanceFrame wraps frameIndex
	 * back to 0 when it reaches this.
	 */
	private short frameCount;
	protected int spriteFlags;
	protected int spriteSlot;
	protected Animation sprite;
	/**
	 * Drives updateState: 0 idle, 2 performing an action, 4 short recoil after a hit, dodge or
	 * defend, 5 defeated, 6 escaped.
	 */
	protected int phase;
	private Animation badgeSprite;
	private int badgeFrame;
	private int shakeOffset;
	private int shakeTime;
	private int shakeAmount;
	/**
	 * Seventeen turn counters, one per status id. Index 0 means defending, 1 blocks canAct and 2
	 * is silence, while ids 3, 5, 15 and 16 are stat buffs set by applyStatus.
	 */
	protected int[] statusTimers;
	/**
	 * Ring of six floating-text entries. Slot 0 counts drawn frames (a negative value delays the
	 * start), slot 1 is the display kind and slot 3 the amount.
	 */
	private int[][] pendingEffects = new int[6][];
	protected int velX;
	protected int velY;
	protected int startX;
	protected int startY;
	/**
	 * Next slot enqueueEffect writes. When the ring is full this is also the oldest entry, which
	 * is why paintUnit starts its walk here.
	 */
	private int effectHead;
	public boolean visible = true;
	/**
	 * Eight frames of drift for floating text: row 0 moves x left, row 1 moves x right and row 2
	 * is the y arc, all filled by the static initializer.
	 */
	private static final int[][] floatOffsets = new int[3][8];
	/**
	 * Target groups as three rows of up to three units; only the row at activeRow is acted on.
	 */
	protected UnitActor[][] formation = new UnitActor[3][3];
	protected int activeRow;
	protected int rowCount;
	protected int unitCount;
	/**
	 * Candidate list filled by collectAllies or collectReadyOpponents; only the first unitCount
	 * entries are read.
	 */
	protected UnitActor[] units = new UnitActor[6];

	protected abstract void collectAllies();

	protected abstract int getTargetX();

	protected abstract int getTargetY();

	protected abstract int getRetreatX();

	protected abstract int getRetreatY();

	protected abstract int getSideX();

	protected abstract int getSideY();

	protected abstract int getCenterX();

	protected abstract int getCenterY();

	public abstract void onHurt();

	protected abstract void onEscaped();

	protected abstract void onDeath();

	protected abstract void onCommand();

	protected abstract void onStatusExpired(int statusId);

	protected abstract void onReset();

	protected abstract void onCharge();

	protected abstract void onAttack();

	protected abstract void onPrepare();

	protected abstract boolean isHpLow();

	public abstract boolean rollEscape();

	public abstract void onEscapeStart();

	public abstract void act();

	protected abstract void renderUi(Graphics g);

	protected abstract void renderBody(Graphics g, int x, int y);

	protected abstract boolean isVisible();

	protected abstract int getExpReward();

	protected abstract int getGoldReward();

	protected abstract int[] getDrops();

	protected abstract boolean sharesExp();

	protected abstract String[][] getDialogLines(int index);

	protected abstract void onTurnReset();

	/**
	 * Parallel arrays indexed together. Effect k fires when effectClock equals effectTicks[k],
	 * using effectTypes[k], effectValues[k] and effectDelays[k].
	 */
	private int[] effectTypes;
	private int[] effectValues;
	private int[] effectDelays;
	private int[] effectTicks;
	private int effectClock;
	private boolean effectsEnabled;

	public int skillStep;
	private int[] scratch = new int[22];

	protected GameWorld world;


	public final void startEffects() {
		this.effectClock = 0;
		this.effectsEnabled = true;
	}

	public final void stopEffects() {
		this.effectClock = 0;
		this.effectsEnabled = false;
	}

	protected void refreshWorld() {
		this.world.requestAdvance();
	}

	/**
	 * Returns one column of the category row for this unit's clamped type. The callers use columns
	 * 0, 2, 3 and 4 as sprite ids for idle, defeated, low-hp and defend poses.
	 */
	public final int getBaseStat(int index) {
		return GameConfig.categoryTable[GameConfig.clampIndex(this.type)][index];
	}

	/**
	 * timer 4 makes the escape roll in updateState happen on the fourth tick, because tickTimer
	 * decrements before comparing. startAction must set phase 2 first, otherwise updateState never
	 * ticks this timer.
	 */
	protected final void enterEscape() {
		this.ready = false;
		this.state[0] = 4;
		this.timer = 4;
	}

	/**
	 * Puts the unit straight into recoil phase 4 rather than the action phase.
	 */
	protected final void enterDefend() {
		this.phase = 4;
		this.state[0] = 3;
		// Status 0 is the defend timer (see isDefending), set here for 1 turn.
		applyStatus(0, 0, 0, 1);
	}

	/**
	 * Attack damage is stored negative so it can be added to hp directly. Mode 3 targets opponents
	 * and keeps the current row while any unit in it can still act. The crit roll happens once
	 * here and is carried into runRowActions.
	 */
	protected final void loadAttackData() {
		this.state[0] = 0;
		this.state[1] = 3;
		this.state[9] = this.speed;
		this.state[11] = (-this.attack);
		this.state[18] = this.initiative;
		GameConfig config = GameConfig.getInstance();
		this.state[17] = config.rollBelow(this.crit) ? 1 : 0;
		this.state[4] = 0;
		this.state[5] = 0;
		this.state[6] = 0;
	}

	/**
	 * Reads the skill from table 5. Field 7 is the targeting mode, and the four arrays are the
	 * effect schedule updateState fires. If the record is missing, an empty line is printed and
	 * `state` keeps its previous action.
	 */
	protected final void loadSkillData(int actionId, int extra) {
		DataRecord record = DataTables.getInstance().getRecord(5, actionId);
		if (record == null) {
			System.out.println();
			return;
		}
		this.state[0] = 1;
		this.state[1] = record.getInt(7);
		this.state[12] = actionId;
		this.state[13] = this.attack;
		record.getString(0);
		this.effectTypes = record.getIntArray(15);
		this.effectValues = record.getIntArray(13);
		this.effectDelays = record.getIntArray(14);
		this.effectTicks = record.getIntArray(16);
	}

	/**
	 * Reads the item from table 6; its field 2 becomes the targeting mode used by
	 * refreshFormation.
	 */
	protected final void loadItemData(int itemId) {
		DataRecord record = DataTables.getInstance().getRecord(6, itemId);
		int i = record.getInt(2);
		this.state[0] = 2;
		this.state[1] = i;
		this.state[16] = itemId;
	}

	protected final void resetRow() {
		this.activeRow = 0;
	}

	protected final void clearFormation() {
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				this.formation[i][j] = null;
	}

	/**
	 * Insertion sort, highest initiative first, over the first unitCount entries. Nulls count as
	 * -1 and sink to the end. Because the comparison is strict, equal values keep their order, so
	 * [3,5,5] becomes [5,5,3].
	 */
	protected final void sortByInitiative(UnitActor[] list) {
		for (int i = 1; i < this.unitCount; i++) {
			UnitActor current = list[i];
			int j = i;
			while ((j > 0) && (initiativeOf(list[(j - 1)]) < initiativeOf(current))) {
				list[j] = list[(j - 1)];
				j--;
			}
			list[j] = current;
		}
	}

	private int initiativeOf(UnitActor unit) {
		int i;
		if (unit != null)
			i = unit.initiative;
		else
			i = -1;
		return i;
	}

	/**
	 * Puts each unit in column 0 of the first row whose column 0 is empty, giving one unit per
	 * row. This fits at most three units.
	 */
	protected final void fillFormation() {
		clearFormation();
		for (int i = 0; i < this.unitCount; i++) {
			UnitActor unit = this.units[i];
			UnitActor[][] rows = this.formation;
			int j = 0;
			for (;;) {
				if (rows[j][0] == null)
					break;
				j++;
			}
			rows[j][0] = unit;
		}
	}

	/**
	 * Skips leading rows whose first unit has another initiative, then appends the unit to the
	 * first free column of the row it stopped at, so each row holds one initiative. It needs at most three rows and three
	 * columns.
	 */
	protected final void fillFormationSorted() {
		clearFormation();
		for (int i = 0; i < this.unitCount; i++) {
			UnitActor unit = this.units[i];
			UnitActor[][] rows = this.formation;
			// Example: initiatives 2, 1, 2 put the two 2s in row 0 (columns 0 and 1) and the 1 in
			// row 1.
			int j = unit.initiative;
			int k = 0;
			for (;;) {
				if (rows[k][0] == null)
					break;
				if (rows[k][0].initiative == j)
					break;
				k++;
			}
			int m = 0;
			for (;;) {
				if (rows[k][m] == null)
					break;
				m++;
			}
			rows[k][m] = unit;
		}
	}

	/**
	 * Rows fill from index 0, so counting rows with a unit in column 0 gives the number of used
	 * rows. chooseActiveRow uses this as its bound, so it must be called after the formation is
	 * filled.
	 */
	protected final void countRows() {
		int i = 0;
		for (int j = 0; j < 3; j++)
			if (this.formation[j][0] != null)
				i++;
		this.rowCount = i;
	}

	/**
	 * Called once per frame. Scheduled effects fire first, each when effectClock reaches its tick.
	 * The phase switch then advances the action only when tickTimer says the current wait is over.
	 */
	public final void updateState() {
		// fire scheduled effects whose tick has been reached
		if (this.effectsEnabled) {
			for (int k = 0; k < this.effectTicks.length; k++)
				if (this.effectClock == this.effectTicks[k])
					this.playEffect(this.effectTypes[k], this.effectValues[k],
							this.effectDelays[k], this,
							this.formation[this.activeRow]);
			this.effectClock += 1;
		}
		switch (this.phase) {
			case 2:
				if (tickTimer()) {
					switch (this.state[0]) {
						case 0:
							// Attack sub-steps. Step 1 walks to the target (enterAttack sets step
							// 2 with timer 0, so the next tick continues). Step 2 plays the attack
							// animation and schedules the hit effect. Step 0 applies damage to the
							// row and returns home. Step 4 goes idle.
							switch (this.state[2]) {
								case 0:
									runRowActions();
									resetPosition();
									this.state[2] = 4;
									this.timer = 0;
									this.setSpriteId(getBaseStat(0));
									break;
								case 1:
									enterAttack();
									break;
								case 2:
									clearVelocity();
									this.state[2] = 0;
									int animId = GameConfig.pickSpeed(this.type);
									int[] types = { 1 };
									int[] values = { 72 };
									int[] delays = { 5 };
									// The hit effect fires when effectClock reaches this category
									// value; startEffects below resets effectClock to 0 so the
									// count starts with the animation.
									int[] ticks = { GameConfig.getCategory(this.type, animId) };
									effectTypes = types;
									effectValues = values;
									effectDelays = delays;
									effectTicks = ticks;
									startEffects();
									// Waiting out the animation's frame count makes step 0
									// (damage) start as the swing ends.
									this.timer = this.sprite.getSlotFrame(animId);
									setSpriteId(animId);
									this.visible = true;
									break;
								case 4:
									playIdle();
									break;
							}
							break;
						case 1:
							// Skill sub-steps: 0 prepare, 1 charge, 2 attack callback, 3 restart
							// the cast through enterSkill, 4 apply to the row and go home, 8 go
							// home without applying.
							switch (this.state[2]) {
								case 0:
									onPrepare();
									break;
								case 1:
									onCharge();
									break;
								case 2:
									clearVelocity();
									onAttack();
									break;
								case 3:
									enterSkill();
									break;
								case 4:
									runRowActions();
									resetPosition();
									playIdle();
									break;
								case 8:
									playIdle();
									resetPosition();
									break;
							}
							break;
						case 2:
							runRowActions();
							resetPosition();
							playIdle();
							break;
						case 4:
							if (rollEscape()) {
								this.phase = 6;
								onEscaped();
							} else {
								onEscapeFailed();
							}
							break;
					}
					// Marks the unit as having no queued action unless it is still preparing,
					// defending or defeated.
					if ((!isPreparing()) && (!isDefending()) && (!isDefeated()))
						this.state[0] = 5;
					// Phase 2 means the unit is still mid-sequence. Sub-steps that leave phase at
					// 2, such as enterAttack, skip both blocks, so state[0] keeps the action kind
					// and the next tick continues the sequence.
					if ((!isRetreating()) && (!isPreparing()) && (!isDefeated())) {
						onTurnEnd();
						playIdle();
					}
				}
				return;
			// Recoil phase: once the timer runs out the unit returns to idle at its start
			// position.
			case 4:
				if (tickTimer()) {
					playIdle();
					resetPosition();
				}
				break;
		}
	}

	/**
	 * Targets are rebuilt only for attack, skill and item. After phase 2 is set, an item simply
	 * waits for updateState's timer and then hits its kind-2 branch.
	 */
	public final void startAction() {
		switch (this.state[0]) {
			case 0:
				refreshFormation();
				break;
			case 1:
				refreshFormation();
				break;
			case 2:
				refreshFormation();
		}
		this.phase = 2;
		switch (this.state[0]) {
			case 0:
				this.act();
				break;
			case 1:
				enterSkill();
				break;
			case 3:
				setSpriteId(getBaseStat(4));
				break;
			case 4:
				onEscapeStart();
		}
	}

	/**
	 * Decrements before comparing, so a timer of n fires on the nth call and a timer of 0 or below
	 * fires on the first.
	 */
	private boolean tickTimer() {
		this.timer -= 1;
		return this.timer <= 0;
	}

	public final void updateTargetPos() {
		switch (this.state[0]) {
			default:
				break;
			case 3:
				this.posX = getSideX();
				this.posY = getSideY();
				break;
			case 4:
				this.posX = getRetreatX();
				this.posY = getRetreatY();
		}
	}

	public void resetPosition() {
		this.posX = this.startX;
		this.posY = this.startY;
		this.velX = 0;
		this.velY = 0;
	}

	/**
	 * Rebuilds targets according to the mode in state[1]. Mode 1 keeps the current row if it holds
	 * anyone, otherwise it takes allies one per row. Mode 2 groups allies by initiative. Mode 3
	 * drops units that are no longer active from the current row and rebuilds from ready opponents
	 * when none remain. Mode 7 groups ready opponents by initiative.
	 */
	private void refreshFormation() {
		UnitActor[] row;
		switch (this.state[1]) {
			case 1:
				row = this.formation[this.activeRow];
				int i = 0;
				for (int j = 0; (j < 3) && (row[j] != null); j++)
					i = 1;
				if (i == 0) {
					collectAllies();
					fillFormation();
					countRows();
					chooseActiveRow();
				}
				break;
			case 2:
				collectAllies();
				fillFormationSorted();
				countRows();
				chooseActiveRow();
				break;
			case 3:
				row = this.formation[this.activeRow];
				boolean k = false;
				// The scan stops at the first empty slot. An inactive unit is removed, and any
				// active one keeps the row.
				for (int m = 0; (m < 3) && (row[m] != null); m++) {
					if (!row[m].isActive()) {
						row[m] = null;
					} else {
						k = true;
					}
				}
				if (!k) {
					collectReadyOpponents();
					fillFormation();
					countRows();
					chooseActiveRow();
				}
				break;
			case 7:
				collectReadyOpponents();
				fillFormationSorted();
				countRows();
				chooseActiveRow();
				break;
		}
	}

	protected abstract void collectReadyOpponents();

	/**
	 * Draws the row from GfxUtil.nextRandom with rowCount as its bound, so countRows must run
	 * first.
	 */
	private void chooseActiveRow() {
		activeRow = GfxUtil.nextRandom(rowCount, true);
	}

	protected int timer;


	/**
	 * Moves to the target point of the first unit in the active row; type 2 keeps a fixed x and
	 * takes only the target's y. A timer of 0 lets step 2 run on the next tick.
	 */
	public void enterAttack() {
		UnitActor target = this.formation[this.activeRow][0];
		this.timer = 0;
		if (this.type == 2) {
			this.posX = 106496;
			this.posY = target.getTargetY();
		} else {
			this.posX = target.getTargetX();
			this.posY = target.getTargetY();
		}
		this.state[2] = 2;
	}

	/**
	 * Plays cast animation 76 on this unit and waits its length before step 1 (charge). The cost
	 * in skill field 8 is subtracted only when mp covers it.
	 */
	public void enterSkill() {
		int i = this.state[12];
		playEffect(1, 76, 0, this, new UnitActor[] { this });
		this.timer = Animation.getAnimation(76).getSlotFrame(0);
		this.state[2] = 1;
		DataRecord record = DataTables.getInstance().getRecord(5, i);
		if (this.mp >= record.getInt(8))
			this.mp -= record.getInt(8);
	}

	/**
	 * Three ticks later updateState runs sub-step 4.
	 */
	protected final void scheduleIdle() {
		this.timer = 3;
		this.state[2] = 4;
	}

	public void onTurnEnd() {
	}

	private void clearVelocity() {
		this.velX = 0;
		this.velY = 0;
	}

	/**
	 * Hands the effect to the first panel from the world that is not already active; if every
	 * panel is busy the effect is dropped. The top bit of flags is set for sprites with cacheIndex
	 * above 3, the same bit paintUnit adds when drawing them.
	 */
	public final void playEffect(int kind, int animId, int flags, UnitActor source,
			UnitActor[] targets) {
		Spawner[] players = world.getPanels();
		if (this.sprite.cacheIndex > 3)
			flags |= -2147483648;
		for (int i = 0; i < players.length; i++) {
			if (players[i].isActive())
				continue;
			players[i].start(kind, animId, flags, source, targets);
			return;
		}
	}

	/**
	 * Applies the snapshotted action to each non-null unit in the active row, in column order.
	 */
	private void runRowActions() {
		System.arraycopy(this.state, 0, stateBackup, 0, this.state.length);
		int count = this.formation[this.activeRow].length;
		for (int j = 0; j < count; j++) {
			if (this.formation[this.activeRow][j] == null)
				continue;
			UnitActor target = this.formation[this.activeRow][j];
			int[] action = stateBackup;
			switch (action[0]) {
				case 0: {
					// Damage starts negative: attack 20 gives state[11] = -20, and a random 1
					// makes -19. On a normal hit a defense of 8 gives min(0, -11) = -11, while a
					// defense of 25 gives min(0, 5) = 0.
					int hitValue = action[9];
					int damage = action[11] + GfxUtil.nextRandom(3, false);
					GameConfig config = GameConfig.getInstance();
					// A crit skips both the dodge roll and the defense reduction.
					if (action[17] == 0) {
						if (config.rollAbove(hitValue)) {
							target.enterDodge();
							break;
						}
						damage = Math.min(0, damage + target.defense);
					} else {
						damage = config.scale150(damage);
					}
					if (target.isDefending()) {
						// A defending target takes half. Integer division rounds toward zero, so -5
						// becomes -2.
						int half = damage / 2;
						// Stamina is granted only when the halved damage is still a real loss.
						if (half < 0)
							target.addHitStamina();
						target.changeHp(half);
						target.phase = 4;
						target.timer = 0;
						target.addFloatText(0, 0, half);
						target.onHpChange(half);
						break;
					}
					if (damage < 0)
						target.addHitStamina();
					// The crit flag is cleared on the shared copy, so only the first non-defending
					// target in the row takes the crit path. Later targets roll dodge and apply
					// defense normally.
					if (action[17] == 1) {
						action[17] = 0;
						int[] critEffect = new int[5];
						critEffect[1] = 4;
						critEffect[0] = 0;
						critEffect[3] = damage;
						target.enqueueEffect(critEffect);
					} else {
						target.addFloatText(0, 0, damage);
					}
					target.changeHp(damage);
					target.onHpChange(damage);
					break;
				}
				case 1: {
					DataRecord record = DataTables.getInstance().getRecord(5, action[12]);
					int skillType = record.getInt(4);
					// Power is tenths of the attack stored at load time: field 10 = 15 and attack
					// 20 give 30, so the damage branch applies -30 plus the random term.
					int power = record.getInt(10) * action[13] / 10;
					// A revive skill affects only defeated targets. After reviving, the target
					// falls through to the other checks; id 9 also counts as healing, so it then
					// gains field 10 tenths of max hp.
					if (target.isReviveSkill(skillType)) {
						if (!target.isDefeated())
							break;
						target.revive();
					}
					if (target.isDefeated())
						break;
					if (target.isCleanseSkill(skillType)) {
						target.clearStatusEffects();
					}
					if (target.isBuffSkill(skillType)) {
						target.applyStatus(skillType, record.getInt(10), 0, record
								.getInt(6));
						break;
					}
					if (target.isStatusSkill(skillType)) {
						target.setStatusTimer(skillType, 50, record.getInt(10),
								record.getInt(6));
						break;
					}
					if (target.isHealingSkill(skillType)) {
						target.applyHpChange(skillType, record.getInt(10));
						break;
					}
					if (!target.isDamageSkill(skillType))
						break;
					int amount = -power + GfxUtil.nextRandom(3, false);
					target.changeHp(amount);
					target.onHpChange(amount);
					break;
				}
				case 2: {
					DataRecord record = DataTables.getInstance().getRecord(6, action[16]);
					// Item fields: 3 is the effect type, 5 the hp or status value, 6 mp, 7 stamina
					// and 4 the number of turns.
					int skillType = record.getInt(3);
					int statusValue = record.getInt(5);
					int hpValue = record.getInt(5);
					int mpValue = record.getInt(6);
					int spValue = record.getInt(7);
					if (target.isReviveSkill(skillType)) {
						if (!target.isDefeated())
							break;
						target.applyHpChange(skillType, hpValue);
						target.applyMpChange(skillType, mpValue);
						target.applySpChange(skillType, spValue);
						target.revive();
					}
					if (target.isDefeated())
						break;
					// Sets the target's own timer to the length of effect 71 so its display waits
					// for the animation.
					target.playEffect(1, 71, 0, target, new UnitActor[] { target });
					target.timer = Animation.getAnimation(71).getSlotFrame(0);
					if (target.isCleanseSkill(skillType)) {
						target.clearStatusEffects();
					}
					if (target.isBuffSkill(skillType)) {
						target.applyStatus(skillType, statusValue, mpValue, record
								.getInt(4));
						break;
					}
					if (target.isStatusSkill(skillType)) {
						target.setStatusTimer(skillType, 100, statusValue, record.getInt(4));
						break;
					}
					if (target.isHealingSkill(skillType)) {
						target.applyHpChange(skillType, hpValue);
						target.applyMpChange(skillType, mpValue);
						target.applySpChange(skillType, spValue);
						target.onHpChange(hpValue);
						break;
					}
					if (!target.isDamageSkill(skillType))
						break;
					target.addFloatText(0, 0, -hpValue);
					target.changeHp(-hpValue);
					target.onHpChange(-hpValue);
					break;
				}
			}
		}
	}

	protected final void stopMovement() {
		this.velX = 0;
		this.velY = 0;
	}

	/**
	 * Picks the pose in priority order: defend, then low hp, then normal.
	 */
	protected final void playIdle() {
		this.phase = 0;
		if (isDefending()) {
			this.setSpriteId(getBaseStat(4));
		} else if (isHpLow()) {
			this.setSpriteId(getBaseStat(3));
		} else {
			this.setSpriteId(getBaseStat(0));
		}
	}

	/**
	 * A unit counts as finished when it is out of the fight, defending, or back at phase 0.
	 */
	public final boolean isActionDone() {
		if (!isActive())
			return true;
		if (isDefending())
			return true;
		if (this.phase == 0)
			return true;
		return false;
	}

	/**
	 * A non-negative change returns the unit to idle. A loss that leaves hp at 0 plays effect 72,
	 * sets phase 5 and empties stamina. Any other loss calls onHurt.
	 */
	private final void onHpChange(int amount) {
		if (amount >= 0) {
			playIdle();
			return;
		}
		if (this.hp <= 0) {
			this.playEffect(1, 72, 1, this, new UnitActor[] { this });
			this.phase = 5;
			this.hp = 0;
			this.stamina = 0;
			this.setSpriteId(this.getBaseStat(2));
			this.onDeath();
			return;
		}
		onHurt();
	}

	/**
	 * The world's current unit gains 10 stamina for landing the hit and this unit gains 5 for
	 * taking it.
	 */
	private void addHitStamina() {
		world.units[world.currentUnit].changeStamina(10);
		changeStamina(5);
	}

	/**
	 * Queues a kind-0 entry with frame 0 and enters a recoil that ends on the next tick, since the
	 * timer is 0.
	 */
	public void enterDodge() {
		this.phase = 4;
		this.timer = 0;
		int[] dodgeEffect = new int[6];
		dodgeEffect[1] = 0;
		enqueueEffect(dodgeEffect);
	}

	public final void applyToAllies(int amount) {
		for (int i = 0; i < this.formation[this.activeRow].length; i++) {
			if ((this.formation[this.activeRow][i] == null) || (!this.formation[this.activeRow][i].isActive()))
				continue;
			this.formation[this.activeRow][i].addFloatText(0, 0, amount);
		}
	}

	/**
	 * Maps type to the display kind: type 0 gives 5 for zero or loss and 6 for gain, type 1 gives
	 * 7 (drawn one font height higher) and type 2 gives 8.
	 */
	private void addFloatText(int type, int value, int amount) {
		int[] requestData = new int[5];
		requestData[0] = 0;
		requestData[3] = amount;
		switch (type) {
			case 0:
				requestData[1] = (amount <= 0 ? 5 : 6);
			default:
				break;
			case 1:
				requestData[1] = 7;
				break;
			case 2:
				requestData[1] = 8;
			}
		enqueueEffect(requestData);
	}

	private boolean isHealingSkill(int skillId) {
		switch (skillId) {
			case 9:
			case 10:
				return true;
		}
		return false;
	}

	public final boolean isDamageSkill(int skillId) {
		switch (skillId) {
			case 11:
				return true;
		}
		return false;
	}

	private boolean isBuffSkill(int skillId) {
		switch (skillId) {
			case 3:
			case 5:
			case 15:
			case 16:
				return true;
		}
		return false;
	}

	private boolean isStatusSkill(int skillId) {
		switch (skillId) {
			case 1:
			case 2:
				return true;
		}
		return false;
	}

	private boolean isReviveSkill(int skillId) {
		switch (skillId) {
			case 9:
				return true;
		}
		return false;
	}

	/**
	 * The amount is tenths of max hp. With maxHp 120 and value 3 it is 36, and a heal is capped at
	 * the missing hp, so at hp 100 it becomes 20. Type 11 subtracts the amount but shows it as
	 * positive.
	 */
	private void applyHpChange(int type, int value) {
		if (value == 0)
			return;

		int amount;
		switch (type) {
			case 9:
			case 10:
				amount = (this.maxHp * value / 10);
				if (this.hp + amount > this.maxHp)
					amount = (this.maxHp - this.hp);
				this.changeHp(amount);
				this.addFloatText(0, 0, amount);
				this.playIdle();
				break;
			case 11:
				amount = (this.maxHp * value / 10);
				this.changeHp(-amount);
				this.addFloatText(0, 0, amount);
		}
	}

	private void applyMpChange(int type, int value) {
		if (value == 0)
			return;
		// Same tenths rule as hp; only type 10 restores mp, capped at the missing amount.
		int i = this.maxMp * value / 10;
		switch (type) {
			default:
				break;
			case 10:
				if (this.mp + i > this.maxMp)
					i = (this.maxMp - this.mp);
				this.changeMp(i);
				addFloatText(1, 0, i);
		}
	}

	private void applySpChange(int type, int value) {
		if (value == 0)
			return;
		int i = this.maxStamina * value / 10;
		switch (type) {
			default:
				break;
			case 10:
				if (this.stamina + i > this.maxStamina)
					i = (this.maxStamina - this.stamina);
				this.changeStamina(i);
				addFloatText(2, 0, i);
		}
	}

	/**
	 * Brings a defeated unit back at 1 hp with every status counter cleared; playIdle then sets
	 * phase 0.
	 */
	private final void revive() {
		if (!isDefeated())
			return;
		this.hp = 1;
		for (int i = 0; i < 17; i++)
			this.statusTimers[i] = 0;
		playIdle();
	}

	private boolean isCleanseSkill(int skillId) {
		switch (skillId) {
			case 12:
				return true;
		}
		return false;
	}

	/**
	 * If the status is already running, only its turn count is refreshed, so a buff multiplies a
	 * stat once. Example: defense 20 with effectId 5 becomes 20 * 15 / 10 = 30. An attack buff
	 * also rewrites state[11] so the next basic attack uses it.
	 */
	private void applyStatus(int statusId, int effectId, int duration, int turns) {
		if (this.statusTimers[statusId] > 0) {
			this.statusTimers[statusId] = turns;
			return;
		}

		switch (statusId) {
			case 3:
				this.defense = this.defense * (effectId + 10) / 10;
				break;
			case 5:
				this.attack = this.attack * (effectId + 10) / 10;
				this.state[11] = -this.attack;
				break;
			case 15:
				this.maxHp = this.maxHp * (effectId + 10) / 10;
				UnitBarPanel.getInstance().syncStats();
				break;
			case 16:
				this.maxMp = this.maxMp * (effectId + 10) / 10;
				UnitBarPanel.getInstance().syncStats();
				break;
		}

		this.statusTimers[statusId] = turns;
	}

	/**
	 * Only ids 1 and 2 are timed this way; other ids are ignored.
	 */
	private final void setStatusTimer(int statusId, int effectId, int duration, int turns) {
		switch (statusId) {
			case 1:
			case 2:
				this.statusTimers[statusId] = turns;
		}
	}

	/**
	 * Clears only statuses 1 and 2; buffs and the defend counter stay.
	 */
	private final void clearStatusEffects() {
		for (int i = 0; i < 17; i++)
			switch (i) {
				case 1:
				case 2:
					this.statusTimers[i] = 0;
			}
	}

	/**
	 * Velocity is in the same fixed-point units as position; frameIndex wraps at frameCount.
	 */
	public final void advanceFrame() {
		this.posX += this.velX;
		this.posY += this.velY;

		this.frameIndex += 1;
		if (this.frameIndex >= this.frameCount)
			this.frameIndex = 0;
	}

	/**
	 * The low 16 bits pick the animation slot whose frame count is used. The whole value is kept
	 * as draw flags, so 0x00010003 selects slot 3.
	 */
	protected final void setSprite(int spriteData) {
		if (sprite == null)
			return;
		this.spriteFlags = spriteData;
		int i = spriteData & 0xFFFF;
		this.frameIndex = 0;
		this.frameCount = ((short) this.sprite.getSlotFrame(i));
	}

	public final void renderCursor(Graphics g) {
		int drawX = this.posX >> 10;
		int drawY = this.posY >> 10;

		if (this.sprite.cacheIndex > 3) {
			UiDraw.drawBlink(g, drawX, drawY, false);
			return;
		}

		UiDraw.drawBlink(g, drawX, drawY, true);
	}

	/**
	 * The offset is added to both x and y, shifting the drawing diagonally.
	 */
	public final void paintUnit(Graphics g, int offset) {
		int drawX = (this.posX >> 10) + offset;
		int drawY = (this.posY >> 10) + offset;

		if (isDefeated()) {
			renderBody(g, drawX, drawY);
		} else {
			if (this.sprite != null) {
				if (this.sprite.cacheIndex > 3) {
					this.sprite.draw(g, drawX, drawY, this.spriteFlags | 0x80000000, this.frameIndex,
							this.spriteSlot);
				} else {
					this.sprite.draw(g, drawX, drawY, this.spriteFlags, this.frameIndex, this.spriteSlot);
				}
				if (this.badgeSprite == null)
					this.badgeSprite = Animation.getAnimation(104);
				// status badge above the unit while it is silenced or cannot act
				int badge = -1;
				if (isSilenced() || !canAct())
					badge = 1;
				if (badge >= 0) {
					// The badge loops through its frames; on the frame where the counter wraps to
					// 0 nothing is drawn.
					if (this.badgeFrame < this.badgeSprite.getSlotFrame(1)) {
						this.badgeSprite.draw(g, drawX, drawY - 35, 1, this.badgeFrame++, 0);
					} else {
						this.badgeFrame = 0;
					}
				}
			}
			drawOverlay(g);
		}

		// floating texts, walked as a ring buffer starting at the write head
		int i = this.effectHead;
		do {
			if (this.pendingEffects[i] != null) {
				// A negative counter is a start delay and counts up to 0 without drawing.
				if (this.pendingEffects[i][0] < 0) {
					this.pendingEffects[i][0] += 1;
				} else {
					int drawOffsetX;
					if ((this instanceof BattleScene))
						drawOffsetX = ((this.posX >> 10) + floatOffsets[0][this.pendingEffects[i][0]]);
					else
						drawOffsetX = ((this.posX >> 10) + floatOffsets[1][this.pendingEffects[i][0]]);
					int drawOffsetY = (this.posY >> 10) + floatOffsets[2][this.pendingEffects[i][0]];
					// Only the magnitude is shown; the kind in slot 1 picks the colour.
					if (this.pendingEffects[i][3] < 0)
						this.pendingEffects[i][3] = (-this.pendingEffects[i][3]);
					switch (this.pendingEffects[i][1]) {
						case 5:
							GfxUtil.drawText(g, String.valueOf(this.pendingEffects[i][3]), drawOffsetX,
									drawOffsetY,
									33, 16777215, 14423100);
							break;
						case 6:
							GfxUtil.drawText(g, String.valueOf(this.pendingEffects[i][3]), drawOffsetX,
									drawOffsetY,
									33, 16777215, 14423100);
							break;
						case 4:
							GfxUtil.drawText(g, String.valueOf(this.pendingEffects[i][3]), drawOffsetX,
									drawOffsetY,
									33, 16777215, 14423100);
							break;
						case 7:
							GfxUtil.drawText(g, String.valueOf(this.pendingEffects[i][3]),
									drawOffsetX,
									drawOffsetY - GfxUtil.fontHeight, 33,
									16777215, 26316);
							break;
						case 8:
							GfxUtil.drawText(g, String.valueOf(this.pendingEffects[i][3]), drawOffsetX,
									drawOffsetY,
									33, 16777215, 16763904);
							break;
						case 0:
							GfxUtil.drawText(g, "\u95ea\u907f", drawOffsetX, drawOffsetY, 33,
									16777215,
									16751052);
					}

					// An entry lives 8 drawn frames, matching the width of floatOffsets. A unit at
					// 0 hp triggers onDeath when its last text expires.
					if (++this.pendingEffects[i][0] >= 8) {
						if ((this.pendingEffects[i] != null) && (this.hp <= 0))
							onDeath();
						this.pendingEffects[i] = null;
					}
				}
			}
			if (++i >= 6)
				i = 0;
		} while (i != this.effectHead);
	}

	protected void drawOverlay(Graphics g) {
	}

	/**
	 * True only when all six ring slots are empty.
	 */
	public final boolean hasNoEffects() {
		int i = 0;
		while ((i < 6) && (this.pendingEffects[i] == null))
			i++;

		boolean bool = false;
		if (i >= 6)
			bool = true;
		return bool;
	}

	/**
	 * When all six slots are full, this overwrites the oldest entry.
	 */
	private void enqueueEffect(int[] effect) {
		this.pendingEffects[this.effectHead] = effect;
		if (++this.effectHead >= 6)
			this.effectHead = 0;
	}

	public final int getMaxHp() {
		return this.maxHp;
	}

	/**
	 * Clamped to 0..maxHp: hp 10 with -25 becomes 0.
	 */
	protected void changeHp(int amount) {
		this.hp += amount;
		this.hp = Math.max(0, this.hp);
		this.hp = Math.min(this.maxHp, this.hp);
	}

	public final int getHp() {
		return this.hp;
	}

	public final int getMp() {
		return this.mp;
	}

	public final int getMaxMp() {
		return this.maxMp;
	}

	public final int getStamina() {
		return this.stamina;
	}

	public final int getMaxStamina() {
		return this.maxStamina;
	}

	protected final void changeMp(int amount) {
		this.mp += amount;
		this.mp = Math.max(0, this.mp);
		this.mp = Math.min(this.maxMp, this.mp);
	}

	private void changeStamina(int amount) {
		this.stamina += amount;
		this.stamina = Math.max(0, this.stamina);
		this.stamina = Math.min(this.maxStamina, this.stamina);
	}

	public final void startShake(int time, int amount) {
		this.shakeTime = time;
		this.shakeAmount = amount;
	}

	/**
	 * While shakeTime is not negative, the sign flips each call. startShake(3, 2) gives +2, -2,
	 * +2, -2, and the next call zeroes both offset and amount.
	 */
	public final void updateShake() {
		if (this.shakeTime >= 0) {
			if ((--this.shakeTime & 0x1) == 0)
				this.shakeOffset = this.shakeAmount;
			else
				this.shakeOffset = (-this.shakeAmount);
		} else {
			this.shakeOffset = 0;
			this.shakeAmount = 0;
		}
	}

	public final void stopShake() {
		this.shakeTime = 0;
		this.shakeOffset = 0;
	}

	public final int getShakeOffset() {
		return this.shakeOffset;
	}

	/**
	 * spawnData holds x and y in pixels, shifted into fixed point, then initiative. All statuses
	 * and floating texts are cleared and the unit starts with no action (state[0] = 5).
	 */
	protected final void spawn(int[] spawnData) {
		this.startX = spawnData[0] << 10;
		this.startY = spawnData[1] << 10;
		this.posX = this.startX;
		this.posY = this.startY;
		this.initiative = spawnData[2];
		for (int i = 0; i < 17; i++)
			this.statusTimers[i] = 0;
		for (int i = 0; i < 6; i++)
			this.pendingEffects[i] = null;
		this.effectHead = 0;
		playIdle();
		this.state[0] = 5;
		for (int i = 0; i < 1; i++)
			this.markers[0][0] = -1;
		this.ready = true;
	}

	private boolean isPreparing() {
		boolean bool = false;
		if (this.phase == 2)
			bool = true;
		return bool;
	}

	private boolean isRetreating() {
		boolean bool = false;
		if (this.phase == 6)
			bool = true;
		return bool;
	}

	public final boolean isDefeated() {
		boolean bool = false;
		if (this.phase == 5)
			bool = true;
		return bool;
	}

	public final boolean isActive() {
		boolean bool = false;
		if ((!isDefeated()) && (!isRetreating()))
			bool = true;
		return bool;
	}

	/**
	 * Requires a queued action (state[0] not 5), as well as being active and not silenced.
	 */
	public final boolean canAttack() {
		boolean bool = false;
		if ((isActive()) && (!isSilenced()) && (isNotIdle()))
			bool = true;
		return bool;
	}

	/**
	 * Status 1 blocks acting in the same way as silence.
	 */
	public final boolean canAct() {
		boolean bool = false;
		if ((!isDefeated()) && (!isSilenced()) && (this.statusTimers[1] <= 0))
			bool = true;
		return bool;
	}

	protected final boolean isNotIdle() {
		boolean bool = false;
		if (this.state[0] != 5)
			bool = true;
		return bool;
	}

	public final boolean isSilenced() {
		boolean bool = false;
		if (this.statusTimers[2] > 0)
			bool = true;
		return bool;
	}

	public final boolean isDefending() {
		boolean bool = false;
		if (this.statusTimers[0] > 0)
			bool = true;
		return bool;
	}

	public final boolean canUseSkill() {
		boolean bool = false;
		if ((isActive()) && (!isSilenced()) && (this.ready))
			bool = true;
		return bool;
	}

	public final boolean isOnField() {
		return isActive();
	}

	public final boolean isInPlay() {
		return isActive();
	}

	public final int getPosX() {
		return this.posX;
	}

	public final int getPosY() {
		return this.posY;
	}

	/**
	 * Each positive counter drops by one per call, and onStatusExpired runs on the call that takes
	 * it to 0.
	 */
	public final void tickStatuses() {
		for (int i = 0; i < 17; i++)
			if (this.statusTimers[i] > 0) {
				this.statusTimers[i] -= 1;
				if (this.statusTimers[i] == 0)
					this.onStatusExpired(i);
			}
	}

	public final int getRawY() {
		return this.posY;
	}

	static {
		int[] anchors = { 33, 34, 35 };

		// j grows by 3 each frame and i accumulates it, so y runs -17, -31, -42, -50, -55, -57,
		// -56, -52: it rises, slows, then sinks back. The x rows move 5 pixels per frame.
		int i = 0;
		int j = -20;

		int k = 0;
		while (k < 8) {
			j += 3;
			i += j;
			floatOffsets[0][k] = (0 + k * -5);
			floatOffsets[1][k] = (0 + k * 5);
			floatOffsets[2][k] = i;

			k++;
		}

	}

	/**
	 * statusTimers is allocated here, since spawn and the status methods index it directly.
	 */
	public UnitActor(GameWorld world) {
		this.world = world;
		this.statusTimers = new int[17];
	}

	public void renderEffects(Graphics g) {
	}

	public void setSpriteId(int spriteId) {
		setSprite(spriteId);
	}

	public void onTick() {
	}

	/**
	 * Returns the unit to its start position, reports the failed flight to the world, requests a
	 * world advance and goes idle.
	 */
	public void onEscapeFailed() {
		this.resetPosition();
		this.world.fleeFailed();
		this.refreshWorld();
		this.playIdle();
	}
}
