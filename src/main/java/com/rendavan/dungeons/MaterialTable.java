package com.rendavan.dungeons;

class MaterialTable {
    GameData[] entries;

    MaterialTable(int count) {
        entries = new GameData[count];
        for (int i = 0; i < count; i++) {
            entries[i] = new GameData();
        }
    }

    /**
     * The first entry whose unitType matches wins. On no match, spawnParam is left unchanged.
     * Expects entries[0] on the entity.
     */
    boolean applyMaterial(Entity2 entity) {
        for (int i = 0, count = entries.length; i < count; i++) {
            if (entity.typeIndex == entries[i].unitType) {
                entity.entries[0].spawnParam = entries[i].material;
                return true;
            }
        }
        return false;
    }
}
