package com.rendavan.dungeons;

import java.nio.ByteBuffer;

abstract class Emitter extends Entity
{
	abstract void spawn();
	
	abstract void updateParticles(long elapsed);

	void tick(long elapsed, boolean enabled)
	{
		if (enabled)
			matches(elapsed);
	}

	void dispose()
	{
		Game.instance.prefs.releaseSprite(this);
	}
	
	/**
	 * Always returns false: an emitter runs until its owner removes it. A frame longer than a
	 * particle's lifetime, as after a pause, spawns and moves nothing.
	 */
	@Override
	boolean matches(long elapsed)
	{
		spawnTarget += elapsed;
		// skip the long frame; the spawn clock catches up, so no burst follows
		if (elapsed > lifetime)
		{	// (keep timestamp)
			spawnTimer = spawnTarget;
			return false;
		}
		if (active)
			spawn();
		updateParticles(elapsed);
		
		return false;
	}
	
	/**
	 * Links the particles from first to first+count-1 through frame, with -1 at the end. For
	 * example, first 4 and count 3 gives 4→5→6→-1. A count of 0 or less leaves freeHead at -1.
	 */
	void setParticles(ColorInfo particles[], int first, int count)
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
			freeHead = first;
		}
		else freeHead = -1;
		// reset loop positions
		liveCount = 0;
		activeHead = -1;
		activeTail = -1;
	}
	
	void attachBuffers(NativeFloatArray array, ByteBuffer buffer)
	{
		buffers = array;
		indexBuffer = buffer;
	}
	
	int liveCount = 0;
	RectBounds bounds;
	boolean active;
	int id;
	int spawnTimer;
	float jitter;
	float scaleX;
	float scaleY;
	float driftX;
	float driftY;
	float driftZ;
	int lifetime;
	int kind;
	int spawnStep;

	NativeFloatArray buffers = null;
	ByteBuffer indexBuffer = null;
	
	int freeHead = 0;
	int activeHead = -1;
	int activeTail = -1;
	int spawnTarget = 0;
	
	ColorRamp ramp = null;
	Texture texture = null;
}
