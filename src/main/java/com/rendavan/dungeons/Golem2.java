/*
 * Entity that starts with 120 energy and always reports 120 as its limit.
 */
package com.rendavan.dungeons;

class Golem2 extends PersistentEntity
{
	Golem2()
	{
		energy = 120;
	}

	@Override
	protected int computeLimit(int fallbackSeed)
	{
		return 120;
	}
}
