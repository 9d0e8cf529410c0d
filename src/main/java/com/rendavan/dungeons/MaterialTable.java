package com.rendavan.dungeons;

class MaterialTable {
    ActionSlot[] entries;

    MaterialTable(int count) {
        entries = new ActionSlot[count];
        for (int i = 0; i < count; i++) {
            entries[i] = new ActionSlot();
        }
    }

    /**
     * The first entry whose typeCode matches wins. On no match, spawnParam is left unchanged.
     * Expects entries[0] on the entity.
     */
    boolean applyMaterial(Entity2 entity) {
        for (int i = 0, count = entries.length; i < count; i++) {
            if (entity.typeIndex == entries[i].typeCode) {
                entity.entries[0].spawnParam = entries[i].spawnParam;
                return true;
            }
        }
        return false;
    }
}
