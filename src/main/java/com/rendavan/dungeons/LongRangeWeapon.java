/*
 * Starts energy at 300 and reports 300 as the limit for any argument.
 */
package com.rendavan.dungeons;

class LongRangeWeapon extends ExtendedStateEntity {
	{
		energy = 300;
	}

	@Override
	protected int computeLimit(int param) {
		return 300;
	}
}
