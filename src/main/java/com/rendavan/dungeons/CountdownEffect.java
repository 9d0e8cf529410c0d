package com.rendavan.dungeons;

/**
 * A RetryPolicy carrying a code and an optional value; attaching it lowers the state's
 * countdownEffectCount before calling refreshScaleIfChanged, so that call sees the new count.
 */
class CountdownEffect extends RetryPolicy {
	CountdownEffect(int code) {
		this.code = code;
	}

	@Override
	void onAttach(GameState state) {
		--state.countdownEffectCount;
		state.refreshScaleIfChanged();
	}

	CountdownEffect(int code, int value) {
		this.code = code;
		this.value = value;
	}
}
