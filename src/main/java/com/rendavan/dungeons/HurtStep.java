package com.rendavan.dungeons;

class HurtStep
	extends Countdown {
	HurtStep() {
	}

	/**
	 * Only kind 2 is accepted. Any other kind fades the step out and returns 1.
	 */
	@Override
	boolean accepts(int n) {
		return n == 2;
	}

	@Override
	int advance(int n, int n2) {
		if (n2 != 2) {
			this.beginFade();
			return 1;
		}
		return super.advance(n, n2);
	}

	@Override
	int initialTime() {
		return 1000;
	}
}
