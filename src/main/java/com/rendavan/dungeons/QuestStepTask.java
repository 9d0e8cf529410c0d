package com.rendavan.dungeons;

class QuestStepTask  extends ScaledEffect {
	@Override
	boolean isReady(int worldTag) {
		return Game.game.currentCell.level == 5423 && Game.game.getPhase() == 0;
	}
	
	@Override
	boolean canAdvance()
	{
		return (((ScriptedActor)(Game.game.chunkList.layers.get(1)).findChunk(5423).camps.get(0)).getState() == 2);
	}

	@Override
	int getTimeout() {
		return 1000;
	}

	@Override
	int update(int state, int time) {	
		if (Game.game.currentCell.level == 5423) {
			if( ((ScriptedActor)(Game.game.currentCell.camps.get(0))).getState() == 2) {
				complete();
				return 1;
			}
			
			else if(Game.game.getPhase() != 0) {
				complete();
				return 2;
			}
		}
		else {
			complete();
			return 2;
		}
		
		return 0;
	}
}
