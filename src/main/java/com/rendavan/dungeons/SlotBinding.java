package com.rendavan.dungeons;

/**
 * Pairs a CombatEntity with an int index.
 */
class SlotBinding {
	CombatEntity entry;
	int index;
}
