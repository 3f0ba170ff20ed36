package rpg.extend.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import app.view.Play;
import rpg.extend.ui.UiHelper;

/** Jobs 3, 4 and 11 (new game, continue, game over), the slot header and the play clock. */
@RunWith(harness.MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveGameTest {
	private static int savedX, savedY;

	private static int state(GameManager game) throws Exception {
		return StartTest.state(game);
	}

	/** Lets the scene load (state 4) run until the field shows; returns the hero's tile as x*1000+y. */
	private static int field(GameManager game) throws Exception {
		for (int i = 0; i < 100 && ((Integer) Play.field(game, "stateId")).intValue() != 1; i++) {
			Play.frames(1);
		}
		Play.frames(5);
		assertEquals(new Integer(1), Play.field(game, "stateId"));
		assertEquals(0, game.getCurrentScene().getFocusId());
		return game.getCurrentScene().getHero().getTileX() * 1000 + game.getCurrentScene().getHero().getTileY();
	}

	@Test
	public void a_newGameWithoutSave() throws Exception {
		for (int i = 0; i < 2; i++) {
			try {
				RecordStore.deleteRecordStore(i == 0 ? "JiangHuWai" : "JiangHuWai1");
			} catch (Exception e) {
			}
		}
		GameManager game = Play.toTitle();
		assertFalse(GameScreen.isSlotUsed(0));
		Play.press(Play.OK);
		assertEquals(4, state(game));
		int start = field(game);
		// The welcome dialog, then a move to another tile of map 0 (as a map exit does), then a save in slot 0.
		Play.press(Play.OK);
		game.getCurrentScene().startMove(0, 6, 9);
		savedX = 6;
		savedY = 9;
		assertEquals(6009, field(game));
		assertTrue(start != 6009);
		UiHelper.saveSlot(0);
		assertTrue(GameScreen.isSlotUsed(0));
	}

	@Test
	public void b_slotHeaderWrittenAndReadBack() throws Exception {
		GameManager game = Play.start();
		game.setPlayTime(new int[] { 3, 17 });
		UiHelper.saveSlot(1);
		UiHelper.slotPlaces[1] = UiHelper.slotHours[1] = UiHelper.slotMinutes[1] = UiHelper.slotHeroLevels[1] = -9;
		game.view.loadSlots();
		assertTrue(GameScreen.isSlotUsed(1));
		assertArrayEquals(new int[] { 0, 3, 17, 1 }, new int[] { UiHelper.slotPlaces[1], UiHelper.slotHours[1],
				UiHelper.slotMinutes[1], UiHelper.slotHeroLevels[1] });
		RecordStore.deleteRecordStore("JiangHuWai1");
		game.view.loadSlots();
		assertFalse(GameScreen.isSlotUsed(1));
	}

	@Test
	public void c_newGameWithSaveAsksFirst() throws Exception {
		GameManager game = Play.start();
		game.handleCommand(2);
		Play.frames(2);
		assertEquals(2, state(game));
		// "Load a save?" yes: the slot list; back: the title.
		Play.press(Play.OK);
		Play.press(Play.OK);
		assertEquals(31, state(game));
		Play.press(Play.RIGHT_SOFT);
		assertEquals(2, state(game));
		// "No": a new game at the start tile.
		Play.press(Play.LEFT);
		Play.press(Play.OK);
		Play.press(Play.DOWN);
		Play.press(Play.OK);
		assertTrue(field(game) != savedX * 1000 + savedY);
	}

	@Test
	public void d_continueLoadsTheSavedTile() throws Exception {
		GameManager game = Play.start();
		game.handleCommand(2);
		Play.frames(2);
		Play.press(Play.RIGHT);
		Play.press(Play.OK);
		assertEquals(31, state(game));
		// Slot 0 shows map 0, the play time and the hero's level 1.
		assertEquals(0, UiHelper.slotPlaces[0]);
		assertEquals(1, UiHelper.slotHeroLevels[0]);
		Play.press(Play.OK);
		Play.press(Play.OK);
		assertEquals(savedX * 1000 + savedY, field(game));
	}

	@Test
	public void e_gameOverColumnsThenSlotList() throws Exception {
		GameManager game = Play.start();
		game.handleCommand(8);
		Play.frames(20);
		assertEquals(8, state(game));
		assertEquals(new Integer(20), Play.field(game.view, "introCounterB"));
		Play.frames(200);
		assertEquals(31, state(game));
		Play.press(Play.OK);
		Play.press(Play.OK);
		assertEquals(savedX * 1000 + savedY, field(game));
	}

	@Test
	public void f_playClock() throws Exception {
		GameManager game = Play.start();
		game.setPlayTime(new int[] { 2, 3 });
		assertArrayEquals(new byte[] { 2, 3 }, game.getPlayTime());
		game.setPlayTime(new int[] { 0, 61 });
		assertArrayEquals(new byte[] { 1, 1 }, game.getPlayTime());
	}

	/** Item, key item, unlocked item and skill lists built before a reset or a load show the new state. */
	@Test
	public void g_listsFollowResetAndLoad() throws Exception {
		GameSave s = GameSave.getInstance();
		s.addItem(1);
		s.addKeyItem(0);
		s.unlockItem(0);
		s.unlockSkill(1);
		UiHelper.saveSlot(1);
		assertEquals(4, lists(s));
		s.reset();
		assertEquals(0, lists(s));
		assertTrue(UiHelper.loadSlot(1));
		assertEquals(4, lists(s));
	}

	private static int lists(GameSave s) {
		return s.getItemEntryCount() + s.getKeyItemEntryCount() + s.getUnlockedItemIds().length + s.getUnlockedSkillIds().length;
	}
}
