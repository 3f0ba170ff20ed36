/*
 * Runs a turn-based battle as a frame-driven state machine: render is called once per frame, draws
 * the tile background, the units sorted by y, the active panels and any message window, then
 * advances the logic for the current state. A battle begins with start, which picks a transition
 * effect and enters state 9. Once the closing wipe completes, the party and enemy slots are filled
 * into units, and the opening wipe in state 10 leads through a short countdown into state 0. In
 * state 0 units take command turns in order; state 1 then plays their actions, while states 11 and
 * 12 pace the step to the next actor or into the results. MessageWindow calls back through run
 * when a window closes, which clears dialog and either shows the next results page or returns to
 * the command phase. getInstance lazily builds the shared world with three hero slots, three enemy
 * slots and three panels.
 */
package rpg.extend.game;

import java.io.DataInputStream;
import java.io.IOException;

import app.input.KeyQueue;
import game.tile.TileMap;
import app.resource.ResourceReader;
import javax.microedition.lcdui.Graphics;
import rpg.extend.data.DataRecord;
import rpg.extend.data.DataTables;
import rpg.extend.menu.ScreenManager;
import rpg.extend.script.SequenceManager;
import rpg.extend.ui.MessageWindow;
import app.anim.EventScript;
import rpg.pathfinding.Callback;
import rpg.gfx.util.GfxUtil;

public final class GameWorld implements Callback {
  /**
   * Index into units of the unit whose command or action is in progress, or -1 when none is.
   */
  public int currentUnit;
  /**
   * Hero slots first, then enemy slots; only the first unitCount entries are used, out of a
   * capacity of six.
   */
  public UnitActor[] units;
  public EventScript[] effects;
  /**
   * Shared 208x208 background created on the first loadBackground call and drawn by drawWorld with
   * the shake offset.
   */
  public static TileMap canvas;
  /**
   * Selects the branch of render's switch that runs each frame.
   */
  protected int state;
  private boolean autoMode;
  private static MessageWindow dialog;
  /**
   * Frames of screen shake left; drawWorld counts it down and flips the offset sign on each frame.
   */
  private int shakeTimer;
  private int shakeAmount;
  private int shakeOffset;
  /**
   * Set by requestAdvance and consumed in state 0 only after the current unit's onCommand, so the
   * unit switch happens after that frame's input handling.
   */
  private boolean pendingAdvance;
  /**
   * 0 for none, 1 for a hero check, 2 for an enemy check; state 1 evaluates it only once the round
   * has gone idle.
   */
  private int pendingCommand;
  private int expTotal;
  /**
   * expTotal split evenly among the units whose sharesExp is true, passed to each unit's
   * getDialogLines on the results pages.
   */
  private int averageExp;
  private int goldTotal;
  /**
   * Summary lines built in state 12: three fixed lines followed by one line per reward item, all
   * within 20 slots.
   */
  private String[] resultLines;
  private int resultCount;
  /**
   * Pages of the current unit's results text, each page shown in one window; null means the next
   * unit's pages must be fetched.
   */
  private String[][] pageLines;
  private int pageIndex;
  /**
   * Five reward slots with -1 meaning empty; the reward loop in state 12 fills at most two of
   * them.
   */
  private int rewardIds[];
  private int effectType;
  private boolean effectDone;
  /**
   * Pool of effect indices; start picks one at random for each battle.
   */
  private static final int[] effectOrder = {0, 1, 2, 3, 4};
  /**
   * Transition progress values: stripeOffset runs 0..10, arcAngle 0..60, slideX and slideY
   * -208..0, and stripeY 0..8; the closing wipe moves each toward its full-cover end and the
   * opening wipe moves it back.
   */
  private int stripeOffset;
  private int arcAngle;
  private int slideX;
  private int stripeY;
  private int slideY;
  private GameManager gameManager;
  private UnitBarPanel menu;
  private BattleScene[] heroes;
  private GameScene[] enemies;
  private int unitCount;
  /**
   * Copy of the used part of units, re-sorted by y in place every frame; scans stop at the first
   * null entry.
   */
  private UnitActor[] drawOrder;
  private static GameWorld instance;
  /**
   * Static and shared by every world built by getInstance, although each new world replaces the
   * entries with fresh Spawner objects.
   */
  private static Spawner[] panels;
  private boolean replayable;
  private boolean locked;
  /**
   * Frames left for states 8, 11 and 12, decremented by countdownFinished.
   */
  private int countdown;

