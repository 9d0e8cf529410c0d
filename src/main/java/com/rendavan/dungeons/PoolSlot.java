/*
 * Pool entry with -1 marking an unset index and times, zero flags and no owner.
 */
package com.rendavan.dungeons;

class PoolSlot {
	int index;
	long startTime;
	long endTime;
	int flags;
	IndexPair owner;

	PoolSlot() {
		super();

		this.index = -1;
		this.startTime = -1L;
		this.endTime = -1L;
		this.flags = 0;
		this.owner = null;
	}
}
