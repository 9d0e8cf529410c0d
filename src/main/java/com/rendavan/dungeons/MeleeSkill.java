package com.rendavan.dungeons;

class MeleeSkill extends ScaledEffect {

	boolean finished = false;

	@Override
	boolean canUse(int dt) {
		Game game = Game.instance;
		return game.player.id == 5470 && game.getPhase() == 3 && dt == this.triggerId;
	}

	@Override
	int getCooldown() {
		return 1000;
	}

	@Override
	int use(int dt, int ref) {
		if (this.finished) {
			finish();
			return 1;
		} else if (Game.instance.player.id != 5470 || ref != this.triggerId) {
			finish();
			return 2;
		}
		return 0;
	}
}
