package com.rendavan.dungeons;

/**
 * Recycling pool of PoolNode records kept in one array. Free nodes are
 * chained through their {@code next} field; the array doubles when no free
 * node is left.
 */
class ObjectPool2 {
	PoolNode[] nodes;        // all allocated records, free and acquired alike
	int freeHead;            // index of the first free record; -1 once exhausted
	int total;               // count of free records

	/**
	 * n must be at least 1; with 0, the nodes[i] store after the loop throws
	 * ArrayIndexOutOfBoundsException.
	 */
	ObjectPool2(int n) {
		this.nodes = new PoolNode[n];
		int i = 0;
		while (i < n - 1) {
			this.nodes[i] = new PoolNode();
			this.nodes[i].next = ++i;  // chain each record to its successor
		}
		this.nodes[i] = new PoolNode();
		this.nodes[i].next = -1;           // sentinel terminates the free list
		this.total = n;
		this.freeHead = 0;
	}

	/**
	 * Nodes still held by callers become free as well, and their next no longer holds their own
	 * index.
	 */
	void reset() {
		PoolNode[] blocks = this.nodes;
		int n = blocks.length;
		int i = 0;
		while (i < n - 1) {
			blocks[i].next = ++i;
		}
		blocks[i].next = -1;
		this.total = n;
		this.freeHead = 0;
	}

	SpawnRecord acquire() {
		if (this.total == 0) {
			// Grows by doubling: with 4 nodes all taken, the array becomes 8, and nodes 4..7 are
			// chained as the new free list starting at 4.
			int r0 = this.nodes.length;
			int r2 = r0 * 2;
			PoolNode[] next = new PoolNode[r2];
			for (int k = 0; k < r0; k++)
				next[k] = this.nodes[k];
			for (int k = r0; k < r2 - 1; k++) {
				next[k] = new PoolNode();
				next[k].next = k + 1;
			}
			next[r2 - 1] = new PoolNode();
			next[r2 - 1].next = -1;
			this.nodes = next;
			this.total = this.total + r0;
			this.freeHead = r0;
		}
		int slot = this.freeHead;
		PoolNode spawnRecord = this.nodes[slot];
		this.freeHead = spawnRecord.next;
		// While a node is acquired, next holds its own index; release() reads it to push the node
		// back.
		spawnRecord.next = slot;
		this.total--;
		return spawnRecord;
	}

	/**
	 * g must be a node acquired from this pool and not yet released.
	 */
	void release(PoolNode g) {
		g.reset();
		int i = g.next;               // the node's own slot index ...
		g.next = this.freeHead;    // ... push it onto the head of the free list
		this.freeHead = i;
		this.total++;
	}
}
