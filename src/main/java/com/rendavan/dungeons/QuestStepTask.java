package com.rendavan.dungeons;

class QuestStepTask  extends ScaledEffect {
	@Override
	boolean isReady(int worldTag) {
		return Game.instance.currentCell.level == 5423 && Game.instance.getPhase() == 0;
	}
	
	@Override
	boolean canAdvance()
	{
		return (((ScriptedActor)(Game.instance.chunkList.layers.get(1)).findChunk(5423).camps.get(0)).getState() == 2);
	}

	@Override
	int getTimeout() {
		return 1000;
	}

	@Override
	int update(int state, int time) {	
		if (Game.instance.currentCell.level == 5423) {
			if( ((ScriptedActor)(Game.instance.currentCell.camps.get(0))).getState() == 2) {
				complete();
				return 1;
			}
			
			else if(Game.instance.getPhase() != 0) {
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
