package com.rendavan.dungeons;

class GateAction extends ChainedState {
	@Override
	int checkAccess(int cell, int aux) {
		Game data = Game.instance;

		if (data.playerCell.level != 5451) {
			reject();
			return 2;
		}

		if (data.gamePhase == 5) {
			reject();
			return 3;
		}

		return 0;
	}

	@Override
	boolean isActive(int cell) {
		return Game.instance.playerCell.level == 5451 && ItemChecks.hasKeyItem();
	}

	@Override
	int getDelay() {
		return 20;
	}
}
