package rpg.extend.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rpg.extend.script.Chunks.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The interpreter's rules: expressions, if/else chains, while, halt and resume, variable pools. 204 reports values. */
@RunWith(harness.MidletRunner.class)
public class InterpreterRulesTest {
	static final class Hooks extends CanvasBase {
		final Vector calls = new Vector();
		Hooks() { super(null); }
		public void give(int a, int b, int c) { calls.addElement(a + "," + b + "," + c); }
		public void showDialog(int clip, String text, int color, int kind) { calls.addElement(text); }
		public int getProgress() { return 0; }
		public void setSpriteFlags(int sprite, int clip, int speed) {}
		public void showCountdown(String mapName) {}
		public boolean isReady() { return true; }
	}

	static byte[] report(int a, int b, int c) { return sys(204, pv(a), pv(b), pv(c)); }

	/** Runs one frame at a time; returns the number of frames until done. */
	static int run(CanvasBase h, byte[] chunk) {
		ScriptInterpreter si = new ScriptInterpreter(reader(chunk), h);
		si.begin(false);
		int frames = 0;
		while (!si.isDone() && frames < 50) { si.resume(); frames++; }
		return frames;
	}

	@Test
	public void expressionsLeftToRight() {
		Hooks h = new Hooks();
		run(h, chunk(decl(0, 4),
			set(0, new byte[][] {imm(2), imm(3), imm(4)}, 10, 12),          // (2+3)*4 = 20, no precedence
			set(1, new byte[][] {var(0), imm(6), imm(7)}, 11, 13),          // (20-6)/7 = 2
			set(2, new byte[][] {imm(-17), imm(5)}, 14),                    // -17%5 = -2
			report(0, 1, 2)));
		assertEquals("20,2,-2", h.calls.elementAt(0));
	}

	@Test
	public void ifElseChainsWithAndOr() {
		Hooks h = new Hooks();
		byte[][] and = {cmp(var(0), 4, imm(1)), cmp(var(1), 0, imm(5))};   // v0==1 AND v1>5
		byte[][] or = {cmp(var(0), 5, imm(1)), cmp(var(1), 3, imm(0))};    // v0!=1 OR v1<=0
		byte[] chain = ifs(when(2, and, sys(204, p(1), p(0), p(0))),
			when(1, or, sys(204, p(2), p(0), p(0))),
			when(-1, new byte[0][], sys(204, p(3), p(0), p(0))));
		run(h, chunk(decl(0, 2), set(0, new byte[][] {imm(1)}), set(1, new byte[][] {imm(9)}), chain,  // AND holds
			set(1, new byte[][] {imm(0)}), chain,                                                      // OR holds
			set(1, new byte[][] {imm(3)}), chain));                                                    // else
		assertEquals("[1,0,0, 2,0,0, 3,0,0]", h.calls.toString());
	}

	@Test
	public void whileLoopAndHaltInside() {
		Hooks h = new Hooks();
		byte[][] below5 = {cmp(var(0), 1, imm(5))};
		assertEquals(1, run(h, chunk(decl(0, 2), loop(0, below5, set(0, new byte[][] {var(0), imm(1)}, 10)), report(0, 0, 0))));
		// each halt in the body ends the frame (3 halts, then the last pass); the loop goes on with the same variables
		assertEquals(4, run(h, chunk(decl(0, 2), loop(0, new byte[][] {cmp(var(1), 1, imm(3))},
			set(1, new byte[][] {var(1), imm(1)}, 10), sys(705)), report(1, 1, 1))));
		assertEquals("[5,5,5, 3,3,3]", h.calls.toString());
	}

	@Test
	public void haltResumesTheCommandAndEndStops() {
		Hooks h = new Hooks();
		byte[] wait = ifs(when(0, new byte[][] {cmp(var(0), 1, imm(2))}, set(0, new byte[][] {var(0), imm(1)}, 10), sys(705)));
		ScriptInterpreter si = new ScriptInterpreter(reader(chunk(decl(0, 1), report(0, 0, 0), wait, report(0, 0, 0), sys(703),
			sys(204, p(9), p(9), p(9)))), h);
		si.begin(false);
		for (int frame = 0; frame < 2; frame++) {
			si.resume();
			assertFalse(si.isDone());
		}
		si.resume();
		assertTrue(si.isDone());
		assertEquals("[0,0,0, 2,2,2]", h.calls.toString());
	}

	@Test
	public void poolsDeclaredOnceAndStrings() throws Exception {
		Hooks h = new Hooks();
		byte[] text = ps("Elder：hi");
		run(h, chunk(decl(0, 2), decl(1, 2), set(0, new byte[][] {imm(7)}), decl(0, 2),     // a second int declaration keeps v0
			b(new byte[] {1, 0, 2, 1, 0, 1}, java.util.Arrays.copyOfRange(text, 1, text.length)),  // s1 = "Elder：hi"
			sys(109, p(0), b(new byte[] {0, 0, 1, 0, 1}), p(2), p(0)),                           // 109 with the string variable s1
			report(0, 0, 0)));
		assertEquals("[Elder：hi, 7,7,7]", h.calls.toString());
	}

	/** A stream may hand over a script's bytes in several reads; the reader takes them all. */
	@Test
	public void readerTakesAScriptInParts() {
		byte[] c = chunk(sys(204, p(1), p(2), p(3)));
		ByteReader r = ByteReader.read(new DataInputStream(new ByteArrayInputStream(b(c.length, c)) {
			public int read(byte[] buf, int off, int len) { return super.read(buf, off, Math.min(len, 3)); }
		}));
		Hooks h = new Hooks();
		ScriptInterpreter si = new ScriptInterpreter(r, h);
		si.begin(false);
		si.resume();
		assertEquals("[1,2,3]", h.calls.toString());
	}

	/** 204 and 229 with tag 9 give and take back a skill; tag 8 gives an item, which stays. */
	@Test
	public void takeSkillAsGiven() {
		run(new WorldCanvas(null, null), chunk(sys(204, p(9), p(1), p(0)), sys(204, p(8), p(1), p(0)), sys(229, p(9), p(1), p(0))));
		rpg.extend.game.GameSave st = rpg.extend.game.GameSave.getInstance();
		assertEquals(0, st.getUnlockedSkillIds().length);
		assertEquals(1, st.getUnlockedItemIds().length);
	}
}
