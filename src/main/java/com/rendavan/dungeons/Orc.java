package com.rendavan.dungeons;

/**
 * Combat entity whose energy starts at 200 and whose computeLimit returns 200 for any input.
 */
class Orc extends CombatEntity {

	Orc() {
		this.energy = 200;
	}

	@Override
	protected int computeLimit(int dt) {
		return 200;
	}
}
