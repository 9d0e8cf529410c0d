/*
 * Named table of a fixed number of PoolSlot entries, each created up front in its default state.
 */
package com.rendavan.dungeons;

class NamedSlotTable {
	String name;
	PoolSlot[] slots;

	NamedSlotTable(String key, int count) {
		this.name = key;
		this.slots = new PoolSlot[count];
		for(int i = 0; i < count; i++)
		{
			this.slots[i] = new PoolSlot();
		}
	}
}
