/*
 * Combat entity whose energy starts at 120 and whose computeLimit returns 120 for any input.
 */
package com.rendavan.dungeons;

class Bat extends CombatEntity {

	Bat() {
		this.energy = 120;
	}

	@Override
	protected int computeLimit(int dt) {
		return 120;
	}
}
