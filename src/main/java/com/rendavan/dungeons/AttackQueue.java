/*
 * Holds queues of pending DungeonCard attacks and BattleUnit skills, each keyed by a cell level,
 * plus the SectorManager list that receives seeds and supplies totals. A pass calls beginAttack
 * (or beginSkill) to find the first enabled entry for a cell's level. It then calls nextAttack to
 * hand out consecutive matching entries and mark them done, and finishAttack to drop the done ones
 * from the range visited. Attack and skill passes share current, startIndex and cursor, so one
 * pass must finish before the other begins. The seed set by setSeed decides which entries are
 * enabled, and read and write serialise both lists behind a bit-flag header.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class AttackQueue {

    int version = 1;
    int slotCount = 4;
    int damage;
    int bonus;
    /**
     * SectorManager instances; each one's index field equals its position here, as set by add.
     */
    List actions = new ArrayList();
    /**
     * AttackEntry items. Entries of one typeId must sit next to each other, because nextAttack
     * stops at the first entry of another typeId.
     */
    List attacks = new ArrayList();
    List skills = new ArrayList();
    private int seed = 0;
    /**
     * Cell of the pass in progress. Null means no pass, which makes the next methods return null
     * and the finish methods do nothing.
     */
    private Cell current = null;
    private int startIndex = 0;
    private int cursor = 0;

    /**
     * Stores the seed used by every later isEnabled check and passes it to each sector in actions.
     */
    void setSeed(int seed) {
        this.seed = seed;
        for (SectorManager sector : ((List<SectorManager>) this.actions)) {
            sector.broadcastEvent(seed);
        }
    }

    DungeonCard nextAttack() {
        if (current != null) {
            int n = attacks.size();
            // Enabled entries of the matching level are returned one per call. Example: typeIds
            // [3,5,5,7] starting at 1 yield entries 1 and 2, then index 3 ends the pass with null.
            do {
                int i = cursor;
                if (i >= n) {
                    return null;
                }
                AttackEntry entry = (AttackEntry) attacks.get(i);
                // Advanced before the type check, so the entry that ends the pass is also inside
                // the range finishAttack walks; it is not done, so it is kept.
                cursor++;
                if (entry.typeId == current.level) {
                    // A disabled entry of the right level is skipped but left undone, so
                    // finishAttack keeps it.
                    if (entry.attack.isEnabled(seed)) {
                        entry.done = true;
                        return entry.attack;
                    }
                } else {
                    return null;
                }
            } while (true);
        }
        return null;
    }

    /**
     * Linear scan for the first entry with the cell's level that is enabled under the current
     * seed. That index becomes both startIndex and cursor, so the first nextAttack returns this
     * same entry. Returns false and leaves earlier pass state untouched when nothing qualifies.
     */
    boolean beginAttack(Cell cell) {
        int n = attacks.size();
        for (int i = 0; i < n; i++) {
            AttackEntry entry = (AttackEntry) attacks.get(i);
            if (entry.typeId == cell.level) {
                if (entry.attack.isEnabled(seed)) {
                    current = cell;
                    startIndex = i;
                    cursor = i;
                    return true;
                }
            }
        }
        return false;
    }

    void finishAttack() {
        if (current != null) {
            // len counts every entry nextAttack stepped over. A removal shifts the next entry into
            // index, so index only advances past kept entries. Example: start 1, cursor 4, entries
            // 1 and 2 done: both are removed at index 1, then the old entry 3 is checked there and
            // kept.
            int len = cursor - startIndex;
            int index = startIndex;
            for (int i = 0; i < len; i++) {
                AttackEntry entry = (AttackEntry) attacks.get(index);
                if (entry.done) {
                    attacks.remove(index);
                } else {
                    index++;
                }
            }
            current = null;
        }
    }

    /**
     * Same walk as nextAttack over skills, sharing cursor and current with it.
     */
    BattleUnit nextSkill() {
        if (current != null) {
            int n = skills.size();
            do {
                int i = cursor;
                if (i >= n) {
                    return null;
                }
                SkillEntry entry = (SkillEntry) skills.get(i);
                cursor++;
                if (entry.typeId == current.level) {
                    if (entry.skill.isEnabled(seed)) {
                        entry.done = true;
                        return entry.skill;
                    }
                } else {
                    return null;
                }
            } while (true);
        }
        return null;
    }

    boolean beginSkill(Cell cell) {
        int n = skills.size();
        for (int i = 0; i < n; i++) {
            SkillEntry entry = (SkillEntry) skills.get(i);
            if (entry.typeId == cell.level) {
                if (entry.skill.isEnabled(seed)) {
                    current = cell;
                    startIndex = i;
                    cursor = i;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same removal walk as finishAttack, applied to skills.
     */
    void finishSkill() {
        if (current != null) {
            int len = cursor - startIndex;
            int index = startIndex;
            for (int i = 0; i < len; i++) {
                SkillEntry entry = (SkillEntry) skills.get(index);
                if (entry.done) {
                    skills.remove(index);
                } else {
                    index++;
                }
            }
            current = null;
        }
    }

    /**
     * Disposes and clears the current entries first, then reads an int of flags. Bit 1 announces
     * an attack section and bit 2 a skill section, each a count followed by (typeId, payload)
     * pairs, matching the layout write produces.
     */
    void read(DataInputStream s) throws IOException {
        clearLists();
        int f = s.readInt();
        int n;
        if ((f & 1) != 0) {
            n = s.readInt();
            for (int i = 0; i < n; i++) {
                int typeId = s.readInt();
                DungeonCard card = Game.instance.readNode(s);
                attacks.add(new AttackEntry(typeId, card));
            }
        }
        if ((f & 2) != 0) {
            n = s.readInt();
            for (int i = 0; i < n; i++) {
                int typeId = s.readInt();
                BattleUnit unit = Game.instance.readEntity2(s);
                skills.add(new SkillEntry(typeId, unit));
            }
        }
    }

    /**
     * Each sector's state is cleared before every queued entry is disposed.
     */
    void resetAll() {
        for (int i = 0, m = actions.size(); i < m; i++) {
            SectorManager sp = (SectorManager) actions.get(i);
            sp.clearState();
        }
        clearLists();
    }

    /**
     * Each attack and skill is disposed before its list is cleared.
     */
    void clearLists() {
        if (attacks.size() > 0) {
            for (AttackEntry entry : ((List<AttackEntry>) this.attacks)) {
                entry.attack.dispose();
            }
            attacks.clear();
        }
        if (skills.size() > 0) {
            for (SkillEntry entry : ((List<SkillEntry>) this.skills)) {
                entry.skill.dispose();
            }
            skills.clear();
        }
    }

    /**
     * Removes and disposes every entry with typeId id from both lists. On a removal n shrinks and
     * i stays, so the element shifted into i is checked next; typeIds [4,4,6] with id 4 leave [6].
     */
    void removeById(int id) {
        for (int i = 0, n = attacks.size(); i < n; ) {
            AttackEntry entry = (AttackEntry) attacks.get(i);
            if (entry.typeId == id) {
                entry.attack.dispose();
                attacks.remove(i);
                n--;
                continue;
            }
            i++;
        }
        for (int i = 0, n = skills.size(); i < n; ) {
            SkillEntry entry = (SkillEntry) skills.get(i);
            if (entry.typeId == id) {
                entry.skill.dispose();
                skills.remove(i);
                n--;
                continue;
            }
            i++;
        }
    }

    void write(DataOutputStream b) throws IOException {
        // Flag bits are set only for non-empty lists, so two empty lists write just the int 0 and
        // read then adds nothing.
        int f = 0;
        if (attacks.size() > 0) {
            f |= 1;
        }
        if (skills.size() > 0) {
            f |= 2;
        }
        b.writeInt(f);
        if (attacks.size() > 0) {
            b.writeInt(attacks.size());
            for (AttackEntry entry : ((List<AttackEntry>) this.attacks)) {
                b.writeInt(entry.typeId);
                Game.instance.writeNode(b, entry.attack);
            }
        }
        if (skills.size() > 0) {
            b.writeInt(skills.size());
            for (SkillEntry entry : ((List<SkillEntry>) this.skills)) {
                b.writeInt(entry.typeId);
                Game.instance.writeUnit(b, entry.skill);
            }
        }
    }

    /**
     * bonus is baseBonus plus every completeCount, damage the sum of coinTotal. Example: baseBonus
     * 2 with sectors (1 complete, 10 coins) and (3, 5) gives bonus 6 and damage 15.
     */
    void recalc(int baseBonus) {
        this.damage = 0;
        this.bonus = baseBonus;
        for (SectorManager sp : ((List<SectorManager>) this.actions)) {
            this.bonus += sp.completeCount;
            this.damage += sp.coinTotal;
        }
    }

    void add(SectorManager sp) {
        // Taken before adding, so it equals the sector's position in actions.
        sp.index = actions.size();
        actions.add(sp);
    }

    /**
     * Queues the collider under the cell's level; a collider that is neither a DungeonCard nor a
     * BattleUnit is ignored.
     */
    void addAction(Cell cell, Collider c) {
        if (c instanceof DungeonCard) {
            attacks.add(new AttackEntry(cell.level, (DungeonCard) c));
        } else if (c instanceof BattleUnit) {
            skills.add(new SkillEntry(cell.level, (BattleUnit) c));
        }
    }

    /**
     * done is set when nextAttack hands the attack out and makes finishAttack remove the entry.
     */
    class AttackEntry {

        int typeId;
        DungeonCard attack;
        boolean done = false;

        AttackEntry(int typeId, DungeonCard attack) {
            this.typeId = typeId;
            this.attack = attack;
        }
    }

    class SkillEntry {

        int typeId;
        BattleUnit skill;
        boolean done = false;

        SkillEntry(int typeId, BattleUnit skill) {
            this.typeId = typeId;
            this.skill = skill;
        }
    }

}
