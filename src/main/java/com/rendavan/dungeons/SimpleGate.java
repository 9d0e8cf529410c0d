package com.rendavan.dungeons;

/**
 * A ChainedState accepted only while animState is 5; advance fades and returns 3 once it leaves 5,
 * else 0.
 */
class SimpleGate extends ChainedState {
	@Override
	int advance(int cell, int aux) {
		if (Game.instance.animState != 5) {
			beginFade();
			return 3;
		}
		return 0;
	}

	@Override
	boolean accepts(int cell) {
		return Game.instance.animState == 5;
	}

	@Override
	int duration() {
		return 1000;
	}
}
