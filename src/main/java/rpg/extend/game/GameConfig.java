/*
 * Holds game-wide tables and small rules behind one lazily created instance: per-rarity limits and
 * steps, percent rolls, a 150 percent scale, row tables keyed by their third column, a compacted
 * slot list, and a static two-level cache of category and item keys. Lookup methods index fixed
 * arrays directly, so callers must pass in-range values. loadRow copies into one shared buffer,
 * while findRow returns the table row itself. The cache is created on first use and dropped by
 * clearCache, and the next add or check builds a fresh empty one.
 */
package rpg.extend.game;

import app.script.IntMap;
import app.script.ObjectMap;
import rpg.gfx.util.GfxUtil;
import rpg.extend.data.DataRecord;
import rpg.extend.data.DataTables;

/**
 * Global game configuration table with limits, rows, slots and an entry cache.
 */
public final class GameConfig {

    // =========================================================
    //  Singleton
    // =========================================================

    private static GameConfig instance;

    /**
     * Built on the first call and reused after that.
     */
    public static final GameConfig getInstance() {
        if (instance == null) {
            instance = new GameConfig();
        }
        return instance;
    }

    private GameConfig() {
    }

    static {
        int[][] idPairs = { { 1, 150 }, { 2, 151 }, { 3, 152 }, { 4, 153 } };
    }

    // =========================================================
    //  Limits and thresholds (table lookups)
    // =========================================================

    private static final int[] baseLimits = new int[] { 95, 80, 90 };
    private static final int[] baseSteps = new int[] { 5, 3, 5 };

    /**
     * Rarity indexes baseLimits directly, so only 0 to 2 are valid; getLimit(1) gives 80.
     */
    public final int getLimit(int rarity) {
        return baseLimits[rarity];
    }

    /**
     * Same range as getLimit; getStep(1) gives 3.
     */
    public final int getStep(int rarity) {
        return baseSteps[rarity];
    }

    // =========================================================
    //  Probability checks
    // =========================================================

    public final boolean rollAbove(int threshold) {
        // Strictly greater, so a draw equal to the threshold counts as a miss.
        return GfxUtil.nextRandom(100, true) > threshold;
    }

    public final boolean rollBelow(int threshold) {
        // Strictly less, so a draw equal to the threshold counts as a miss.
        return GfxUtil.nextRandom(100, true) < threshold;
    }

    // =========================================================
    //  Stat formulas
    // =========================================================

    public final int scale150(int value) {
        // Multiplies before dividing so integer division truncates only once: 7 gives 1050 / 100 =
        // 10.
        return 150 * value / 100;
    }

    // =========================================================
    //  Row tables
    // =========================================================

    private int[] rowBuffer = new int[3];
    /**
     * The third column of each row is the key that findRow matches on.
     */
    private static int[][] sheetTable = new int[][] {
            { 133, 98, 0 },
            { 119, 117, 1 },
            { 134, 144, 2 } };
    /**
     * Per-instance rows, also keyed by their third column; loadRow copies from these.
     */
    private int[][] rowTable = new int[][] {
            { 0x2A, 138, 0 },
            { 0x1E, 105, 1 },
            { 0x15, 160, 2 } };

    /**
     * Takes the first row whose third column equals mode, or row 0 when none matches, and copies
     * it into rowBuffer; mode 1 yields {0x1E, 105, 1}. The returned array is that same buffer, so
     * the next call overwrites what an earlier caller holds.
     */
    public final int[] loadRow(int mode, int tile) {
        final int count = this.rowTable.length;
        int[] row = this.rowTable[0];
        for (int i = 0; i < count; i++) {
            if (mode == this.rowTable[i][2]) {
                row = this.rowTable[i];
                break;
            }
        }
        System.arraycopy(row, 0, this.rowBuffer, 0, this.rowBuffer.length);
        return this.rowBuffer;
    }

    /**
     * Matches keys the same way as loadRow but returns the row of sheetTable itself, so writes
     * through the result change the shared table; unknown values give row 0.
     */
    public final int[] findRow(int value) {
        final int count = sheetTable.length;
        for (int i = 0; i < count; i++) {
            if (value == sheetTable[i][2]) {
                return sheetTable[i];
            }
        }
        return sheetTable[0];
    }

    // =========================================================
    //  Slots
    // =========================================================

