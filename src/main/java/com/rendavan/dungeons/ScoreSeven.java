/*
 * Entity whose energy starts at 1000 and whose limit is 1000 at every level.
 */
package com.rendavan.dungeons;

class ScoreSeven extends ExtendedStateEntity {
ScoreSeven () {
energy = 1000;
}

	@Override
	protected int computeLimit(int level) {
		return 1000;
	}
}
