/*
 * Emits, moves and draws particle quads from a fixed pool of Waypoint slots. init or initAt sets
 * the emitter origin, axes and timing from a BuffEntry, and setup or resetPool links the pool
 * slots into a free list; setup must run before matches, since spawning reads that list. Each
 * matches call advances the clock, spawns one particle per timeStep while slots are free, then
 * ages, recolours and moves live particles, returning expired ones to the free list. onTouch walks
 * the live list from headIndex through each frame link and uploads one quad per particle to
 * GlRenderer.
 */
package com.rendavan.dungeons;

import java.nio.ByteBuffer;

class ParticleRenderer extends Entity {
	/**
	 * Five (along, across) pairs: the centre, then four corners at half a unit, taken in turn by
	 * cursor on successive spawns.
	 */
	static final float[] QUAD_OFFSETS = new float[]{0.0F, 0.0F, -0.5F, -0.5F, 0.5F, 0.5F, -0.5F, 0.5F, 0.5F, -0.5F};
	SpriteTransform config;
	/**
	 * This renderer uses slots firstIndex through firstIndex + capacity - 1, each linked to the
	 * next by its frame field, with -1 ending a list. Bit 0 of startX marks a live slot and startY
	 * holds its age.
	 */
	Waypoint[] particles;
	int firstIndex;
	int capacity;
	int aliveCount;
	NativeFloatArray vertexBuffer;
	ByteBuffer byteBuffer;
	ColorRamp randomizer;
	int timeStep;
	int maxTime;
	int elapsedTime;
	int currentTime;
	/**
	 * Ends of the live list, both -1 when no particle is alive; freeIndex heads the free list.
	 */
	int headIndex;
	int tailIndex;
	int freeIndex;
	private float[] axisX = new float[]{0.0F, 0.0F};
	private float[] axisY = new float[]{0.0F, 0.0F};
	int cursor = 0;

	/**
	 * Takes the next QUAD_OFFSETS pair, scales it by height and rotation, adds randomSigned jitter
	 * scaled by 0.3 of each, and places the result along axisX and axisY from the emitter origin;
	 * life is set to radius, the z given to init.
	 */
	private void computeParticlePosition(Waypoint particle) {
		SpriteTransform transform = this.config;
		float height = transform.height;
		float spread = transform.rotation * 0.3F;
		float[] offsets = QUAD_OFFSETS;
		float along = offsets[this.cursor++] * height + MathUtil.randomSigned(height * 0.3F);
		float across = offsets[this.cursor++] * this.config.rotation + MathUtil.randomSigned(spread);
		particle.velX = this.positionX + this.axisX[0] * along + this.axisY[0] * across;
		particle.velY = this.positionY + along * this.axisX[1] + across * this.axisY[1];
		particle.life = this.radius;
		// Ten floats hold five pairs, so the cursor wraps after the fifth spawn.
		if(this.cursor == 10) {
			this.cursor = 0;
		}

	}

	@Override
	void update() {
		this.onTouch(this.owner);
	}

