/*
 * Pooled particle emitter. configure copies an actor's settings, and spawn moves slots from the
 * free list onto the live list. updateParticles moves each live particle and returns it to the
 * free list once it falls below -1. update builds one camera-facing quad per live particle and
 * draws them all in a single call. load must supply the particle array and buffers before any of
 * these run, and setMaxCount caps how many particles may be live.
 */
package com.rendavan.dungeons;

import java.nio.ByteBuffer;

/**
 * Particles live in one array and are chained through frame: the live list runs from activeHead to
 * activeTail, and free slots chain from freeHead. -1 ends the live list. Bit 0 of startX marks a
 * live particle.
 */
class ParticleSystem extends Emitter {

    ColorState[] particles = null;
    int capacity;
    int maxCount;
    float spread;
    float velocityX;
    float velocityY;
    float velocityZ;

    /**
     * Joins the four bytes little-endian, b0 lowest, and reinterprets the bits as a float, so a
     * packed RGBA color fits in one vertex slot. For example, bytes 0x10, 0x20, 0x30, 0x40 form
     * the int 0x40302010.
     */
    private final float decodeFloat(byte b0, byte b1, byte b2, byte b3) {
        return Float.intBitsToFloat((b0 & 0xFF) |
                ((b1 & 0xFF) << 8) |
                ((b2 & 0xFF) << 16) |
                ((b3 & 0xFF) << 24));
    }

    @Override
    void update() {
        // Nothing is bound or drawn when no particle is live.
        if (liveCount > 0) {
            GlRenderer.useProgram(GlRenderer.lightTintProgram);
            GlRenderer.uploadMvp();
            GlRenderer.bindTexture(0, texture);
            GlRenderer.enableBlend();

            float[] verts = buffers.getValues();
            // Walks liveCount nodes from activeHead along frame. The vertex buffer must hold 24
            // floats per possible particle.
            int vi = 0, ii = 0, idx = activeHead;
            float[] corner = {0, 0, 0}, across = {0, 0, 0};
            Game gd = Game.instance;
            // The eye sits at the camera at depth 0.1; corner then holds the vector from each
            // particle to it.
            float[] eye = {gd.cameraX, gd.cameraY, 0.1f};

            for (int i = 0; i < liveCount; i++) {
                ColorInfo p = particles[idx];
                if ((p.startX & 0x1) != 0) {
                    float gpuColor = decodeFloat(p.rgba[0], p.rgba[1], p.rgba[2], p.rgba[3]);
                    corner[0] = eye[0] - particles[idx].velX;
                    corner[1] = eye[1] - particles[idx].velY;
                    corner[2] = eye[2] - particles[idx].life;

                    // across is perpendicular to both the streak and the view vector, so the quad
                    // widens sideways to the viewer. When the two line up, the cross product is
                    // zero and no quad is emitted.
                    MathUtil.cross(particles[idx].hsv, corner, across);
                    if (across[0] != 0 || across[1] != 0 || across[2] != 0) {
                        MathUtil.normalize3(across, across);
                        // Half-width is scaleX scaled by the particle's random size factor.
                        float halfSize = scaleX * particles[idx].alpha;
                        across[0] *= halfSize;
                        across[1] *= halfSize;
                        across[2] *= halfSize;

                        // The p terms are streak plus side and the n terms are side minus streak,
                        // so the four corners below are center minus streak minus side, center
                        // minus streak plus side, center plus streak plus side, and center plus
                        // streak minus side. This gives a quad centered on the particle, with u
                        // running across it and v along it.
                        float rxp = particles[idx].hsv[0] + across[0],
                                ryp = particles[idx].hsv[1] + across[1],
                                rzp = particles[idx].hsv[2] + across[2],
                                rxn = across[0] - particles[idx].hsv[0],
                                ryn = across[1] - particles[idx].hsv[1],
                                rzn = across[2] - particles[idx].hsv[2];

                        // Four quad corners, each x, y, z, u, v, packed color
                        verts[vi] = particles[idx].velX - rxp;
                        verts[vi + 1] = particles[idx].velY - ryp;
                        verts[vi + 2] = particles[idx].life - rzp;
                        verts[vi + 3] = 0f;
                        verts[vi + 4] = 0f;
                        verts[vi + 5] = gpuColor;
                        verts[vi + 6] = particles[idx].velX + rxn;
                        verts[vi + 7] = particles[idx].velY + ryn;
                        verts[vi + 8] = particles[idx].life + rzn;
                        verts[vi + 9] = 1f;
                        verts[vi + 10] = 0f;
                        verts[vi + 11] = gpuColor;
                        verts[vi + 12] = particles[idx].velX + rxp;
                        verts[vi + 13] = particles[idx].velY + ryp;
                        verts[vi + 14] = particles[idx].life + rzp;
                        verts[vi + 15] = 1f;
                        verts[vi + 16] = 1f;
                        verts[vi + 17] = gpuColor;
                        verts[vi + 18] = particles[idx].velX - rxn;
                        verts[vi + 19] = particles[idx].velY - ryn;
                        verts[vi + 20] = particles[idx].life - rzn;
                        verts[vi + 21] = 0f;
                        verts[vi + 22] = 1f;
                        verts[vi + 23] = gpuColor;
                        // ii counts six indices, two triangles, per emitted quad, so skipped
                        // particles add none.
                        vi += 24;
                        ii += 6;
                    }
                }
                idx = particles[idx].frame;
            }
            // Only the vi floats written this frame are uploaded, and drawCompactMesh draws ii
            // indices from indexBuffer.
            buffers.uploadValues((vi));
            GlRenderer.drawCompactMesh(ii,
                    buffers.getByteBuffer(), indexBuffer
            );
            GlRenderer.resetBlend();
        }
    }

