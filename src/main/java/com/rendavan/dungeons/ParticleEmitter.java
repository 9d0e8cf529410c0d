/*
 * Pooled particle emitter. Particles are ColorInfo slots in a shared array, linked through their
 * frame field into an active list (activeHead to activeTail, in spawn order) and a free list
 * (freeHead). spawn and emit pop free slots and append them to the active tail. updateParticles
 * ages, recolours and drifts each live particle and returns expired ones to the free list. update
 * writes one camera-facing quad per live particle and draws them; initBuffers supplies the pool
 * and buffers first.
 */
package com.rendavan.dungeons;

import java.nio.ByteBuffer;

class ParticleEmitter extends Emitter {
	/**
	 * Cap on live particles; spawn and emit take no slot once liveCount reaches it.
	 */
	int maxCount;
	int firstSlot;
	ColorInfo particles[];
	

	ParticleEmitter()
	{
		particles = null;
	}

	private final float byteToFloatTop(byte b)
	{
		return  Float.intBitsToFloat((b & 255) << 24);
	}
	
	private final float bytesToFloatLE(byte b1, byte b2, byte b3, byte b4)
	{
		return Float.intBitsToFloat((b1 & 255) |
				((b2 & 255) << 8) |
				((b3 & 255) << 16) |
				((b4 & 255) << 24));
	}
	
	@Override
	void update()
	{
		int live = liveCount;
		if(live > 0)
		{
			GlRenderer.useProgram(GlRenderer.spriteProgram);
			GlRenderer.uploadMvp();
			GlRenderer.bindTexture(0, texture);
			GlRenderer.enableBlend();
			GlRenderer.computeAxes(scaleX, scaleY);
			
			float[] fa = buffers.getValues();
			
			// Bit 0 of tileX selects two passes: first with normal blending and a colour of alpha
			// only (RGB bytes zero, as bytesToFloatLE(0,0,0,a)), then additively with full RGBA.
			if((tileX & 1) != 0)
			{
				int i = 0;
				int numIndices = 0;
				// Walks the active list by frame links for liveCount steps; each quad takes 24
				// floats (four vertices of x, y, z, u, v, colour) and 6 indices.
				for(int idx = 0, k = activeHead; idx < live; idx++)
				{
					ColorInfo part = particles[k];
					if((part.startX & 1) != 0)
					{			
						float alpha = byteToFloatTop(part.rgba[3]);
						
						// Vertex0
						float x = part.velX; float y = part.velY; float z = part.life;
						// Corners are the centre (velX, velY, life) plus or minus the diagonal and
						// anti-diagonal axes from computeAxes, with UVs (0,0), (1,0), (1,1),
						// (0,1).
						fa[i] = x - GlRenderer.axisDiagonal.x; fa[i+1] = y-GlRenderer.axisDiagonal.y; fa[i+2] = z-GlRenderer.axisDiagonal.z ;fa[i+3] = 0.0F;fa[i+4] = 0.0F;
						fa[i+5] = alpha;
						
						// Vertex1
						fa[i+6] = x+GlRenderer.axisAntiDiagonal.x; fa[i+7] = y+GlRenderer.axisAntiDiagonal.y; fa[i+8] = z+GlRenderer.axisAntiDiagonal.z; 
						fa[i+9] = 1.0F; fa[i+10] = 0.0F;
						fa[i+11] = alpha;
						
						// Vertex2
						fa[i+12] = x+GlRenderer.axisDiagonal.x; fa[i+13] = y+GlRenderer.axisDiagonal.y; fa[i+14] = z + GlRenderer.axisDiagonal.z;
						fa[i+15] = 1.0F; fa[i+16] = 1.0F;
						fa[i+17] = alpha;
						
						// Vertex3
						fa[i+18] = x-GlRenderer.axisAntiDiagonal.x; fa[i+19] = y-GlRenderer.axisAntiDiagonal.y; fa[i+20] = z - GlRenderer.axisAntiDiagonal.z ;fa[i+21] = 0.0F;fa[i+22] = 1.0F;
						fa[i+23] = alpha;
						
						i+=24;
						numIndices += 6;
					}
					k = part.frame;
				}

				
				buffers.uploadValues(i);
				GlRenderer.drawCompactMesh(numIndices, buffers.getByteBuffer(), indexBuffer);  
				GlRenderer.enableAdditiveBlend();
				// The second pass rewrites only the colour slots at offsets 5, 11, 17 and 23,
				// reusing first-pass positions and UVs, so it must walk the same list in the same
				// order.
				int i2 = 0;
				numIndices = 0;
				for(int idx = 0, k = activeHead; idx < live; idx++)
				{
					ColorInfo part = particles[k];
					if((part.startX & 1) != 0)
					{			
						float color = bytesToFloatLE(part.rgba[0], part.rgba[1], part.rgba[2], part.rgba[3]);
						fa[5 + i2] = color;
						fa[11+i2] = color;
						fa[17+i2] = color;
						fa[23+i2] = color;
						i2+=24;
						numIndices += 6;
					}
					k = part.frame;
				}
				buffers.uploadValues(i2);
				GlRenderer.drawCompactMesh(numIndices, buffers.getByteBuffer(), indexBuffer); 
			}
			else
			{
				int i = 0;
				int numIndices = 0;
				for(int idx = 0, k = activeHead; idx < live; idx++)
				{
					ColorInfo part = particles[k];
					if((part.startX & 1) != 0)
					{			
				        float f = bytesToFloatLE(part.rgba[0], part.rgba[1], part.rgba[2], part.rgba[3]);
						
						// Vertex0
						float x = part.velX; float y = part.velY; float z = part.life;
						fa[i] = x - GlRenderer.axisDiagonal.x; fa[i+1] = y-GlRenderer.axisDiagonal.y; fa[i+2] = z-GlRenderer.axisDiagonal.z ;fa[i+3] = 0.0F;fa[i+4] = 0.0F;
						fa[i+5] = f;
						
						// Vertex1
						fa[i+6] = x+GlRenderer.axisAntiDiagonal.x; fa[i+7] = y+GlRenderer.axisAntiDiagonal.y; fa[i+8] = z+GlRenderer.axisAntiDiagonal.z; 
						fa[i+9] = 1.0F; fa[i+10] = 0.0F;
						fa[i+11] = f;
						
						// Vertex2
						fa[i+12] = x+GlRenderer.axisDiagonal.x; fa[i+13] = y+GlRenderer.axisDiagonal.y; fa[i+14] = z + GlRenderer.axisDiagonal.z;
						fa[i+15] = 1.0F; fa[i+16] = 1.0F;
						fa[i+17] = f;
						
						// Vertex3
						fa[i+18] = x-GlRenderer.axisAntiDiagonal.x; fa[i+19] = y-GlRenderer.axisAntiDiagonal.y; fa[i+20] = z - GlRenderer.axisAntiDiagonal.z ;fa[i+21] = 0.0F;fa[i+22] = 1.0F;
						fa[i+23] = f;
						
						i+=24;
						numIndices += 6;
					}
					k = part.frame;
				}
				
				buffers.uploadValues(i);
				GlRenderer.drawCompactMesh(numIndices, buffers.getByteBuffer(), indexBuffer);
			}
			GlRenderer.resetBlend();

		}
	}

