/*
 * CombatEntity whose energy and computed limit are 90 at every level.
 */
package com.rendavan.dungeons;

class ShortRangeUnit extends CombatEntity {
	ShortRangeUnit() {
		super();

		this.energy = 90;
	}

	@Override
	protected int computeLimit(int level)
	{
		return 90;
	}
}
