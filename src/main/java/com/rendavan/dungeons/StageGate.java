package com.rendavan.dungeons;

// Applies only while the player's cell level is 5462. Resolving returns 0 on cells
// 5462-5463 unless called with 101; otherwise it finishes and returns 101.
class StageGate extends ScaledEffect {

	@Override
	boolean accepts(int stage) {
		// The stage argument is ignored; only the player's current cell matters.
		return Game.instance.focusCell.level == 5462;
	}

	@Override
	int advance(int stage, int direction) {
		int dest = Game.instance.focusCell.level;
		if (dest < 5462 || dest > 5463 || direction == 101) {
			beginFade();
			return 101;
		}
		return 0;
	}
}
