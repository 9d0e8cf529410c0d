/*
 * Free-list state shared by SpritePool2 and ParticlePool2: slot tag, size, head and free count.
 */
package com.rendavan.dungeons;

abstract class BasePool {
	protected int stride;
	protected int capacity;
	protected int freeHead;
	protected int freeCount;
}
