package com.rendavan.dungeons;

/**
 * A cell task that spawns units into other chunks of its layer every interval (Cell.updateEmitter).
 * priority is the number of chunks filled per spawn; chunkIds lists the candidate chunks and
 * unitTypes the unit types.
 */
class PlayerTarget extends OnFrameBase {
    long lastSpawn;
    int interval;
    int priority;
    int[] chunkIds;
    int[] unitTypes;

    /**
     * Never more than there are chunks to choose from.
     */
    int spawnCount() {
        return Math.min(priority, chunkIds.length);
    }

    /**
     * Every index into chunkIds once, in random order, so the first spawnCount() entries name
     * distinct chunks.
     */
    int[] pickSlots() {
        int[] slots = new int[chunkIds.length];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = i;
        }
        for (int i = slots.length - 1; i > 0; i--) {
            int j = MathUtil.randomIntUpTo(i);
            int swap = slots[i];
            slots[i] = slots[j];
            slots[j] = swap;
        }
        return slots;
    }
}
