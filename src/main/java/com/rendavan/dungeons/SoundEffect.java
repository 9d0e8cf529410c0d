/*
 * MovingEntity2 of kind 4 that places its current node through Game's renderStatic.
 */
package com.rendavan.dungeons;

class SoundEffect extends MovingEntity2
{
	@Override
	int getKind()
	{
		return 4;
	}

	@Override
	void place(float x, float y, float z, boolean flag)
	{
		Game.instance.renderStatic(this.currentNode, x, y, z, flag);
	}
}
