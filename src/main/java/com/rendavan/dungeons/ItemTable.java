/*
 * Builds ten item spawn records and one fallback record. init must run before any field is read,
 * since every field starts null.
 */
package com.rendavan.dungeons;

class ItemTable {
	SpawnRecord helmet;
	SpawnRecord shield;
	SpawnRecord spear;
	SpawnRecord bow;
	SpawnRecord armor;
	SpawnRecord sword;
	SpawnRecord potion;
	SpawnRecord ring;
	SpawnRecord staff;
	SpawnRecord boots;
	SpawnRecord[] items;
	SpawnRecord fallback;
	
	/**
	 * Fills in one SpawnRecord per item. Only the potion sets count and value.
	 */
	void init() {
		// Only spear, staff, boots, armor, sword, ring and potion also set subtype, subX and subY;
		// helmet, shield and bow leave them unset.
		helmet = new SpawnRecord(0x1000000);
		helmet.type = 1;
		helmet.x = 0x12;
		helmet.y = 0x15;
		shield = new SpawnRecord(0x1000001);
		shield.type = 1;
		shield.x = 0x12;
		shield.y = 0x1c;
		spear = new SpawnRecord(0x1000002);
		spear.type = 1;
		spear.x = 0xf;
		spear.y = 0x12;
		spear.subtype = 2;
		spear.subX = 0xf;
		spear.subY = 0x11;
		staff = new SpawnRecord(0x1000008);
		staff.type = 1;
		staff.x = 10;
		staff.y = 12;
		staff.subtype = 2;
		staff.subX = 0x14;
		staff.subY = 0x23;
		boots = new SpawnRecord(0x1000009);
		boots.type = 1;
		boots.x = 0x1e;
		boots.y = 0x2d;
		boots.subtype = 2;
		boots.subX = 0x28;
		boots.subY = 0x3c;
		bow = new SpawnRecord(0x1000003);
		bow.type = 1;
		bow.x = 1;
		bow.y = 2;
		armor = new SpawnRecord(0x1000004);
		armor.type = 1;
		armor.x = 2;
		armor.y = 3;
		armor.subtype = 3;
		armor.subX = 10;
		armor.subY = 0x14;
		sword = new SpawnRecord(0x1000005);
		sword.type = 1;
		sword.x = 4;
		sword.y = 6;
		sword.subtype = 4;
		sword.subX = 0x12;
		sword.subY = 30;
		ring = new SpawnRecord(0x1000007);
		ring.type = 1;
		ring.x = 4;
		ring.y = 7;
		ring.subtype = 2;
		ring.subX = 2;
		ring.subY = 5;
		potion = new SpawnRecord(0x1000006);
		potion.type = 1;
		potion.x = 1;
		potion.y = 2;
		potion.subtype = 5;
		potion.subX = 0xf;
		potion.subY = 0x19;
		potion.count = 0x103;
		potion.value = 0;
		// Ordered by constructor argument, not by creation order: items[i] was built with
		// 0x1000000 + i, so potion (0x1000006) sits at index 6.
		items = new SpawnRecord[] {helmet, shield, spear, bow, armor, sword, potion, ring, staff, boots};
		// The fallback uses the no-argument constructor and type 3, and it is kept out of items.
		fallback = new SpawnRecord();
		fallback.type = 3;
		fallback.x = 10;
		fallback.y = 15;
	}
}
