/*
 * Checks, in name order and on the one game the runner starts, that the game's resource files hold
 * what its own readers need. a_dataTables walks the data tables after the intro and loading screen
 * have run. b_startUpArtTextAndScript loads animations, sprite sheets, images, paged text and the
 * first script chunk. c_mapsAndScenes presses OK on the title that a reached and enters map 0,
 * then map 1, checking each map's entries.
 */
package app.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import app.anim.AnimFrame;
import app.anim.EventScript;
import app.animation.Animation;
import app.script.ScriptResources;
import app.view.Play;
import game.sprite.SpriteSet;
import game.tile.TileMap;
import rpg.extend.data.DataRecord;
import rpg.extend.data.DataTables;
import rpg.extend.game.EnemyActor;
import rpg.extend.game.GameData;
import rpg.extend.game.GameManager;
import rpg.extend.game.GameScene2;
import rpg.extend.game.GameWorld;
import rpg.extend.game.Hero;
import rpg.extend.game.Mover;
import rpg.extend.game.ScriptedMover;
import rpg.extend.script.ByteReader;
import rpg.game.sprite.Sprite;

/**
 * Issue 4: the resource files as the game's own readers load them, at start-up (loading screen)
 * and on entering maps 0 and 1, hold the entries the jobs use.
 */