	@Override
	void onTouch(Cell cell) {
		GlRenderer.enableBlend();
		GlRenderer.useProgram(GlRenderer.alphaMixProgram);
		GlRenderer.uploadMvp();
		GlRenderer.bindTexture(0, this.config.texture);
		SpriteTransform transform = this.config;
		GlRenderer.computeAxes(transform.posX, transform.posY);
		// The uniform alpha comes from Game.instance.depthAt at the owner cell's origin.
		GlRenderer.setUniformAlpha(Game.instance.depthAt(cell.originX, cell.originY));
		int count = this.aliveCount;
		float[] values = this.vertexBuffer.getValues();
		if((this.tileX & 1) != 0) {
			// first pass writes the alpha, the second pass redraws additively with the colour
			int index = this.headIndex;
			int offset = 0;
			int vertexCount = 0;

			for(int visited = 0; visited < count; ++visited) {
				Waypoint particle = this.particles[index];
				if((particle.startX & 1) != 0) {
					SpriteTransform current = this.config;
					float minSize = current.pivotX;
					// Size runs from pivotX at alpha 0 to pivotY at alpha 255, since 0.003921569
					// is 1/255; e.g. pivotX 2, pivotY 6 and alpha 128 give about 4.01.
					float size = minSize + (current.pivotY - minSize) * (BufferUtil.unsignedByte(particle.rgba[3]) * 0.003921569F);
					float alpha = BufferUtil.byteToFloat(this.particles[index].rgba[3]);
					float x = particle.velX;
					float y = particle.velY;
					float z = particle.life;
					Vector3 diagonal = GlRenderer.axisDiagonal;
					// Four vertices of six floats: position, u, v, then the alpha or colour value.
					// Corners are the centre minus and plus the diagonal and anti-diagonal scaled
					// by size, with uv (0,0), (1,0), (1,1), (0,1).
					values[offset] = x - diagonal.x * size;
					values[offset + 1] = y - diagonal.y * size;
					values[offset + 2] = z - diagonal.z * size;
					values[offset + 3] = 0.0F;
					values[offset + 4] = 0.0F;
					values[offset + 5] = alpha;
					Vector3 antiDiagonal = GlRenderer.axisAntiDiagonal;
					values[offset + 6] = antiDiagonal.x * size + x;
					values[offset + 7] = antiDiagonal.y * size + y;
					values[offset + 8] = antiDiagonal.z * size + z;
					values[offset + 9] = 1.0F;
					values[offset + 10] = 0.0F;
					values[offset + 11] = alpha;
					diagonal = GlRenderer.axisDiagonal;
					values[offset + 12] = diagonal.x * size + x;
					values[offset + 13] = diagonal.y * size + y;
					values[offset + 14] = diagonal.z * size + z;
					values[offset + 15] = 1.0F;
					values[offset + 16] = 1.0F;
					values[offset + 17] = alpha;
					antiDiagonal = GlRenderer.axisAntiDiagonal;
					values[offset + 18] = x - antiDiagonal.x * size;
					values[offset + 19] = y - antiDiagonal.y * size;
					values[offset + 20] = z - antiDiagonal.z * size;
					values[offset + 21] = 0.0F;
					values[offset + 22] = 1.0F;
					values[offset + 23] = alpha;
					offset += 24;
					// Four vertices are written but six counted, and that count goes to
					// drawCompactMesh with byteBuffer.
					vertexCount += 6;
				}

				index = this.particles[index].frame;
			}

			this.vertexBuffer.uploadValues(offset);
			GlRenderer.drawCompactMesh(vertexCount, this.vertexBuffer.getByteBuffer(), this.byteBuffer);
			GlRenderer.enableAdditiveBlend();
			// The second pass only overwrites the colour float of each vertex, so it must visit
			// the same particles in the same order as the first, which holds because the live list
			// is not touched between the passes.
			index = this.headIndex;
			offset = 0;
			vertexCount = 0;

			for(int visited = 0; visited < count; ++visited) {
				Waypoint particle = this.particles[index];
				if((particle.startX & 1) != 0) {
					byte[] color = particle.rgba;
					float shade = BufferUtil.bytesToFloat(color[0], color[1], color[2], color[3]);
					values[offset + 5] = shade;
					values[offset + 11] = shade;
					values[offset + 17] = shade;
					values[offset + 23] = shade;
					offset += 24;
					vertexCount += 6;
				}

				index = this.particles[index].frame;
			}

			this.vertexBuffer.uploadValues(offset);
			GlRenderer.drawCompactMesh(vertexCount, this.vertexBuffer.getByteBuffer(), this.byteBuffer);
		} else {
			int index = this.headIndex;
			int offset = 0;
			int vertexCount = 0;

			for(int visited = 0; visited < count; ++visited) {
				Waypoint particle = this.particles[index];
				if((particle.startX & 1) != 0) {
					SpriteTransform current = this.config;
					float minSize = current.pivotX;
					float size = minSize + (current.pivotY - minSize) * (BufferUtil.unsignedByte(particle.rgba[3]) * 0.003921569F);
					byte[] color = this.particles[index].rgba;
					float shade = BufferUtil.bytesToFloat(color[0], color[1], color[2], color[3]);
					float x = particle.velX;
					float y = particle.velY;
					float z = particle.life;
					Vector3 diagonal = GlRenderer.axisDiagonal;
					values[offset] = x - diagonal.x * size;
					values[offset + 1] = y - diagonal.y * size;
					values[offset + 2] = z - diagonal.z * size;
					values[offset + 3] = 0.0F;
					values[offset + 4] = 0.0F;
					values[offset + 5] = shade;
					Vector3 antiDiagonal = GlRenderer.axisAntiDiagonal;
					values[offset + 6] = antiDiagonal.x * size + x;
					values[offset + 7] = antiDiagonal.y * size + y;
					values[offset + 8] = antiDiagonal.z * size + z;
					values[offset + 9] = 1.0F;
					values[offset + 10] = 0.0F;
					values[offset + 11] = shade;
					diagonal = GlRenderer.axisDiagonal;
					values[offset + 12] = diagonal.x * size + x;
					values[offset + 13] = diagonal.y * size + y;
					values[offset + 14] = diagonal.z * size + z;
					values[offset + 15] = 1.0F;
					values[offset + 16] = 1.0F;
					values[offset + 17] = shade;
					antiDiagonal = GlRenderer.axisAntiDiagonal;
					values[offset + 18] = x - antiDiagonal.x * size;
					values[offset + 19] = y - antiDiagonal.y * size;
					values[offset + 20] = z - antiDiagonal.z * size;
					values[offset + 21] = 0.0F;
					values[offset + 22] = 1.0F;
					values[offset + 23] = shade;
					offset += 24;
					vertexCount += 6;
				}

				index = this.particles[index].frame;
			}

			this.vertexBuffer.uploadValues(offset);
			GlRenderer.drawCompactMesh(vertexCount, this.vertexBuffer.getByteBuffer(), this.byteBuffer);
		}

		GlRenderer.resetBlend();
	}

