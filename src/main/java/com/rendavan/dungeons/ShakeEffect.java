/*
 * Kind 2 entity whose place calls Game.instance.shakeAt with currentNode, the top point and player
 * settings, only when lowerSurface is true.
 */
package com.rendavan.dungeons;

class ShakeEffect extends MovingEntity2 {

	@Override
	int getKind() {
		return 2;
	}

	@Override
	void place(float topX, float topY, float verticalLimit, boolean lowerSurface) {
		if(lowerSurface){
			Game.instance.shakeAt(currentNode, topX, topY, Game.playerSettings);
		}
	}


}
