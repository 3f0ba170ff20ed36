/*
 * Plays the game's menus end to end by pressing keys through the harness's Play helper, then
 * checking the scene phase, ScreenManager.currentIndex and private fields read by reflection.
 * field() starts a new game and reaches the map, tab() opens the menu and steps to a tab, and
 * close() backs out to phase 0 again. The test methods run in name order and share one game and
 * one GameSave. For example, b_ through h_ never call field() and open the menu straight from the
 * map that a_ leaves behind. The r tests call the shop lists, GameCharacter, GameSave and
 * MenuPanel directly.
 */
package rpg.extend.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import app.script.IntMap;
import app.view.Play;
import rpg.extend.game.GameCharacter;
import rpg.extend.game.GameConfig;
import rpg.extend.game.GameManager;
import rpg.extend.game.GameSave;
import rpg.extend.game.GameScene2;
import rpg.extend.game.GameScreen;
import rpg.extend.ui.MenuPanel;
import rpg.extend.ui.UiHelper;
import rpg.pathfinding.Listener;

/** Issue 9: the in-game menus, the trade screen and saving, keys through the canvas on the real tables. */
@RunWith(harness.MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	/**
	 * Reads a private int field through Play.field and unboxes it, so a field that does not hold
	 * an Integer throws ClassCastException here.
	 */
	static int num(Object o, String name) throws Exception {
		return ((Integer) Play.field(o, name)).intValue();
	}

	static GameScene2 scene() {
		return (GameScene2) GameManager.getInstance().getCurrentScene();
	}

	static MenuScreen screen(int i) throws Exception {
		// The screens array is static and private, so it is read by reflection with a null target;
		// its indices are the same ones ScreenManager.currentIndex reports.
		java.lang.reflect.Field f = ScreenManager.class.getDeclaredField("screens");
		f.setAccessible(true);
		return ((MenuScreen[]) f.get(null))[i];
	}

	static void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			Play.press(key);
		}
	}

	static GameSave save() {
		return GameSave.getInstance();
	}

	static GameCharacter hero(int i) {
		return save().getHero(i);
	}

	/** A new game from the title, on the map with the welcome line closed; the menus open from here. */
	static void field() throws Exception {
		// From the title, OK starts the game; the loop waits at most 100 frames for stateId 1, and
		// if it never comes the phase assertion below fails instead of the test hanging.
		GameManager game = Play.toTitle();
		Play.press(Play.OK);
		for (int i = 0; i < 100 && num(game, "stateId") != 1; i++) {
			Play.frames(1);
		}
		Play.frames(60);
		// This OK closes the welcome line, which the 60 frames gave time to appear.
		Play.press(Play.OK);
		Play.frames(5);
		assertEquals(0, scene().phase);
	}

	/** Left soft key on the map, then left/right to the tab. */
	static MenuScreen tab(int index) throws Exception {
		// The left soft key always opens on tab 5 in phase 4, so the tab is reached from 5 by the
		// shorter way round the wrapping row: for index 2 that is three RIGHT presses (5→0→1→2),
		// for index 4 one LEFT, and for 5 none.
		Play.press(Play.LEFT_SOFT);
		assertEquals(4, scene().phase);
		assertEquals(5, ScreenManager.currentIndex);
		press(index < 3 ? Play.RIGHT : Play.LEFT, index < 3 ? index + 1 : 5 - index);
		assertEquals(index, ScreenManager.currentIndex);
		return screen(index);
	}

	static void close() throws Exception {
		// The frames let any open effect or dialog settle; each right soft press backs out one
		// level, and four presses are enough for every menu reached here.
		Play.frames(20);
		for (int i = 0; i < 4 && scene().phase != 0; i++) {
			Play.press(Play.RIGHT_SOFT);
		}
		assertEquals(0, scene().phase);
	}

	@Test
	public void a_systemMenuContinueSaveVolumeHelp() throws Exception {
		field();
		MainMenuScreen menu = (MainMenuScreen) tab(5);
		// Continue closes the menu.
		Play.press(Play.OK);
		Play.press(Play.OK);
		assertEquals(0, scene().phase);
		// Save into the empty slot 1 at once; a second save there asks "overwrite?" first.
		tab(5);
		// OK, DOWN, OK reaches the save slot list, which is state 2 of the main menu.
		Play.press(Play.OK);
		Play.press(Play.DOWN);
		Play.press(Play.OK);
		assertEquals(2, num(menu, "state"));
		// Gold is changed before each save so the record shows which save was written last: 7
		// before the first save and 5 more before the overwrite.
		save().addGold(7);
		Play.press(Play.OK);
		assertTrue(GameScreen.isSlotUsed(0));
		save().addGold(5);
		Play.press(Play.OK);
		assertNotNull(Play.field(menu, "dialog"));
		// Confirming the overwrite writes gold 12. After spendGold(12), loadSlot(0) gives back 12
		// only if this second write happened.
		Play.press(Play.OK);
		assertNull(Play.field(menu, "dialog"));
		// The title's slot list reads the slot back from the record store.
		UiHelper.slotHeroLevels[0] = -1;
		GameManager.getInstance().view.loadSlots();
		assertEquals(1, UiHelper.slotHeroLevels[0]);
		save().spendGold(12);
		assertTrue(UiHelper.loadSlot(0));
		assertEquals(12, save().getGold());
		// Sound: the volume dialog, closed by the right soft key; help: the text page.
		Play.press(Play.RIGHT_SOFT);
		Play.press(Play.DOWN);
		Play.press(Play.OK);
		assertNotNull(Play.field(menu, "dialog"));
		Play.press(Play.RIGHT_SOFT);
		assertNull(Play.field(menu, "dialog"));
		Play.press(Play.DOWN);
		Play.press(Play.OK);
		assertEquals(2, num(menu, "state"));
		Play.press(Play.RIGHT_SOFT);
		assertEquals(1, num(menu, "state"));
		close();
	}

	@Test
	public void b_tabsWrapOverAllSix() throws Exception {
		// Opens without field(), on the map that a_ left.
		tab(5);
		int[] seen = new int[7];
		// Seven RIGHT presses from tab 5 visit every tab once and wrap back to 0; one LEFT from 0
		// wraps to 5.
		for (int i = 0; i < 7; i++) {
			Play.press(Play.RIGHT);
			seen[i] = ScreenManager.currentIndex;
		}
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 0 }, seen);
		Play.press(Play.LEFT);
		assertEquals(5, ScreenManager.currentIndex);
		// A later getInstance keeps the screen shown.
		Play.press(Play.LEFT);
		ScreenManager.getInstance();
		assertEquals(4, ScreenManager.currentIndex);
		close();
	}

	@Test
	public void c_statusCyclesHeroes() throws Exception {
		// Joining hero 1 at level 3 gives two status pages that tell apart by level alone.
		save().joinParty(1);
		hero(1).setLevel(3);
		StatusMenu status = (StatusMenu) tab(0);
		Play.press(Play.OK);
		assertEquals(1, num(status, "level"));
		Play.press(Play.RIGHT);
		assertEquals(3, num(status, "level"));
		assertEquals(hero(1).getStats()[0], num(status, "hpMax"));
		assertEquals(hero(1).getExpRequired(), num(status, "expRequired"));
		// With two heroes in the party, the second RIGHT comes back to hero 0.
		Play.press(Play.RIGHT);
		assertEquals(1, num(status, "level"));
		close();
	}

	@Test
	public void d_equipSwapsAndChecksLevel() throws Exception {
		// Item 0 and item 10 are the two swords from the comment below; the attack stat is index 2
		// of getStats().
		save().addItem(0);
		save().addItem(10);
		int attack = hero(0).getStats()[2];
		EquipScreen equip = (EquipScreen) tab(1);
		// OK on the tab and OK on the weapon slot open the item list, which is mode 2.
		Play.press(Play.OK);
		Play.press(Play.OK);
		assertEquals(2, num(equip, "mode"));
		// Wooden Sword (+5, level 1) goes on; the list then holds only the Steel Sword (level 10).
		Play.press(Play.OK);
		assertEquals(0, hero(0).getEquipment()[0]);
		assertEquals(0, save().getItemCount(0));
		assertEquals(attack + 5, hero(0).getStats()[2]);
		// Choosing the Steel Sword fails the level check, so the Wooden Sword stays and the Steel
		// Sword stays in the bag.
		Play.press(Play.OK);
		Play.press(Play.OK);
		assertEquals(0, hero(0).getEquipment()[0]);
		assertEquals(1, save().getItemCount(10));
		close();
	}

	@Test
	public void e_healSkillPaysMp() throws Exception {
		// HP 1 leaves room for the heal to show; the first skill list is state 10, and after DOWN
		// and OK the target choice is state 2.
		hero(0).setHp(1);
		int mp = hero(0).getMp();
		SkillPanel skills = (SkillPanel) tab(2);
		Play.press(Play.OK);
		assertEquals(10, num(skills, "state"));
		Play.press(Play.DOWN);
		Play.press(Play.OK);
		assertEquals(2, num(skills, "state"));
		Play.press(Play.OK);
		assertTrue(hero(0).getHp() > 1);
		assertEquals(mp - 5, hero(0).getMp());
		close();
	}

	/** Holds a key over several frames, as a phone does for a short press. */
	static void hold(int key, int frames) {
		// Unlike Play.press, the key stays down across several frames; the trailing frame lets the
		// release be processed.
		app.view.GameView.getInstance().keyPressed(key);
		Play.frames(frames);
		app.view.GameView.getInstance().keyReleased(key);
		Play.frames(1);
	}

	@Test
	public void e_partySkillOncePerPress() throws Exception {
		hero(1).setHp(1);
		int mp = hero(1).getMp();
		SkillPanel skills = (SkillPanel) tab(2);
		Play.press(Play.OK);
		// RIGHT moves to hero 1's skills before DOWN picks Cure All, so the cast is checked on
		// hero 1's MP.
		Play.press(Play.RIGHT);
		Play.press(Play.DOWN);
		Play.press(Play.OK);
		assertEquals(true, Play.field(skills, "selectAll"));
		// Cure All (8 MP) is cast once for a held key, and back returns to the list, not to the tabs.
		hold(Play.OK, 3);
		assertEquals(mp - 8, hero(1).getMp());
		hold(Play.RIGHT_SOFT, 2);
		assertEquals(10, num(skills, "state"));
		close();
	}

	@Test
	public void f_itemsHerbBookAndQuestItem() throws Exception {
		// Three herbs, one book and one quest item fill the three item sets; hero 0 is set to HP 1
		// so the herb's effect shows.
		save().addKeyItems(0, 3);
		save().unlockSkill(0);
		save().unlockItem(0);
		hero(0).setHp(1);
		ItemMenu items = (ItemMenu) tab(3);
		// OK on the tab and OK on the herb reach target choice (state 2); the next OK uses one
		// herb on hero 0.
		Play.press(Play.OK);
		Play.press(Play.OK);
		assertEquals(2, num(items, "state"));
		Play.press(Play.OK);
		assertTrue(hero(0).getHp() > 1);
		assertEquals(2, save().getKeyItemCount(0));
		// The book teaches Power Blow (skill 7) to hero 0 and leaves the list.
		Play.press(Play.RIGHT_SOFT);
		Play.press(Play.RIGHT);
		assertEquals(1, items.cursor.getSetIndex());
		Play.press(Play.OK);
		int[] usable = hero(0).getUsableSkills();
		assertEquals(7, usable[0]);
		assertEquals(0, save().getUnlockedSkillIds().length);
		// RIGHT moves on to the third set, the quest items, whose first title row is checked.
		Play.press(Play.RIGHT);
		assertEquals("Old Key", ((String[][]) Play.field(items, "titles"))[2][0]);
		close();
	}

	@Test
	public void g_questLogFromTheMap() throws Exception {
		// The right soft key on the map opens the quest log directly at index 4, not the tab row.
		save().setPartyCommand(0, 5);
		save().extraCounts[1] = 1;
		Play.press(Play.RIGHT_SOFT);
		assertEquals(4, ScreenManager.currentIndex);
		QuestDialog quest = (QuestDialog) screen(4);
		assertEquals(1, quest.getState());
		String[][] labels = (String[][]) Play.field(quest, "choiceLabels");
		assertArrayEquals(new String[] { "买胭脂", "无名侠士" }, labels[0]);
		// DOWN selects the second quest; its text depends on extraCounts[1], so progress 1 and 12
		// open different rows.
		Play.press(Play.DOWN);
		Play.press(Play.OK);
		assertTrue(((String) Play.field(quest, "text")).startsWith("无名侠士:黑木崖东边"));
		close();
		// Progress 12 is listed by its last digit and shows row 2.
		save().extraCounts[1] = 12;
		Play.press(Play.RIGHT_SOFT);
		Play.press(Play.DOWN);
		Play.press(Play.OK);
		assertTrue(((String) Play.field(quest, "text")).startsWith("无名侠士:孙二娘"));
		close();
	}

	@Test
	public void h_shopkeeperBuysAndSells() throws Exception {
		// Adding the difference sets gold to exactly 100 whatever earlier tests left.
		save().addGold(100 - save().getGold());
		int herbs = save().getKeyItemCount(0);
		// Walk right to the shopkeeper's column, face up and talk.
		app.view.GameView.getInstance().keyPressed(Play.RIGHT);
		for (int i = 0; i < 40 && scene().getHero().getTileX() < 8; i++) {
			Play.frames(1);
		}
		app.view.GameView.getInstance().keyReleased(Play.RIGHT);
		Play.frames(10);
		Play.press(Play.UP);
		Play.press(Play.OK);
		// Talking to the shopkeeper opens screen 6, the trade screen after the six menu tabs.
		assertEquals(6, ScreenManager.currentIndex);
		// Buy 2 Herbs at 20.
		press(Play.OK, 2);
		// Two UP presses raise the quantity to 2: 2 × 20 takes the 100 gold to 60.
		press(Play.UP, 2);
		Play.press(Play.OK);
		assertEquals(60, save().getGold());
		assertEquals(herbs + 2, save().getKeyItemCount(0));
		// Sell 1 Herb at 10.
		Play.frames(20);
		press(Play.RIGHT_SOFT, 1);
		Play.press(Play.DOWN);
		press(Play.OK, 2);
		// One UP sets quantity 1, and one herb sells for 10, so gold goes from 60 to 70.
		Play.press(Play.UP);
		Play.press(Play.OK);
		assertEquals(70, save().getGold());
		assertEquals(herbs + 1, save().getKeyItemCount(0));
		close();
	}

	@Test
	public void r1_buyCapsByGoldAndOwned() throws Exception {
		ShopItemList shop = new ShopItemList();
		shop.load(0);
		// Spending the surplus leaves 100 gold, and at 20 a herb that caps the purchase at 100 /
		// 20 = 5.
		save().spendGold(save().getGold() - 100);
		assertEquals(5, shop.getMaxQuantity(0));
		save().removeKeyItems(0, 99);
		// Owning 97 herbs lowers the cap to 2 although gold would allow 5.
		save().addKeyItems(0, 97);
		assertEquals(2, shop.getMaxQuantity(0));
		shop.load(2);
		assertEquals(2, shop.getMaxQuantity(0));
		// Buying 2 in shop 2 takes all 100 gold; with nothing left the cap falls to 0.
		shop.trade(2, 0, 2);
		assertEquals(0, save().getGold());
		assertEquals(0, shop.getMaxQuantity(0));
	}

	@Test
	public void r2_sellPriceAndIcon() throws Exception {
		save().removeKeyItems(0, 99);
		save().addKeyItems(0, 3);
		save().spendGold(save().getGold());
		ItemList sell = new ItemList();
		sell.load(0);
		// Column 1 of a sell row is the price as text; the sell cap is the count owned, so 3 herbs
		// sell for 30.
		assertEquals("10", sell.getRow(0)[1]);
		assertEquals(3, sell.getMaxQuantity(0));
		sell.trade(0, 0, 3);
		assertEquals(30, save().getGold());
		assertEquals(0, save().getKeyItemCount(0));
	}

	@Test
	public void r3_equipSwapReturnsTheOldItem() throws Exception {
		GameCharacter h = hero(0);
		save().addItem(5);
		int defence = h.getStats()[2];
		int swords = save().getItemCount(0);
		// The sword already worn goes back into the bag (count + 1) when item 5 replaces it, and
		// index 2 of getStats() rises by 5.
		h.equip(0, 5);
		assertEquals(swords + 1, save().getItemCount(0));
		assertEquals(0, save().getItemCount(5));
		assertEquals(defence + 5, h.getStats()[2]);
	}

	@Test
	public void r4_wholeSaveRecordReadBack() throws Exception {
		GameSave s = save();
		// Each call below changes a different part of the save, so the byte comparison after
		// loading covers all of them.
		s.joinParty(2);
		hero(2).setLevel(7);
		hero(1).setHp(9);
		hero(1).setMp(4);
		hero(2).learnSkill(7);
		s.addGold(321);
		s.addItem(3);
		s.addKeyItems(1, 4);
		s.unlockItem(0);
		s.setPartyCommand(0, 13);
		s.extraCounts[4] = 2;
		IntMap used = new IntMap();
		used.put(6, 1);
		GameConfig.cache.put(0, used);
		GameManager.getInstance().setPlayTime(new int[] { 1, 42 });
		// The record bytes are taken before saving and compared after reset and load, so any field
		// the load misses changes the bytes.
		byte[] before = record();
		UiHelper.saveSlot(1);
		// A new game clears everything; loading slot 1 restores it.
		s.reset();
		// The scene cache is cleared as well, so reset leaves nothing that a correct load could be
		// confused with.
		GameConfig.cache.put(0, new IntMap());
		assertEquals(0, s.getGold());
		assertTrue(UiHelper.loadSlot(1));
		assertArrayEquals(before, record());
		assertEquals(7, hero(2).level);
		assertEquals(9, hero(1).getHp());
		assertEquals(1, s.getItemCount(3));
		assertEquals(4, s.getKeyItemCount(1));
		assertEquals(1, s.getUnlockedItemIds().length);
		assertEquals(0, s.getMapId());
	}

	@Test
	public void r5_textMenuBackEntryAndWrappedTextLimit() throws Exception {
		final int[] got = new int[1];
		// The listener stores each event value, and onFinish stores -1, so one int shows which
		// path ran.
		Listener listener = new Listener() {
			public void onEvent(int value) {
				got[0] = value;
			}

			public void onFinish() {
				got[0] = -1;
			}
		};
		Graphics g = Image.createImage(208, 208).getGraphics();
		// Label 0 is the title: confirm on the first entry sends 0, on "返回" it goes back.
		String[] labels = { "选择要去的地点", "黑木崖", "返回" };
		MenuPanel menu = MenuPanel.create(listener);
		menu.showText(labels, 1);
		// Keys pushed into the queue are handled by the next render call, which is why each push
		// is followed by render(g).
		Play.keys().push(Play.OK);
		menu.render(g);
		assertEquals(0, got[0]);
		MenuPanel.create(listener).showText(labels, 1);
		Play.keys().push(Play.DOWN);
		menu.render(g);
		Play.keys().push(Play.OK);
		menu.render(g);
		assertEquals(-1, got[0]);
		// A limit below the text length draws part of it and reports it unfinished.
		assertEquals(false, UiHelper.drawWrappedText(g, "abcdef", 0, 0, 6, 12, 10, 2));
		assertEquals(true, UiHelper.drawWrappedText(g, "abcdef", 0, 0, 6, 12, 10, 6));
	}

	static byte[] record() {
		// Serialises the whole save to a byte array through GameSave.save, with 1 as its second
		// argument, so two records can be compared byte for byte.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		save().save(new DataOutputStream(bytes), 1);
		return bytes.toByteArray();
	}
}
