/*
 * Combat entity whose energy starts at 70 and whose computeLimit returns 70 for any input.
 */
package com.rendavan.dungeons;

class Goblin extends CombatEntity {

	Goblin() {
		this.energy = 70;
	}

	@Override
	protected int computeLimit(int dt) {
		return 70;
	}
}
