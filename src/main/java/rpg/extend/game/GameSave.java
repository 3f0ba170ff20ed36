/*
 * Holds one shared game state: the three heroes, gold, item and key item counts, unlocked item and
 * skill flags, party membership, saved map position and small command and counter arrays.
 * getInstance builds it lazily and sizes the item, item flag and skill flag arrays from DataTables
 * record counts. The counts and flags are kept as dense per-index arrays, and derived lists (index
 * and count pairs, or unlocked ids) are rebuilt on demand whenever a mutator has marked them out
 * of date. save and load write and read every field in one fixed order, and reset returns
 * everything to a new-game state.
 */
package rpg.extend.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import app.anim.Stage;
import app.script.ObjectMap;
import rpg.game.sprite.Sprite;
import rpg.extend.data.DataTables;

public final class GameSave {
    /**
     * Created only by getInstance; the constructor is private.
     */
    private static GameSave instance;
    private GameCharacter[] heroes;
    /**
     * Static, so it is not reset with the instance and is not written by save; setPartyCommand
     * sets and clears it.
     */
    public static boolean autoBattle = false;
    private int gold;
    private int battleCount;
    /**
     * Per-index key item count, capped at 99 by addKeyItem and never below 0 by removeKeyItem.
     */
    private byte[] keyItemCounts;
    private byte[] itemCounts;
    /**
     * Rows of {index, count}, one per key item whose count is above zero, in ascending index
     * order.
     */
    private byte[][] keyItemEntries;
    private byte[][] itemEntries;
    /**
     * True means the cached entry list matches the counts; every count change sets it false, and
     * the rebuild methods set it true before rebuilding.
     */
    private boolean keyItemEntriesStale;
    private boolean itemEntriesStale;
    /**
     * Ascending ids of the item flags that are true, rebuilt by getUnlockedItemIds.
     */
    private byte[] itemFlagEntries;
    private byte[] skillFlagEntries;
    private int mapId;
    private int tileX;
    private int tileY;
    /**
     * A hero can be active (activeFlags) without being in partyFlags; leaveParty uses the active
     * set to refill an empty party.
     */
    private boolean[] partyFlags;
    /**
     * Type ids from GameData.ids for each active hero, in hero order, rebuilt by
     * refreshActiveHeroes.
     */
    private int[] partyIndices;
    private boolean itemFlagsStale;
    private boolean skillFlagsStale;
    private boolean[] itemFlags;
    private boolean[] skillFlags;
    public int[] destinations;
    /**
     * Written by setPartyCommand for slots other than 0, and saved as one byte per entry.
     */
    public int[] extraCounts;
    private boolean[] activeFlags;
    private int[] partyCommands;

    /**
     * Creates the heroes with GameCharacter.create(0..2), so hero slot i always holds the
     * character created for i.
     */
    public static GameSave getInstance() {
        if (instance == null) {
            instance = new GameSave();
            DataTables dv = DataTables.getInstance();
            instance.heroes = new GameCharacter[3];
            for (int i = 0; i < instance.heroes.length; i++) {
                instance.heroes[i] = GameCharacter.create(i);
            }
            instance.activeFlags = new boolean[3];
            instance.partyFlags = new boolean[3];
            instance.keyItemCounts = new byte[99];
            // Sized record count + 1, so valid indices run from 0 to the record count inclusive.
            instance.itemCounts = new byte[dv.getRecordCount(7) + 1];
            instance.itemFlags = new boolean[dv.getRecordCount(9) + 1];
            instance.skillFlags = new boolean[dv.getRecordCount(8) + 1];
        }
        return instance;
    }

    private GameSave() {
        this.destinations = new int[4];
        this.partyCommands = new int[3];
        this.extraCounts = new int[25];
        new Vector();
    }

    public final GameCharacter getHero(int index) {
        return this.heroes[index];
    }

    public final int getHeroCount() {
        return this.heroes.length;
    }

    /**
     * Recomputes every hero's stats before returning the internal array itself, so callers see
     * current values and any change they make reaches this state.
     */
    public final GameCharacter[] getHeroes() {
        for (int i = 0; i < this.heroes.length; i++) {
            this.heroes[i].computeStats();
        }
        return this.heroes;
    }

    public final int getGold() {
        return this.gold;
    }

    /**
     * A gain that would push the total past 999999 is refused in full: with 999000 held, adding
     * 1000 does nothing. A negative amount adds 0.
     */
    public final void addGold(int amount) {
        if (this.gold + amount > 999999) {
            return;
        }
        this.gold += amount < 0 ? 0 : amount;
    }