    private int[] slots = new int[3];
    /**
     * Count of leading entries in slots that hold real values; only setSlots sets it.
     */
    private int slotCount;

    public final int getSlotCount() {
        return this.slotCount;
    }

    public final DataRecord getEnemyRecord(int enemyId) {
        return DataTables.getInstance().getRecord(4, enemyId);
    }

    public final int getSlot(int index) {
        return this.slots[index];
    }

    /**
     * Fills slots with -1, then copies each entry of src that is not -1 to the front in order, so
     * {-1, 5, -1, 7} gives slots {5, 7, -1} and slotCount 2. src may hold at most three entries
     * other than -1.
     */
    public final void setSlots(int[] src) {
        int count = src.length;
        this.slotCount = 0;
        for (int i = 0; i < this.slots.length; i++) {
            this.slots[i] = -1;
        }
        for (int i = 0; i < count; i++) {
            if (src[i] != -1) {
                this.slots[this.slotCount++] = src[i];
            }
        }
    }

    // =========================================================
    //  Lookups
    // =========================================================

    public static final int clampIndex(int face) {
        // Values of 5 and above become 4, which keeps the index within the five rows of
        // categoryTable; values below 5 pass through unchanged.
        return face < 5 ? face : 4;
    }

    public static final int pickSpeed(int tier) {
        // Tiers above 3 give 1, and all others give 7.
        return tier > 3 ? 1 : 7;
    }

    /**
     * Id 0 maps to 3 and id 2 maps to 4. For id 1 the result depends on stat: 7 gives 5, 9 gives
     * 6, 11 gives 4, and anything else gives 2. Any other id maps to 2.
     */
    public static final int getCategory(int id, int stat) {
        if (id == 0) {
            return 3;
        }
        if (id == 1) {
            switch (stat) {
                case 7:
                    return 5;
                case 9:
                    return 6;
                case 11:
                    return 4;
                default:
                    return 2;
            }
        }
        if (id == 2) {
            return 4;
        }
        return 2;
    }

    /**
     * Rows are chosen through clampIndex, so each of the five rows can be reached.
     */
    public static final int[][] categoryTable = new int[][] {
            { 6, 13, 15, 14, 12 },
            { 6, 12, 14, 13, 12 },
            { 6, 9, 11, 10, 8 },
            { 6, 9, 11, 10, 8 },
            { 0, 0, 0, 0, 0 } };

    public static final boolean isSmall(int tile) {
        // True for any tile below 4, negatives included.
        return tile < 4;
    }

    // =========================================================
    //  Entry cache
    // =========================================================

    public static ObjectMap cache;

    /**
     * Initialize the cache.
     */
    public static void initCache() {
        // Replaces any existing map, so its entries are lost.
        cache = new ObjectMap();
    }

    /**
     * Get the cache. Lazily initializes if needed.
     * 
     * @return The cache
     */
    public static ObjectMap getCache() {
        if (cache == null) {
            initCache();
        }
        return cache;
    }

    /**
     * Clear the cache.
     */
    public static void clearCache() {
        // Drops only the reference; getCache, addEntry and hasEntry each build a new empty map on
        // next use.
        cache = null;
    }

    // =========================================================
    // Convenience methods using cache
    // =========================================================

    /**
     * Add an entry to the cache.
     * 
     * @param category The category key
     * @param item     The item key
     */
    public static void addEntry(int category, int item) {
        // Like hasEntry, this creates the cache when it is missing, as after clearCache.
        IntMap inner = (IntMap) getCache().get(category);
        // The first item in a category starts a new inner map, and the put below stores it either
        // way.
        if (inner == null) {
            inner = new IntMap();
        }
        // The stored 1 is only a presence marker, since hasEntry checks for non-null.
        inner.put(item, 1);
        // The field is non-null here because getCache above created it if it was missing.
        cache.put(category, inner);
    }

    /**
     * Check if an entry exists in the cache.
     * 
     * @param category The category key
     * @param item     The item key
     * @return true if the entry exists
     */
    public static boolean hasEntry(int category, int item) {
        if (cache == null) {
            initCache();
        }
        IntMap inner = (IntMap) cache.get(category);
        if (inner != null) {
            Object result = inner.get(item);
            // Any stored value counts, so presence alone decides.
            return result != null;
        }
        return false;
    }
}
