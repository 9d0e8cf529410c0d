/*
 * Skill effect lasting 1000 that starts only when the focused cell's level is 5470, animState is
 * 3, and the input equals its slot.
 */
package com.rendavan.dungeons;

class MeleeSkill extends ScaledEffect {

	boolean finished = false;

	@Override
	boolean accepts(int dt) {
		Game game = Game.instance;
		return game.focusCell.level == 5470 && game.animState == 3 && dt == this.slot;
	}

	@Override
	int duration() {
		return 1000;
	}

	@Override
	int advance(int dt, int ref) {
		// Return codes: 1 fades because finished is set; 2 fades because the level or slot no
		// longer matches; 0 keeps it running.
		if (this.finished) {
			beginFade();
			return 1;
		} else if (Game.instance.focusCell.level != 5470 || ref != this.slot) {
			beginFade();
			return 2;
		}
		return 0;
	}
}
