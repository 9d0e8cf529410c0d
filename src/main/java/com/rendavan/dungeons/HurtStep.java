package com.rendavan.dungeons;

class HurtStep
	extends TimedEffect {
	HurtStep() {
	}

	/**
	 * Only kind 2 is accepted. Any other kind advances the script and returns 1.
	 */
	@Override
	boolean accepts(int n) {
		return n == 2;
	}

	@Override
	int tick(int n, int n2) {
		if (n2 != 2) {
			this.advanceScript();
			return 1;
		}
		return super.tick(n, n2);
	}

	@Override
	int getDuration() {
		return 1000;
	}
}
