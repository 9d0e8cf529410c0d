/*
 * Groups ObjectDefinition slots with an optional attached Entity2 item, a kind, a hidden flag, a
 * score and an id list. collect pushes materials from the scene's MaterialTable onto the item and
 * its child entities, then has each slot register its items with the world. addItem places an
 * entity in the first free position of any slot, and write serialises everything in a fixed order.
 */
package com.rendavan.dungeons;

import java.io.DataOutputStream;
import java.io.IOException;

class EntitySlots
{
    int kind;
    boolean hidden;
    int score;
    int[] ids;
    ObjectDefinition[] slots;
    Entity2 item;

    /**
     * A null ctx does nothing. A missing scene or physics table skips the material step, but the
     * slots still register and receive null as the table.
     */
    void collect(LevelDataBuilder ctx) {
        if (ctx == null) return;
        MaterialTable physics = (ctx.scene != null) ? ctx.scene.physics : null;
        if (physics != null && item != null) {
            physics.applyMaterial(item);
            // Children are read from fixed counts of 9 for ChildBlock and 6 for CompositeGroup;
            // empty positions are skipped.
            if (item instanceof ChildBlock) {
                ChildBlock block = (ChildBlock) item;
                for (int i = 0; i < 9; i++) {
                    Entity2 e = block.children[i];
                    if (e != null) {
                        physics.applyMaterial(e);
                    }
                }
            } else if (item instanceof CompositeGroup) {
                CompositeGroup cg = (CompositeGroup) item;
                for (int i = 0; i < 6; i++) {
                    Entity2 e = cg.children[i];
                    if (e != null) {
                        physics.applyMaterial(e);
                    }
                }
            }
        }
        for (ObjectDefinition slot : slots) {
            slot.registerItems(ctx.world, physics);
        }
    }

    boolean containsId(int id) {
        for (int i = 0, m = slots.length; i < m; i++) {
            if (slots[i].objectId == id) return true;
        }
        return false;
    }

    /**
     * Slots are tried in array order and the first non-negative findEmptySlot result wins. Returns
     * false, changing nothing, when every slot is full or slots is empty.
     */
    boolean addItem(Entity2 newItem) {
        int bestSlot = 0;
        int x = 0;
        int m = slots.length;
        for (; ; ) {
            if (x >= m) {
                return false;
            }
            bestSlot = slots[x].findEmptySlot();
            if (bestSlot >= 0)
                break;
            x++;
        }
        ObjectDefinition def = slots[x];
        int slotIndex = bestSlot;
        def.itemSlots[slotIndex] = newItem;
        return true;
    }

    void write(DataOutputStream buffer) throws IOException {
        int n = slots.length;
        // The slot count goes out as one byte, so only its low 8 bits are kept.
        buffer.writeByte(n);
        // high bits of the kind byte mark an attached item and the hidden state
        int f = kind;
        if (item != null) {
            f |= 0x80;
        }
        if (hidden) {
            f |= 0x40;
        }
        buffer.writeByte(f);
        if (item != null) {
            item.writeToStream(buffer);
        }
        buffer.writeInt(score);
        int idCount = ids.length;
        buffer.writeInt(idCount);
        for (int i = 0; i < idCount; i++) {
            buffer.writeInt(ids[i]);
        }
        // Slots come last, each as its kind byte followed by its own data, in array order.
        for (int j = 0; j < n; j++) {
            ObjectDefinition slot = slots[j];
            buffer.writeByte(slot.kind);
            slot.writeTo(buffer);
        }
    }

}
