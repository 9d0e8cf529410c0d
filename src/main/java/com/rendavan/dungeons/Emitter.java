package com.rendavan.dungeons;

import java.nio.ByteBuffer;

abstract class Emitter extends Entity
{
	abstract void prepare();
	
	abstract void emit(long elapsed);

	void tick(long elapsed, boolean enabled)
	{
		if (enabled)
			matches(elapsed);
	}

	void attachToGame()
	{
		Game.clock.emitters.register(this);
	}
	
	/**
	 * Always returns false. Expiry compares this call's elapsed, not the running elapsedTicks,
	 * against lifetime.
	 */
	@Override
	boolean matches(long elapsed)
	{
		elapsedTicks += elapsed;
		// stop when expired
		if (elapsed > lifetime)
		{	// (keep timestamp)
			lastTime = elapsedTicks;
			return false;
		}
		if (stepEnabled)
			prepare();
		emit(elapsed);
		
		return false;
	}
	
	/**
	 * Links the particles from first to first+count-1 through frame, with -1 at the end. For
	 * example, first 4 and count 3 gives 4→5→6→-1. A count of 0 or less leaves firstIndex at -1.
	 */
	void initParticles(ColorInfo particles[], int first, int count)
	{
		var i = 0;
		int last;

		if (count > 0)
		{
			last = first + count - 1;
			for (i=first; i<last; i++)
			{
				particles[i].startX = 0;
				particles[i].frame = i+1; // next
			}
			particles[i].startX = 0;
			particles[i].frame = -1;
			firstIndex = first;
		}
		else firstIndex = -1;
		// reset loop positions
		cursor = 0;
		nextIndex = -1;
		lastIndex = -1;
	}
	
	void setRenderBuffers(NativeFloatArray array, ByteBuffer buffer)
	{
		renderArray = array;
		renderBuffer = buffer;
	}
	
	int cursor = 0;
	RectBounds bounds;
	boolean stepEnabled;
	int maxBurst;
	int lastTime;
	float originX;
	float originY;
	float accel;
	float radius;
	float spawnDelay;
	float spread;
	int lifetime;
	int emitCounter;
	int emitRate;

	NativeFloatArray renderArray = null;
	ByteBuffer renderBuffer = null;
	
	int firstIndex = 0;
	int nextIndex = -1;
	int lastIndex = -1;
	int elapsedTicks = 0;
	
	ColorRamp ramp = null;
	Texture texture = null;
}
