/*
 * Loads the game data tables once into a shared singleton. For each table, loadAll opens that
 * table's resource entry, reads a record count, then reads each record as an id byte followed by
 * fields that DataRecord.load decodes. getRecord and getRecordCount look up by table number and
 * id.
 */
package rpg.extend.data;

import app.resource.ResourceReader;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class DataTables {

	private static int recordTypes[][] = { { 2, 1, 1, 1, 0 },
			{ 3, 1, 2, 1, 1, 4, 1, 4, 4, 0, 0 },
			{ 3, 0, 0, 0, 0, 3, 0, 0, 1, 1, 1, 4, 0, 4, 4, 4, 4 },
			{ 3, 3, 0, 0, 0, 1, 1, 0, 1, 1, 0 }, { 3, 3, 4, 4, 0, 0, 1, 1, 0, 0 },
			{ 3, 3, 0, 0, 0 }, { 3, 3, 0 }, { 4 }, };

	private Hashtable tables[];

	private static DataTables ms_instance;

	public static int[] getFieldTypes(int type) {
		switch (type) {
		case 0:
		case 1:
		case 2:
		case 3:
			return recordTypes[0];
		}
		// Tables 0 to 3 share row 0; higher tables shift down by three, so table 4 uses row 1 and
		// table 10 uses row 7.
		return recordTypes[type - 3];
	}

	public final DataRecord getRecord(int table, int id) {
		return (DataRecord) tables[table].get(new Integer(id));
	}

	public final int getRecordCount(int table) {
		return tables[table].size();
	}

	public static DataTables getInstance() {
		if (ms_instance == null)
			loadAll(11);
		return ms_instance;
	}

	public static void loadAll(int length) {
		if (ms_instance != null)
			return;
		ms_instance = new DataTables();
		if (ms_instance.tables == null) {
			ms_instance.tables = new Hashtable[11];
		}
		try {
			// Each table's failure is caught inside, so later tables still load; the failed slot
			// stays null.
			for (int indexCount = 0; indexCount < 11; indexCount++) {
				try {
					InputStream ste = ResourceReader.openResource("/res/data.bin",
							indexCount);
					DataInputStream input = new DataInputStream(ste);
					byte tmp = input.readByte();
					Hashtable table = new Hashtable();
					// Count and ids are signed bytes, so at most 127 records are read, and a
					// repeated id replaces the earlier record.
					for (int i = 0; i < tmp; i++) {
						try {
							DataRecord record = new DataRecord();
							byte id = input.readByte();
							table.put(new Integer(id), record
									.load(input, indexCount));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					ste.close();
					ms_instance.tables[indexCount] = table;
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
