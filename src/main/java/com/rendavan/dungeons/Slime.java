package com.rendavan.dungeons;

class Slime extends ExtendedStateEntity
{
	Slime()
	{
		points = 80;
	}

	/**
	 * Fixed at 80 to match the constructor; fallbackSeed is ignored.
	 */
	@Override
	protected int getPoints(int fallbackSeed)
	{
		return 80;
	}
}