    @Override
    void spawn() {
        // Each pass adds spawnStep to spawnTimer, so spawnStep must be positive for the loop to
        // end. Passes made while the pool is full still count, and those spawns are dropped.
        while (spawnTimer < spawnTarget) {
            if (liveCount < maxCount) {
                // liveCount < maxCount relies on the free list being non-empty, so maxCount must not
                // exceed the slots actually chained.
                int p = freeHead;
                Vector3 jittered = MathUtil.jitterVector(positionX, positionY, radius, jitter, spread);

                particles[p].velX = jittered.x;
                particles[p].velY = jittered.y;
                particles[p].life = jittered.z;

                // Velocity is the drift plus a signed random term scaled by velocityX, Y or Z. The
                // hue, saturation and brightness fields hold this velocity, not a color.
                particles[p].hue = driftX + MathUtil.randomSigned(velocityX);
                particles[p].saturation = driftY + MathUtil.randomSigned(velocityY);
                particles[p].brightness = driftZ + MathUtil.randomSigned(velocityZ);

                // sizeMul is 0.7 plus a random part up to 0.4. It scales the streak length and,
                // through alpha, the half-width; for example, scaleY 2 with sizeMul 0.9 gives a
                // streak 1.8 long.
                float sizeMul = (0.7f + MathUtil.randomUpTo(0.4f));
                float cos = scaleY * sizeMul;
                // The streak points against the per-second motion set just above and is then
                // scaled to scaleY * sizeMul.
                particles[p].hsv[0] = -particles[p].hue;
                particles[p].hsv[1] = -particles[p].saturation;
                particles[p].hsv[2] = -particles[p].brightness;

                MathUtil.normalize3(particles[p].hsv, particles[p].hsv);

                particles[p].alpha = sizeMul;
                particles[p].hsv[0] *= cos;
                particles[p].hsv[1] *= cos;
                particles[p].hsv[2] *= cos;

                // Setting startX to 1 sets the live bit. The color channels come from bounds, cut
                // to bytes.
                particles[p].startX = 1;
                particles[p].startY = 0;
                particles[p].rgba[0] = (byte) bounds.left;
                particles[p].rgba[1] = (byte) bounds.top;
                particles[p].rgba[2] = (byte) bounds.right;
                // Alpha is random between a quarter of bounds.bottom and bounds.bottom.
                particles[p].rgba[3] = (byte) MathUtil.randomIntInRange(bounds.bottom / 4, bounds.bottom);
                liveCount++;
                // Pops the slot off the free list before frame is reset to -1 and reused as its
                // live-list link. The slot is then appended at activeTail, which keeps the live
                // list in spawn order.
                freeHead = particles[p].frame;
                particles[p].frame = -1;
                // A negative activeHead means the live list was empty.
                if (activeHead < 0) {
                    activeHead = p;
                } else {
                    particles[activeTail].frame = p;
                }
                activeTail = p;
            }
            spawnTimer += spawnStep;
        }
    }

