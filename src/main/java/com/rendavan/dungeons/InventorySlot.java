/*
 * One inventory entry: an item pair and how many are held.
 */
package com.rendavan.dungeons;

class InventorySlot {
	IndexPair item;
	int count;

	InventorySlot() {
		item = null;
		count = 0;
	}
}
