/*
 * Moving entity of kind 3; place spawns a spark at its current node with the given coordinates.
 */
package com.rendavan.dungeons;

class Cannon extends MovingEntity2 {

	@Override
	int getKind() {
		return 3;
	}

	@Override
	void place(float u, float v, float w, boolean rotateY) {
		Game.instance.spawnSpark(this.currentNode, u, v, w, rotateY);
	}
}