	@Override
	boolean matches(long delta) {
		// currentTime always advances; on a large delta only the spawn clock is resynced, dropping
		// the backlog of spawns instead of emitting them all at once. Both branches return false.
		this.currentTime = (int)((long)this.currentTime + delta);
		if(delta > (long)this.maxTime) {
			this.elapsedTime = this.currentTime;
			return false;
		} else {
			this.spawnParticles();
			this.updateParticles(delta);
			return false;
		}
	}

	/**
	 * Links every owned slot into the free list in index order and empties the live list; capacity
	 * must be at least 1.
	 */
	void resetPool() {
		int index = this.firstIndex;
		int last = this.capacity + index - 1;

		// chain every slot into the free list
		while(index < last) {
			Waypoint particle = this.particles[index];
			particle.startX = 0;
			++index;
			particle.frame = index;
		}

		this.particles[index].startX = 0;
		this.particles[index].frame = -1;
		this.aliveCount = 0;
		this.freeIndex = this.firstIndex;
		this.headIndex = -1;
		this.tailIndex = -1;
	}

	void spawnParticles() {
		// One spawn attempt per timeStep of unspent time; e.g. elapsedTime 0, currentTime 120 and
		// timeStep 50 make three attempts. The clock advances even when the pool is full, so those
		// spawns are lost, and timeStep must be positive for the loop to end.
		while(this.elapsedTime < this.currentTime) {
			if(this.aliveCount < this.capacity) {
				int index = this.freeIndex;
				this.computeParticlePosition(this.particles[index]);
				this.particles[index].offsetX = MathUtil.randomSigned(0.01F);
				this.particles[index].offsetY = MathUtil.randomSigned(0.01F);
				this.particles[index].offsetZ = 0.0F;
				this.particles[index].startX = 1;
				this.particles[index].startY = 0;
				++this.aliveCount;
				this.freeIndex = this.particles[index].frame;
				this.particles[index].frame = -1;
				if(this.headIndex < 0) {
					this.headIndex = index;
				} else {
					this.particles[this.tailIndex].frame = index;
				}

				this.tailIndex = index;
			}

			this.elapsedTime += this.timeStep;
		}

	}

	void initAt(Cell owner, float x, float y, float z, BuffEntry entry) {
		this.init(owner, new float[]{x, y, z}, new float[]{0.0F, 0.0F, 0.0F, 1.0F}, entry);
	}

