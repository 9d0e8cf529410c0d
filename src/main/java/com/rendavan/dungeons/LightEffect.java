/*
 * MovingEntity2 of kind 1 that places its current node through Game's renderEntity.
 */
package com.rendavan.dungeons;

class LightEffect extends MovingEntity2
{
	@Override
	int getKind()
	{
		return 1;
	}

	@Override
	void place(float x, float y, float z, boolean flag)
	{
		Game.instance.renderEntity(this.currentNode, x, y, z, flag);
	}
}