	@Override
	void spawn()
	{
		// Takes one slot per spawnStep until spawnTimer reaches spawnTarget; when the pool is full
		// the step is still consumed, so that spawn is dropped, not delayed.
		while(spawnTimer < spawnTarget) {
			if(liveCount < maxCount)
			{
				int i = freeHead;
				Vector3 spawnPoint = MathUtil.jitterXY(positionX, positionY, radius, jitter);
				ColorInfo part = particles[i];
				part.velX = spawnPoint.x;
				part.velY = spawnPoint.y;
				part.life = spawnPoint.z;
				// Bit 0 of startX marks the slot live, and startY holds its age in ms.
				part.startX = 1;
				part.startY = 0;
				liveCount++;
				// Pops the free-list head, ends the slot's link with -1 and appends it at the
				// active tail.
				freeHead = part.frame;
				part.frame = -1;
				if(activeHead < 0)
					activeHead = i;
				else
					particles[activeTail].frame = i;
				
				activeTail = i;
			}
			spawnTimer += spawnStep;
		} 
	}
	
	
	@Override
	void updateParticles(long deltaTimeMS) {
		// liveCount is copied first because removals lower it inside the loop.
		int activeCount = liveCount;
		int index = activeHead;
		final float ONE_OVER_THOUSAND = 1.0F/1000;
		final float deltaTimeSeconds = deltaTimeMS * ONE_OVER_THOUSAND;
		int prevIndex = -1;
		
		// Update loop.
		for(int counter = 0; counter < activeCount ; counter++) {
			ColorInfo part = particles[index];
			if((part.startX & 1) != 0)
			{
				part.startY += deltaTimeMS;
				// The ramp sets the lifetime: an age inside its range keeps the particle, any
				// other age unlinks it.
				if(ramp.isInRange(part.startY))
				{
					int rgb[] = ramp.sampleColor(particles[index].startY);
					byte arr[] = part.rgba;
					
					arr[0] = (byte) rgb[0];
					arr[1] = (byte) rgb[1];
					arr[2] = (byte) rgb[2];
					arr[3] = (byte) rgb[3];
					// Drift is per second; e.g. driftZ 2.0 over a 16 ms frame adds 0.032 to life.
					part.velX += driftX * deltaTimeSeconds;
					part.velY += driftY * deltaTimeSeconds;
					part.life += driftZ * deltaTimeSeconds;
					
					prevIndex = index;
					index = part.frame;
				} else
				{
					// Unlinks via prevIndex, moves head or tail when it removes either end, and
					// pushes the slot onto the free list; prevIndex stays on the last kept
					// particle.
					int next = part.frame;
					part.startX = 0;
					liveCount--;
					part.frame = freeHead;
					freeHead = index;
					if(index == activeHead)
						activeHead = next;
					else
						particles[prevIndex].frame = next;
					if(index == activeTail)
						activeTail = prevIndex;
					index = next;
				}
			}
		}
	}

