/*
 * Timed task for focus level 5444, accepted when animState is 0 and the first entity slot's body
 * data is in state 1. advance returns 0 while the first neighbour has ground and no message dialog
 * is visible, and 1 otherwise. It returns 2 once the level or animState changes, and both endings
 * call beginFade.
 */
package com.rendavan.dungeons;

class TutorialTask extends ScaledEffect {
	@Override
	boolean accepts(int state) {
		Game game = Game.instance;
		return game.focusCell.level == 5444 && game.animState == 0 && game.entityList.slots[0].slotBody != null && Game.instance.entityList.slots[0].slotBody.data.state == 1;
	}
	
	@Override
	int duration() {
		return 1000;
	}

	@Override
	int advance(int state, int time) {	
		if (Game.instance.focusCell.level == 5444) {
			if(Game.instance.animState == 0) {
				if(Game.instance.focusCell.neighbors[0].ground.size() != 0 && !isBlocked()) {
					return 0;
				}
				beginFade();
				return 1;
			}
			else {
				beginFade();
				return 2;
			}
		}
		beginFade();
		return 2;
	}
	
	boolean isBlocked() {
		return Game.instance.renderer.messageDialog.visible;
	}
	
}
