/*
 * Stores byte-sized integer keys in a Hashtable and saves or loads them as a flag byte, a count
 * byte and key/value byte pairs. Values loaded by read are kept as read, while put always stores
 * 1. get returns an Integer, or null for an absent key.
 */
package app.script;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 索引->索引的hashtable
 */
public final class IntMap {
	private Hashtable table;

	public IntMap() {
		table = new Hashtable();
		if (table == null) {
			table = new Hashtable();
		}
	}

	/**
	 * 添加一个元素,存入的值固定为1
	 */
	public final void put(final int key, final int value) {
		table.put(new Integer(key), new Integer(1));
	}

	public final Object get(final int key) {

		return table.get(new Integer(key));
	}

	public final void read(InputStream inputstream) {
		DataInputStream dataInputStream = new DataInputStream(inputstream);
		try {
			// A leading 0 means no table was saved, and the current contents are then left
			// untouched.
			byte isNull = dataInputStream.readByte();
			if (isNull == 0) {
				return;
			}
			if (table == null) {
				table = new Hashtable();
			} else {
				table.clear();
			}
			// Size, keys and values are signed bytes, so negative numbers come back negative. A
			// count above 127 reads as negative, and the loop then runs zero times.
			byte size = dataInputStream.readByte();
			for (int i = 0; i < size; i++) {
				byte key = dataInputStream.readByte();
				byte value = dataInputStream.readByte();
				table.put(new Integer(key), new Integer(value));
			}
		} catch (Exception exception) {
			// Errors are printed and swallowed, so a short stream can leave only part of the
			// entries loaded.
			exception.printStackTrace();
		}
	}

	public final void write(OutputStream outputstream) {
		DataOutputStream dataOutputStream = new DataOutputStream(outputstream);
		try {
			if (table == null) {
				// 写入一个标志,表示表为null
				dataOutputStream.writeByte(0);
				return;
			}
			dataOutputStream.writeByte(1);
			// writeByte keeps only the low eight bits of the size, and byteValue does the same for
			// each key and value.
			dataOutputStream.writeByte(table.size());
			// Hashtable enumeration order is unspecified, so pairs may be written in any order;
			// read does not depend on that order.
			for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
				Integer key = ((Integer) keys.nextElement());
				Integer value = (Integer) table.get(key);
				byte byteKey = key.byteValue();
				byte byteValue = value.byteValue();
				dataOutputStream.writeByte(byteKey);
				dataOutputStream.writeByte(byteValue);

			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
