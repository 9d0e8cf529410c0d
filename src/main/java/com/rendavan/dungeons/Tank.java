/*
 * Starts a CombatEntity with 150 energy; computeLimit returns 150 for any argument.
 */
package com.rendavan.dungeons;

class Tank extends CombatEntity {
	Tank() {
		energy = 150;
	}

	@Override
	protected int computeLimit(int arg0) {
		return 150;
	}
}