	void init(Cell owner, float[] position, float[] rotation, BuffEntry entry) {
		this.config = entry.targetList;
		this.timeStep = entry.ticks;
		this.randomizer = entry.owner;
		this.maxTime = entry.level;
		this.positionX = position[0];
		this.positionY = position[1];
		this.radius = position[2];
		this.owner = owner;
		// axisX is (1, 0) rotated by the quaternion, and axisY is axisX turned a quarter turn,
		// (-y, x).
		MathUtil.quatRotate2D(new float[]{1.0F, 0.0F}, rotation, this.axisX);
		this.axisY[0] = -this.axisX[1];
		this.axisY[1] = this.axisX[0];
	}

	void updateParticles(long delta) {
		// Motion uses delta times 0.001; e.g. delta 16 with scaleX 2 and offsetX 0.005 moves velX
		// by 0.03208.
		float seconds = (float)delta * 0.001F;
		int count = this.aliveCount;
		int index = this.headIndex;
		int previous = -1;

		// The loop runs for the live count taken on entry, and removals leave previous unchanged,
		// so it still points at the last kept particle.
		for(int visited = 0; visited < count; ++visited) {
			Waypoint particle = this.particles[index];
			if((particle.startX & 1) != 0) {
				int age = particle.startY = (int)((long)particle.startY + delta);
				// A particle stays alive only while randomizer.isInRange accepts its age, and its
				// colour is sampled at that age.
				if(this.randomizer.isInRange(age)) {
					int[] rgba = this.randomizer.sampleColor(this.particles[index].startY);
					Waypoint current = this.particles[index];
					byte[] color = current.rgba;
					color[0] = (byte)rgba[0];
					color[1] = (byte)rgba[1];
					color[2] = (byte)rgba[2];
					color[3] = (byte)rgba[3];
					SpriteTransform transform = this.config;
					current.velX += (transform.scaleX + current.offsetX) * seconds;
					current.velY += (transform.scaleY + current.offsetY) * seconds;
					current.life += (transform.width + current.offsetZ) * seconds;
					previous = index;
					index = current.frame;
				} else {
					// expired: unlink and return the slot to the free list
					Waypoint[] pool = this.particles;
					Waypoint expired = pool[index];
					int next = expired.frame;
					expired.startX = 0;
					--this.aliveCount;
					expired.frame = this.freeIndex;
					this.freeIndex = index;
					if(index == this.headIndex) {
						this.headIndex = next;
					} else {
						pool[previous].frame = next;
					}

					if(index == this.tailIndex) {
						this.tailIndex = previous;
					}

					index = next;
				}
			}
		}

	}

	/**
	 * Does nothing when count is not positive. With a pool already of the same capacity it keeps
	 * the current pool and buffers, ignores the passed ones and only relinks; otherwise it adopts
	 * them. pool must hold indices first through first + count - 1; e.g. first 8, count 4 links 8,
	 * 9, 10, 11 and ends with -1.
	 */
	protected void setup(int count, int first, Waypoint[] pool, NativeFloatArray vertices, ByteBuffer buffer) {
		if(count > 0) {
			this.firstIndex = first;
			int currentCapacity;
			if(this.particles != null && (currentCapacity = this.capacity) == count) {
				int last = currentCapacity + first - 1;

				while(first < last) {
					Waypoint particle = this.particles[first];
					particle.startX = 0;
					++first;
					particle.frame = first;
				}

				this.particles[first].startX = 0;
				this.particles[first].frame = -1;
			} else {
				this.particles = pool;
				this.capacity = count;
				this.vertexBuffer = vertices;
				this.byteBuffer = buffer;
				int last = count + first - 1;

				while(first < last) {
					Waypoint particle = this.particles[first];
					particle.startX = 0;
					++first;
					particle.frame = first;
				}

				this.particles[first].startX = 0;
				this.particles[first].frame = -1;
			}

			this.aliveCount = 0;
			this.freeIndex = this.firstIndex;
			this.headIndex = -1;
			this.tailIndex = -1;
		}

	}
}
