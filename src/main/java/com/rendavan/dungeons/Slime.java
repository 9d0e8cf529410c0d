/*
 * Entity that starts with 80 energy and always reports 80 as its limit.
 */
package com.rendavan.dungeons;

class Slime extends ExtendedStateEntity
{
	Slime()
	{
		energy = 80;
	}

	@Override
	protected int computeLimit(int fallbackSeed)
	{
		return 80;
	}
}
