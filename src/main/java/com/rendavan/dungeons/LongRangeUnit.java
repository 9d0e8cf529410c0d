/*
 * Extended-state CombatEntity whose energy and computed limit are 400 at every level.
 */
package com.rendavan.dungeons;

class LongRangeUnit extends ExtendedStateEntity {
	LongRangeUnit() {
		super();

		this.energy = 400;
	}

	@Override
	protected int computeLimit(int level)
	{
		return 400;
	}
}
