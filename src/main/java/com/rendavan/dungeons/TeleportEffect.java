package com.rendavan.dungeons;

class TeleportEffect extends MovingEntity2 {

	/**
	 * Kind tag 6; place forwards every argument with currentNode to Game.instance.placeEffect.
	 */
	@Override
	int getKind() {
		return 6;
	}

	@Override
	void place(float topX, float topY, float verticalLimit, boolean lowerSurface) {
		Game.instance.placeEffect(currentNode, topX, topY, verticalLimit, lowerSurface);
	}


}
