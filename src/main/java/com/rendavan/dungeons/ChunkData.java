package com.rendavan.dungeons;

/**
 * One layer's update packet: per-level changes keyed by LevelData.id and whole new levels in
 * rewards. count is the layer id that LevelDataBuilder.findLayerById matches.
 */
class ChunkData {
    LevelData[] entries;
    int count;
    ItemData[] rewards;

    /**
     * Returns the first entry whose id matches. Returns null when entries is null or nothing
     * matches.
     */
    LevelData findByKey(int key) {
        if (this.entries != null) {
            for (int i = 0, n = this.entries.length; i < n; i++) {
                LevelData e = this.entries[i];
                if (e.id == key) {
                    return e;
                }
            }
        }
        return null;
    }
}
