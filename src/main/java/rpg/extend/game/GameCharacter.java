package rpg.extend.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import rpg.extend.data.DataRecord;
import rpg.extend.data.DataTables;

/**
 * A playable character with level, vitals, skills and equipment.
 */
public final class GameCharacter {
    private int roleId;

    private int typeId;

    private String name;

    /**
     * Names of the skills learned on the latest level-up, separated by spaces.
     */
    private String learnedSkillNames;

    private boolean statsCached;

    /**
     * Max HP, max MP, two further attributes and the experience value of the current level.
     */
    public int[] stats = new int[5];

    private int hp;

    private int mp;

    private int rage;

    public int level;

    private int oldLevel;

    private int exp;

    private int[] usableSkills;

    /**
     * Skills learned outside of the level requirement, keyed by skill id.
     */
    private Hashtable skills;

    /**
     * Equipped item ids per slot, -1 when the slot is empty.
     */
    private int[] equipment;

    public final int getTypeId() {
        return typeId;
    }

    public final int[] getUsableSkills() {
        return usableSkills;
    }

    /**
     * Rebuilds the list of skills this character may use and collects the names
     * of skills that become available exactly at the current level.
     */
    public final void refreshUsableSkills() {
        DataTables tables = DataTables.getInstance();
        int count = tables.getRecordCount(5);
        int[] skillIds = new int[count];
        int validSkills = 0;
        // Walks record ids from the highest down to 1, so record 0 is never included and the list
        // comes out in descending id order.
        for (int i = count - 1; i > 0; --i) {
            DataRecord record = tables.getRecord(5, i);
            int skillRole = record.getInt(1);
            int requiredLevel = record.getInt(2);

            // In auto-battle every skill of this role counts. Otherwise a skill needs its level
            // reached or its record index present in skills.
            boolean usable = GameSave.autoBattle ? roleId == skillRole : roleId == skillRole && (requiredLevel <= level || skills.get(new Integer(i)) != null);
            if (usable) {
                // Only skills whose required level equals the current level are named. Each name
                // is appended with a leading space.
                if (requiredLevel == level) {
                    learnedSkillNames = learnedSkillNames + " " + record.getString(0);
                }
                skillIds[validSkills++] = i;
            }
        }
        // Trimmed to the exact count, so no usable skills gives an empty array, never null.
        usableSkills = new int[validSkills];
        if (validSkills != 0) {
            System.arraycopy(skillIds, 0, usableSkills, 0, validSkills);
        }
    }

    public final void learnSkill(int skillId) {
        DataTables tables = DataTables.getInstance();
        // The key is the skill's record index, the same index refreshUsableSkills looks up. Only
        // the key's presence matters there.
        skills.put(new Integer(skillId), tables.getRecord(5, skillId));
        refreshUsableSkills();
    }

    public final void forgetSkill(int skillId) {
        skills.remove(new Integer(skillId));
        refreshUsableSkills();
    }

    private void clearSkills() {
        skills.clear();
        refreshUsableSkills();
    }

    /**
     * Recomputes the stats and refills HP and MP to their maximum.
     */
    private void restoreVitals() {
        // Clearing the flag makes getStats reread the row for the new level. Without it HP and MP
        // would refill to the old maximum.
        statsCached = false;
        int[] stats = getStats();
        refreshUsableSkills();
        hp = stats[0];
        mp = stats[1];
    }

    /**
     * Computes the stats from the role's level record plus the bonuses of all equipped items.
     */
    public final void computeStats() {
        if (statsCached) {
            return;
        }
        DataTables tables = DataTables.getInstance();
        // The table id is the role id and the row is the level. Field 0 holds the experience value
        // and fields 1 to 4 hold the four stats.
        DataRecord data = tables.getRecord(roleId, level);
        statsCached = true;
        stats[0] = data.getInt(1);
        stats[1] = data.getInt(2);
        stats[2] = data.getInt(3);
        stats[3] = data.getInt(4);
        stats[4] = data.getInt(0);
        for (int k = 0; k < equipment.length; ++k) {
            DataRecord record;
            if ((record = tables.getRecord(7, equipment[k])) == null) {
                continue;
            }
            // Field 2 lists stat indices (0 to 4) and field 3 lists the amounts at the same
            // positions. For example, indices {0, 2} with values {50, 5} add 50 max HP and 5 to
            // the third stat.
            int[] indices = record.getIntArray(2);
            int[] values = record.getIntArray(3);
            if (indices == null) {
                continue;
            }
            for (int i = 0; i < indices.length; ++i) {
                stats[indices[i]] += values[i];
            }
        }
    }

