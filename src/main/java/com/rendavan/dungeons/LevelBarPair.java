package com.rendavan.dungeons;

/**
 * Pairs a ItemData with a BarState; both start null.
 */
class LevelBarPair {
	ItemData levelState;
	BarState barState;

	LevelBarPair() {
	}
}
