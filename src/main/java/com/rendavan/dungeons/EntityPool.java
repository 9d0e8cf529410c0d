package com.rendavan.dungeons;

import java.nio.ByteBuffer;

/**
 * Fixed-size pool: acquire() returns null when empty instead of growing. Free entries link through
 * flags and end at -1.
 */
class EntityPool
extends BasePool {
	PulsingMarker[] entities;

	EntityPool(Byte by, int n, NativeFloatArray nativeFloatArray, ByteBuffer byteBuffer) {
		this.entities = new PulsingMarker[n];
		this.stride = by << 24;
		this.capacity = n;
		int n2 = 0;
		// n must be at least 1, since the last entry is always written after the loop.
		while (n2 < n - 1) {
			PulsingMarker pulsingMarker;
			this.entities[n2] = new PulsingMarker();
			pulsingMarker = this.entities[n2];
			pulsingMarker.tileX |= Integer.MIN_VALUE;
			pulsingMarker.flags = ++n2;
			pulsingMarker.vertices = nativeFloatArray;
			pulsingMarker.indices = byteBuffer;
		}
		this.entities[n2] = new PulsingMarker();
		PulsingMarker pulsingMarker = this.entities[n2];
		pulsingMarker.tileX |= Integer.MIN_VALUE;
		pulsingMarker.flags = -1;
		pulsingMarker.vertices = nativeFloatArray;
		pulsingMarker.indices = byteBuffer;
		this.freeCount = n;
		this.freeHead = 0;
	}

	PulsingMarker acquire() {
		if (this.freeCount == 0) {
			return null;
		}
		int n = this.freeHead;
		PulsingMarker pulsingMarker = this.entities[n];
		this.freeHead = pulsingMarker.flags;
		pulsingMarker.flags = n | this.stride;
		--this.freeCount;
		return pulsingMarker;
	}

	/**
	 * Only markers whose getValue() yields an index inside capacity are taken back.
	 */
	boolean release(PulsingMarker pulsingMarker) {
		int n;
		if ((n = pulsingMarker.getValue()) >= 0 && n < this.capacity) {
			pulsingMarker.flags = this.freeHead;
			this.freeHead = n;
			++this.freeCount;
			return true;
		}
		return false;
	}
}