    public final int[] getStats() {
        computeStats();
        return stats;
    }

    public final int getHp() {
        return hp;
    }

    /**
     * Sets HP, clamped between 1 and max HP.
     */
    public final void setHp(int value) {
        // HP never drops below 1 here. The upper bound reads the cached stats directly, so they
        // must be current.
        hp = Math.max(value, 1);
        hp = Math.min(hp, stats[0]);
    }

    public final int getMp() {
        return mp;
    }

    /**
     * Sets MP, clamped between 0 and max MP.
     */
    public final void setMp(int value) {
        mp = Math.max(value, 0);
        mp = Math.min(mp, stats[1]);
    }

    public final int getRage() {
        return rage;
    }

    public final void setRage(int value) {
        rage = Math.max(value, 0);
    }

    public final void setLevel(int level) {
        if (level > 60) {
            level = 60;
        }
        this.level = level;
        restoreVitals();
    }

    public final int getExp() {
        return exp;
    }

    /**
     * Experience needed for the next level; the level is capped at 60.
     */
    public final int getExpRequired() {
        if (level < 60) {
            return DataTables.getInstance().getRecord(roleId, level).getInt(0);
        } else {
            return DataTables.getInstance().getRecord(roleId, 60).getInt(0);
        }
    }

    /**
     * Adds experience and levels up as often as possible.
     *
     * @return the level-up messages, or null if the level did not change
     */
    public final String[][] addExp(int value) {
        // These are reset before the level-60 check, so a capped character also returns null with
        // an empty learnedSkillNames.
        oldLevel = level;
        learnedSkillNames = "";
        DataTables tables = DataTables.getInstance();
        if (level == 60) {
            return null;
        }
        exp += value;
        if (exp >= tables.getRecord(roleId, level).getInt(0)) {
            // Loops so one large gain can cross several levels. For example, needing 100 then 150,
            // a gain of 260 from 0 ends two levels up with 10 left. At level 60 the remainder
            // stays in exp.
            while (exp >= tables.getRecord(roleId, level).getInt(0) && level < 60) {
                ++level;
                exp -= tables.getRecord(roleId, level - 1).getInt(0);
                // Refills HP and MP at every level gained and appends skill names for that level
                // to learnedSkillNames.
                restoreVitals();
            }

            String[][] message;
            if (learnedSkillNames != null && !learnedSkillNames.equals("")) {
                message = new String[1][2];
                message[0][1] = "\u5b66\u4f1a" + learnedSkillNames;
            } else {
                message = new String[1][1];
            }
            message[0][0] = name + "" + oldLevel + "\u7ea7\u5347\u81f3" + level + "\u7ea7";
            return message;
        }
        return null;
    }

    public final int[] getEquipment() {
        return equipment;
    }

    /**
     * Puts an item into an equipment slot; the previously equipped item goes back to the inventory.
     */
    public final void equip(int index, int itemId) {
        // The new item leaves the inventory and any previous item goes back. HP and MP are not
        // re-clamped to the new maximum.
        int oldId = equipment[index];
        equipment[index] = itemId;
        GameSave save = GameSave.getInstance();
        save.removeItem(itemId);

        if (oldId != -1) {
            save.addItem(oldId);
        }
        statsCached = false;
    }

    /**
     * Uses a consumable item.
     *
     * @return false if the item would have no effect
     */
    public final boolean useItem(int id) {
        DataTables tables = DataTables.getInstance();
        DataRecord record = tables.getRecord(6, id);
        int[] stats = getStats();
        int hpRatio = record.getInt(5);
        int mpRatio = record.getInt(6);
        int rageRatio = record.getInt(7);

        // Refuses an item that only restores an already full resource. Mixed items still apply.
        if (hp == stats[0] && hpRatio > 0 && mpRatio <= 0 && rageRatio <= 0) {
            return false;
        }
        if (mp == stats[1] && mpRatio > 0 && hpRatio <= 0 && rageRatio <= 0) {
            return false;
        }
        if (rage == 100 && rageRatio > 0 && hpRatio <= 0 && mpRatio <= 0) {
            return false;
        }
        // Ratios are tenths of the maximum. Ratio 3 on 200 max HP adds 60, and rage has a fixed
        // maximum of 100.
        int extraHp = stats[0] * hpRatio / 10;
        int extraMp = stats[1] * mpRatio / 10;
        int extraRage = 100 * rageRatio / 10;
        hp = Math.min(stats[0], hp + extraHp);
        mp = Math.min(stats[1], mp + extraMp);
        rage = Math.min(100, rage + extraRage);
        GameSave.getInstance().removeKeyItem(id);
        return true;
    }