	/**
	 * Pre-ages a burst, with counter as the first particle's age, lowered by spawnStep for each
	 * later one. E.g. counter 100 and spawnStep 25 from a zero timer give ages 100, 75, 50 and 25.
	 * Ages that ramp.isInRange rejects are skipped, and counter 0 or below does nothing.
	 */
	void emit(int counter) {
		if(counter > 0)
		{
			spawnTarget += counter;
			for(; spawnTimer < spawnTarget; counter -= spawnStep)
			{
				// A full pool or an out-of-range age still advances spawnTimer below, so the burst
				// is consumed either way.
				if(liveCount < maxCount && ramp.isInRange(counter))
				{
					int index = freeHead;
					Vector3 spawnPoint = MathUtil.jitterXY(positionX, positionY, radius, jitter);
					ColorInfo part = particles[index];
					part.velX = spawnPoint.x;
					part.velY = spawnPoint.y;
					part.life = spawnPoint.z;
					
					part.startX = 1;
					part.startY = counter;
					liveCount++;
					// The new particle is placed as if it had drifted for its whole age; e.g. age
					// 75 ms moves it by drift times 0.075.
					float deltaTimeSeconds = counter * 0.001F;
					
					int rgb[] = ramp.sampleColor(counter);
					part.rgba[0] = (byte) (rgb[0]);
					part.rgba[1] = (byte) (rgb[1]);
					part.rgba[2] = (byte) (rgb[2]);
					part.rgba[3] = (byte) (rgb[3]);

					part.velX += driftX * deltaTimeSeconds;
					part.velY += driftY * deltaTimeSeconds;
					part.life += driftZ * deltaTimeSeconds;
					freeHead = part.frame;
					part.frame = -1;
					if(activeHead < 0)
						activeHead = index;
					else
						particles[activeTail].frame = index;
					activeTail = index;
				}
				spawnTimer += spawnStep;
			}

		}
	}

	/**
	 * Installs the pool, cap and vertex and index buffers, and hands the pool to setParticles;
	 * spawning and drawing index these.
	 */
	void initBuffers(int max, int count, ColorInfo pool[], NativeFloatArray buff, ByteBuffer indexBuff)
	{
		particles = pool;
		firstSlot = count;
		maxCount = max;
		attachBuffers(buff, indexBuff);
		setParticles(particles, firstSlot, maxCount);
	}

	/**
	 * Passes the existing pool to setParticles again with the new cap, so initBuffers must have
	 * set particles.
	 */
	void setMaxCount(int max)
	{
		maxCount = max;
		setParticles(particles, firstSlot, maxCount);
	}

	/**
	 * Reconfigures a pooled emitter from def, with x, y, z as its centre; counts and timers
	 * restart at zero, and when emit is true a warm-up burst of def.warmupTime ms fills it before
	 * it is marked active.
	 */
	void reset(int api, int animState, Cell group, float x, float y, float z, ParticleConfig def, boolean emit)
	{
		id = api;
		kind = animState;
		owner = group;
		// & binds tighter than |, so this keeps the upper bits of tileX and takes only the low 8
		// bits from def.
		tileX = tileX & ~0xff | def.flags & 0xff;
		maxCount = def.maxCount;
		liveCount = 0;
		ramp = def.colorRamp;
		jitter = def.jitter;
		texture = def.texture;
		scaleX = def.scaleX;
		scaleY = def.scaleY;
		bounds = def.bounds;
		lifetime = def.colorStop;
		driftX = def.driftX;
		driftY = def.driftY;
		driftZ = def.driftZ;
		spawnStep = def.spawnStep;
		spawnTarget = 0;
		spawnTimer = 0;
		positionX = x;
		positionY = y;
		radius = z;
		if(emit)
			emit(def.warmupTime);
		active = true;
	}
}