    @Override
    void updateParticles(long elapsed) {
        // elapsed is in milliseconds and step converts it to seconds, so 16 ms moves a particle by
        // 0.016 times its velocity.
        float step = elapsed * 0.001f;
        // remaining is taken up front because liveCount drops as particles die inside the loop.
        int prev = -1, remaining = liveCount, idx = activeHead;
        for (int i = 0; i < remaining; i++) {
            if ((particles[idx].startX & 0x1) != 0) {
                particles[idx].velX += particles[idx].hue * step;
                particles[idx].velY += particles[idx].saturation * step;
                particles[idx].life += particles[idx].brightness * step;
                // The z coordinate is kept in life, so a particle dies once it falls below -1.
                if (particles[idx].life < -1) {
                    // next is read before frame is overwritten with the free-list link.
                    int next = particles[idx].frame;
                    particles[idx].startX = 0x0;
                    liveCount--;
                    particles[idx].frame = freeHead;
                    freeHead = idx;
                    // prev is the last surviving node. Removing the head moves activeHead;
                    // otherwise prev is linked past the dead node. Removing the tail sets
                    // activeTail to prev, which is -1 when the list empties.
                    if (idx == activeHead) {
                        activeHead = next;
                    } else {
                        particles[prev].frame = next;
                    }
                    if (idx == activeTail) {
                        activeTail = prev;
                    }
                    // idx moves to next without changing prev, so the successor keeps the right
                    // predecessor.
                    idx = next;
                } else {
                    prev = idx;
                    idx = particles[idx].frame;
                }
            }
        }
    }

    /**
     * Stores the pool and the cap, then hands the same array, capacity and cap to the Emitter base
     * along with the buffers.
     */
    void load(int maxCount, int capacity, ColorState[] particles, NativeFloatArray vertices, ByteBuffer indices) {
        this.particles = particles;
        this.capacity = capacity;
        this.maxCount = maxCount;
        super.attachBuffers(vertices, indices);
        super.setParticles(this.particles, this.capacity, this.maxCount);
    }

    /**
     * Keeps the base's copy of the cap in step with this one.
     */
    void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        super.setParticles(particles, capacity, maxCount);
    }

    /**
     * emit is the warm-up flag that ParticleEmitter.reset takes; a system has no warm-up, so it is
     * active either way.
     */
    void configure(int id, int kind, Cell owner, float x, float y, float z, Actor actor, boolean emit) {
        this.id = id;
        this.kind = kind;
        this.owner = owner;

        this.positionX = x;
        this.positionY = y;
        this.radius = z;

        // Only the low byte of tileX is replaced, by actor.health's low byte; for example, tileX
        // 0x1234 with health 0x56 gives 0x1256.
        this.tileX = (tileX & ~0xFF) | (actor.health & 0xFF);
        // Unlike setMaxCount, this assignment does not call setParticles.
        maxCount = actor.state;

        liveCount = 0;
        ramp = actor.animation;

        jitter = actor.posX;
        spread = actor.posY;

        texture = actor.texture;
        scaleX = actor.width;
        scaleY = actor.height;
        bounds = actor.hitbox;
        lifetime = actor.frame;

        driftX = actor.velX;
        driftY = actor.velY;

        driftZ = actor.targetX;
        velocityX = actor.targetY;

        velocityY = actor.offsetX;
        velocityZ = actor.offsetY;

        // spawn adds spawnStep to spawnTimer on each pass, so a step of 1 against a target of 3
        // makes three passes.
        spawnStep = actor.type;

        // Zeroed spawn counters mean spawn makes nothing until spawnTarget rises.
        spawnTarget = 0;
        spawnTimer = 0;
        this.active = true;
    }

}