    public static final GameCharacter create(int roleId) {
        GameCharacter ch = new GameCharacter();
        ch.roleId = roleId;
        ch.typeId = GameData.ids[roleId];
        ch.name = GameData.names[roleId];
        ch.skills = new Hashtable(10);
        // skills and equipment must exist before reset, which clears both.
        ch.equipment = new int[5];
        ch.reset();
        return ch;
    }

    private GameCharacter() {
    }

    /**
     * Layout: level, hp, mp, rage, exp, a skill-count byte, one byte per skill id, then one int
     * per equipment slot. load reads the same order.
     */
    public final void save(DataOutputStream output) {
        try {
            output.writeInt(level);
            output.writeInt(hp);
            output.writeInt(mp);
            output.writeInt(rage);
            output.writeInt(exp);
            output.writeByte(skills.size());
            Enumeration e = skills.keys();
            while (e.hasMoreElements()) {
                // Ids are narrowed to a byte, so only ids in -128..127 read back unchanged.
                output.writeByte(((Integer) e.nextElement()).byteValue());
            }
            for (int n = equipment.length, i = 0; i < n; ++i) {
                output.writeInt(equipment[i]);
            }
        } catch (Exception e) {
        }
    }

    public final void load(DataInputStream inp) {
        try {
            level = inp.readInt();
            hp = inp.readInt();
            mp = inp.readInt();
            rage = inp.readInt();
            exp = inp.readInt();
            // Old skills are dropped first. If a read fails, the fields read so far are kept.
            clearSkills();
            int skillcount = inp.readByte();
            int sId;
            for (int i = 0; i < skillcount; ++i) {
                sId = inp.readByte();
                // The value is a placeholder, since only the key is ever checked.
                skills.put(new Integer(sId), new Integer(0));
            }
            refreshUsableSkills();
            for (int n = equipment.length, i = 0; i < n; ++i) {
                equipment[i] = inp.readInt();
            }
            // Stats are recomputed for the loaded level and equipment, while the loaded HP and MP
            // are kept as saved.
            statsCached = false;
            computeStats();
        } catch (Exception e) {
        }
    }

    public final void fillHp() {
        hp = getStats()[0];
    }

    public final void fillMp() {
        mp = getStats()[1];
    }

    /**
     * Heals with a healing skill (type 10).
     *
     * @return true if HP was restored
     */
    public final boolean healHp(DataRecord skill) {
        if (hp == getStats()[0]) {
            return false;
        }
        if (skill.getInt(4) == 10) {
            // Heals by field 10 in tenths of max HP, clamped by setHp.
            setHp(hp + stats[0] * skill.getInt(10) / 10);
            statsCached = false;
            computeStats();
            return true;
        }
        return false;
    }

    /**
     * Pays the MP cost of a skill of type 10.
     *
     * @return false if there is not enough MP
     */
    public final boolean consumeMp(DataRecord skill) {
        // Skills of any other type cost nothing and always succeed. Field 8 is the MP cost.
        if (skill.getInt(4) == 10) {
            int mpLeft = mp - skill.getInt(8);
            if (mpLeft < 0) {
                return false;
            }
            setMp(mpLeft);
            statsCached = false;
            computeStats();
        }
        return true;
    }

    /**
     * Resets the character to level 1 with no equipment and no extra skills.
     */
    public final void reset() {
        level = 1;
        exp = 0;
        // Slots are emptied before restoreVitals so the refilled HP and MP carry no equipment
        // bonus.
        for (int i = 0, n = equipment.length; i < n; ++i) {
            equipment[i] = -1;
        }
        clearSkills();
        restoreVitals();
    }
}
