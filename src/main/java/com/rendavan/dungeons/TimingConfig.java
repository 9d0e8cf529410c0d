package com.rendavan.dungeons;

class TimingConfig extends TimedAction {
	@Override
	int getInterval() {
		return 1000;
	}

	@Override
	int getLongLimit() {
		return 5000;
	}

	@Override
	int getShortLimit() {
		return 1500;
	}
}
