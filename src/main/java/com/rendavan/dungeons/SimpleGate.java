package com.rendavan.dungeons;

class SimpleGate extends ChainedState {
	/**
	 * This is the reverse of the phase-5 check in GateAction: it passes only in phase 5.
	 */
	@Override
	int checkAccess(int cell, int aux) {
		if (Game.instance.gamePhase != 5) {
			reject();
			return 3;
		}
		return 0;
	}

	@Override
	boolean isActive(int cell) {
		return Game.instance.gamePhase == 5;
	}

	@Override
	int getDelay() {
		return 1000;
	}
}
