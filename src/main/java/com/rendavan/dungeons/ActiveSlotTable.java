/*
 * Holds a name and an array of n slots, each one created eagerly at construction.
 */
package com.rendavan.dungeons;

class ActiveSlotTable {
	String name;
	ActiveSlot[] slots;

	ActiveSlotTable(String string, int n) {
		this.name = string;
		this.slots = new ActiveSlot[n];
		for (int i = 0; i < n; ++i) {
			this.slots[i] = new ActiveSlot();
		}
	}
}