@RunWith(harness.MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResourceFilesTest {
	/**
	 * Off-screen target the size of the 208-pixel screen; drawing here only has to run without
	 * throwing.
	 */
	private static final Graphics g = Image.createImage(208, 208).getGraphics();

	/** Every slot the map (0..5) and the battle (up to 15) use has steps, a hit box, and draws. */
	private static void checkAnimation(int id) {
		Animation a = Animation.getAnimation(id);
		assertNotNull("animation " + id, a);
		assertTrue("animation " + id + " hit boxes", a.hasClips);
		// Sixteen slots cover both the map's 0..5 and the battle's slots up to 15.
		for (int slot = 0; slot < 16; slot++) {
			assertTrue("animation " + id + " slot " + slot, a.getSlotFrame(slot) > 0);
			// Each slot's box compares its paired fields as stored, so an empty or inverted box
			// fails.
			assertTrue(a.clipX1[slot] < a.clipY1[slot] && a.clipX2[slot] < a.clipY2[slot]);
			for (int step = 0; step < a.getSlotFrame(slot); step++) {
				a.draw(g, 104, 104, slot, step, 0);
			}
		}
	}

	@Test
	public void a_dataTables() {
		// This runs first by name, so it also creates the MIDlet; the loading screen is what fills
		// DataTables.
		Play.toTitle();
		DataTables t = DataTables.getInstance();
		for (int role = 0; role < 4; role++) {
			int exp = 0;
			// Tables 0 to 3 hold one row per level from 1 to 60; exp starts at 0, so column 0 must
			// rise strictly from level 1 on.
			for (int level = 1; level <= 60; level++) {
				DataRecord row = t.getRecord(role, level);
				assertTrue("role " + role + " level " + level, row.getInt(0) > exp && row.getInt(2) > 0);
				exp = row.getInt(0);
			}
		}
		int skills = t.getRecordCount(5);
		boolean heal = false, attack = false;
		// Row 0 of table 5 is skipped; column 4 equal to 10 counts as a heal, and the table needs
		// at least one heal and one other skill.
		for (int i = 1; i < skills; i++) {
			heal |= t.getRecord(5, i).getInt(4) == 10;
			attack |= t.getRecord(5, i).getInt(4) != 10;
		}
		assertTrue(heal && attack);
		boolean enemySkill = false;
		for (int i = 0; i < t.getRecordCount(4); i++) {
			int[] actions = t.getRecord(4, i).getIntArray(7);
			// Columns 7 and 8 of an enemy row are parallel arrays, and at least one action across
			// all rows must be a skill row index from 1 to skills - 1.
			assertEquals(actions.length, t.getRecord(4, i).getIntArray(8).length);
			for (int k = 0; k < actions.length; k++) {
				enemySkill |= actions[k] > 0 && actions[k] < skills;
			}
		}
		assertTrue(t.getRecordCount(4) >= 2 && enemySkill);
		assertTrue(t.getRecord(6, 0).getInt(5) > 0 && t.getRecord(6, 1).getInt(6) > 0);
		int slots = 0;
		for (int i = 0; i < 14; i++) {
			DataRecord eq = t.getRecord(7, i);
			assertEquals(eq.getIntArray(2).length, eq.getIntArray(3).length);
			assertTrue(eq.getIntArray(3)[0] > 0 && eq.getInt(5) > 0);
			// Column 4 is an equipment slot; 31 means bits 0 to 4 are each set and no other bit
			// is.
			slots |= 1 << eq.getInt(4);
		}
		assertEquals(31, slots);
		assertNotNull(t.getRecord(5, t.getRecord(8, 0).getInt(3)));
		assertNotNull(t.getRecord(9, 0).getString(0));
		for (int map = 0; map < 2; map++) {
			// Table 10 has a row per map whose column 0 lists rows of table 4.
			int[] group = t.getRecord(10, map).getIntArray(0);
			for (int k = 0; k < group.length; k++) {
				assertNotNull(t.getRecord(4, group[k]));
			}
		}
	}

	@Test
	public void b_startUpArtTextAndScript() throws Exception {
		int[] startUp = { 0, 71, 72, 74, 76, 81, 104, 110 };
		for (int i = 0; i < startUp.length; i++) {
			checkAnimation(startUp[i]);
		}
		for (int i = 0; i < 3; i++) {
			// The first three GameData.ids must load as animations too, alongside each enemy's
			// column 9 and each skill's first column-13 id.
			checkAnimation(GameData.ids[i]);
		}
		DataTables t = DataTables.getInstance();
		for (int i = 0; i < t.getRecordCount(4); i++) {
			checkAnimation(t.getRecord(4, i).getInt(9));
		}
		for (int i = 1; i < t.getRecordCount(5); i++) {
			checkAnimation(t.getRecord(5, i).getIntArray(13)[0]);
		}
		Animation hero = Animation.getAnimation(GameData.ids[0]);
		// The animation must hold the very sheet SpriteSet cached under its imageId, so loading
		// shares sheets.
		assertSame(Play.field(hero, "image"), SpriteSet.getCached(((Short) Play.field(hero, "imageId")).intValue()));
		SpriteSet ui = SpriteSet.getCached(114);
		for (int frame = 0; frame < 114; frame++) {
			assertTrue("UI frame " + frame, ui.getFrameWidth(frame) > 0 && ui.getFrameHeight(frame) > 0);
		}
		for (int i = 0; i < 15; i++) {
			assertNotNull("logoPng " + i, ResourceReader.loadImage("/res/logoPng.bin", i));
		}
		for (int entry = 0; entry < 2; entry++) {
			int[] page = new int[5];
			String text = ResourceReader.readStringAt("/res/string.bin", entry, page);
			// page[0] counts the text's CRLF lines; entry 0 needs more lines than page[1] to span
			// more than one page.
			assertTrue(page[1] > 0 && page[4] > 0);
			assertEquals(page[0], text.split("\r\n").length);
			if (entry == 0) {
				assertTrue("help has more than one page", page[0] > page[1]);
			}
		}
		ByteReader chunk = new ByteReader();
		chunk.loadChunk(ScriptResources.scriptBytes, 0);
		assertEquals(1, chunk.getHeader());
		assertTrue(!chunk.isAtEnd());
	}

	/** Loads the map the game's way (title: new game; then the move a door script makes). */
	private static GameScene2 enter(GameScene2 old) {
		GameManager game = GameManager.getInstance();
		// With old null the loop waits for any scene; a running battle also keeps it waiting, for
		// at most 300 frames.
		for (int i = 0; i < 300 && (game.getCurrentScene() == old || game.isInBattle()); i++) {
			Play.frames(1);
		}
		Play.frames(2);
		assertNotSame("map loaded", old, game.getCurrentScene());
		return game.getCurrentScene();
	}

	/** Sprites on the first screen exist in their kind's pool class; zones and NPCs hold scripts. */
	private static void checkEntries(GameScene2 scene, int count) {
		assertEquals(count, scene.entries.length);
		for (int i = 0; i < count; i++) {
			AnimFrame e = scene.entries[i];
			// Entry ids run 1 to count in array order.
			assertEquals(i + 1, e.getId());
			// A negative mode marks a zone, which has no sprite but a bounds box.
			if (e.getMode() < 0) {
				short[] box = e.getBounds();
				assertTrue(e.getExtra()[0] == 1 && box[0] < box[1] && box[2] < box[3]);
			} else {
				Sprite s = scene.getSprite(e.getId());
				assertNotNull("sprite " + e.getId(), s);
				// The mode picks the pool class (0 hero, 109 enemy, 115 and 116 scripted mover,
				// anything else mover) and doubles as the animation id.
				Class type = e.getMode() == 0 ? Hero.class : e.getMode() == 109 ? EnemyActor.class
						: e.getMode() == 115 || e.getMode() == 116 ? ScriptedMover.class : Mover.class;
				assertEquals(type, s.getClass());
				checkAnimation(e.getMode());
			}
			if (e.getMode() != 0 && e.getMode() != 109) {
				EventScript[] scripts = e.getEntries();
				for (int k = 0; k < scripts.length; k++) {
					ByteReader[] actions = scripts[k].getActions();
					assertEquals(1, actions[0].getHeader());
				}
			}
		}
	}

	@Test
	public void c_mapsAndScenes() {
		Play.press(Play.OK);
		GameScene2 map0 = enter(null);
		assertEquals(0, map0.getFocusId());
		TileMap tiles = map0.getMapData();
		assertTrue(tiles.getPixelWidth() > 208 && tiles.getPixelHeight() > 208);
		assertEquals(1, tiles.getCellType(0, 0));
		// Coordinates are pixels: 5 * 16 + 8 = 88 and 12 * 16 + 8 = 200 are the centre of the
		// 16-pixel cell at column 5, row 12.
		assertEquals(1, tiles.getCellType(5 * 16 + 8, 12 * 16 + 8));
		assertEquals(0, tiles.getCellType(40, 56));
		assertEquals(map0.getSprite(1), map0.getHero());
		checkEntries(map0, 9);
		assertEquals(208, GameWorld.canvas.getPixelWidth());

		// Moves to map 1 with the hero at tile (6, 10), which the checks after loading confirm.
		map0.startMove(1, 6, 10);
		GameScene2 map1 = enter(map0);
		assertEquals(1, map1.getFocusId());
		assertEquals(208, map1.getMapWidth());
		assertEquals(1, map1.getMapData().getCellType(0, 0));
		assertEquals(6, map1.getHero().getTileX());
		assertEquals(10, map1.getHero().getTileY());
		checkEntries(map1, 4);
	}
}
