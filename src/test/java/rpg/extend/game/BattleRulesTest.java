package rpg.extend.game;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import app.view.Play;

/** Issue 7, the rules the battle jobs rest on. Helpers are BattleTest's. */
@RunWith(harness.MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRulesTest {

	static void endByEscape(GameWorld w) throws Exception {
		BattleTest.fixRandom(3);
		BattleTest.ring(4);
		for (int i = 0; i < 60 && BattleTest.gameState() == 2; i++) {
			Play.frames(1);
		}
		assertEquals(1, BattleTest.gameState());
	}

	@Test
	public void a_hitDamageGuardAndCritical() throws Exception {
		// Roll 50: a hit, +2, no critical. Hero attack 13 on the Slime (def 3): 8; Slime 14 on the hero (def 7): 5.
		BattleTest.fixRandom(50);
		GameWorld w = BattleTest.battle(new int[] { 0 }, false, false);
		UnitActor h = w.units[0], slime = w.units[1];
		int hp = h.getHp();
		BattleTest.ring(0);
		Play.press(Play.OK);
		assertTrue(BattleTest.heroTurn(w));
		assertEquals(52, slime.getHp());
		assertEquals(hp - 5, h.getHp());
		// Guarding halves it: 2.
		BattleTest.ring(3);
		assertTrue(BattleTest.heroTurn(w));
		assertEquals(hp - 5 - 2, h.getHp());
		// Roll 1: a critical, 150% of 13 - 1 with no defence: 18.
		BattleTest.fixRandom(1);
		BattleTest.ring(0);
		Play.press(Play.OK);
		assertTrue(BattleTest.heroTurn(w));
		assertEquals(52 - 18, slime.getHp());
		// Roll 97: above both hit chances (hero 95, enemy 80): both miss.
		BattleTest.fixRandom(97);
		hp = h.getHp();
		BattleTest.ring(0);
		Play.press(Play.OK);
		assertTrue(BattleTest.heroTurn(w));
		assertEquals(34, slime.getHp());
		assertEquals(hp, h.getHp());
		endByEscape(w);
	}

	@Test
	public void b_experienceSplitAndLevelRows() throws Exception {
		GameSave save = GameSave.getInstance();
		save.joinParty(1);
		GameCharacter c0 = save.getHero(0), c1 = save.getHero(1);
		// Bandit 30 + Slime 12 over two living heroes: 21 each, below level 1's 32.
		BattleTest.fixRandom(50);
		GameWorld w = BattleTest.battle(new int[] { 1, 0 }, false, false);
		w.units[2].hp = 1;
		w.units[3].hp = 1;
		BattleTest.ring(0);
		Play.press(Play.OK);
		BattleTest.ring(0);
		Play.press(Play.DOWN);
		Play.press(Play.OK);
		assertFalse(BattleTest.heroTurn(w));
		Play.press(Play.OK);
		assertEquals(1, BattleTest.gameState());
		assertEquals(21, c0.getExp());
		assertEquals(21, c1.getExp());
		// Again with hero 1 down: all 42 to hero 0, 63 crosses 32 -> level 2 with row 2's stats.
		c1.fillHp();
		w = BattleTest.battle(new int[] { 1, 0 }, false, false);
		w.units[2].hp = 1;
		w.units[3].hp = 1;
		w.units[1].phase = 5;
		BattleTest.ring(0);
		Play.press(Play.OK);
		assertTrue(BattleTest.heroTurn(w));
		BattleTest.ring(0);
		Play.press(Play.OK);
		assertFalse(BattleTest.heroTurn(w));
		Play.press(Play.OK);
		Play.press(Play.OK);
		assertEquals(1, BattleTest.gameState());
		assertEquals(2, c0.level);
		assertEquals(63 - 32, c0.getExp());
		assertEquals(140, c0.getStats()[0]);
		assertEquals(140, c0.getHp());
		assertEquals(21, c1.getExp());
		BattleTest.fixRandom(-1);
	}

	@Test
	public void c2_maxMpBuffAndInitiativeRows() throws Exception {
		GameWorld w = BattleTest.battle(new int[] { 0, 0, 1 }, false, false);
		BattleScene h = (BattleScene) w.units[0];
		// A skill's max MP buff (status 16, value 5, duration 0): max MP x1.5.
		int maxMp = h.getMaxMp();
		java.lang.reflect.Method apply = UnitActor.class.getDeclaredMethod("applyStatus", new Class[] { int.class, int.class, int.class, int.class });
		apply.setAccessible(true);
		apply.invoke(h, new Object[] { new Integer(16), new Integer(5), new Integer(0), new Integer(2) });
		assertEquals(maxMp * 15 / 10, h.getMaxMp());
		// Target modes 2 and 7 group the enemies by initiative, one row each: {2, 2} and {1}.
		int n = BattleTest.geti(w, "unitCount");
		w.units[n - 3].initiative = w.units[n - 2].initiative = 2;
		w.units[n - 1].initiative = 1;
		h.collectReadyOpponents();
		h.fillFormationSorted();
		assertSame(w.units[n - 2], h.formation[0][1]);
		assertSame(w.units[n - 1], h.formation[1][0]);
		assertNull(h.formation[0][2]);
		endByEscape(w);
	}

	@Test
	public void c_statusExpiryRestoresStats() throws Exception {
		GameWorld w = BattleTest.battle(new int[] { 0 }, false, false);
		BattleScene h = (BattleScene) w.units[0];
		int[] stats = h.hero.getStats();
		int[] ids = { 3, 5, 15, 16 };
		for (int i = 0; i < ids.length; i++) {
			h.statusTimers[ids[i]] = 1;
		}
		h.defense = h.attack = h.maxHp = h.maxMp = 999;
		h.tickStatuses();
		assertEquals(stats[3], h.defense);
		assertEquals(stats[2], h.attack);
		assertEquals(stats[0], h.getMaxHp());
		assertEquals(stats[1], h.getMaxMp());
		endByEscape(w);
	}

	@Test
	public void d_escapeOnlyInRandomBattles() throws Exception {
		// Random battle: a roll of 8 (not under 7) fails; the message, then the next command.
		BattleTest.fixRandom(8);
		GameWorld w = BattleTest.battle(new int[] { 0 }, false, false);
		assertTrue(w.isUnlocked());
		BattleTest.ring(4);
		for (int i = 0; i < 10 && w.state != 14; i++) {
			Play.frames(1);
		}
		assertEquals(14, w.state);
		assertTrue(BattleTest.heroTurn(w));
		endByEscape(w);
		// Scripted battle (locked: the ring greys escape): even a roll of 3 fails.
		w = BattleTest.battle(new int[] { 0 }, true, true);
		assertFalse(w.isUnlocked());
		BattleTest.ring(4);
		for (int i = 0; i < 10 && w.state != 14; i++) {
			Play.frames(1);
		}
		assertEquals(14, w.state);
		assertTrue(BattleTest.heroTurn(w));
		assertEquals(2, BattleTest.gameState());
		BattleTest.fixRandom(-1);
	}

	@Test
	public void e_mixedItemHealsHpWhenMpIsFull() throws Exception {
		GameCharacter c = GameSave.getInstance().getHero(0);
		// The Herb (heals HP) made to restore 3 tenths of MP too.
		Object[] herb = (Object[]) Play.field(rpg.extend.data.DataTables.getInstance().getRecord(6, 0), "values");
		Object mp = herb[6];
		herb[6] = new Byte((byte) 3);
		c.fillMp();
		c.setHp(1);
		assertTrue(c.useItem(0));
		assertTrue(c.getHp() > 1);
		herb[6] = mp;
	}
}
