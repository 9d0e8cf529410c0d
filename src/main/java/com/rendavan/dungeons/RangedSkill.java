/*
 * Skill effect that starts only for input 1 while the held card's type is 11, 13 or 14, and fades
 * once ref is 0 or no such card is held.
 */
package com.rendavan.dungeons;

class RangedSkill extends ScaledEffect {

	@Override
	boolean accepts(int dt) {
		return dt == 1 && hasWeaponKind();
	}

	@Override
	int advance(int dt, int ref) {
		if (ref == 0 || !hasWeaponKind()) {
			beginFade();
			return 1;
		} else {
			return 0;
		}
	}

	boolean hasWeaponKind() {
		DungeonCard w = Game.instance.entityList.held;
		// A null held card counts as holding no such weapon.
		if (w != null) {
            int kind = w.data.type;
			if (kind == 11 || kind == 13 || kind == 14) return true;
		}
		return false;
	}
}
