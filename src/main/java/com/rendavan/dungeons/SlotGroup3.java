package com.rendavan.dungeons;

class SlotGroup3 extends DungeonCard {

	DungeonCard[] slots = {null, null, null, null, null, null};
	
	SlotGroup3() {
	}
	
	/**
	 * Total is the base value plus the value of every filled slot; empty slots add nothing.
	 */
	@Override
	int getValue() {
		int sum = this.data.baseValue;
		for (int i = 0; i < 6; i++) {
			if (this.slots[i] != null) {
				sum += this.slots[i].getValue();
			}
		}
		return sum;
	}
	
	void removeSlot(GameState lane, int index) {
		// The member's carried weight drops by the slot's value before disposal, so index must hold
		// a non-null slot.
		lane.adjustWeight(-this.slots[index].getValue());
		this.slots[index].dispose();
		this.slots[index] = null;
	}
	
	@Override
	void dispose() {
		super.dispose();
		for (int i = 0; i < 6; i++) {
			if (this.slots[i] != null) {
				this.slots[i].dispose();
			}
		}
	}
}
