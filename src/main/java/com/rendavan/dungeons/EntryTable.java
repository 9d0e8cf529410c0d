/*
 * Holds a fixed array of SlotData, all created up front, and a list of GridPoint3 used as a table
 * with x as the key and y as the value. find and put scan the list in order; put overwrites the
 * first match or appends a new point.
 */
package com.rendavan.dungeons;

import java.util.ArrayList;
import java.util.List;

class EntryTable {
    SlotData[] entries;
    int count = 0;
    List<GridPoint3> rewards = new ArrayList<>();

    EntryTable(int size) {
        this.entries = new SlotData[size];

        for (int i = 0; i < size; ++i) {
            this.entries[i] = new SlotData();
        }

    }

    GridPoint3 find(int key) {
        for (GridPoint3 tile : rewards) {
            if (tile.x == key) {
                return tile;
            }
        }
        return null;
    }

    void put(int key, int value) {
        for (GridPoint3 point : this.rewards) {
            if (point.x == key) {
                point.y = value;
                return;
            }
        }

        this.rewards.add(new GridPoint3(key, value));
    }
}
