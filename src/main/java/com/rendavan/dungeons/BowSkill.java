/*
 * Skill effect that starts only for input 1 while the held card has type 9, and fades once ref is
 * 0 or no such card is held.
 */
package com.rendavan.dungeons;

class BowSkill extends ScaledEffect {

	@Override
	boolean accepts(int dt) {
		return dt == 1 && hasBow();
	}

	@Override
	int advance(int dt, int ref) {
		if (ref == 0 || !hasBow()) {
			beginFade();
			return 1;
		} else {
			return 0;
		}
	}

	boolean hasBow() {
		DungeonCard w = Game.instance.entityList.held;
		// When no card is held, the effect can neither start nor continue.
		if (w == null) return false;
		return w.data.type == 9;
	}
}
