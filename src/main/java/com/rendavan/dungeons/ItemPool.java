/*
 * Keeps a growable array of reusable DistanceSorter entries. add writes a cell, collider and sort
 * key into the next free entry, sortItems orders only the first count entries, and clear resets
 * count so the old entries are refilled instead of allocated again.
 */
package com.rendavan.dungeons;

import java.util.Arrays;

class ItemPool {
    DistanceSorter[] items;
    int count = 0;

    ItemPool(int capacity) {
        this.items = new DistanceSorter[capacity];
        for (int i = 0; i < capacity; i++) {
            this.items[i] = new DistanceSorter();
        }
    }

    /**
     * When the array is full, the loop doubles it, keeps the old entries, fills the new slots with
     * fresh sorters and tries again. With capacity 0 the length stays 0 and the loop does not end.
     */
    void add(Cell cell, Collider collider, int sortKey) {
        while (true) {
            int i = this.count;
            DistanceSorter[] distanceSorterArr = this.items;
            if (i >= distanceSorterArr.length) {
                int oldLength = distanceSorterArr.length;
                int newLength = oldLength * 2;
                DistanceSorter[] newItems = new DistanceSorter[newLength];
                for (int i2 = 0; i2 < oldLength; i2++) {
                    newItems[i2] = this.items[i2];
                }
                for (int i3 = oldLength; i3 < newLength; i3++) {
                    newItems[i3] = new DistanceSorter();
                }
                this.items = newItems;
            } else {
                DistanceSorter distanceSorter = distanceSorterArr[i];
                distanceSorter.tile = cell;
                distanceSorter.offset = collider;
                this.count++;
                distanceSorter.sortKey = sortKey;
                return;
            }
        }
    }

    void clear() {
        this.count = 0;
    }

    int getCount() {
        return this.count;
    }

    /**
     * Arrays.sort on this range uses the entries' natural ordering. Entries at count and beyond
     * are left in place.
     */
    void sortItems() {
        Arrays.sort(this.items, 0, this.count);
    }
}
