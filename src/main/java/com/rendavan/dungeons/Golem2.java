package com.rendavan.dungeons;

class Golem2 extends PersistentEntity
{
	Golem2()
	{
		points = 120;
	}

	/**
	 * Fixed at 120 to match the constructor; fallbackSeed is ignored.
	 */
	@Override
	protected int getPoints(int fallbackSeed)
	{
		return 120;
	}
}