    public final void spendGold(int amount) {
        this.gold -= amount;
    }

    /**
     * Counts entries strictly above zero; the entry builders use this count to size their tables.
     */
    private final int countPositive(byte[] array) {
        int count = 0;
        for (byte val : array) {
            if (val > 0) count++;
        }
        return count;
    }

    private final int countTrue(boolean[] array) {
        int count = 0;
        for (boolean val : array) {
            if (val) count++;
        }
        return count;
    }

    /**
     * The stored count is a byte, so the 99 cap keeps it far below the byte range.
     */
    public final void addItem(int itemIndex) {
        if (this.itemCounts[itemIndex] >= 99) {
            return;
        }
        this.itemCounts[itemIndex] = (byte) (this.itemCounts[itemIndex] + 1);
        // Marks the entry list out of date for the next getItemEntries or getItemEntryCount.
        this.itemEntriesStale = false;
    }

    /**
     * Each unit goes through addItem, so the 99 cap still applies: with 97 held, adding 5 leaves
     * 99.
     */
    public final void addItems(int itemIndex, int count) {
        for (int i = 0; i < count; i++) {
            addItem(itemIndex);
        }
    }

    public final void removeItems(int itemIndex, int count) {
        for (int i = 0; i < count; i++) {
            removeItem(itemIndex);
        }
    }

    /**
     * An item already at zero is left at zero.
     */
    public final void removeItem(int itemIndex) {
        if (this.itemCounts[itemIndex] <= 0) {
            return;
        }
        this.itemCounts[itemIndex] = (byte) (this.itemCounts[itemIndex] - 1);
        this.itemEntriesStale = false;
    }

    public final int getItemCount(int itemIndex) {
        return this.itemCounts[itemIndex];
    }

    /**
     * Returns the cached table itself, which the next rebuild may overwrite in place.
     */
    public final byte[][] getItemEntries() {
        rebuildItemEntries();
        return this.itemEntries;
    }

    public final int getItemEntryCount() {
        rebuildItemEntries();
        return this.itemEntries.length;
    }

    /**
     * Example: counts {0, 3, 0, 1} give the table {{1, 3}, {3, 1}}. When nothing changed since the
     * last rebuild, it returns at once.
     */
    private final void rebuildItemEntries() {
        if (this.itemEntriesStale) {
            return;
        }
        this.itemEntriesStale = true;
        int nonZeroCount = countPositive(this.itemCounts);
        // A table of the same length is reused and overwritten, so a table held from an earlier
        // call changes with it.
        if (this.itemEntries == null || this.itemEntries.length != nonZeroCount) {
            this.itemEntries = null;
            this.itemEntries = new byte[nonZeroCount][2];
        }
        byte[] src = this.itemCounts;
        byte[][] dst = this.itemEntries;
        int dstIdx = 0;
        for (int i = 0; i < src.length; i++) {
            if (src[i] > 0) {
                // The index is stored as a byte next to its count.
                dst[dstIdx][0] = (byte) i;
                dst[dstIdx++][1] = src[i];
            }
        }
    }

    /**
     * Marks the unlocked id list out of date so getUnlockedItemIds rebuilds it.
     */
    public final void unlockItem(int itemIndex) {
        this.itemFlags[itemIndex] = true;
        this.itemFlagsStale = false;
    }

    public final void lockItem(int itemIndex) {
        this.itemFlags[itemIndex] = false;
        this.itemFlagsStale = false;
    }

    /**
     * Rebuilds only when a flag changed since the last call; example: flags {false, true, true}
     * give {1, 2}.
     */
    public final byte[] getUnlockedItemIds() {
        if (!this.itemFlagsStale) {
            this.itemFlagsStale = true;
            int count = countTrue(this.itemFlags);
            if (this.itemFlagEntries == null || this.itemFlagEntries.length != count) {
                this.itemFlagEntries = null;
                this.itemFlagEntries = new byte[count];
            }
            int dstIdx = 0;
            for (int i = 0; i < this.itemFlags.length; i++) {
                if (this.itemFlags[i]) {
                    this.itemFlagEntries[dstIdx++] = (byte) i;
                }
            }
        }
        return this.itemFlagEntries;
    }

    /**
     * Same cap and cache rule as addItem, applied to key items.
     */
    public final void addKeyItem(int itemIndex) {
        if (this.keyItemCounts[itemIndex] >= 99) {
            return;
        }
        this.keyItemCounts[itemIndex] = (byte) (this.keyItemCounts[itemIndex] + 1);
        this.keyItemEntriesStale = false;
    }

