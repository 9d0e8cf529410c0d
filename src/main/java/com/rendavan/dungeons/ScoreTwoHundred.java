/*
 * Entity whose energy starts at 200 and whose limit is 200 at every level.
 */
package com.rendavan.dungeons;

class ScoreTwoHundred extends CombatEntity {
ScoreTwoHundred () {
energy = 200;
}

	@Override
	protected int computeLimit(int level) {
		return 200;
	}
}
