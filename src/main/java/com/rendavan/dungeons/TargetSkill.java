package com.rendavan.dungeons;

class TargetSkill extends ScaledEffect {
	DungeonCard selectedCard = null;

	@Override
	boolean accepts(int dt) {
		DungeonScreen screen = Game.instance.renderer;
		return screen.nextMode == 1;
	}

	@Override
	int duration() {
		return 20;
	}

	@Override
	int advance(int dt, int ref) {
		// Keeps running only while the target is the player, the selection is unchanged since
		// enter(), and ref is not 1.
		if (this.lastCellLevel == Game.instance.focusCell.level && Game.instance.entityList.held == this.selectedCard && ref != 1) {
			return 0;
		} else {
			beginFade();
			return 1;
		}
	}

	@Override
	void resetState() {
		this.selectedCard = null;
		super.resetState();
	}

	@Override
	int enter() {
		int result = super.enter();
		// The selection is captured after the base enter() as the reference for advance().
		this.selectedCard = Game.instance.entityList.held;
		return result;
	}
}
