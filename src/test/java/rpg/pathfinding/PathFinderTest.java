package rpg.pathfinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

import game.tile.TileMap;

@RunWith(harness.MidletRunner.class)
public class PathFinderTest {
	/** Tiles 32 wide and 16 high, 3 x 2, a wall in the middle of the top row: the path goes round below it. */
	@Test
	public void pathOnTilesWiderThanHigh() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[12]);
		out.writeShort(1);
		out.writeUTF("/tile/m0.png");
		out.write(new byte[8]);
		out.writeShort(3); out.writeShort(2); out.writeByte(32); out.writeByte(16);
		out.writeByte(1); out.writeByte(0);                        // one layer
		out.write(new byte[3 * 2 * 2]);                            // cells
		out.write(new byte[2]); out.writeShort(3); out.writeShort(2);
		out.write(new byte[] {1, 0, 1, 0, 1, 0, 0, 0});            // row types, one byte a column
		TileMap map = new TileMap(208, 208);
		map.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(1, map.getCellType(40, 0));
		byte[][] path = PathFinder.getInstance().findPath(0, 0, 2, 0, map);
		assertNotNull(path);
		assertEquals(5, path.length);
		assertEquals(1, path[2][1]);
	}
}
