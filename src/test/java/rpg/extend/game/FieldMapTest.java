package rpg.extend.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import app.view.GameView;
import app.view.Play;
import rpg.extend.menu.ScreenManager;
import rpg.extend.script.SequenceManager;
import rpg.extend.ui.UiHelper;
import rpg.game.sprite.Sprite;

/**
 * The field map's jobs, played in one new game on map 0 and 1 of the real resources: enter, walk,
 * talk, one-shot chest, step-on door and map change, map monster, save and load, menu keys; then the
 * ferryman's fast travel to map 3 and its innkeeper.
 */
@RunWith(harness.MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldMapTest {
	private static GameManager game;

	private static GameScene2 scene() {
		return game.getCurrentScene();
	}

	private static Hero hero() {
		return scene().getHero();
	}

	private static int x() {
		return hero().posX >> 10;
	}

	private static int y() {
		return hero().posY >> 10;
	}

	private static int stateId() throws Exception {
		return ((Integer) Play.field(game, "stateId")).intValue();
	}

	/** Holds a key for n frames, then releases it for one frame. */
	private static void hold(int key, int n) {
		GameView.getInstance().keyPressed(key);
		Play.frames(n);
		GameView.getInstance().keyReleased(key);
		Play.frames(1);
	}

	/** Presses OK until no dialog is open and no script runs. */
	private static void closeDialogs() {
		for (int i = 0; i < 40 && !(scene().isIdle() && !SequenceManager.getInstance().isRunning()); i++) {
			Play.press(Play.OK);
			Play.frames(2);
		}
		assertTrue(scene().isIdle());
	}

	/** Lets the loading bar run until the field shows. */
	private static void awaitField() throws Exception {
		for (int i = 0; i < 150 && stateId() != 1; i++) {
			Play.frames(1);
		}
		assertEquals(1, stateId());
		assertTrue(game.getView().getFrame() >= 60);
	}

	@Test
	public void a_newGameEntersMap0() throws Exception {
		try {
			RecordStore.deleteRecordStore("JiangHuWai");
		} catch (Exception e) {
		}
		game = Play.toTitle();
		Play.press(Play.OK);
		assertEquals(4, StartTest.state(game));
		awaitField();
		assertEquals(0, scene().getFocusId());
		// The hero entry (id 1, global) is placed at its tile and the camera, centred on it, clamps to 0.
		assertSame(hero(), scene().getSprite(1));
		assertEquals(40, x());
		assertEquals(56, y());
		assertEquals(0, scene().cameraX);
		assertEquals(0, scene().cameraY);
		// The start zone under the hero has run: hero 0 joined, story variable 1, a dialog.
		assertEquals(1, GameSave.getInstance().getPartyCommands()[0]);
		assertEquals(1, GameSave.getInstance().countPartyMembers());
		assertFalse(scene().isIdle());
		closeDialogs();
	}

	@Test
	public void b_walkWallsCameraAndStreaming() throws Exception {
		hold(Play.RIGHT, 1);
		assertEquals(47, x());
		hold(Play.LEFT, 5);
		// Border wall column 0 (x 0..15): the box's left edge (-7) stops at 17.
		assertEquals(24, x());
		assertEquals(0x80000002, hero().getFlags());
		hold(Play.UP, 5);
		assertEquals(31, y());
		hold(Play.DOWN, 4);
		assertEquals(59, y());
		hold(Play.RIGHT, 30);
		assertEquals(234, x());
		assertEquals(2, hero().getFlags());
		// The camera follows the hero; its corner is in cell 1 of 104 px, so the elder (cell 0 only) is gone.
		assertEquals(234 - 104, scene().cameraX >> 10);
		assertEquals(1, scene().currentCell);
		assertNull(scene().getSprite(3));
		assertNotNull(scene().getSprite(4));
		hold(Play.RIGHT, 30);
		assertEquals(392, x());
		assertEquals(416 - 209, scene().cameraX >> 10);
		hold(Play.LEFT, 50);
		assertEquals(42, x());
		assertEquals(0, scene().currentCell);
		assertNotNull(scene().getSprite(3));
		assertEquals(1, stateId());
	}

	@Test
	public void c_talkToTheElder() throws Exception {
		hold(Play.UP, 4);
		hold(Play.DOWN, 2);
		assertEquals(45, y());
		hold(Play.RIGHT, 8);
		// The elder at x 88 (box 81..95) is solid: the hero stops touching it.
		assertEquals(74, x());
		assertFalse(SequenceManager.getInstance().isRunning());
		Play.press(Play.OK);
		assertTrue(SequenceManager.getInstance().isRunning());
		assertFalse(scene().isIdle());
		hold(Play.LEFT, 3);
		assertEquals(74, x());
		closeDialogs();
		assertEquals(2, GameSave.getInstance().getPartyCommands()[0]);
	}

	@Test
	public void d_chestOpensOnce() throws Exception {
		hold(Play.LEFT, 5);
		assertEquals(39, x());
		hold(Play.DOWN, 10);
		assertEquals(106, y());
		Sprite chest = scene().getSprite(6);
		assertEquals(0, chest.getFlags());
		Play.press(Play.OK);
		closeDialogs();
		assertEquals(1, chest.getFlags());
		assertTrue(GameConfig.hasEntry(0, 6));
		Play.press(Play.OK);
		assertFalse(SequenceManager.getInstance().isRunning());
	}

	@Test
	public void e_doorZoneChangesMapAndBack() throws Exception {
		hold(Play.UP, 7);
		hold(Play.RIGHT, 60);
		GameScene2 old = scene();
		hold(Play.DOWN, 60);
		assertEquals(1, GameSave.getInstance().getMapId());
		awaitField();
		assertEquals(1, scene().getFocusId());
		assertNull(old.getMapData());
		assertEquals(6, hero().getTileX());
		assertEquals(10, hero().getTileY());
		hold(Play.UP, 25);
		awaitField();
		assertEquals(0, scene().getFocusId());
		assertEquals(360, x());
		assertEquals(360, y());
		// The chest, remembered in GameConfig, comes back open.
		assertEquals(1, scene().getSprite(6).getFlags());
	}

	@Test
	public void f_mapMonsterStartsBattleAndGoes() throws Exception {
		hold(Play.UP, 27);
		for (int i = 0; i < 60 && stateId() == 1; i++) {
			hold(Play.LEFT, 1);
		}
		assertEquals(2, stateId());
		assertNull(scene().getSprite(8));
		assertTrue(GameConfig.getInstance().getSlot(0) <= 1);
		int hx = x(), hy = y();
		Play.frames(30);
		java.lang.reflect.Method end = GameWorld.class.getDeclaredMethod("endBattle", new Class[0]);
		end.setAccessible(true);
		end.invoke(game.getSubScene(), new Object[0]);
		// The shared tile buffer is marked for a full repaint of the field.
		assertEquals(new Integer(-1), Play.field(scene().getMapData(), "x"));
		Play.frames(3);
		assertEquals(1, stateId());
		assertNull(scene().getSprite(8));
		assertTrue(Math.abs(x() - hx) <= 7 && y() == hy);
	}

	@Test
	public void h_saveAndLoadKeepChestUsed() throws Exception {
		UiHelper.saveSlot(0);
		GameConfig.cache = null;
		game.handleCommand(2);
		Play.frames(2);
		Play.press(Play.RIGHT);
		Play.press(Play.OK);
		Play.press(Play.OK);
		Play.press(Play.OK);
		awaitField();
		assertEquals(0, scene().getFocusId());
		assertTrue(GameConfig.hasEntry(0, 6));
		assertEquals(1, scene().getSprite(6).getFlags());
	}

	@Test
	public void g_softKeysOpenMenus() throws Exception {
		Play.press(Play.LEFT_SOFT);
		Play.frames(2);
		assertEquals(4, scene().phase);
		assertEquals(5, ScreenManager.currentIndex);
		Play.press(Play.RIGHT_SOFT);
		Play.frames(2);
		assertEquals(0, scene().phase);
		Play.press(Play.RIGHT_SOFT);
		Play.frames(2);
		assertEquals(4, scene().phase);
		assertEquals(4, ScreenManager.currentIndex);
	}

	/** Walks up into the NPC above the hero and talks to it. */
	private static void talkUp() {
		hold(Play.UP, 10);
		Play.press(Play.OK);
		assertFalse(scene().isIdle());
	}

	@Test
	public void i_ferrymanFastTravelsToMap3() throws Exception {
		GameSave save = GameSave.getInstance();
		scene().startMove(1, 9, 8);
		awaitField();
		save.addGold(100 - save.getGold());
		talkUp();
		for (int i = 0; i < 10 && !scene().isIdle(); i++) {
			Play.press(Play.OK);
		}
		Play.frames(2);
		Play.press(Play.LEFT);                                 // yes: he takes the gold, walks, opens the menu
		for (int i = 0; i < 200 && scene().phase != 16; i++) {
			Play.frames(1);
		}
		assertEquals(16, scene().phase);
		assertEquals(0, save.getGold());
		assertEquals(3, save.destinations[0]);
		Play.press(Play.OK);                                   // 黑木崖
		awaitField();
		assertEquals(3, scene().getFocusId());
		assertEquals(16, hero().getTileX());
		assertEquals(16, hero().getTileY());
		// The destination list is kept in a save and read back.
		UiHelper.saveSlot(1);
		save.destinations[0] = 0;
		assertTrue(UiHelper.loadSlot(1));
		assertEquals(3, save.destinations[0]);
	}

	@Test
	public void j_innRestsForGoldOrTurnsAway() throws Exception {
		GameSave save = GameSave.getInstance();
		GameCharacter h = save.getHero(0);
		save.addGold(50);
		h.setHp(1);
		h.setMp(0);
		talkUp();
		closeDialogs();
		assertEquals(20, save.getGold());
		assertEquals(h.getStats()[0], h.getHp());
		assertEquals(h.getStats()[1], h.getMp());
		h.setHp(1);
		Play.press(Play.OK);                                   // 20 gold is short: the jump target's line, nothing taken
		assertTrue(((String[]) Play.field(Play.field(scene(), "dialog"), "lines"))[0].startsWith("A room costs"));
		closeDialogs();
		assertEquals(20, save.getGold());
		assertEquals(1, h.getHp());
		// "返回" closes the destination menu and the hero stays.
		scene().openDestinationMenu();
		Play.frames(2);
		Play.press(Play.DOWN);
		Play.press(Play.OK);
		Play.frames(5);
		assertEquals(0, scene().phase);
		assertEquals(3, scene().getFocusId());
		assertTrue(scene().isIdle());
	}

	@Test(timeout = 10000)
	public void k_fadePhasePaintsAndEnds() throws Exception {
		scene().phase = 18;
		scene().paint(javax.microedition.lcdui.Image.createImage(208, 208).getGraphics());
		Play.frames(1);
		assertEquals(0, scene().phase);
	}
}
