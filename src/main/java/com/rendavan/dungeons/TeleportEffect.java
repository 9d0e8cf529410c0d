package com.rendavan.dungeons;

class TeleportEffect extends MovingEntity2 {

	/**
	 * Kind tag 6; place forwards every argument with currentNode to Game.instance.drawWithFlip.
	 */
	@Override
	int getKind() {
		return 6;
	}

	@Override
	void place(float topX, float topY, float verticalLimit, boolean lowerSurface) {
		Game.instance.drawWithFlip(currentNode, topX, topY, verticalLimit, lowerSurface);
	}


}
