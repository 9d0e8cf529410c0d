/*
 * Names a fixed-size array of LevelSlot objects, each created when constructed.
 */
package com.rendavan.dungeons;

class SlotGroup2 {
	String name;
	LevelSlot[] slots;

	SlotGroup2(final String name, final int count) {
		this.name = name;
		this.slots = new LevelSlot[count];
		for (int i = 0; i < count; ++i) {
			this.slots[i] = new LevelSlot();
		}
	}
}
