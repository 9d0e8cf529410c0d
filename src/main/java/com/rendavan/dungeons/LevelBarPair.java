package com.rendavan.dungeons;

/**
 * Pairs a LevelState with a BarState; both start null.
 */
class LevelBarPair {
	LevelState levelState;
	BarState barState;

	LevelBarPair() {
	}
}
