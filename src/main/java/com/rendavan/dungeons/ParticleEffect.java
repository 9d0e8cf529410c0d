/*
 * MovingEntity2 of kind 7 that places its current node by drawing it as a sprite through Game.
 */
package com.rendavan.dungeons;

class ParticleEffect extends MovingEntity2
{
	@Override
	int getKind()
	{
		return 7;
	}

	@Override
	void place(float x, float y, float z, boolean flag)
	{
		Game.instance.drawSprite(this.currentNode, x, y, z, flag);
	}
}
