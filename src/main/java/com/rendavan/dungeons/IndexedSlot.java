package com.rendavan.dungeons;

/**
 * Adds a single integer field, index2, to Slot2.
 */
class IndexedSlot extends Slot2
{
	int index2;
}
