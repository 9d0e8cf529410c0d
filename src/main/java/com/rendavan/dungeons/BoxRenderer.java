package com.rendavan.dungeons;

/**
 * A MovingEntity2 of kind 8 whose place call passes currentNode and its arguments unchanged to
 * Game.drawHighlight.
 */
class BoxRenderer extends MovingEntity2 {
	@Override
	int getKind() {
		return 8;
	}

	@Override
	void place(float x, float y, float spread, boolean reachable) {
		Game.instance.drawHighlight(currentNode, x, y, spread, reachable);
	}
}
