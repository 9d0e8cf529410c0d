package com.rendavan.dungeons;

import java.util.ArrayList;
import java.util.List;

class EntryTable {
  int count = 0;
  SlotData[] cells;
  List<GridPoint3> entries = new ArrayList<>();

  EntryTable(int size) {
    this.cells = new SlotData[size];

    for(int i = 0; i < size; ++i) {
      this.cells[i] = new SlotData();
    }

  }

  /**
   * Linear scan by x; returns null when no entry matches the key.
   */
  GridPoint3 find(int key) {
    for(GridPoint3 tile : entries) {
      if (tile.x == key) {
        return tile;
      }
    }
    return null;
  }

  /**
   * Keys live in x and values in y. An existing key is overwritten in place, so keys stay unique.
   */
  void put(int key, int value) {
    for(GridPoint3 point : this.entries) {
      if (point.x == key) {
        point.y = value;
        return;
      }
    }

    this.entries.add(new GridPoint3(key, value));
  }
}
