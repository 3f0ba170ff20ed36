/*
 * Builds byte arrays in the script interpreter's layout for tests: operands, parameters, system
 * calls, declarations, assignments, comparisons, if chains and while loops. Helpers nest by
 * passing their arrays to b(), which joins byte arrays and big-endian ints. chunk() then wraps a
 * command list and adds each top-level command's position to its offsets; reader() puts a length
 * in front and parses the chunk.
 */
package rpg.extend.script;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Builds script chunks (test data) in the interpreter's layout; ifs and whiles at top level get absolute addresses. */
public final class Chunks {
	/**
	 * An Integer becomes four big-endian bytes through writeInt, and a byte[] is copied as it is;
	 * any other type throws ClassCastException.
	 */
	public static byte[] b(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		try {
			for (Object p : parts) {
				if (p instanceof byte[]) d.write((byte[]) p);
				else d.writeInt(((Integer) p).intValue());
			}
		} catch (IOException e) { throw new RuntimeException(e); }
		return out.toByteArray();
	}
	static byte[] u8(int v) { return new byte[] {(byte) v}; }
	/**
	 * Two big-endian bytes, for example 300 gives 0x01, 0x2C; values outside 16 bits lose their
	 * high bits.
	 */
	static byte[] s16(int v) { return new byte[] {(byte) (v >> 8), (byte) v}; }
	/** operands */
	public static byte[] imm(int v) { return b(u8(0), v); }
	public static byte[] var(int slot) { return b(u8(2), u8(0), s16(slot)); }
	/** system command parameters: immediate, int variable slot, string */
	public static byte[] p(int v) { return b(u8(2), imm(v)); }
	public static byte[] pv(int slot) { return b(u8(0), u8(0), u8(0), s16(slot)); }
	/**
	 * writeUTF adds a two-byte length before the modified UTF-8 bytes, and the two tag bytes go in
	 * front of that.
	 */
	public static byte[] ps(String s) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		new DataOutputStream(o).writeUTF(s);
		return b(u8(1), u8(1), o.toByteArray());
	}
	/**
	 * The parameter count is a single byte, so more than 255 parameters would wrap.
	 */
	public static byte[] sys(int id, byte[]... ps) { return b(u8(4), s16(id), u8(ps.length), b((Object[]) ps)); }
	public static byte[] decl(int type, int size) { return b(u8(0), u8(0), u8(type), s16(size)); }
	/** v[slot] = operands[0] op operands[1] op ... (ops: 10 + 11 - 12 * 13 / 14 %) */
	public static byte[] set(int slot, byte[][] operands, int... ops) {
		byte[] o = new byte[ops.length];
		for (int i = 0; i < ops.length; i++) o[i] = (byte) ops[i];
		// One op byte follows the operands for each op, so set(0, {2, 3, 4}, 10, 12) writes 3
		// operands then 10, 12.
		return b(u8(1), u8(2), u8(2), u8(0), s16(slot), u8(operands.length), b((Object[]) operands), o);
	}
	/** comparisons: 0 > 1 < 2 >= 3 <= 4 == 5 != */
	public static byte[] cmp(byte[] a, int op, byte[] c) { return b(u8(3), a, u8(op), c); }
	/**
	 * The command count is a four-byte int, unlike the single-byte counts in sys and when.
	 */
	public static byte[] list(byte[]... cmds) { return b(cmds.length, b((Object[]) cmds)); }
	/** one if/else entry: mode 0 single, 1 OR, 2 AND, -1 else */
	public static byte[] when(int mode, byte[][] conds, byte[]... body) {
		return b(u8(mode), u8(conds.length), b((Object[]) conds), list(body));
	}
	public static byte[] ifs(byte[]... entries) {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		// Each entry has an 8-byte header (start, length), and the starts count from the if
		// command's first byte. With two entries of 20 and 30 bytes the headers are (18, 20) and
		// (38, 30).
		int at = 2 + 8 * entries.length;
		for (int i = 0; i < entries.length; i++) {
			head.write(b(at, entries[i].length), 0, 8);
			at += entries[i].length;
		}
		return b(u8(2), u8(entries.length), head.toByteArray(), b((Object[]) entries));
	}
	public static byte[] loop(int mode, byte[][] conds, byte[]... body) {
		byte[] rest = b(u8(mode), u8(conds.length), b((Object[]) conds), list(body));
		// The int after the tag is an offset from the loop's start, and chunk() later adds the
		// loop's position to it.
		return b(u8(3), 11, rest.length - 2, rest);
	}
	/** A chunk: header 1, the count, the commands; if/while addresses made absolute. */
	public static byte[] chunk(byte[]... cmds) {
		byte[] c = b(u8(1), list(cmds));
		// Commands start after the tag byte and the four-byte count, so the first is at 5.
		int pos = 5;
		for (int i = 0; i < cmds.length; i++) {
			byte[] cmd = cmds[i];
			// For an if, each entry's start sits after the tag and the entry-count byte, 8 bytes
			// apart; for a while it is the int after the tag.
			if (cmd[0] == 2) for (int e = 0; e < (cmd[1] & 0xff); e++) add(c, pos + 2 + 8 * e, pos);
			else if (cmd[0] == 3) add(c, pos + 1, pos);
			pos += cmd.length;
		}
		return c;
	}
	private static void add(byte[] c, int at, int v) {
		// Reads the big-endian int at the given offset, adds v and writes it back; an if entry
		// starting at 18 in a command at 5 becomes 23.
		int x = ((c[at] & 0xff) << 24 | (c[at + 1] & 0xff) << 16 | (c[at + 2] & 0xff) << 8 | (c[at + 3] & 0xff)) + v;
		c[at] = (byte) (x >> 24); c[at + 1] = (byte) (x >> 16); c[at + 2] = (byte) (x >> 8); c[at + 3] = (byte) x;
	}
	/** Reads a chunk through the game's own reader, as the scene files do. */
	public static ByteReader reader(byte[] chunk) {
		return ByteReader.read(new DataInputStream(new ByteArrayInputStream(b(chunk.length, chunk))));
	}
}
