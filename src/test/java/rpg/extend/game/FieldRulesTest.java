package rpg.extend.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.anim.Stage;
import app.animation.Animation;
import app.resource.ResourceReader;
import game.tile.TileMap;
import rpg.game.sprite.Sprite;
import rpg.pathfinding.PathFinder;

/** Rules the field map rests on: wall and sprite collision, path finding, tile types per row form. */
@RunWith(harness.MidletRunner.class)
public class FieldRulesTest {

	/** A stage holding map 0 (26x26 tiles of 16 px, border walls, wall row 12 over columns 1..10). */
	private static Stage stage() throws Exception {
		Animation.initCache(122);
		game.sprite.SpriteSet.initCache(122);
		Stage st = new Stage();
		st.mapData = new TileMap(208, 208);
		st.mapData.read(ResourceReader.openResource("/res/m0.tlmbin", -1));
		return st;
	}

	private static Sprite add(Stage st, Sprite s, int id, int x, int y) {
		s.attachTo(st, id);
		s.reset();
		s.setFlags(0);
		s.setPosition(x << 10, y << 10);
		st.getSprites().put(String.valueOf(id), s);
		st.invalidateActiveList();
		st.collectActiveSprites();
		return s;
	}

	private static void step(Sprite s, int vx, int vy, int ticks) {
		for (int i = 0; i < ticks; i++) {
			s.velX = vx;
			s.velY = vy;
			s.update();
		}
	}

	@Test
	public void wallsAndSolidSpritesStopTheHero() throws Exception {
		Stage st = stage();
		Animation anim = Animation.load("/res/ani.bin", 0, 1);
		Hero hero = (Hero) add(st, new Hero(0, anim), 1, 100, 150);
		// Down into wall row 12 (y 192..207): the box bottom (0) stops one pixel above it.
		step(hero, 0, 7 << 10, 10);
		assertEquals(191, hero.posY >> 10);
		// Left into the border column (x 0..15): the box left (-7) stops at 17.
		step(hero, -7 << 10, 0, 20);
		assertEquals(24, hero.posX >> 10);
		// A solid sprite pushes the hero back to its edge; a map monster (kind 109) does not.
		add(st, new Mover(5, anim), 2, 60, 100);
		hero.setPosition(60 << 10, 80 << 10);
		step(hero, 0, 7 << 10, 4);
		assertEquals(86, hero.posY >> 10);
		st.getSprites().remove("2");
		add(st, new EnemyActor(109, anim), 3, 60, 100);
		step(hero, 0, 7 << 10, 1);
		assertEquals(93, hero.posY >> 10);
	}

	@Test
	public void pathGoesRoundTheWallAndTheHeroFollowsIt() throws Exception {
		Stage st = stage();
		TileMap map = st.mapData;
		byte[][] path = PathFinder.getInstance().findPath(5, 10, 5, 14, map);
		// The wall row 12 spans columns 1..10, so the shortest way passes column 11: 6 + 4 + 6 steps.
		assertEquals(17, path.length);
		for (int i = 0; i < path.length; i++) {
			assertEquals(0, map.getCellType(path[i][0] * 16, path[i][1] * 16));
			if (i > 0) {
				assertEquals(1, Math.abs(path[i][0] - path[i - 1][0]) + Math.abs(path[i][1] - path[i - 1][1]));
			}
		}
		assertEquals(5, path[16][0]);
		assertEquals(14, path[16][1]);
		// A wall cell or a cell outside the map is never reached.
		assertNull(PathFinder.getInstance().findPath(5, 10, 0, 0, map));
		assertNull(PathFinder.getInstance().findPath(5, 10, 30, 3, map));
		// Scripted movement: the hero walks the path to the centre of the target tile.
		Hero hero = (Hero) add(st, new Hero(0, Animation.load("/res/ani.bin", 0, 1)), 1, 88, 168);
		hero.findPath(5, 14);
		for (int i = 0; i < 200 && !hero.hasNoPath(); i++) {
			hero.update();
			hero.onTick();
		}
		assertTrue(hero.hasNoPath());
		assertEquals(5 * 16 + 8, hero.posX >> 10);
		assertEquals(14 * 16 + 8, hero.posY >> 10);
	}

	@Test
	public void entryAddedAfterClearCacheIsKept() throws Exception {
		GameConfig.clearCache();
		GameConfig.addEntry(0, 6);
		assertTrue(GameConfig.hasEntry(0, 6));
	}

	@Test
	public void cellTypesForEachRowForm() throws Exception {
		// A 4x3 map, one layer: row 0 form 0 (all 0), row 1 form 1 (a type per column), row 2 form 2 (runs).
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeShort(1);
		out.writeUTF("/tile/m0.png");
		out.write(new byte[8]);
		out.writeShort(4);
		out.writeShort(3);
		out.writeByte(16);
		out.writeByte(16);
		out.writeByte(1);
		out.writeByte(0);
		for (int i = 0; i < 12; i++) {
			out.writeShort(0);
		}
		out.write(new byte[] { 0, 0, 0, 4, 0, 3 });
		out.write(new byte[] { 0 });
		out.write(new byte[] { 1, 1, 2, 30, 9 });
		out.write(new byte[] { 2, 2, 11, 3, 1, (byte) 1 });
		TileMap map = new TileMap(208, 208);
		map.read(new DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
		int[][] expected = { { 0, 0, 0, 0 }, { 1, 2, 30, 9 }, { 11, 11, 11, 1 } };
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 4; col++) {
				assertEquals("col " + col + " row " + row, expected[row][col], map.getCellType(col * 16 + 5, row * 16 + 5));
			}
		}
		// Outside the map every cell is a wall.
		assertEquals(1, map.getCellType(4 * 16, 0));
		assertEquals(1, map.getCellType(0, 3 * 16));
	}
}
