/*
 * Abstract base for tradeable lists. It holds parallel arrays indexed by list position, which a
 * subclass fills in load, with rows holding the display strings for each entry. The final getters
 * only read these arrays, so load must run first and the index must be below count.
 */
package rpg.menu.model;

import rpg.extend.data.DataRecord;
import rpg.extend.data.DataTables;

public abstract class ListModel {
    protected DataTables dataTables;
    protected DataRecord[] records;
    protected int count;
    protected String[] descriptions;
    protected int[] prices;
    protected int[] values;
    protected int maxQuantity;

    /**
     * itemIds and rows use the same list positions as the other arrays.
     */
    protected int[] itemIds;
    protected String[][] rows;

    public final int getCount() {
        return this.count;
    }

    public final String getDescription(int index) {
        return this.descriptions[index];
    }

    public final int getValue(int index) {
        return this.values[index];
    }

    public abstract int getMaxQuantity(int index);

    public abstract String trade(int shopType, int index, int quantity);

    public abstract void load(int shopType);

    public final int getPrice(int index) {
        return this.prices[index];
    }

    public final String[] getRow(int index) {
        return this.rows[index];
    }
}
