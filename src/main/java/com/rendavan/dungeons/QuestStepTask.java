/*
 * Timed task bound to focus level 5423 that accepts on that level with animState 0. advance fades
 * and returns 1 when the first camp's ScriptedActor reaches state 2, fades and returns 2 once the
 * level or animState changes, and returns 0 otherwise.
 */
package com.rendavan.dungeons;

class QuestStepTask  extends ScaledEffect {
	@Override
	boolean accepts(int worldTag) {
		return Game.instance.focusCell.level == 5423 && Game.instance.animState == 0;
	}
	
	@Override
	boolean isBlocked()
	{
		return (((ScriptedActor)((SectorManager)Game.instance.layerList.actions.get(1)).findChunk(5423).camps.get(0)).getState() == 2);
	}

	@Override
	int duration() {
		return 1000;
	}

	@Override
	int advance(int state, int time) {	
		if (Game.instance.focusCell.level == 5423) {
			if( ((ScriptedActor)(Game.instance.focusCell.camps.get(0))).getState() == 2) {
				beginFade();
				return 1;
			}
			
			else if(Game.instance.animState != 0) {
				beginFade();
				return 2;
			}
		}
		else {
			beginFade();
			return 2;
		}
		
		return 0;
	}
}
