package com.rendavan.dungeons;

class StandStep extends ScaledEffect {
	int timer;
	boolean disabled;

	StandStep() {
		this.timer = 2000;
		this.disabled = false;
	}

	@Override
	boolean accepts(int n) {
		if (this.disabled) {
			return false;
		}
		if (n == 1) {
			return Game.instance.controller.target == null;
		}
		return false;
	}

	@Override
	int getDelay() {
		return 1000;
	}

	@Override
	int tick(int n, int n2) {
		if (n2 != 1) {
			if (this.timer == 0) {
				this.advanceScript();
			}
			return 1;
		}
		if (this.timer > 0) {
			this.timer -= n;
			if (this.timer <= 0) {
				this.timer = 0;
				this.tryEnd();
				return 4;
			}
		}
		return 0;
	}

	@Override
	void reset() {
		// The timer is restored before super.reset() runs.
		this.timer = 2000;
		super.reset();
	}

	@Override
	int stop() {
		super.stop();
		return 0;
	}

	@Override
	int getKind() {
		return 2;
	}
}
