/*
 * Holds entries and tiles; findById returns the first entry whose size equals id, or null when
 * none match or entries is null.
 */
package com.rendavan.dungeons;

class ObjectTable {
	SlotTable[] entries;
	Bounds5[] tiles;

	SlotTable findById(int id) {
		SlotTable[] entries = this.entries;
		if (entries != null) {
			for (SlotTable entry : entries) {
				if (entry.size == id) {
					return entry;
				}
			}
		}
		return null;
	}
}