  /**
   * Each frame draws first and then steps the state's logic; any exception is printed and
   * swallowed, so one failing frame does not stop later frames.
   */
  public final void render(Graphics g) {
    try {
      switch (this.state) {
        case 0:
          this.drawWorld(g);

          try {
            // Caught on its own so that an error in the unit UI still lets updateUnits and
            // onCommand run this frame.
            this.units[this.currentUnit].renderUi(g);
          } catch (Exception e) {
            e.printStackTrace();
          }

          this.updateUnits();
          this.units[this.currentUnit].onCommand();
          if (this.pendingAdvance) {
            this.pendingAdvance = false;
            this.advanceUnit();
          }
          break;
        case 1:
          this.drawWorld(g);
          this.updateUnits();
          this.tickUnits();
          // The round counts as idle only when no shake is left, no message is showing, no panel
          // is active, every unit has finished its action, and every unit's hasNoEffects returns
          // true.
          boolean roundOver = false;
          if (this.shakeTimer <= 0 && dialog == null && this.noPanelActive() && this.allUnitsReady()) {
            roundOver = true;

            for (int i = 0; i < this.unitCount; i++) {
              if (!this.units[i].hasNoEffects()) {
                roundOver = false;
                break;
              }
            }
          }

          // Rechecks the state because a unit's updateState can switch to the command phase during
          // this same frame.
          if (roundOver && this.state != 0) {
            boolean handled;
            switch (this.pendingCommand) {
              // requestHeroCheck: no active BattleScene unit left goes to state 13. If one remains,
              // handled is cleared so play continues through state 11.
              case 1:
                this.pendingCommand = 0;
                handled = false;

                for (int i = 0; i < this.unitCount; i++) {
                  if (this.units[i] instanceof BattleScene && this.units[i].isActive()) {
                    handled = true;
                    break;
                  }
                }

                if (!handled) {
                  this.state = 13;
                  handled = true;
                } else {
                  handled = false;
                }
                break;
              // requestEnemyCheck: no active GameScene unit left starts the results after a 10-frame
              // countdown in state 12. Otherwise play continues through state 11.
              case 2:
                this.pendingCommand = 0;
                handled = false;

                for (int i = 0; i < this.unitCount; i++) {
                  if (this.units[i] instanceof GameScene && this.units[i].isActive()) {
                    handled = true;
                    break;
                  }
                }

                if (!handled) {
                  this.countdown = 10;
                  this.state = 12;

                  for (int i = 0; i < this.unitCount; i++) {
                    this.units[i].stopEffects();
                  }

                  handled = true;
                } else {
                  handled = false;
                }
                break;
              default:
                // With no pending check, the idle round is treated as handled only while the
                // escape message of state 6 is up, so the step to state 11 does not override it.
                handled = this.state == 6;
            }

            // Waits six frames in state 11, then hands the action to the next unit that can
            // attack.
            if (!handled) {
              this.state = 11;
              this.countdown = 6;
            }
          }

          this.updatePanels();
          break;
        case 2:
          this.drawWorld(g);
          this.updateUnits();
          this.updatePanels();
          break;
        case 3:
          this.drawWorld(g);
          this.updateUnits();
          return;
        case 4:
          this.drawWorld(g);
          this.updateUnits();
          this.tickUnits();
          // End of a round: once every unit has finished its action, effects are stopped and a
          // three-frame countdown in state 8 leads back to resetTurn.
          if (this.allUnitsReady()) {
            int i = 0;

            for (int count = this.unitCount; i < count; i++) {
              this.units[i].stopEffects();
            }

            this.startCountdown();
            return;
          }
          break;
        default:
          return;
        case 6:
          this.drawWorld(g);
          this.updateUnits();
          return;
        case 7:
          this.drawWorld(g);
          this.updateUnits();
          // Runs a scripted sequence frame by frame and starts a new command phase when the
          // sequence stops running.
          SequenceManager sequence = SequenceManager.getInstance();
          sequence.advance();
          if (!sequence.isRunning()) {
            this.resetTurn();
            return;
          }
          return;
        case 8:
          this.drawWorld(g);
          this.updateUnits();
          // The state check lets a countdown finish without overriding a command phase that
          // started during this frame.
          if (this.countdownFinished() && this.state != 0) {
            this.resetTurn();
          }
          break;
        case 9:
          // closing transition before the battle starts
          switch (this.effectType) {
            case 0:
              ++this.stripeOffset;
              if (this.stripeOffset > 10) {
                this.stripeOffset = 10;
                this.effectDone = true;
              }

              this.drawStripes(g);
              break;
            case 1:
              this.arcAngle += 10;
              if (this.arcAngle > 60) {
                this.arcAngle = 60;
                this.effectDone = true;
              }

              this.drawRadialWipe(g);
              break;
            case 2:
              this.slideX += 20;
              if (this.slideX > 0) {
                this.slideX = 0;
                this.effectDone = true;
              }

              this.drawShiftedRows(g);
              break;
            case 3:
              ++this.stripeY;
              if (this.stripeY > 8) {
                this.stripeY = 8;
                this.effectDone = true;
              }

              this.drawSpacedBars(g);
              break;
            case 4:
              this.slideY += 20;
              if (this.slideY > 0) {
                this.slideY = 0;
                this.effectDone = true;
              }

              this.drawShiftedColumns(g);
              break;
            default:
              break;
          }

          // Until the screen is fully covered, nothing else happens in this state.
          if (!this.effectDone) {
            return;
          }

          boolean auto = this.autoMode;
          this.menu = UnitBarPanel.getInstance();
          canvas.resetClip();
          this.pendingCommand = 0;
          this.pendingAdvance = false;
          this.unitCount = 0;
          this.currentUnit = -1;
          GameSave saveRecord = GameSave.getInstance();
          boolean[] partyFlags = saveRecord.getPartyFlags();
          int flagCount = partyFlags.length;
          int heroIndex = 0;

          // Each true party flag, in flag order, takes the next free hero slot, so flags 0 and 2
          // set up hero slots 0 and 1 as party members 0 and 2.
          for (int i = 0; i < flagCount; ++i) {
            if (partyFlags[i]) {
              this.heroes[heroIndex].setupHero(i, heroIndex, auto);
              this.units[this.unitCount++] = this.heroes[heroIndex];
              this.menu.addUnit(this.heroes[heroIndex]);
              ++heroIndex;
            }
          }

          // With no flagged member, hero slot 0 is still set up as party member 0, so the battle
          // always has a hero.
          if (this.unitCount == 0) {
            this.heroes[0].setupHero(0, 0, auto);
            this.units[this.unitCount++] = this.heroes[0];
            this.menu.addUnit(this.heroes[0]);
          }

          GameConfig enemyConfig = GameConfig.getInstance();
          int slotCount = enemyConfig.getSlotCount();

          // Enemy slots follow the heroes in units, one per configured slot.
          for (int i = 0; i < slotCount; ++i) {
            this.enemies[i].setupEnemy(enemyConfig.getSlot(i), i);
            this.units[this.unitCount++] = this.enemies[i];
          }

          // drawOrder starts in units order, and drawWorld re-sorts it by y from here on.
          System.arraycopy(this.units, 0, this.drawOrder, 0, this.unitCount);
          this.shakeTimer = 0;
          this.shakeOffset = 0;

          for (int i = 0; i < this.drawOrder.length && this.drawOrder[i] != null; ++i) {
            this.drawOrder[i].stopShake();
          }

          // effectDone is already true at this point, so this switches to state 10 for the opening
          // wipe.
          this.waitForFinish();
          return;
        case 10:
          // opening transition over the battle scene
          this.drawWorld(g);
          // Runs the chosen effect backwards until it reaches its uncovered end; for example,
          // arcAngle loses 10 per frame from 60, drops below 0 on the seventh frame, clamps to 0
          // and calls finishOpening, which enters the countdown.
          switch (this.effectType) {
            case 0:
              --this.stripeOffset;
              if (this.stripeOffset < 0) {
                this.stripeOffset = 0;
                this.finishOpening();
              }

              this.drawStripes(g);
              return;
            case 1:
              this.arcAngle -= 10;
              if (this.arcAngle < 0) {
                this.arcAngle = 0;
                this.finishOpening();
              }

              this.drawRadialWipe(g);
              return;
            case 2:
              this.slideX -= 20;
              if (this.slideX < -208) {
                this.slideX = -208;
                this.finishOpening();
              }

              this.drawShiftedRows(g);
              return;
            case 3:
              --this.stripeY;
              if (this.stripeY < 0) {
                this.stripeY = 0;
                this.finishOpening();
              }

              this.drawSpacedBars(g);
              return;
            case 4:
              this.slideY -= 20;
              if (this.slideY < -208) {
                this.slideY = -208;
                this.finishOpening();
              }

              this.drawShiftedColumns(g);
            default:
              return;
          }
        case 11:
          this.drawWorld(g);
          this.updateUnits();
          // After the six-frame pause, action passes to the next unit after currentUnit that can
          // attack.
          if (this.countdownFinished()) {
            this.state = 1;
            this.advanceToNextUnit();
            return;
          }
          break;
        case 12:
          this.drawWorld(g);
          this.updateUnits();
          // After the ten-frame pause, the results are computed once and shown; currentUnit is set
          // to -1 so the page walk in showNextPage starts at unit 0.
          if (this.countdownFinished()) {
            this.state = 2;
            this.currentUnit = -1;

            for (int i = 0; i < this.resultLines.length; i++) {
              this.resultLines[i] = null;
            }

            int totalExp = 0;

            // Sums the rewards of every unit; for example, 300 total exp with three sharing units
            // gives averageExp 100.
            for (int i = 0; i < this.unitCount; i++) {
              totalExp += this.units[i].getExpReward();
            }

            this.expTotal = totalExp;
            int sharerCount = 0;

            for (int i = 0; i < this.unitCount; i++) {
              if (this.units[i].sharesExp()) {
                ++sharerCount;
              }
            }

            this.averageExp = this.expTotal / sharerCount;
            GameSave save = GameSave.getInstance();

            for (int i = 0; i < 5; i++) {
              this.rewardIds[i] = -1;
            }

            int rewardCount = 0;

            // Each drop of each defeated unit is granted when nextRandom(2, true) returns 0; the
            // labelled break ends both loops once two rewards have been granted.
            rewardLoop:
            for (int i = 0; i < this.unitCount; i++) {
              int[] drops;
              if (this.units[i].isDefeated() && (drops = this.units[i].getDrops()) != null) {
                for (int j = 0; j < drops.length; j++) {
                  if (GfxUtil.nextRandom(2, true) == 0) {
                    this.rewardIds[rewardCount++] = drops[j];
                    save.addKeyItem(drops[j]);
                    if (rewardCount >= 2) {
                      break rewardLoop;
                    }
                  }
                }
              }
            }

            this.goldTotal = 0;

            for (int i = 0; i < this.unitCount; i++) {
              this.goldTotal += this.units[i].getGoldReward();
            }

            GameSave.getInstance().addGold(this.goldTotal);
            int lineCount = 0;
            StringBuffer buffer = GfxUtil.getClearedBuffer();
            buffer.append("战斗胜利");
            ++lineCount;
            this.resultLines[0] = buffer.toString();
            buffer = GfxUtil.getClearedBuffer();
            buffer.append("获得经验值");
            buffer.append(this.expTotal);
            ++lineCount;
            this.resultLines[1] = buffer.toString();
            buffer = GfxUtil.getClearedBuffer();
            buffer.append("打败敌人获得");
            buffer.append(this.goldTotal);
            buffer.append("文钱");
            ++lineCount;
            this.resultLines[2] = buffer.toString();
            DataTables tables = DataTables.getInstance();

            for (int i = 0; i < 5; i++) {
              StringBuffer itemBuffer = GfxUtil.getClearedBuffer();
              if (this.rewardIds[i] != -1) {
                DataRecord record = tables.getRecord(6, this.rewardIds[i]);
                itemBuffer.append(record != null ? record.getString(0) : "");
                this.resultLines[lineCount++] = itemBuffer.toString();
              }
            }

            this.resultCount = lineCount;
            // Closing this window calls run, which in state 2 starts the per-unit result pages.
            dialog = MessageWindow.getInstance(this);
            dialog.showChoices(this.resultLines, this.resultCount);
            return;
          }
          break;
        case 13:
          this.drawWorld(g);
          // State 3 only draws on later frames, so the branches below run only once.
          this.state = 3;
          this.currentUnit = -1;
          this.averageExp = 0;
          // When replayable, units of a small type play idle before the world returns to the menu;
          // otherwise the whole battle is released, instance is cleared so the next getInstance
          // builds a fresh world, and the manager receives command 8.
          if (this.replayable) {
            for (int i = 0; i < this.units.length; ++i) {
              if (this.units[i] != null && GameConfig.isSmall(this.units[i].type)) {
                this.units[i].playIdle();
                this.units[i].getDialogLines(0);
              }
            }

            this.endBattle();
          } else {
            this.resetBattle();
            instance = null;
            this.gameManager.handleCommand(8);
          }

          this.updateUnits();
          break;
        case 14:
          this.drawWorld(g);
          this.updateUnits();
          return;
        case 15:
          this.drawWorld(g);
          ((ScreenManager)null).paint(g);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private final void drawWorld(Graphics g) {
    if (this.shakeTimer > 0) {
      --this.shakeTimer;
      // The offset alternates with the parity of the remaining frames; with a timer of 9 and an
      // amount of 3, the frames get +3, -3, +3 and so on for nine frames, then 0.
      if ((this.shakeTimer & 1) == 0) {
        this.shakeOffset = this.shakeAmount;
      } else {
        this.shakeOffset = -this.shakeAmount;
      }
    } else {
      this.shakeOffset = 0;
    }

    for (int i = 0; i < this.drawOrder.length && this.drawOrder[i] != null; i++) {
      this.drawOrder[i].updateShake();
    }

    canvas.renderView(g, this.shakeOffset);

    // sort by y so lower units are drawn on top
    for (int currCount = this.unitCount, j = 1; j < currCount; j++) {
      UnitActor drawUnit = this.drawOrder[j];
      int loc = drawUnit.getRawY();
      int k = j;

      while (k > 0 && this.drawOrder[k - 1].getRawY() > loc) {
        this.drawOrder[k] = this.drawOrder[k - 1];
        k--;
      }

      this.drawOrder[k] = drawUnit;
    }

    for (int count = this.unitCount, n = 0; n < count; n++) {
      if (this.drawOrder[n].isVisible()) {
        try {
          this.drawOrder[n].paintUnit(g, this.drawOrder[n].getShakeOffset());
        } catch (Exception e) {
          System.out.print("animation null id:" + this.drawOrder[n].sprite.cacheIndex);
          e.printStackTrace();
        }
      }
    }

    // The acting unit's effects are drawn over all units, and panels and the message window are
    // drawn over those.
    if (this.currentUnit >= 0) {
      this.units[this.currentUnit].renderEffects(g);
    }

    this.drawPanels(g);
    if (dialog != null) {
      dialog.render(g);
    }

    // The unit bar is hidden while a message window is showing.
    if (dialog == null) {
      this.menu.paintUnits(g);
    }
  }

  public final boolean isUnlocked() {
    return !this.locked;
  }

  public final void fleeFailed() {
    // State 14 holds the battle until the message window closes, and run then returns to the
    // command phase.
    this.state = 14;
    this.showMessage("逃跑失败");
  }

  private final void showMessage(String msg) {
    // Shows the text through showCountdown with a value of 15, using this world as the callback.
    dialog = MessageWindow.getInstance(this);
    dialog.showCountdown(msg, 15);
  }

  /**
   * Callback for a closing message window; dialog is cleared first so drawWorld stops drawing it
   * and state 1 can see the round as idle again.
   */
  public final void run() {
    dialog = null;
    switch (this.state) {
      case 2:
        this.showNextPage();
        break;
      case 6:
        this.showNextPage();
      // State 6 falls through here after showing the next page, and states 7 and others need no
      // action.
      case 7:
      default:
        break;
      case 14:
        this.state = 0;
    }

  }

  public final void startShake(int duration, int strength) {
    // The screen shake and every unit's shake use the same 9 frames and strength 3, so they stay
    // in step.
    this.shakeTimer = 9;
    this.shakeAmount = 3;

    try {
      for (int i = 0; i < this.drawOrder.length; ++i) {
        if (this.drawOrder[i] != null) {
          this.drawOrder[i].startShake(9, 3);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Starts a new command phase by searching from the first unit.
   */
  private final void resetTurn() {
    this.state = 0;
    this.currentUnit = -1;
    this.advanceUnit();
  }

  public final void requestAdvance() {
    this.pendingAdvance = true;
  }

  /**
   * Gives a command turn to the next unit after currentUnit whose canUseSkill is true; when none
   * is left, the action phase begins in state 1 from the first unit that can attack.
   */
  private final void advanceUnit() {
    int next = -1;

    for (int i = this.currentUnit + 1; i < this.unitCount; i++) {
      if (this.units[i].canUseSkill()) {
        next = i;
        break;
      }
    }

    this.currentUnit = next;

    if (this.currentUnit == -1) {
      this.state = 1;
      this.currentUnit = -1;
      this.advanceToNextUnit();
    } else {
      this.startUnitTurn();
    }
  }

  private final void startUnitTurn() {
    this.units[this.currentUnit].onReset();
  }

  private final void updateUnits() {
    if (this.units != null) {
      for (int i = 0; i < this.unitCount; i++) {
        if (this.units[i] != null) {
          this.units[i].advanceFrame();
        }
      }
    }
  }

  /**
   * Steps back to the nearest earlier BattleScene unit that can use a skill and refunds its item;
   * if there is none, the current unit just restarts its own turn.
   */
  public final void selectPreviousUnit() {
    int previous = -1;

    for (int i = this.currentUnit - 1; i >= 0; i--) {
      if (this.units[i] instanceof BattleScene && this.units[i].canUseSkill()) {
        previous = i;
        break;
      }
    }

    this.currentUnit = previous == -1 ? this.currentUnit : previous;
    if (previous != -1) {
      ((BattleScene) this.units[this.currentUnit]).refundItem();
    }

    this.startUnitTurn();
  }

  private final boolean allUnitsReady() {
    for (int i = 0; i < this.unitCount; ++i) {
      if (!this.units[i].isActionDone()) {
        return false;
      }
    }

    return true;
  }

  /**
   * Starts the action of the next unit that can attack; when none is left, state 4 ends the round,
   * calling onTurnReset on units that are not defeated and tickStatuses on units in play.
   */
  private final void advanceToNextUnit() {
    int next = -1;

    for (int i = this.currentUnit + 1; i < this.unitCount; i++) {
      if (this.units[i].canAttack()) {
        next = i;
        break;
      }
    }

    this.currentUnit = next;
    if (next == -1) {
      this.state = 4;

      for (int i = 0; i < this.unitCount; ++i) {
        if (!this.units[i].isDefeated()) {
          this.units[i].onTurnReset();
        }
      }

      for (int i = 0; i < this.unitCount; ++i) {
        if (this.units[i].isInPlay()) {
          this.units[i].tickStatuses();
        }
      }
      return;
    }

    this.units[this.currentUnit].startAction();
  }

  private final void tickUnits() {
    for (int i = 0; i < this.unitCount; i++) {
      this.units[i].updateState();
    }

  }

  public final void requestHeroCheck() {
    this.pendingCommand = 1;
  }

  public final void requestEnemyCheck() {
    this.pendingCommand = 2;
  }

  public final void showEscapeSuccess() {
    this.state = 6;
    this.currentUnit = -1;
    this.averageExp = 0;
    this.showMessage(labels[0]);
  }

  private final void endBattle() {
    this.resetBattle();
    this.gameManager.returnToMenu();
    SequenceManager.getInstance().updateAll(this.gameManager.currentScene.map);
  }

  private final void showNextPage() {
    boolean finished;

    while (true) {
      if (this.pageLines == null) {
        ++this.currentUnit;
        if (this.currentUnit < this.unitCount) {
          this.pageLines = this.units[this.currentUnit].getDialogLines(this.averageExp);
          continue;
        }

        finished = true;
      } else {
        if (this.pageIndex >= this.pageLines.length) {
          this.pageIndex = 0;
          this.pageLines = null;
          continue;
        }

        String[] page = this.pageLines[this.pageIndex];
        dialog = MessageWindow.getInstance(this);
        dialog.showChoices(page, page.length);
        ++this.pageIndex;
        finished = false;
      }
      break;
    }

    if (finished) {
      this.endBattle();
    }

  }

  /**
   * These four collectors copy matching units into out in units order and return the count, so out
   * must hold up to unitCount entries.
   */
  public final int collectHeroes(UnitActor[] out) {
    int count = 0;

    for (int i = 0; i < this.unitCount; ++i) {
      if (this.units[i] instanceof BattleScene) {
        out[count++] = this.units[i];
      }
    }

    return count;
  }

  public final int collectReadyHeroes(UnitActor[] out) {
    int count = 0;

    for (int i = 0; i < this.unitCount; ++i) {
      if (this.units[i] instanceof BattleScene && this.units[i].isOnField()) {
        out[count++] = this.units[i];
      }
    }

    return count;
  }

  public final int collectEnemies(UnitActor[] out) {
    int count = 0;

    for (int i = 0; i < this.unitCount; ++i) {
      if (this.units[i] instanceof GameScene) {
        out[count++] = this.units[i];
      }
    }

    return count;
  }

  public final int collectReadyEnemies(UnitActor[] out) {
    int count = 0;

    for (int i = 0; i < this.unitCount; ++i) {
      if (this.units[i] instanceof GameScene && this.units[i].isOnField()) {
        out[count++] = this.units[i];
      }
    }

    return count;
  }

  /**
   * Prepares a battle without touching units: it picks a random effect and sets its progress to
   * the uncovered start of the closing wipe, and state 9 then does the setup once the screen is
   * covered.
   */
  public final void start(boolean replayable, boolean autoMode, boolean locked) {
    this.state = 9;
    this.effectDone = false;
    this.effectType = effectOrder[GfxUtil.nextRandom(effectOrder.length, true)];
    switch (this.effectType) {
      case 0:
        this.stripeOffset = 0;
        break;
      case 1:
        this.arcAngle = 0;
        break;
      case 2:
        this.slideX = -208;
        break;
      case 3:
        this.stripeY = 0;
        break;
      case 4:
        this.slideY = -208;
    }

    this.locked = locked;
    this.replayable = replayable;
    this.autoMode = autoMode;
  }

  /**
   * Draws 11 vertical stripes centred at x = 10, 30, ... 210, each 2*stripeOffset wide, so at 10
   * the stripes join and cover the full width.
   */
  private final void drawStripes(Graphics g) {
    g.setClip(0, 0, 208, 208);
    g.setColor(0);

    for (int x = 10; x <= 218; x += 20) {
      g.fillRect(x - this.stripeOffset, 0, this.stripeOffset << 1, 208);
    }

  }

  /**
   * Draws six sectors starting every 60 degrees, each arcAngle wide, on a circle centred at
   * (104,104) with radius 173, which reaches past the screen corners, so at 60 the screen is
   * black.
   */
  private final void drawRadialWipe(Graphics g) {
    g.setClip(0, 0, 208, 208);
    g.setColor(0);

    for (int i = 0; i < 6; ++i) {
      g.fillArc(-69, -69, 346, 346, i * 60, this.arcAngle);
    }

  }

  /**
   * Even 8-pixel rows slide in from the left at slideX and odd rows from the right at -slideX; at
   * -208 both sets sit off screen, and at 0 they cover it.
   */
  private final void drawShiftedRows(Graphics g) {
    g.setClip(0, 0, 208, 208);
    g.setColor(0);
    int x = this.slideX;

    for (int y = 0; y < 208; y += 16) {
      g.fillRect(x, y, 208, 8);
    }

    x = -this.slideX;

    for (int y = 8; y < 208; y += 16) {
      g.fillRect(x, y, 208, 8);
    }

  }

  /**
   * Draws bars centred every 17 pixels from y = 8, each 2*stripeY tall; at the maximum height of
   * 16 a one-pixel line is left between bars.
   */
  private final void drawSpacedBars(Graphics g) {
    g.setClip(0, 0, 208, 208);
    g.setColor(0);

    for (int y = 8; y <= 216; y += 17) {
      g.fillRect(0, y - this.stripeY, 208, this.stripeY << 1);
    }

  }

  /**
   * Does the same as drawShiftedRows with columns, sliding even columns down from slideY and odd
   * columns up from -slideY.
   */
  private final void drawShiftedColumns(Graphics g) {
    g.setClip(0, 0, 208, 208);
    g.setColor(0);
    int y = this.slideY;

    for (int x = 0; x < 208; x += 16) {
      g.fillRect(x, y, 8, 208);
    }

    y = -this.slideY;

    for (int x = 8; x < 208; x += 16) {
      g.fillRect(x, y, 8, 208);
    }

  }

  /**
   * Polls every 100 ms until effectDone is set, then enters the opening wipe; if the sleep is
   * interrupted, the state stays as it was.
   */
  private final void waitForFinish() {
    try {
      while (!this.effectDone) {
        Thread.sleep(100L);
      }

      this.state = 10;
    } catch (Exception e) {
    }

  }

  /**
   * Clears queued keys so that presses made during the wipe are not taken as commands once the
   * three-frame countdown ends.
   */
  private void finishOpening() {
    SequenceManager.getInstance().updateAll(null);
    this.startCountdown();
    KeyQueue.getInstance().reset();
  }

  /**
   * Releases all three hero and enemy slots whether used or not and empties every unit list, so a
   * later start can rebuild them.
   */
  private void resetBattle() {
    int i;
    for (i = 0; i < 3; ++i) {
      this.heroes[i].release();
    }

    for (i = 0; i < 3; ++i) {
      this.enemies[i].releaseResources();
    }

    this.menu.clearUnits();

    for (i = 0; i < this.units.length; ++i) {
      this.units[i] = null;
    }

    if (this.effects != null) {
      for (i = 0; i < this.effects.length; ++i) {
        this.effects[i] = null;
      }
    }

    for (i = 0; i < this.drawOrder.length; ++i) {
      this.drawOrder[i] = null;
    }

    if (dialog != null) {
      dialog = null;
    }

  }

  public final Spawner[] getPanels() {
    return panels;
  }

  private final boolean noPanelActive() {
    for (int i = 0; i < panels.length; ++i) {
      if (panels[i].isActive()) {
        return false;
      }
    }

    return true;
  }

  private final void updatePanels() {
    for (int i = 0; i < panels.length; ++i) {
      if (panels[i].isActive()) {
        panels[i].update();
      }
    }

  }

  private final void drawPanels(Graphics g) {
    for (int i = 0; i < panels.length; ++i) {
      if (panels[i].isActive()) {
        panels[i].render(g);
      }
    }

  }

  /**
   * Lazily builds the shared world; the panels array is reused if it already exists, but its
   * entries are replaced on every build.
   */
  public static final GameWorld getInstance() {
    if (instance == null) {
      GameWorld world = new GameWorld();
      world.gameManager = GameManager.getInstance();
      world.heroes = new BattleScene[3];

      int i;
      for (i = 0; i < 3; ++i) {
        world.heroes[i] = new BattleScene(world);
      }

      world.enemies = new GameScene[3];

      for (i = 0; i < 3; ++i) {
        world.enemies[i] = new GameScene(world);
      }

      if (panels == null) {
        panels = new Spawner[3];
      }

      world.units = new UnitActor[6];
      world.drawOrder = new UnitActor[6];

      for (i = 0; i < panels.length; ++i) {
        panels[i] = new Spawner();
      }

      instance = world;
    }

    return instance;
  }

  private GameWorld() {
    this.resultLines = new String[20];
    this.rewardIds = new int[5];
  }

  private final void startCountdown() {
    // Three frames, because countdownFinished decrements before testing, so it returns true on the
    // third call.
    this.state = 8;
    this.countdown = 3;
  }

  private final boolean countdownFinished() {
    --this.countdown;
    return this.countdown <= 0;
  }

  /**
   * Builds the background once and reloads it on each call; for example, index 5 reads
   * "/res/05.tlmbin".
   */
  public static void loadBackground(int index) throws IOException {
    if (canvas == null) {
      canvas = new TileMap(208, 208);
    }

    DataInputStream stream = ResourceReader.openResource("/res/0" + index + ".tlmbin", -1);
    canvas.read(stream);
  }

  /**
   * Entry 0 is the text shown by showEscapeSuccess.
   */
  private static final String[] labels = new String[]{"逃跑成功！", "失败了！请重新开始", "获得：", "经验", "金钱：", "钱"};
}
