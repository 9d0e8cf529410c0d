package com.rendavan.dungeons;

/**
 * Adds a single integer field, index2, to Trigger2.
 */
class IndexedSlot extends Trigger2
{
	int index2;
}
