package com.rendavan.dungeons;

class TutorialTask extends ScaledEffect {
	@Override
	boolean isReady(int state) {
		Game game = Game.game;
		return game.currentCell.level == 5444 && game.getPhase() == 0 && game.levels.entries[0].card != null && Game.game.levels.entries[0].card.data.state == 1;
	}
	
	@Override
	int getTimeout() {
		return 1000;
	}

	@Override
	int update(int state, int time) {	
		if (Game.game.currentCell.level == 5444) {
			if(Game.game.getPhase() == 0) {
				if(Game.game.currentCell.neighbors[0].ground.size() != 0 && !isBlocked()) {
					return 0;
				}
				complete();
				return 1;
			}
			else {
				complete();
				return 2;
			}
		}
		complete();
		return 2;
	}
	
	boolean isBlocked() {
		return Game.game.hud.panels[0].visible;
	}
	
}
