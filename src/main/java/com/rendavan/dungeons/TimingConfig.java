package com.rendavan.dungeons;

class TimingConfig extends TimedAction {
	@Override
	int duration() {
		return 1000;
	}

	@Override
	int getStartTimer() {
		return 5000;
	}

	@Override
	int getNextTimer() {
		return 1500;
	}
}
