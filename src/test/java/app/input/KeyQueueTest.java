package app.input;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyQueueTest {

	/** Every screen reads keys as bits: arrows, digits and soft keys land on the bits the game tests. */
	@Test
	public void keyCodesMapToKeyBits() {
		KeyQueue keys = KeyQueue.getInstance();
		int[][] codeToBit = { { -1, 4 }, { 50, 4 }, { -2, 8 }, { 56, 8 }, { -3, 1 }, { 52, 1 },
				{ -4, 2 }, { 54, 2 }, { -5, 16 }, { 53, 16 }, { -6, 262144 }, { -7, 524288 },
				{ 48, 512 }, { 57, 131072 }, { 42, 128 }, { 35, 256 }, { 99, 0 } };
		for (int i = 0; i < codeToBit.length; i++) {
			keys.push(codeToBit[i][0]);
			assertEquals("key code " + codeToBit[i][0], codeToBit[i][1], keys.getCurrentKey());
		}
		keys.clearKey(-5);
		assertEquals(0, keys.getCurrentKey());
	}
}
