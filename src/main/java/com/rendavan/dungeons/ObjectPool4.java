package com.rendavan.dungeons;

/**
 * A growable pool of reusable SpriteFrame objects. add fills the next preallocated frame and
 * doubles the array when it is full. next hands frames back in insertion order, and reset rewinds
 * both counters but keeps the frames for reuse.
 */
class ObjectPool4 {
	private SpriteFrame[] pool;
	private int size;
	private int cursor;

	ObjectPool4(int size) {
		int i;
		pool = new SpriteFrame[size];
		this.size = 0;
		this.cursor = 0;

		for (i = 0; i < size; ++i) {
			pool[i] = new SpriteFrame();
		}
	}

	void add(int type, float offsetX, float offsetY) {
		int i;
		int j;
		int k;

		// Double the pool until there is room for one more frame
		while (size >= pool.length) {
			i = pool.length;
			j = i * 2;
			SpriteFrame[] grown = new SpriteFrame[j];

			for (k = 0; k < i; ++k) {
				grown[k] = pool[k];
			}
			// Existing frames keep their slots; only the new upper half gets fresh objects.
			for (; k < j; ++k) {
				grown[k] = new SpriteFrame();
			}

			pool = grown;
		}

		SpriteFrame t = pool[size];
		t.frameType = type;
		t.offsetX = offsetX;
		t.offsetY = offsetY;
		++size;
	}

	void reset() {
		size = 0;
		cursor = 0;
	}

	SpriteFrame next() {
		if (cursor < size) {
			return pool[cursor++];
		}
		// Returns null once every added frame has been handed out.
		return null;
	}
}
