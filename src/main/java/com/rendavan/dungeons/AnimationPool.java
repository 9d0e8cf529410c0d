/*
 * Hands out SpriteAnimation objects from a fixed array through a free list threaded through each
 * object's flags field, which holds the next free index and -1 at the tail. release pushes back
 * the index that getValue reports if it is in range.
 */
package com.rendavan.dungeons;

class AnimationPool extends BasePool
{
	AnimationPool(Byte type, int size)
	{
		int i;
		
		stride = type << 24;
		pool = new SpriteAnimation[size];
		capacity = size;
		for (i=0; i<size-1; i++)
		{
			pool[i] = new SpriteAnimation();
			pool[i].tileX |= Integer.MIN_VALUE;
			pool[i].flags = i + 1;
		}
		pool[i] = new SpriteAnimation();
		pool[i].tileX |= Integer.MIN_VALUE;
		pool[i].flags = -1;

		freeCount = size;
		freeHead = 0;
	}
	
	SpriteAnimation allocate()
	{
		int encoded;
		SpriteAnimation result;
		
		if (freeCount == 0)
			return null;
		encoded = freeHead;
		result = (SpriteAnimation)pool[encoded];
		freeHead = result.flags;
		// Index in the low bits, type in the top byte: type 3 and index 5 give 3<<24 | 5 =
		// 50331653.
		result.flags = (encoded | stride);
		freeCount--;
		
		return result;
	}

	boolean release(SpriteAnimation value)
	{
		int index;
		
		index = value.getValue();
		if ((index < 0) || (index >= capacity))
			return false;
		value.flags = freeHead;
		freeHead = index;
		freeCount++;
		
		return true;
	}

	protected SpriteAnimation[] pool;
}