    public final void addKeyItems(int itemIndex, int count) {
        for (int i = 0; i < count; i++) {
            addKeyItem(itemIndex);
        }
    }

    public final void removeKeyItem(int itemIndex) {
        if (this.keyItemCounts[itemIndex] <= 0) {
            return;
        }
        this.keyItemCounts[itemIndex] = (byte) (this.keyItemCounts[itemIndex] - 1);
        this.keyItemEntriesStale = false;
    }

    public final void removeKeyItems(int itemIndex, int count) {
        for (int i = 0; i < count; i++) {
            removeKeyItem(itemIndex);
        }
    }

    public final int getKeyItemCount(int itemIndex) {
        return this.keyItemCounts[itemIndex];
    }

    public final byte[][] getKeyItemEntries() {
        rebuildKeyItemEntries();
        return this.keyItemEntries;
    }

    public final int getKeyItemEntryCount() {
        rebuildKeyItemEntries();
        return this.keyItemEntries.length;
    }

    /**
     * Same build as rebuildItemEntries, over keyItemCounts, which always has 99 slots.
     */
    private final void rebuildKeyItemEntries() {
        if (this.keyItemEntriesStale) {
            return;
        }
        this.keyItemEntriesStale = true;
        int nonZeroCount = countPositive(this.keyItemCounts);
        if (this.keyItemEntries == null || this.keyItemEntries.length != nonZeroCount) {
            this.keyItemEntries = null;
            this.keyItemEntries = new byte[nonZeroCount][2];
        }
        byte[] src = this.keyItemCounts;
        byte[][] dst = this.keyItemEntries;
        int dstIdx = 0;
        for (int i = 0; i < src.length; i++) {
            if (src[i] > 0) {
                dst[dstIdx][0] = (byte) i;
                dst[dstIdx++][1] = src[i];
            }
        }
    }

    public final void unlockSkill(int skillIndex) {
        this.skillFlags[skillIndex] = true;
        this.skillFlagsStale = false;
    }

    public final void lockSkill(int skillIndex) {
        this.skillFlags[skillIndex] = false;
        this.skillFlagsStale = false;
    }

    /**
     * Same rebuild rule as getUnlockedItemIds, over skillFlags.
     */
    public final byte[] getUnlockedSkillIds() {
        if (!this.skillFlagsStale) {
            this.skillFlagsStale = true;
            int count = countTrue(this.skillFlags);
            if (this.skillFlagEntries == null || this.skillFlagEntries.length != count) {
                this.skillFlagEntries = null;
                this.skillFlagEntries = new byte[count];
            }
            int dstIdx = 0;
            for (int i = 0; i < this.skillFlags.length; i++) {
                if (this.skillFlags[i]) {
                    this.skillFlagEntries[dstIdx++] = (byte) i;
                }
            }
        }
        return this.skillFlagEntries;
    }

    /**
     * reset stores -1 in tileX and tileY to mean no saved position.
     */
    public final boolean hasPosition() {
        return this.tileX != -1 && this.tileY != -1;
    }

    /**
     * Tiles of -1 make hasPosition false; reset stores that pair.
     */
    public final void setPosition(int mapId, int tileX, int tileY) {
        this.mapId = mapId;
        this.tileX = tileX;
        this.tileY = tileY;
    }

    public final int getMapId() {
        return this.mapId;
    }

    public final int getTileX() {
        return this.tileX;
    }

    public final int getTileY() {
        return this.tileY;
    }

    /**
     * characterType must equal some hero's type id; the hero becomes both active and a party
     * member, and partyIndices is rebuilt.
     */
    public final void joinParty(int characterType) {
        int index = findHeroIndex(characterType);
        this.activeFlags[index] = true;
        this.partyFlags[index] = true;
        refreshActiveHeroes();
    }

