/*
 * Maps byte-sized integer keys to IntMap values. It saves them as a flag byte and a count byte,
 * then for each entry a key byte followed by that IntMap's own serialized form. get returns the
 * stored IntMap as an Object, or null for an absent key.
 */
package app.script;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 索引-->IntMap的hashtable
 */
public final class ObjectMap {

	private Hashtable entries;

	public ObjectMap() {
		entries = new Hashtable();
		if (entries == null) {
			entries = new Hashtable();
		}
	}

	public final void put(final int key, final IntMap value) {
		entries.put(new Integer(key), value);
	}

	public final Object get(final int key) {

		return entries.get(new Integer(key));
	}

	public final void read(InputStream inputstream) {
		DataInputStream dataInputStream = new DataInputStream(inputstream);
		try {
			// A leading 0 leaves the current entries as they are.
			byte isNull = dataInputStream.readByte();
			if (isNull == 0) {
				return;
			}
			if (entries == null) {
				entries = new Hashtable();
			} else {
				entries.clear();
			}
			byte size = dataInputStream.readByte();
			for (int i = 0; i < size; i++) {
				byte key = dataInputStream.readByte();
				IntMap intmap = new IntMap();
				// The nested map reads straight from the same stream and consumes its own flag,
				// count and pairs before the next key. DataInputStream adds no buffering that
				// could swallow bytes. IntMap.read swallows its own errors, so this loop keeps
				// going after one.
				intmap.read(dataInputStream);
				entries.put(new Integer(key), intmap);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public final void write(OutputStream outputstream) {
		DataOutputStream dataOutputStream = new DataOutputStream(outputstream);
		try {
			if (entries == null) {
				// 写入一个标志,表示表为null
				dataOutputStream.writeByte(0);
				return;
			}
			dataOutputStream.writeByte(1);
			dataOutputStream.writeByte(entries.size());
			for (Enumeration keys = entries.keys(); keys.hasMoreElements();) {
				Integer messageId = (Integer) keys.nextElement();
				IntMap intmap = (IntMap) entries.get(messageId);
				// Each key is cut to its low eight bits, and the nested map writes its bytes right
				// after it.
				dataOutputStream.writeByte(messageId.byteValue());
				intmap.write(dataOutputStream);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
