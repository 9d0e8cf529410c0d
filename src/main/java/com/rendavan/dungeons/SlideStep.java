/*
 * Effect step lasting 200 that is accepted only while the held card's data type is 1. advance
 * returns 0 while that holds, unless keepSwap is 1; otherwise it begins the fade and returns 1.
 */
package com.rendavan.dungeons;

class SlideStep extends ScaledEffect
{
	boolean isTutorialActive()
	{
		DungeonCard card = Game.instance.entityList.held;
		return (card != null) && (card.data.type == 1);
	}

	@Override
	boolean accepts(int keepSwap)
	{
		return isTutorialActive();
	}
	
	@Override
	int duration() { return 200; }
	
	@Override
	int advance(int commit, int keepSwap)
	{
		if (keepSwap != 1)
		{
			if (isTutorialActive())
				return 0;
		}
		beginFade();
		return 1;
	}
}
