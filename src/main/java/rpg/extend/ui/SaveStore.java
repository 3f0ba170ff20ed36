/*
 * Reads save data from MIDP RMS record stores, using one store name for slot 0 and another for
 * slot 1. Each method opens the slot's store with createIfNecessary set, so a missing store is
 * created empty. It then reads and closes the store before returning. Failures are swallowed: the
 * count falls back to 0 and the read gives null.
 */
package rpg.extend.ui;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * 存档存储。
 * 根据槽位索引读取 RMS 记录并查询存档数量。
 */
public final class SaveStore {

    /**
     * 根据存档编号获取已存档数量。
     */
    public final int getRecordCount(int slot) {
        // Maps the slot to its store name. Slots other than 0 and 1 leave it null.
        String storeName = null;
        switch (slot) {
          case 0:
            storeName = "JiangHuWai";
            break;
          case 1:
            storeName = "JiangHuWai1";
            break;
        }
        RecordStore store;
        try {
            // Opening an unused slot creates an empty store, so its count is 0. Any exception is
            // printed and 0 is returned.
            store = RecordStore.openRecordStore(storeName, true);
            int count = 0;
            count = store.getNumRecords();
            store.closeRecordStore();
            return count;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 根据存档编号读取存档数据。
     * 读取记录列表的第一项。
     *
     * @param slot 存档槽位（0/1）
     * @return 存档字节数组，无记录或失败时返回 null
     */
    public final byte[] readRecord(int slot) {
        // Uses the same slot-to-store-name mapping as getRecordCount.
        String storeName = null;
        switch (slot) {
        case 0: {
            storeName = "JiangHuWai";
            break;
        }
        case 1: {
            storeName = "JiangHuWai1";
            break;
        }
        }
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // Passing no filter, no comparator and no live tracking gives every record in the
            // order RMS chooses, and only the first one is returned.
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            byte[] bs = null;
            if (enumeration.hasNextElement()) {
                bs = enumeration.nextRecord();
            }
            // The enumeration is destroyed and the store closed before returning. An empty store
            // yields null, and any exception also yields null.
            enumeration.destroy();
            store.closeRecordStore();
            return bs;
        } catch (Exception ex) {
            return null;
        }
    }
}
