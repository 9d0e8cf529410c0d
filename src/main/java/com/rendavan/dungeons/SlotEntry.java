package com.rendavan.dungeons;

/**
 * Pairs an int index with an Entity2 item.
 */
class SlotEntry {
	int index;
	Entity2 item;
}
