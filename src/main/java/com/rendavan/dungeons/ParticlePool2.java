/*
 * Fixed pool of ParticleRenderer nodes, each set up over its own run of stride Waypoints plus the
 * shared buffer and index buffer. A free stack runs through the nodes' flags. acquire pops the
 * head, returning null when empty, and stores the slot index with slotBits in the top byte.
 * release pushes a node back only when getValue() is a valid slot.
 */
package com.rendavan.dungeons;

import java.nio.ByteBuffer;

class ParticlePool2 extends BasePool {
	int stride2;
	Waypoint[] particles;/*capacity * stride2 entries*/
	ParticleRenderer[] nodes;

	ParticlePool2(Byte slotBits, int I, int stride, NativeFloatArray buffer, ByteBuffer indices) {
		int N;
		int J;
		this.stride2 = stride;
		// E.g. stride 4 and I 3 give 12 waypoints, node 2 using 8 to 11.
		N = stride * I;
		this.particles = new Waypoint[N];
		J = 0;
		while (J<N) {
			this.particles[J] = new Waypoint();
			J++;
		}
		this.nodes = new ParticleRenderer[I];
		this.stride = slotBits.byteValue() << 24;
		this.capacity = I;
		J = 0;
		while (J<I - 1) {
			this.nodes[J] = new ParticleRenderer();
			ParticleRenderer node=this.nodes[J];
			node.tileX |= 0x80000000;
			// While free, flags is the next free index, -1 ending the chain.
			node.flags = J + 1;
			initNode(node, J * this.stride2, this.particles, buffer, indices);
			J++;
		}
		this.nodes[J] = new ParticleRenderer();
		ParticleRenderer last=this.nodes[J];
		last.tileX |= 0x80000000;
		last.flags = -1;
		initNode(last, J * this.stride2, this.particles, buffer, indices);
		this.freeCount = I;
		this.freeHead = 0;
	}
	private void initNode(ParticleRenderer k, int i, Waypoint[] list, NativeFloatArray buffer, ByteBuffer indices) {
		ParticleRenderer node=k;
		node.currentTime = 0;
		node.elapsedTime = 0;
		node.randomizer = null;
		node.setup(this.stride2, i, list, buffer, indices);
	}
	ParticleRenderer acquire() {
		ParticleRenderer p;
		int J;
		if (this.freeCount == 0) {
			return null;
		}
		J = this.freeHead;
		p = this.nodes[J];
		this.freeHead = p.flags;
		p.flags = J | this.stride;
		--this.freeCount;
		return p;
	}
	boolean release(ParticleRenderer inst) {
		int J;
		J = inst.getValue();
		if (J < 0 || J >= this.capacity) {
			// not from this pool
			return false;
		}
		inst.flags = this.freeHead;/*put it back on the free list*/
		this.freeHead = J;
		++this.freeCount;
		return true;
	}
	
}
