package com.rendavan.dungeons;

// Applies only while the player's cell id is 5462. Resolving returns 0 on cells
// 5462-5463 unless called with 101; otherwise it finishes and returns 101.
class StageGate extends ScaledEffect {

	@Override
	boolean isFinalStage(int stage) {
		// The stage argument is ignored; only the player's current cell matters.
		return Game.instance.playerCell.id == 5462;
	}

	@Override
	int resolveStage(int stage, int direction) {
		int dest = Game.instance.playerCell.id;
		if (dest < 5462 || dest > 5463 || direction == 101) {
			finishStage();
			return 101;
		}
		return 0;
	}
}
