/*
 * MovingEntity whose reset does nothing and whose phase is always zero.
 */
package com.rendavan.dungeons;

class EmptyBehavior extends MovingEntity {

	EmptyBehavior() {
	}
	
	@Override
	void reset() {
	}
	
	@Override
	int getPhase() {
		return 0;
	}
}
