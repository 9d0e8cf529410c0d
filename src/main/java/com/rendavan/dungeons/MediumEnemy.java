/*
 * Combat entity starting at 180 energy, with its limit fixed at 180 for every level.
 */
package com.rendavan.dungeons;

class MediumEnemy extends CombatEntity {

	MediumEnemy() {
		this.energy = 180;
	}
	
	@Override
	protected int computeLimit(int level) {
		return 180;
	}
}
