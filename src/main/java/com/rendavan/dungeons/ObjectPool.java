package com.rendavan.dungeons;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Pool of ParticleEmitter chunks. Chunk i owns chunkSize consecutive slots in the shared items
 * array. Free chunks form a singly linked list through flags, ended by -1.
 */
class ObjectPool
extends BasePool {
	int chunkSize;
	ColorInfo[] items;
	ParticleEmitter[] chunks;

	ObjectPool(Byte by, int n, int n2, NativeFloatArray nativeFloatArray, ByteBuffer byteBuffer) {
		this.capacity = n;
		this.chunkSize = n2;
		int n3 = n2 * n;
		this.items = new ColorInfo[n3];
		for (int i = 0; i < n3; ++i) {
			this.items[i] = new ColorInfo();
		}
		this.chunks = new ParticleEmitter[n];
		for (int i = 0; i < n; ++i) {
			this.chunks[i] = new ParticleEmitter();
		}
		this.reset(by, n, this.chunks, nativeFloatArray, byteBuffer);
	}

	/**
	 * Adds 32 chunks. Example: capacity 64 and chunkSize 16 grow items from 1024 to 1536, and the
	 * new chunks start at offset 1024.
	 */
	private void growPool() {
		int n = this.capacity + 32;
		int n2 = n * this.chunkSize;
		int n3 = this.capacity * this.chunkSize;
		// Buffers are taken from chunk 0, so the pool must hold at least one chunk.
		ParticleEmitter particleEmitter = this.chunks[0];
		NativeFloatArray nativeFloatArray = particleEmitter.buffers;
		ByteBuffer byteBuffer = particleEmitter.indexBuffer;
		this.items = Arrays.copyOf(this.items, n2);
		while (n3 < n2) {
			this.items[n3] = new ColorInfo();
			++n3;
		}
		this.chunks = Arrays.copyOf(this.chunks, n);
		// items was reallocated, so every existing chunk must point at the new array.
		for (n3 = 0; n3 < this.capacity; ++n3) {
			this.chunks[n3].particles = this.items;
		}
		n3 = this.capacity;
		n2 = this.chunkSize * this.capacity;
		while (n3 < n - 1) {
			this.chunks[n3] = new ParticleEmitter();
			ParticleEmitter particleEmitter2 = this.chunks[n3];
			particleEmitter2.tileX |= Integer.MIN_VALUE;
			particleEmitter2.flags = ++n3;
			this.chunks[n3 - 1].initBuffers(this.chunkSize, n2, this.items, nativeFloatArray, byteBuffer);
			n2 += this.chunkSize;
		}
		this.chunks[n3] = new ParticleEmitter();
		ParticleEmitter particleEmitter3 = this.chunks[n3];
		particleEmitter3.tileX |= Integer.MIN_VALUE;
		particleEmitter3.flags = -1;
		this.chunks[n3].initBuffers(this.chunkSize, n2, this.items, nativeFloatArray, byteBuffer);
		// With no free chunks, the new block becomes the whole free list. Otherwise it is appended
		// after the current tail.
		if (this.freeCount <= 0) {
			this.freeHead = this.capacity;
		} else {
			int n4 = this.freeHead;
			int n5 = -1;
			n3 = n4;
			while (n3 >= 0) {
				n4 = this.chunks[n3].flags;
				n5 = n3;
				n3 = n4;
			}
			if (n5 >= 0) {
				this.chunks[n5].flags = this.capacity;
			}
		}
		this.capacity = n;
		this.freeCount += 32;
	}

	/**
	 * Never returns null, because an empty pool grows first.
	 */
	ParticleEmitter acquire() {
		if (this.freeCount == 0) {
			this.growPool();
		}
		int n = this.freeHead;
		ParticleEmitter particleEmitter = this.chunks[n];
		this.freeHead = particleEmitter.flags;
		// handle: chunk index in the low bits, pool tag in the top byte
		particleEmitter.flags = n | this.stride;
		--this.freeCount;
		// chunks released back to the pool get their capacity reset on reuse
		if ((particleEmitter.tileX & 536870912) != 0) {
			particleEmitter.tileX &= -536870913;
			particleEmitter.setMaxCount(this.chunkSize);
		}
		return this.chunks[n];
	}

	/**
	 * stride occupies the top byte of handles, so chunk indices must stay below 2^24. n must be
	 * at least 1.
	 */
	void reset(Byte by, int n, ParticleEmitter[] particleEmitterArray, NativeFloatArray nativeFloatArray, ByteBuffer byteBuffer) {
		this.stride = by << 24;
		this.capacity = n;
		int n2 = 0;
		int n3 = 0;
		while (n2 < n - 1) {
			ParticleEmitter particleEmitter = particleEmitterArray[n2];
			particleEmitter.tileX |= Integer.MIN_VALUE;
			particleEmitter.flags = ++n2;
			particleEmitterArray[n2 - 1].initBuffers(this.chunkSize, n3, this.items, nativeFloatArray, byteBuffer);
			n3 += this.chunkSize;
		}
		ParticleEmitter particleEmitter = particleEmitterArray[n2];
		particleEmitter.tileX |= Integer.MIN_VALUE;
		particleEmitter.flags = -1;
		particleEmitterArray[n2].initBuffers(this.chunkSize, n3, this.items, nativeFloatArray, byteBuffer);
		this.freeCount = n;
		this.freeHead = 0;
	}

	/**
	 * Only emitters whose getValue() yields an index inside capacity are taken back. Bit 29 makes
	 * the next acquire() reset its max count.
	 */
	boolean release(ParticleEmitter particleEmitter) {
		int n;
		if ((n = particleEmitter.getValue()) >= 0 && n < this.capacity) {
			particleEmitter.tileX |= 536870912;
			particleEmitter.flags = this.freeHead;
			this.freeHead = n;
			++this.freeCount;
			return true;
		}
		return false;
	}
}
