/*
 * Fixed pool of AnimatedQuadSprite objects, each bound to perSprite consecutive Tuning entries of
 * one shared array plus the shared mesh and index buffer. Free sprites form a stack through their
 * flags. acquire pops one, or returns null when empty, and stores its slot index with the slotBits
 * tag in the top byte. release pushes back a sprite whose getValue() is a valid slot.
 */
package com.rendavan.dungeons;

import java.nio.ByteBuffer;

class SpritePool2 extends BasePool {
	protected AnimatedQuadSprite[] sprites;
	protected Tuning[] vertices;
	protected int verticesPerSprite;

	SpritePool2(Byte slotBits, int size, int perSprite, NativeFloatArray mesh, ByteBuffer indices) {
		stride = slotBits.byteValue() << 24;
		sprites = new AnimatedQuadSprite[size];
		capacity = size;
		int vertCount = size * perSprite;
		vertices = new Tuning[vertCount];
		int i = 0;
		while (i<vertCount) {
			vertices[i] = new Tuning();
			i++;
		}
		verticesPerSprite = perSprite;
		i = 0;
		int vertexOffset = 0;
		while (i<capacity - 1) {
			sprites[i] = new AnimatedQuadSprite();
			AnimatedQuadSprite top=sprites[i];
			top.tileX = 0x80000000 | top.tileX;
			top.flags = i + 1;
			top.bind(verticesPerSprite, vertexOffset, vertices, mesh, indices);
			// E.g. size 3 and perSprite 2 give offsets 0, 2 and 4.
			vertexOffset+=verticesPerSprite;
			i++;
		}
		sprites[i] = new AnimatedQuadSprite();
		AnimatedQuadSprite tail=sprites[i];
		tail.tileX |= 0x80000000;
		tail.flags = -1;
		tail.bind(verticesPerSprite, vertexOffset, vertices, mesh, indices);
		freeCount = size;
		freeHead = 0;
	}
	AnimatedQuadSprite acquire() {
		int head = freeCount;
		if (head == 0) {
			return null;
		}
		head = freeHead;
		/*peek the first slot*/
		AnimatedQuadSprite s=sprites[head];
		freeHead = s.flags;
		s.flags = head | stride;
		head = freeCount - 1;
		freeCount = head;
		return s;
	}
	boolean release(AnimatedQuadSprite s) {
		int slot = s.getValue();
		if (slot < 0 || slot >= capacity) {
			return false;
		}
		s.flags = freeHead;
		freeHead = slot;
		slot = freeCount + 1;
		freeCount = slot;
		return true;
	}
}
