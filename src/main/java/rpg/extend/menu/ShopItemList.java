/*
 * Fills ListModel's parallel arrays with shop stock from DataTables and applies purchases to
 * GameSave. load picks the records by shop type: type 0 takes every record of table 6, type 1
 * takes the records of table 7 from index 14 on, and type 2 takes the first 14 records of table 7.
 * getMaxQuantity caps a purchase by what the gold can pay for and by the room left under 99. trade
 * spends the gold and adds the items.
 */
package rpg.extend.menu;

import rpg.extend.data.DataRecord;
import rpg.extend.data.DataTables;
import rpg.extend.game.GameSave;
import rpg.menu.model.ListModel;

public final class ShopItemList extends ListModel {
    private int shopType;
    public final int getMaxQuantity(final int index) {
        // Room is 99 minus the count already held, read from key items for type 0 and from
        // ordinary items otherwise. For example, holding 95 leaves 4, and with 500 gold at price
        // 120 the gold buys 500 / 120 = 4, so the result is 4.
        this.maxQuantity = 99 - (this.shopType == 0 ? GameSave.getInstance().getKeyItemCount(this.itemIds[index]) : GameSave.getInstance().getItemCount(this.itemIds[index]));
        return Math.min(GameSave.getInstance().getGold() / this.prices[index], this.maxQuantity);
    }

    public final String trade(final int shopType, final int index, final int amount) {
        // An amount of zero changes nothing.
        if (amount == 0) {
            return null;
        }
        // For example, 3 items at price 120 cost 360.
        final int cost = amount * this.getPrice(index);
        GameSave instance = GameSave.getInstance();
        instance.spendGold(cost);
        // Type 0 adds to the key item store, while types 1 and 2 both add to ordinary items.
        switch (shopType) {
            case 0: {
                instance.addKeyItems(this.itemIds[index], amount);
                break;
            }
            case 1:
            case 2: {
                instance.addItems(this.itemIds[index], amount);
                break;
            }
        }
        GameSave.getInstance();
        return null;
    }

    public final void load(final int shopType) {
        this.shopType = shopType;
        GameSave.getInstance();
        this.dataTables = DataTables.getInstance();
        switch (shopType) {
            case 0: {
                this.count = this.dataTables.getRecordCount(6);
                break;
            }
            case 1: {
                // Table 7 is split at record 14: records below 14 belong to type 2 and the rest
                // belong to type 1.
                this.count = this.dataTables.getRecordCount(7) - 14;
                break;
            }
            case 2: {
                this.count = 14;
                break;
            }
        }
        this.records = new DataRecord[this.count];
        this.descriptions = new String[this.count];
        this.values = new int[this.count];
        this.prices = new int[this.count];
        this.itemIds = new int[this.count];
        this.rows = new String[this.count][2];
        int idIndex = 0;
        int i = 0;
        int slot = 0;
        switch (shopType) {
            case 0: {
                while (i < this.count) {
                    this.records[slot] = this.dataTables.getRecord(6, i);
                    this.descriptions[slot] = this.records[slot].getString(1);
                    // Column positions differ by table. Table 6 keeps the price in column 8 and
                    // the value in column 10, while table 7 uses columns 6 and 8.
                    this.values[slot] = this.records[slot].getInt(10);
                    this.prices[slot] = this.records[slot].getInt(8);
                    // itemIds hold each record's index within its table, and getMaxQuantity and
                    // trade use them to look up GameSave counts.
                    this.itemIds[idIndex++] = i;
                    this.rows[slot][0] = this.records[slot].getString(0);
                    // A display row is the name followed by the price as text.
                    this.rows[slot][1] = Integer.toString(this.prices[slot]);
                    ++slot;
                    ++i;
                }
                break;
            }
            case 1: {
                while (i < this.count) {
                    this.records[i] = this.dataTables.getRecord(7, i + 14);
                    this.descriptions[i] = this.records[i].getString(1);
                    this.prices[i] = this.records[i].getInt(6);
                    this.values[i] = this.records[i].getInt(8);
                    // Adding 14 turns the list position back into the record's index in table 7.
                    this.itemIds[idIndex++] = i + 14;
                    this.rows[i][0] = this.records[i].getString(0);
                    this.rows[i][1] = Integer.toString(this.prices[i]);
                    ++i;
                }
                break;
            }
            case 2: {
                while (i < this.count) {
                    this.records[i] = this.dataTables.getRecord(7, i);
                    this.descriptions[i] = this.records[i].getString(1);
                    this.values[i] = this.records[i].getInt(8);
                    this.prices[i] = this.records[i].getInt(6);
                    this.itemIds[idIndex++] = i;
                    this.rows[i][0] = this.records[i].getString(0);
                    this.rows[i][1] = Integer.toString(this.prices[i]);
                    ++i;
                }
                break;
            }
        }
    }
    

}
