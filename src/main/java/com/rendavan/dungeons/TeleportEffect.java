package com.rendavan.dungeons;

class TeleportEffect extends MovingEntity2 {

	/**
	 * Kind tag 6; place forwards every argument with currentNode to Game.clock.placeEffect.
	 */
	@Override
	int kind() {
		return 6;
	}

	@Override
	void place(float topX, float topY, float verticalLimit, boolean lowerSurface) {
		Game.clock.placeEffect(currentNode, topX, topY, verticalLimit, lowerSurface);
	}


}
