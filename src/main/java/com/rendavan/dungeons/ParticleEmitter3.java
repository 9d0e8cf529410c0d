/*
 * Spawns and simulates pooled particles: a setup method binds shared motion and colour-ramp data,
 * onRestart spawns a burst into free SpriteInfo slots, update(dt) ages, colours, moves and retires
 * them, and update() draws them. Two singly linked lists run through each slot's duration field:
 * free slots start at initialHead, and live ones run from head to tail, ending in -1. For each
 * particle, scale, rotation and alpha hold the position, offsetX, offsetY and speed the velocity,
 * and level the age in milliseconds.
 */
package com.rendavan.dungeons;

class ParticleEmitter3 extends QuadBatch {
    /**
     * Base vector that is jittered for each spawned particle; only setupRandomized rewrites it.
     */
    float[] offset;
    /**
     * The same object as the config's motion, so changes to the config show up here at once.
     */
    ExtendedHitbox motion;

    ParticleEmitter3() {
        offset = new float[3];
        offset[0] = 0.0F;
        offset[1] = 0.0F;
        offset[2] = 0.0F;
    }

    @Override
    void update() {
        // A non-zero motion.height chooses oriented or scaled drawing by the tileX bit copied from
        // the config; otherwise plain quads are drawn.
        if (this.motion.height != 0.0F) {
            if ((this.tileX & 0x40000000) != 0) {
                this.drawOriented(this.motion.shape, this.motion.sizeY, this.motion.angle);
            } else {
                this.drawScaled(this.motion.shape, this.motion.sizeY, this.motion.angle);
            }
        } else {
            this.drawQuads(this.motion.shape, this.motion.sizeY, this.motion.angle);
        }
    }

    @Override
    void onRestart() {
        // A burst starts only when the free slots, count minus activeCount, can hold motion.layer
        // particles; otherwise this restart spawns nothing.
        if (this.count - this.activeCount >= this.motion.layer) {
            float spread = MathUtil.randomFloatInRange(this.motion.posY, this.motion.sizeX);

            float[] d = new float[3];
            d[0] = 0.0F;
            d[1] = 0.0F;
            d[2] = 0.0F;

            int i = 0;
            while (i < this.motion.layer) {
                int idx = this.initialHead;
                MathUtil.applyJitter(this.offset, this.motion.posX, spread, d);

                SpriteInfo p = this.items[idx];
                // Each particle starts at the emitter's position, with velocity d and age 0.
                p.scale = this.positionX;
                p.rotation = this.positionY;
                p.alpha = this.radius;
                p.offsetX = d[0];
                p.offsetY = d[1];
                p.speed = d[2];
                p.typeId = 1;
                p.level = 0;

                if (this.motion.height != 0.0F) {
                    p.weight = this.motion.width;
                }

                // move the slot from the free list to the tail of the active list
                int cnt = ++this.activeCount;
                // The slot's duration link names the next free slot; -1 then marks it as the end
                // of the live list.
                int next = p.duration;
                this.initialHead = next;
                p.duration = -1;

                if (this.head < 0) {
                    this.head = idx;
                } else {
                    this.items[this.tail].duration = idx;
                }
                this.tail = idx;

                // optionally spawn a twin whose velocity is turned a quarter circle
                if (this.motion.visible && cnt < this.count) {
                    // The check cnt < count leaves a slot for the twin; the -PI/2 turn maps (dx,
                    // dy) to about (dy, -dx), so (1, 0) becomes (0, -1).
                    double angle = -Math.PI / 2;
                    float cosA = (float) Math.cos(angle);
                    float sinA = (float) Math.sin(angle);
                    float dx = d[0];
                    float dy = d[1];
                    // The twin takes the slot that became the free head once the first particle
                    // was unlinked.
                    int idx2 = next;

                    p = this.items[idx2];
                    p.scale = this.positionX;
                    p.rotation = this.positionY;
                    p.alpha = this.radius;
                    p.offsetX = dx * cosA - dy * sinA;
                    p.offsetY = dy * cosA + dx * sinA;
                    p.speed = d[2];
                    p.typeId = 1;
                    p.level = 0;

                    if (this.motion.height != 0.0F) {
                        p.weight = this.motion.width;
                    }

                    this.activeCount++;
                    this.initialHead = p.duration;
                    p.duration = -1;

                    if (this.head < 0) {
                        this.head = idx2;
                    } else {
                        this.items[this.tail].duration = idx2;
                    }
                    this.tail = idx2;
                    // The twin counts toward motion.layer, so with twins each pass of the loop
                    // fills two slots but draws only one jitter.
                    i += 1;
                }
                i += 1;
            }
        }
    }

