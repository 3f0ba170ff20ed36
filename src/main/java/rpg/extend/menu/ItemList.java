/*
 * Builds per-row shop list data from the save's owned entries and the data tables, and applies a
 * sale to the save. load(shopType) fills every parallel array for one shop type, each sized by the
 * entry count. getMaxQuantity and trade then index those arrays by row, so load must run first.
 * trade credits gold from getPrice for the row and removes the same count from the save.
 */
package rpg.extend.menu;

import rpg.extend.data.DataRecord;
import rpg.extend.data.DataTables;
import rpg.extend.game.GameSave;
import rpg.menu.model.ListModel;

public final class ItemList extends ListModel {
    /**
     * Owned count per row, taken from the save at load time; trade does not update it.
     */
    private int[] quantities;

    public final int getMaxQuantity(int index) {
        return this.quantities[index];
    }

    /**
     * Credits quantity times getPrice(index) in gold, then removes quantity of itemIds[index] from
     * key items for type 0 or from items for types 1 and 2; any other type changes only gold.
     * Returns null on every path, and quantity 0 returns before anything changes. Example: selling
     * 3 at price 40 adds 120 gold.
     */
    public final String trade(int tradeType, int index, int quantity) {
        if (quantity == 0) {
            return null;
        }
        int gold = quantity * this.getPrice(index);
        final GameSave gameSave = GameSave.getInstance();
        gameSave.addGold(gold);
        switch (tradeType) {
            case 0: {
                gameSave.removeKeyItems(this.itemIds[index], quantity);
                break;
            }
            case 1:
            case 2: {
                gameSave.removeItems(this.itemIds[index], quantity);
                break;
            }
        }
        GameSave.getInstance();
        return null;
    }

    /**
     * Reallocates every row array for shopType. Type 0 reads table 6 from the key-item entries,
     * and types 1 and 2 read table 7 from the item entries. Icon and sell price are columns 10 and 9
     * in table 6, but 8 and 7 in table 7. For any other type, count keeps its previous value and the
     * arrays stay empty.
     */
    public final void load(int shopType) {
        GameSave gameSave = GameSave.getInstance();
        this.dataTables = DataTables.getInstance();
        switch (shopType) {
            case 0: {
                this.count = gameSave.getKeyItemEntryCount();
                break;
            }
            case 2:
            case 1: {
                this.count = gameSave.getItemEntryCount();
            }
        }
        // The arrays are rebuilt on every call, so rows from a previous shop type never remain;
        // with count 0 each one is empty and the loops below do nothing.
        this.records = new DataRecord[this.count];
        this.descriptions = new String[this.count];
        this.values = new int[this.count];
        this.prices = new int[this.count];
        this.itemIds = new int[this.count];
        this.rows = new String[this.count][2];
        this.quantities = new int[this.count];
        switch (shopType) {
            case 0: {
                for (int i = 0; i < this.count; ++i) {
                    // Byte 0 of each entry is the item id, used both for the record lookup and as
                    // the save key; row i follows the save's entry order.
                    final byte itemId = gameSave.getKeyItemEntries()[i][0];
                    this.records[i] = this.dataTables.getRecord(6, itemId);
                    this.descriptions[i] = this.records[i].getString(1);
                    this.values[i] = this.records[i].getInt(10);
                    this.prices[i] = this.records[i].getInt(9);
                    this.itemIds[i] = itemId;
                    this.rows[i][0] = this.records[i].getString(0);
                    this.rows[i][1] = Integer.toString(this.prices[i]);
                    // getMaxQuantity(i) returns this value.
                    this.quantities[i] = gameSave.getKeyItemCount(itemId);
                }
                break;
            }
            case 2:
            case 1: {
                for (int j = 0; j < this.count; ++j) {
                    final byte itemId = gameSave.getItemEntries()[j][0];
                    this.records[j] = this.dataTables.getRecord(7, itemId);
                    this.descriptions[j] = this.records[j].getString(1);
                    this.values[j] = this.records[j].getInt(8);
                    this.prices[j] = this.records[j].getInt(7);
                    this.itemIds[j] = itemId;
                    this.rows[j][0] = this.records[j].getString(0);
                    this.rows[j][1] = Integer.toString(this.prices[j]);
                    this.quantities[j] = gameSave.getItemCount(itemId);
                }
            }
        }
    }
}
