/*
 * Looks up a record's type code among the slots and, at the first slot that matches, gives the
 * record a second spawn entry that carries the slot's spawn parameter. A one-entry record is grown
 * to two entries; a two-entry record has its second entry overwritten.
 */
package com.rendavan.dungeons;

class ActionSlotTable {
	ActionSlot[] slots;
	
	ActionSlotTable(int n) {
		slots = new ActionSlot[n];
		
		for (int i = 0; i < n; i++) {
			slots[i] = new ActionSlot();
		}
	}
	
	/**
	 * Returns true after the first change. Returns false when no slot's type code matches, or when
	 * every matching slot finds a record with neither one nor two entries; such records are left
	 * untouched.
	 */
	boolean matchSlot(MapObjectRecord record) {
		int numSlots = slots.length;
		
		for (int i = 0; i < numSlots; i++) {
			int recType = record.typeCode;
			ActionSlot slot = slots[i];
			
			if (recType == slot.typeCode) {
				if (record.entryCount == 1) {
					SpawnEntry[] newSpawns = new SpawnEntry[2];
					newSpawns[0] = record.entries[0];
					// The added entry sits one row below the first (startY + 1) at a fixed column
					// and spawn type, and takes the matched slot's parameter.
					newSpawns[1] = new SpawnEntry();
					newSpawns[1].startY = newSpawns[0].startY + 1;
					newSpawns[1].spawnParam = slot.spawnParam;
					newSpawns[1].startX = 2;
					newSpawns[1].spawnType = 0;
					record.entryCount = 2;
					record.entries = newSpawns;
					return true;						
				} else if (record.entryCount == 2) {
					record.entries[1].spawnParam = slot.spawnParam;
					return true;	
				}
			}
		}
		return false;
	}
}