    @Override
    void update(long dt) {
        // Converts milliseconds to seconds: dt 100 gives tsec 0.1.
        float tsec = 0.001F * dt;
        // Captured once, because removals decrement activeCount while the walk must still take one
        // step for each node that was live at the start.
        int count = this.activeCount;
        int idx = this.head;
        int prev = -1;
        int ix = 0;

        while (ix < count) {
            SpriteInfo p = this.items[idx];
            if ((p.typeId & 1) != 0) {
                // Age grows by dt; the ramp then decides whether the particle is still alive at
                // that age, and gives its colour.
                int time = (int) (p.level + dt);
                p.level = time;

                if (this.material.isInRange(time)) {
                    // Velocity loses the fraction radius*tsec: radius 2 and dt 100 give 0.2, so a
                    // velocity of 5 becomes 4.
                    float dragFactor = this.motion.radius * tsec;
                    int[] rgb = this.material.sampleColor(this.items[idx].level);

                    byte[] color = p.colorBytes;
                    color[0] = (byte) rgb[0];
                    color[1] = (byte) rgb[1];
                    color[2] = (byte) rgb[2];
                    color[3] = (byte) rgb[3];

                    float vel = p.speed;
                    vel -= this.motion.mass * tsec;
                    p.speed = vel;

                    float xv = p.offsetX;
                    xv -= xv * dragFactor;
                    p.offsetX = xv;

                    float yv = p.offsetY;
                    yv -= yv * dragFactor;
                    p.offsetY = yv;

                    float scale = p.scale;
                    scale += xv * tsec;
                    p.scale = scale;

                    float rot = p.rotation;
                    rot += yv * tsec;
                    p.rotation = rot;

                    float alpha = p.alpha;
                    alpha += vel * tsec;
                    p.alpha = alpha;

                    if (this.motion.height != 0.0F) {
                        float h = p.weight;
                        h += this.motion.height * tsec;
                        p.weight = h;
                    }

                    // A particle whose third coordinate falls below -1 is retired even while the
                    // ramp still covers its age.
                    if ((double) alpha < -1.0) {
                        // return the slot to the free list
                        int next = p.duration;
                        p.typeId = 0;
                        this.activeCount--;
                        p.duration = this.initialHead;
                        this.initialHead = idx;

                        if (idx == this.head) {
                            this.head = next;
                        } else {
                            // prev is left unchanged on removal, since it still comes before the
                            // next node.
                            this.items[prev].duration = next;
                        }

                        // Removing the only node leaves both head and tail at -1.
                        if (idx == this.tail) {
                            this.tail = prev;
                        }

                        idx = next;
                    } else {
                        prev = idx;
                        idx = p.duration;
                    }
                } else {
                    // Once its age leaves the ramp's range, the slot is freed in the same way.
                    int next = p.duration;
                    p.typeId = 0;
                    this.activeCount--;
                    p.duration = this.initialHead;
                    this.initialHead = idx;

                    if (idx == this.head) {
                        this.head = next;
                    } else {
                        this.items[prev].duration = next;
                    }

                    if (idx == this.tail) {
                        this.tail = prev;
                    }

                    idx = next;
                }
            }
            ix += 1;
        }
    }

    void setupFromConfig(Cell cell, float x, float y, float z, EmitterConfig2 config) {
        this.motion = config.motion;
        this.material = config.spawnShape;
        // Clears bit 0x40000000 (0xBFFFFFFF is its complement) of tileX and then copies that bit
        // from config.count.
        this.tileX &= 0xBFFFFFFF;
        this.tileX |= config.count & 0x40000000;
        this.restartAt(cell, x, y, z);
    }

    void setupRandomized(Cell cell, float[] pos, float[] rot, EmitterConfig2 config) {
        this.motion = config.motion;
        this.material = config.spawnShape;
        this.tileX &= 0xBFFFFFFF;
        this.tileX |= config.count & 0x40000000;
        // The three config floats, rotated through the four rot values, become the new base vector
        // in offset.
        MathUtil.rotateVectorByQuat(config.minSpeed, config.maxSpeed, config.gravity, rot[0], rot[1], rot[2], rot[3],
                this.offset);
        this.restartAt(cell, pos[0], pos[1], pos[2]);
    }
}
