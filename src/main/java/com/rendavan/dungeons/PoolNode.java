/*
 * Spawn record with an extra next index; ObjectPool2 chains free nodes through it and stores an
 * acquired node's own slot there.
 */
package com.rendavan.dungeons;

class PoolNode extends SpawnRecord {
	int next;
	PoolNode() {
		// Index starts at -1, unlike the zero that SpawnRecord's no-argument constructor leaves.
		this.index = -1;
	}
}