    /**
     * Scans heroes in slot order and returns the first slot whose type id matches, or -1.
     */
    private final int findHeroIndex(int characterType) {
        for (int i = 0; i < this.heroes.length; i++) {
            if (heroes[i].getTypeId() == characterType) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clears both flags for that hero, and if the party is then empty, the first hero still active
     * is put back in so the party keeps a member where one is available.
     */
    public final void leaveParty(int characterType) {
        int index = findHeroIndex(characterType);
        this.activeFlags[index] = false;
        this.partyFlags[index] = false;
        if (countPartyMembers() == 0) {
            for (int i = 0; i < this.activeFlags.length; i++) {
                if (this.activeFlags[i]) {
                    this.partyFlags[i] = true;
                    break;
                }
            }
        }
        refreshActiveHeroes();
    }

    public final int countPartyMembers() {
        int count = 0;
        for (boolean flag : this.partyFlags) {
            if (flag) {
                count++;
            }
        }
        return count;
    }

    public final int getHeroId(int index) {
        return this.heroes[index].getTypeId();
    }

    /**
     * Returns the live array; changes made through it skip refreshActiveHeroes.
     */
    public final boolean[] getPartyFlags() {
        return this.partyFlags;
    }

    public final boolean[] getActiveFlags() {
        return this.activeFlags;
    }

    /**
     * Slot 0 stores its value, and values 3 and 4 also switch autoBattle and set hero 0 to level
     * 60 or level 1. Any other slot stores nothing under that slot and instead packs the value
     * into extraCounts.
     */
    public final void setPartyCommand(int slot, int value) {
        if (slot == 0) {
            if (value == 3) {
                autoBattle = true;
                this.heroes[0].setLevel(60);
            } else if (value == 4) {
                this.heroes[0].setLevel(1);
                autoBattle = false;
                this.heroes[0].refreshUsableSkills();
            }
            this.partyCommands[slot] = value;
            return;
        }
        // Example: value 12 sets extraCounts[2] to 2. The value must stay below 125 to index the
        // 25 entries.
        this.extraCounts[value / 5] = value % 5;
    }

    public final int[] getPartyCommands() {
        return this.partyCommands;
    }

    /**
     * Any exception ends writing and is passed on as a RuntimeException, so the caller does not
     * store the partial stream. The same summary also goes to the view's slot list.
     */
    public final void save(DataOutputStream dos, int slot) {
        try {
            GameManager manager = GameManager.getInstance();
            Stage scene = manager.getCurrentScene();
            ObjectMap cache = GameConfig.cache;
            // Party flags, focus id, the two play time bytes and hero 0's level come first, the
            // same values passed to saveSlot.
            for (boolean val : this.partyFlags) {
                dos.writeBoolean(val);
            }
            // load reads this focus id into mapId, and the hero's tile X and Y into tileX and
            // tileY.
            dos.writeInt(scene.getFocusId());
            // Each play time part is cut to one byte by writeByte.
            dos.writeByte(manager.getPlayTime()[0]);
            dos.writeByte(manager.getPlayTime()[1]);
            // load reads this byte back and discards it.
            dos.writeByte(this.heroes[0].level);
            GameScreen view = GameManager.getInstance().view;
            view.saveSlot(slot, this.partyFlags, scene.getFocusId(), manager.getPlayTime()[0], manager.getPlayTime()[1], this.heroes[0].level);
            for (int i = 0; i < this.partyCommands.length; i++) {
                dos.writeInt(this.partyCommands[i]);
            }
            for (boolean b : this.activeFlags) {
                dos.writeBoolean(b);
            }
            dos.writeInt(this.battleCount);
            dos.writeInt(this.gold);
            for (byte b : this.keyItemCounts) {
                dos.writeByte(b);
            }
            for (byte b : this.itemCounts) {
                dos.writeByte(b);
            }
            for (boolean b : this.itemFlags) {
                dos.writeBoolean(b);
            }
            for (boolean b : this.skillFlags) {
                dos.writeBoolean(b);
            }
            // The hero sprite's tile X and Y are what load stores as tileX and tileY.
            Sprite hero = scene.getHero();
            dos.writeInt(hero.getTileX());
            dos.writeInt(hero.getTileY());
            // load discards these two ints.
            dos.writeInt(hero.getFlags());
            dos.writeInt(0);
            // The shared cache is written at this point, so load must call cache.read at the same
            // position.
            cache.write(dos);
            // Each hero writes its own block; GameCharacter.load must read the same amount.
            for (GameCharacter eachHero : this.heroes) {
                eachHero.save(dos);
            }
            for (int i = 0; i < this.destinations.length; i++) {
                dos.writeByte(this.destinations[i]);
            }
            for (int i = 0; i < this.extraCounts.length; i++) {
                dos.writeByte(this.extraCounts[i]);
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Reads fields in exactly the order save writes them into arrays that already have their
     * sizes, so the DataTables record counts must match those used when the data was saved. Any
     * exception ends reading with no report, leaving what was read so far in place.
     */
    public final void load(DataInputStream dis) {
        try {
            GameManager manager = GameManager.getInstance();
            ObjectMap cache = GameConfig.getCache();
            for (int i = 0; i < this.partyFlags.length; i++) {
                this.partyFlags[i] = dis.readBoolean();
            }
            // This is the focus id that save wrote.
            this.mapId = dis.readInt();
            int[] dateTime = new int[2];
            dateTime[0] = dis.readByte();
            dateTime[1] = dis.readByte();
            manager.setPlayTime(dateTime);
            // Skips hero 0's level byte.
            dis.readByte();
            for (int i = 0; i < this.partyCommands.length; i++) {
                this.partyCommands[i] = dis.readInt();
            }
            for (int i = 0; i < this.activeFlags.length; i++) {
                this.activeFlags[i] = dis.readBoolean();
            }
            this.battleCount = dis.readInt();
            this.gold = dis.readInt();
            for (int i = 0; i < this.keyItemCounts.length; i++) {
                this.keyItemCounts[i] = dis.readByte();
            }
            for (int i = 0; i < this.itemCounts.length; i++) {
                this.itemCounts[i] = dis.readByte();
            }
            for (int i = 0; i < this.itemFlags.length; i++) {
                this.itemFlags[i] = dis.readBoolean();
            }
            for (int i = 0; i < this.skillFlags.length; i++) {
                this.skillFlags[i] = dis.readBoolean();
            }
            this.tileX = dis.readInt();
            this.tileY = dis.readInt();
            // Skips the hero flags and the zero int.
            dis.readInt();
            dis.readInt();
            cache.read(dis);
            // The counts and flags were overwritten directly, so every list cache must be rebuilt.
            this.keyItemEntriesStale = false;
            this.itemEntriesStale = false;
            this.itemFlagsStale = false;
            this.skillFlagsStale = false;
            // Each hero's block comes after the cache, matching the save order.
            for (GameCharacter eachHero : this.heroes) {
                eachHero.load(dis);
            }
            for (int i = 0; i < this.destinations.length; i++) {
                this.destinations[i] = dis.readByte();
            }
            for (int i = 0; i < this.extraCounts.length; i++) {
                this.extraCounts[i] = dis.readByte();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets every counter, flag and hero back to a new game; autoBattle is static and is not
     * touched.
     */
    public final void reset() {
        for (int i = 0; i < this.partyCommands.length; i++) {
            this.partyCommands[i] = 0;
        }
        for (int i = 0; i < this.extraCounts.length; i++) {
            this.extraCounts[i] = 0;
        }
        for (int i = 0; i < this.destinations.length; i++) {
            this.destinations[i] = 0;
        }
        for (int i = 0; i < this.activeFlags.length; i++) {
            this.activeFlags[i] = false;
        }
        for (int i = 0; i < this.partyFlags.length; i++) {
            this.partyFlags[i] = false;
        }
        this.battleCount = 0;
        this.gold = 0;
        for (int i = 0; i < this.keyItemCounts.length; i++) {
            this.keyItemCounts[i] = 0;
        }
        for (int i = 0; i < this.itemCounts.length; i++) {
            this.itemCounts[i] = 0;
        }
        for (int i = 0; i < this.itemFlags.length; i++) {
            this.itemFlags[i] = false;
        }
        for (int i = 0; i < this.skillFlags.length; i++) {
            this.skillFlags[i] = false;
        }
        this.mapId = 0;
        this.tileX = -1;
        this.tileY = -1;
        for (int i = 0; i < this.heroes.length; i++) {
            this.heroes[i].reset();
        }
        // False forces every entry and id list to be rebuilt from the cleared arrays on next use.
        this.keyItemEntriesStale = this.itemEntriesStale = this.itemFlagsStale = this.skillFlagsStale = false;
    }

    /**
     * Counts active heroes first to size partyIndices exactly, then fills it; getHeroes also
     * recomputes every hero's stats as a side effect.
     */
    private void refreshActiveHeroes() {
        int activeCount = 0;
        GameCharacter[] heroes = getHeroes();
        for (int i = 0; i < heroes.length; i++) {
            if (this.activeFlags[i]) {
                activeCount++;
            }
        }
        this.partyIndices = new int[activeCount];
        int idx = 0;
        for (int i = 0; i < heroes.length; i++) {
            if (this.activeFlags[i]) {
                // GameData.ids is indexed by hero slot.
                this.partyIndices[idx++] = GameData.ids[i];
            }
        }
    }

    /**
     * True when some party member has more than 1 hp.
     */
    public final boolean hasMultiHero() {
        for (int i = 0; i < this.partyFlags.length; i++) {
            if (this.partyFlags[i] && this.heroes[i].getHp() > 1) return true;
        }
        return false;
    }
}
