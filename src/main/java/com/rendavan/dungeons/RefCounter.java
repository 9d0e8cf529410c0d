/*
 * Counts acquire and release calls atomically; isHeld is true while acquires outnumber releases.
 */
package com.rendavan.dungeons;

import java.util.concurrent.atomic.AtomicInteger;

final class RefCounter
{
	private AtomicInteger activeCount = new AtomicInteger(0);
	
	void release()
	{
		activeCount.getAndDecrement();
	}
	
	void acquire()
	{
		activeCount.getAndIncrement();
	}
	
	boolean isHeld()
	{
		return activeCount.get() > 0;
	}
}
