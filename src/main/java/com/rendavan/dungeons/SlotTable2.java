package com.rendavan.dungeons;

// fixed-size array of Cell2 entries for ID→slot mapping lookups
class SlotTable2 {
	Cell2[] entries;

	SlotTable2(int capacity) {
		entries = new Cell2[capacity];
		// Every entry is created up front, so findById never meets a null entry.
		for (int i = 0; i < capacity; i++) {
			entries[i] = new Cell2();
		}
	}

	// scans entries for a matching ID (stored in posX), returns the entry or null
	Cell2 findById(int targetId) {
		Cell2 result = null;
		int len = entries.length;
		for (int i = 0; i < len; i++) {
			Cell2 current = entries[i];
			// The first match wins when IDs repeat.
			if (current.posX == targetId) {
				result = current;
				break;
			}
		}
		return result;
	}
}
