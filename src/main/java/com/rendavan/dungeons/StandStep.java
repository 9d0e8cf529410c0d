/*
 * Step that counts its timer down from 2000 only while kind 1 is reported, then starts itself and
 * returns 4. Other kinds return 1 and fade the step only once the timer has reached zero.
 */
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
			// Kind 1 is accepted only while Game.instance has no nextTile.
			return Game.instance.nextTile == null;
		}
		return false;
	}

	@Override
	int duration() {
		return 1000;
	}

	@Override
	int advance(int n, int n2) {
		if (n2 != 1) {
			if (this.timer == 0) {
				this.beginFade();
			}
			return 1;
		}
		if (this.timer > 0) {
			this.timer -= n;
			if (this.timer <= 0) {
				this.timer = 0;
				this.start();
				return 4;
			}
		}
		return 0;
	}

	@Override
	void resetState() {
		// The timer is restored before super.resetState() runs.
		this.timer = 2000;
		super.resetState();
	}

	@Override
	int enter() {
		super.enter();
		return 0;
	}

	@Override
	int poll() {
		return 2;
	}
}
