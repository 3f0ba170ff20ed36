package rpg.extend.game;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import app.view.Play;
import rpg.extend.ui.MenuPanel;
import rpg.gfx.util.GfxUtil;

/** Issue 7, the six battle jobs, each played with keys from the field map of a new game. */
@RunWith(harness.MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

	static int geti(Object o, String name) throws Exception {
		return ((Integer) Play.field(o, name)).intValue();
	}

	/** Every roll of the game's random source returns value % bound from now on (null: random again). */
	static void fixRandom(final int value) throws Exception {
		java.lang.reflect.Field f = GfxUtil.class.getDeclaredField("random");
		f.setAccessible(true);
		f.set(null, value < 0 ? new Random() : new Random() {
			public int nextInt() {
				return value;
			}
		});
	}

	static GameManager game() {
		return GameManager.getInstance();
	}

	static int gameState() throws Exception {
		return geti(game(), "stateId");
	}

	/** New game, the start zone's welcome line closed, on the field map. */
	static GameScene2 field() throws Exception {
		if (game() == null || game().getCurrentScene() == null) {
			Play.toTitle();
			Play.press(Play.OK);
			for (int i = 0; i < 400 && gameState() != 1; i++) {
				Play.frames(1);
			}
			Play.frames(30);
			Play.press(Play.OK);
			Play.frames(5);
		}
		assertEquals(1, gameState());
		assertNull(Play.field(game().getCurrentScene(), "dialog"));
		return game().getCurrentScene();
	}

	/** Starts a battle as the map monster (random) or a script (scripted, replayable) does. */
	static GameWorld battle(int[] enemies, boolean scripted, boolean replayable) throws Exception {
		GameScene2 scene = field();
		GameSave.getInstance().getHero(0).fillHp();
		if (scripted) {
			scene.startScriptedBattle(enemies, 0, replayable, true, false);
		} else {
			scene.startBattle(enemies, 1);
		}
		assertEquals(2, gameState());
		GameWorld w = GameWorld.getInstance();
		assertEquals(9, w.state);
		heroTurn(w);
		return w;
	}

	/** Plays frames until a hero waits for a command (true), or the battle has ended (false). */
	static boolean heroTurn(GameWorld w) throws Exception {
		for (int i = 0; i < 500 && gameState() == 2; i++) {
			if (w.state == 0 && w.currentUnit >= 0 && w.units[w.currentUnit] instanceof BattleScene
					&& Play.field(w.units[w.currentUnit], "view") != null) {
				return true;
			}
			if (w.state == 2 && Play.field(GameWorld.class, "dialog") != null) {
				return false;
			}
			Play.frames(1);
		}
		return false;
	}

	static BattleScene hero(GameWorld w) {
		return (BattleScene) w.units[w.currentUnit];
	}

	/** Ring positions: 0 attack, 1 skill, 2 item, 3 defend, 4 escape; Left steps forward, Right back. */
	static void ring(int index) {
		for (int i = 0; i < index; i++) {
			Play.press(Play.LEFT);
		}
		Play.press(Play.OK);
	}

	static String[] resultLines() throws Exception {
		return (String[]) Play.field(Play.field(GameWorld.class, "dialog"), "choices");
	}

	@Test
	public void a_setUp() throws Exception {
		fixRandom(50);
		GameWorld w = battle(new int[] { 0, 1 }, false, false);
		GameCharacter c = GameSave.getInstance().getHero(0);
		assertEquals(3, geti(w, "unitCount"));
		BattleScene h = (BattleScene) w.units[0];
		assertSame(c, h.hero);
		assertEquals(c.getStats()[0], h.getMaxHp());
		assertEquals(c.getStats()[1], h.getMaxMp());
		assertEquals(c.getHp(), h.getHp());
		assertEquals(60, w.units[1].getHp());
		assertEquals(120, w.units[2].getMaxHp());
		assertEquals(5, w.units[2].type);
		assertNotNull(GameWorld.canvas);
		assertEquals(1, geti(UnitBarPanel.getInstance(), "unitCount"));
		assertEquals(0, w.currentUnit);
		assertEquals(1, geti(Play.field(h, "view"), "mode"));
	}

	@Test
	public void b_heroCommands() throws Exception {
		GameWorld w = GameWorld.getInstance();
		GameSave save = GameSave.getInstance();
		BattleScene h = (BattleScene) w.units[0];
		// Attack: rows go by initiative (Bandit, Slime); the cursor moves to the Slime, the hit takes 13 - 2 - 3.
		ring(0);
		assertEquals(4, geti(h, "menuState"));
		Play.press(Play.DOWN);
		assertEquals(1, h.activeRow);
		Play.press(Play.OK);
		assertTrue(heroTurn(w));
		assertEquals(52, w.units[1].getHp());
		// Skill: Slash (first of the list) costs 4 MP and hits row 0, the Bandit, for 15 * 13 / 10 - 2.
		int mp = h.getMp();
		ring(1);
		assertEquals(0, geti(h, "menuState"));
		Play.press(Play.OK);
		Play.press(Play.OK);
		assertTrue(heroTurn(w));
		assertEquals(mp - 4, h.getMp());
		assertEquals(120 - 19 + 2, w.units[2].getHp());
		// Item, then cancel: the herb comes back; item again: used up, HP rises.
		save.addKeyItem(0);
		ring(2);
		Play.press(Play.OK);
		assertEquals(0, save.getKeyItemCount(0));
		Play.press(Play.RIGHT_SOFT);
		assertEquals(1, save.getKeyItemCount(0));
		assertEquals(3, geti(h, "menuState"));
		Play.press(Play.RIGHT_SOFT);
		assertEquals(2, geti(h, "menuState"));
		Play.press(Play.OK);
		assertEquals(4, geti(h, "menuState"));
		Play.press(Play.RIGHT_SOFT);
		Play.press(Play.RIGHT_SOFT);
		ring(2);
		Play.press(Play.OK);
		int hp = h.getHp();
		Play.press(Play.OK);
		assertTrue(heroTurn(w));
		assertEquals(0, save.getKeyItemCount(0));
		assertTrue(h.getHp() > hp - 12);
		// Defend: guard status for the round, half damage (Slime 5 -> 2, Bandit 9 -> 4).
		hp = h.getHp();
		ring(3);
		assertTrue(h.isDefending());
		assertTrue(heroTurn(w));
		assertEquals(hp - 2 - 4, h.getHp());
		assertFalse(h.isDefending());
		// Escape from a random battle: a roll under 7 of 10 succeeds, the message, then the map.
		fixRandom(3);
		Play.press(Play.RIGHT);
		Play.press(Play.OK);
		for (int i = 0; i < 60 && gameState() == 2; i++) {
			Play.frames(1);
		}
		assertEquals(1, gameState());
		fixRandom(-1);
	}

	@Test
	public void c_enemyTurns() throws Exception {
		// The Bandit's list is attack (7 in 10), then Bite (3 in 10); a roll of 10 takes each.
		fixRandom(10);
		GameWorld w = battle(new int[] { 1 }, false, false);
		BattleScene h = (BattleScene) w.units[0];
		int hp = h.getHp();
		ring(3);
		assertTrue(heroTurn(w));
		assertEquals(0, w.units[1].state[12]);
		assertEquals(hp - (18 - 1 - 7) / 2, h.getHp());
		hp = h.getHp();
		ring(3);
		assertTrue(heroTurn(w));
		assertEquals(3, w.units[1].state[12]);
		assertEquals(hp - (12 * 18 / 10 - 1), h.getHp());
		fixRandom(3);
		ring(4);
		for (int i = 0; i < 60 && gameState() == 2; i++) {
			Play.frames(1);
		}
		assertEquals(1, gameState());
		// The Thief's only action is to flee (100): it leaves, the battle is won with nothing gained.
		w = battle(new int[] { 2 }, false, false);
		int gold = GameSave.getInstance().getGold();
		ring(3);
		assertFalse(heroTurn(w));
		assertFalse(w.units[1].isActive());
		assertEquals("获得经验值0", resultLines()[1]);
		Play.press(Play.OK);
		assertEquals(1, gameState());
		assertEquals(gold, GameSave.getInstance().getGold());
		fixRandom(-1);
	}

	@Test
	public void d_statusesExpire() throws Exception {
		fixRandom(50);
		GameCharacter c = GameSave.getInstance().getHero(0);
		c.learnSkill(8);
		GameWorld w = battle(new int[] { 0 }, false, false);
		BattleScene h = (BattleScene) w.units[0];
		// War Cry (first in the list) on the hero: attack x1.5 for 2 rounds.
		ring(1);
		Play.press(Play.OK);
		Play.press(Play.OK);
		assertTrue(heroTurn(w));
		assertEquals(c.getStats()[2] * 15 / 10, h.attack);
		assertEquals(1, h.statusTimers[5]);
		// Defend: the guard status lasts this round; at its end both statuses run out.
		ring(3);
		assertTrue(h.isDefending());
		assertTrue(heroTurn(w));
		assertFalse(h.isDefending());
		assertEquals(0, h.statusTimers[5]);
		assertEquals(c.getStats()[2], h.attack);
		fixRandom(3);
		ring(4);
		for (int i = 0; i < 60 && gameState() == 2; i++) {
			Play.frames(1);
		}
		assertEquals(1, gameState());
		fixRandom(-1);
	}

	@Test
	public void e_victory() throws Exception {
		// Even rolls: every drop falls (at most two).
		fixRandom(50);
		GameSave save = GameSave.getInstance();
		GameCharacter c = save.getHero(0);
		assertEquals(1, c.level);
		int gold = save.getGold(), herbs = save.getKeyItemCount(0), ethers = save.getKeyItemCount(1);
		GameWorld w = battle(new int[] { 1, 0 }, false, false);
		w.units[1].hp = 1;
		w.units[2].hp = 1;
		ring(0);
		Play.press(Play.OK);
		assertTrue(heroTurn(w));
		ring(0);
		Play.press(Play.OK);
		assertFalse(heroTurn(w));
		String[] lines = resultLines();
		assertEquals("获得经验值42", lines[1]);
		assertEquals("打败敌人获得65文钱", lines[2]);
		assertEquals("Ether", lines[3]);
		assertEquals("Herb", lines[4]);
		assertEquals(gold + 65, save.getGold());
		assertEquals(herbs + 1, save.getKeyItemCount(0));
		assertEquals(ethers + 1, save.getKeyItemCount(1));
		// Level 1 -> 2 at 32 exp; War Cry is a level-2 skill.
		Play.press(Play.OK);
		assertEquals(2, c.level);
		assertEquals(42 - 32, c.getExp());
		lines = resultLines();
		assertTrue(lines[0].endsWith("1级升至2级"));
		assertEquals("学会 War Cry", lines[1]);
		Play.press(Play.OK);
		assertEquals(1, gameState());
		fixRandom(-1);
	}

	@Test
	public void f_defeat() throws Exception {
		fixRandom(50);
		// A replayable scripted battle lost: back on the map.
		GameWorld w = battle(new int[] { 0 }, true, true);
		w.units[0].hp = 1;
		ring(0);
		Play.press(Play.OK);
		assertFalse(heroTurn(w));
		assertEquals(1, gameState());
		// A random battle lost: the game-over text of the title side (screen state 8).
		w = battle(new int[] { 0 }, false, false);
		w.units[0].hp = 1;
		ring(0);
		Play.press(Play.OK);
		assertFalse(heroTurn(w));
		assertEquals(0, gameState());
		assertEquals(8, geti(game().view, "state"));
		assertNotSame(w, GameWorld.getInstance());
		fixRandom(-1);
	}
}
