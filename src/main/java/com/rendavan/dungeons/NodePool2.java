/*
 * Fixed-size entity store kept as two doubly linked lists threaded through node indices: a free
 * list from freeHead and a used list from firstNode to lastNode in insertion order. add appends,
 * evicting and releasing the oldest entity when nothing is free; each caller's token[0] holds its
 * node index and is set to -1 once that node is freed or reused. updateAll and flush walk the used
 * list and remove through gw.releaseEffect.
 */
package com.rendavan.dungeons;

class NodePool2 {
	class Node {
		Entity entity;
		int[] data;
		int prev;
		int next;
	}
	
	Node[] nodes;
	int capacity;
	int firstNode;
	int lastNode;
	int freeHead;
	
	/**
	 * Chains every node into the free list in index order; size must be at least one.
	 */
	NodePool2(int size) {
		nodes = new Node[size];
		capacity = size;
		int i = 0;
		while(i<capacity - 1) {
			nodes[i] = new Node();
			Node n = nodes[i];
			n.entity = null;
			n.data = null;
			n.next = i + 1;
			n.prev = i - 1;
			i++;
		}
		nodes[i] = new Node();
		Node n=nodes[i];
		n.entity = null;
		n.data = null;
		n.next = -1;
		n.prev = i - 1;
		this.firstNode = -1;
		this.lastNode = -1;
		this.freeHead = 0;
	}
	/**
	 * Moves the free head to the used tail and returns its index, or -1 when none is free.
	 */
	private int pollFree() {
		int i = freeHead;
		if(i >= 0) {
			Node head=nodes[i];
			int nxt = head.next;
			if(nxt >= 0) {
				nodes[nxt].prev = -1;
			}
			head.prev = lastNode;
			head.next = -1;
			if(lastNode >= 0) {
				nodes[lastNode].next = i;
				lastNode = i;
			} else {
				firstNode = i;
				lastNode = i;
			}
			freeHead = nxt;
		}
		return i;
	}
	/**
	 * Unlinks node i from the used list, writes -1 into its token, then pushes it on the free
	 * head.
	 */
	private void releaseNode(int i) {
		Node slot=nodes[i];
		int prev = slot.prev;
		int next = slot.next;/*remove it from the used list*/
		if(next >= 0) {
			nodes[next].prev = prev;
		}
		if(prev >= 0) {
			nodes[prev].next = next;
		}
		if(i == firstNode) {
			firstNode = next;
		}
		if(i == lastNode) {
			lastNode = prev;
		}
		slot.data[0]=-1;
		slot.data=null;
		slot.entity=null;/*put it back on the free list*/
		prev = freeHead;
		if (prev >= 0) {
			nodes[prev].prev = i;
		}
		slot.next = prev;
		slot.prev = -1;
		freeHead = i;
	}
	void add(GameWorld gw, Entity e, int[] token) {
		int newIdx = pollFree();
		if (newIdx >= 0) {
			nodes[newIdx].entity = e;
			nodes[newIdx].data = token;
			token[0] = newIdx;
		} else {
			// no free slot: reuse the oldest node and move it to the end
			newIdx = firstNode;
			Node slot=nodes[newIdx];
			gw.releaseEffect(slot.entity);
			slot.data[0]=-1;
			slot.entity = e;
			slot.data = token;
			newIdx = firstNode;
			token[0] = newIdx;
			if(lastNode != newIdx)
			{
				int freshnext = nodes[newIdx].next;
				nodes[freshnext].prev = -1;
				nodes[lastNode].next = newIdx;
				nodes[newIdx].prev = lastNode;
				nodes[newIdx].next = -1;
				lastNode = newIdx;
				firstNode = freshnext;
			}
		}
	}
	void clear(GameWorld gw) {
		int cur = firstNode;
		while (cur >= 0) {
			gw.releaseEffect(nodes[cur].entity);
			Node slot=nodes[cur];
			slot.entity = null;
			slot.data[0]=-1;
			slot.data=null;
			cur = slot.next;
		}
		// Rebuild the free chain from scratch, since every node is free again.
		int i = 0;
		while (i<capacity - 1) {
			Node node=nodes[i];
			node.next = i + 1;
			node.prev = i - 1;
			i++;
		}
		Node tail=nodes[i];
		tail.next = -1;
		tail.prev = i - 1;
		firstNode = -1;
		lastNode = -1;
		freeHead = 0;
	}
	void remove(GameWorld gw, int i) {
		Entity e = nodes[i].entity;
		gw.releaseEffect(e);
		releaseNode(i);
	}
	void markDisposed(int i) {
		Entity e = nodes[i].entity;
		e.flags |= 0x10000000;
	}
	void updateAll(GameWorld gw, long elapsedMs) {
		int i = firstNode;
		while (i >= 0) {
			Node slot=nodes[i];
			// next is read first because remove relinks this node into the free list.
			int nxt = slot.next;
			Entity e = slot.entity;
			if (e.matches(elapsedMs)) {
				remove(gw, i);
			}
			i = nxt;
		}
	}
	void flush(GameWorld gw) {
		int i = firstNode;
		while (i >= 0) {
			Node slot=nodes[i];
			int nxt = slot.next;
			Entity e = slot.entity;
			// Marked entities go to the sprite pool and stay here with the mark cleared; the rest
			// are removed.
			int kind = e.flags & 0x10000000;
			if (kind == 0) {
				remove(gw, i);
			}else{
				Game.instance.spritePool.add(e.owner, e);
				Entity e2 = nodes[i].entity;
				e2.flags &= 0xefffffff;
			}
			i = nxt;
		}
	}
}
