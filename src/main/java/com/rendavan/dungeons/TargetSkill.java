package com.rendavan.dungeons;

class TargetSkill extends ScaledEffect {
	DungeonCard selectedCard = null;

	@Override
	boolean canUse(int dt) {
		DungeonScreen screen = Game.instance.screen;
		return screen.nextMode == 1;
	}

	@Override
	int getCooldown() {
		return 20;
	}

	@Override
	int use(int dt, int ref) {
		// Keeps running only while the target is the player, the selection is unchanged since
		// begin(), and ref is not 1.
		if (this.targetId == Game.instance.player.id && Game.instance.inventory.selected == this.selectedCard && ref != 1) {
			return 0;
		} else {
			finish();
			return 1;
		}
	}

	@Override
	void clear() {
		this.selectedCard = null;
		super.clear();
	}

	@Override
	int begin() {
		int result = super.begin();
		// The selection is captured after the base begin() as the reference for use().
		this.selectedCard = Game.instance.inventory.selected;
		return result;
	}
}
