package com.rendavan.dungeons;

class CountdownEffect extends RetryPolicy {
	CountdownEffect(int code) {
		this.code = code;
	}

	@Override
	void onAttach(com.rendavan.dungeons.GameState state) {
		--state.remaining;
		state.refreshCounters();
	}

	CountdownEffect(int code, int value) {
		this.code = code;
		this.value = value;
	}
}
