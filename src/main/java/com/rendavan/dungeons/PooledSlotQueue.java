package com.rendavan.dungeons;

import java.nio.ByteBuffer;

/**
 * Fixed-capacity pool of ParticleEmitter3 slots, linked through flags; freeHead and freeCount
 * live in PoolGrid.
 */
class PooledSlotQueue extends PoolGrid
{
	private ParticleEmitter3[] slots;
	
	PooledSlotQueue(Byte node, int capacity, int stride, NativeFloatArray resources, ByteBuffer backing)
	{
		super(capacity, stride);
		this.slots = new ParticleEmitter3[capacity];
		for(int i = 0; i < capacity; i++)
		{
			this.slots[i] = new ParticleEmitter3();
		}
		this.link(node, this.slots, capacity, resources, backing);
	}
	
	// Takes the head of the free list and marks it as in use
	ParticleEmitter3 acquire()
	{
		if(this.freeCount == 0)
		{
			return null;
		}
		int index = this.freeHead;
		ParticleEmitter3 particle = this.slots[index];
		this.freeHead = particle.flags;
		// While a slot is in use, flags holds its index combined with stride rather than a link
		// into the free list.
		particle.flags = index | this.stride;
		this.freeCount--;
		return particle;
	}
	
	boolean release(ParticleEmitter3 particle)
	{
		int index = particle.getValue();
		// An out-of-range index returns false and leaves the free list unchanged.
		if(index < 0 || index >= this.capacity)
		{
			return false;
		}
		particle.flags = this.freeHead;
		this.freeHead = index;
		this.freeCount++;
		return true;
	}
}
