package com.rendavan.dungeons;

class QuestStep extends ChainedState {
	@Override
	boolean accepts(final int step) {
		final Game instance = Game.instance;
		return instance.focusCell.level >= 5450 && instance.focusCell.level <= 5451 && instance.entityList.held != null && instance.entityList.held.data.type == 10 && instance.animState != 5;
	}

	@Override
	int duration() {
		return 1000;
	}

	/**
	 * Returns 3 with no selected card, 0 while inside levels 5450 to 5451, and otherwise 2. Both
	 * nonzero results call beginFade().
	 */
	@Override
	int advance(int result, final int time) {
		final Game instance = Game.instance;
		if (instance.entityList.held == null) {
			this.beginFade();
			result = 3;
		}
		else if (instance.focusCell.level >= 5450 && instance.focusCell.level <= 5451) {
			result = 0;
		}
		else {
			this.beginFade();
			result = 2;
		}

		return result;
	}
}
