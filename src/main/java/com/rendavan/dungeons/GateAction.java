package com.rendavan.dungeons;

/**
 * A ChainedState accepted only on focus-cell level 5451 with the key item held, lasting 20.
 */
class GateAction extends ChainedState {
	@Override
	int advance(int cell, int aux) {
		Game data = Game.instance;

		// Leaving level 5451 is checked first, so it returns 2 even when animState is also 5.
		if (data.focusCell.level != 5451) {
			beginFade();
			return 2;
		}

		if (data.animState == 5) {
			beginFade();
			return 3;
		}

		return 0;
	}

	@Override
	boolean accepts(int cell) {
		return Game.instance.focusCell.level == 5451 && ItemChecks.hasKeyItem();
	}

	@Override
	int duration() {
		return 20;
	}
}
