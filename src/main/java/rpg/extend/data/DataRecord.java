/*
 * Holds one decoded data-table row as boxed values, which load fills from a stream using the field
 * codes DataTables.getFieldTypes gives for the table; the getters read fields by position.
 */
package rpg.extend.data;

import java.io.DataInputStream;
import java.io.IOException;

public final class DataRecord {

	private Object[] values;

	public final int[] getIntArray(int type) {
		if (type >= values.length)
			System.out.print("越界数据：" + type);
		int[] res = (int[]) this.values[type];
		return res;
	}

	public final int getInt(int type) {
		if (type >= values.length)
			System.out.print("越界数据：" + type);
		// Parses the value's text, so Byte, Short and Integer fields all work: a Byte of -5 gives
		// "-5", then -5.
		int res =Integer.parseInt(values[type].toString());
		return res;
	}

	public final String getString(int type) {
		if (type >= values.length)
			System.out.print("越界数据：" + type);
		String res = (String) values[type];
		return res;
	}

	public final DataRecord load(DataInputStream ste, int type) {
		int types[] = DataTables.getFieldTypes(type);
		values = new Object[types.length];
		try {
			for (int index = 0; index < types.length; index++) {
				// Codes: 0 byte, 1 short, 2 int, 3 UTF string, 4 a signed count byte then that
				// many shorts widened to int; fields must be read in layout order.
				switch (types[index]) {
				case 0:
					values[index] = new Byte(ste.readByte());
					break;
				case 1:
					values[index] = new Short(ste.readShort());
					break;
				case 2:
					values[index] = new Integer(ste.readInt());
					break;
				case 3:
					values[index] = ste.readUTF();
					break;
				case 4:
					int[] tmp = new int[(int) ste.readByte()];
					for (int i = 0; i < tmp.length; i++) {
						tmp[i] = ste.readShort();
					}
					values[index] = tmp;
					break;
				}
			}
		} catch (IOException e) {
			// Reading stops here; later slots stay null and this record is still returned.
			e.printStackTrace();
		}

		return this;

	}
}
