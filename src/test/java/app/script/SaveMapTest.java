/*
 * Writes an ObjectMap of IntMaps to a byte stream and reads it into another ObjectMap, checking
 * that keys, negative ones included, survive.
 */
package app.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class SaveMapTest {

	/** The save record keeps its flag tables through ObjectMap/IntMap: what is written is read back. */
	@Test
	public void objectMapOfIntMapsRoundTrips() {
		IntMap first = new IntMap();
		// Values put here are 0, yet the read-back expects 1: the key's presence is what survives.
		first.put(3, 0);
		first.put(-7, 0);
		ObjectMap map = new ObjectMap();
		map.put(12, first);
		// An empty inner map must still come back non-null.
		map.put(5, new IntMap());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		map.write(out);

		ObjectMap read = new ObjectMap();
		// Key 99 tests that read replaces existing contents rather than merging.
		read.put(99, new IntMap());
		read.read(new ByteArrayInputStream(out.toByteArray()));
		assertNull("old entries are cleared", read.get(99));
		IntMap back = (IntMap) read.get(12);
		assertEquals(new Integer(1), back.get(3));
		assertEquals(new Integer(1), back.get(-7));
		assertNull(back.get(4));
		assertNotNull(read.get(5));
	}
}
