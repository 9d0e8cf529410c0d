/*
 * Plays a timed closing sequence of 45 seconds. Each call advances a clock, picks a title and its
 * alpha by time window, and draws particles that burst from the screen centre and grow as they
 * age. init sizes everything from the screen width and must run before indexOf. indexOf returns 1
 * while running and 0 after the end, when it clears game state.
 */
package com.rendavan.dungeons;

class BurstEffect extends Indexer {
    /**
     * Eight base directions in radians, the four axes followed by the four diagonals, used in
     * turn.
     */
    float[] angles;
    int baseSize;
    /**
     * Milliseconds since init, or -1 once the sequence has ended.
     */
    int elapsed;
    int nextIndex;
    Particle[] particles;
    final int particleCount;
    final int spawnPeriod;
    int spawnTimer = 0;
    float speed;

    BurstEffect() {
        this.spawnPeriod = 60;
        this.particleCount = 48;
        this.nextIndex = 0;
        this.angles = new float[]{0.0f, 1.5707964f, 3.1415927f, -1.5707964f, 0.7853982f, 2.3561945f, -2.3561945f, -0.7853982f};
    }

    /**
     * totalTime is the time since the previous call in ms. The title windows are 0 to 5 s, 5 to 15
     * s, 15 to 22 s, 22 to 29 s and from 29 s. The last two pick their text by whether entityList
     * exists and has at most one slot.
     */
    @Override
    int indexOf(long totalTime) {
        float fadeAlpha = 1.0f;
        float bannerAlpha;
        String title;
        if (this.elapsed < 0) {
            return 0;
        }
        this.elapsed = (int) (this.elapsed + totalTime);
        // At 45 s the game's timers, objects and level are cleared, and later calls return 0 at
        // once.
        if (this.elapsed >= 45000) {
            this.elapsed = -1;
            Game.instance.resetTimers();
            Game.instance.clearObjects();
            Game.instance.clearLevel();
            return 0;
        }
        int phaseOffset = this.elapsed % 5000;
        if (this.elapsed < 5000) {
            title = StringTable2.STAGE1_TITLE;
            bannerAlpha = 1.0f;
        } else if (this.elapsed < 15000) {
            title = StringTable2.STAGE2_TITLE;
            bannerAlpha = 1.0f;
        } else if (this.elapsed < 22000) {
            title = StringTable2.STAGE3_TITLE;
            bannerAlpha = 1.0f;
        } else if (this.elapsed >= 29000) {
            if (Game.instance.entityList != null && Game.instance.entityList.slotCount <= 1) {
                title = StringTable2.END_WITH_DECK;
            } else {
                title = StringTable2.END_NO_DECK;
            }
            // From 29 s the banner is hidden until 32 s and ramps in until 34 s. After 40 s
            // everything fades out, volume included. For example, elapsed 33000 gives a banner
            // alpha of 0.5, and 42500 gives a fadeAlpha of 0.5.
            if (this.elapsed > 40000) {
                fadeAlpha = 1.0f - (((float) (this.elapsed - 40000)) / 5000.0f);
                Game.instance.applyVolume(fadeAlpha);
                bannerAlpha = fadeAlpha;
            } else if (this.elapsed < 32000) {
                bannerAlpha = 0.0f;
            } else if (this.elapsed >= 34000) {
                bannerAlpha = 1.0f;
            } else {
                bannerAlpha = ((float) (this.elapsed - 32000)) / 2000.0f;
            }
        } else {
            if (Game.instance.entityList != null && Game.instance.entityList.slotCount <= 1) {
                title = StringTable2.DECK_TITLE;
            } else {
                title = StringTable2.NO_DECK_TITLE;
            }
            bannerAlpha = 1.0f;
        }
        GlRenderer.clearScreen();
        GlRenderer.useProgram(GlRenderer.alphaProgram);
        GlRenderer.setupScreen();
        float elapsedTime = ((float) totalTime) * 0.001f;
        // At most one particle spawns per call. Every 60 ms a slot of the 48-slot ring restarts at
        // the screen centre, heading along the next base direction with a small random turn.
        this.spawnTimer = (int) (this.spawnTimer - totalTime);
        if (this.spawnTimer <= 0) {
            this.spawnTimer = 60;
            float angle = this.angles[this.nextIndex % 8] + MathUtil.randomSigned(0.2f);
            this.particles[this.nextIndex].x = GlRenderer.screenWidth / 2;
            this.particles[this.nextIndex].y = GlRenderer.screenHeight / 2;
            this.particles[this.nextIndex].velocityX = this.speed * ((float) Math.cos(angle));
            this.particles[this.nextIndex].velocityY = this.speed * ((float) Math.sin(angle));
            this.particles[this.nextIndex].age = 0;
            this.particles[this.nextIndex].alive = true;
            this.nextIndex++;
            if (this.nextIndex == 48) {
                this.nextIndex = 0;
            }
        }
        for (int i = 0; i < 48; i++) {
            if (this.particles[i].alive) {
                this.particles[i].x += this.particles[i].velocityX * elapsedTime;
                this.particles[i].y += this.particles[i].velocityY * elapsedTime;
                this.particles[i].age = (int) (this.particles[i].age + totalTime);
                // Size grows linearly to baseSize at 3000 ms, and alpha ramps up over the first
                // 250 ms; the particle dies at 3000 ms. For example, age 1500 with baseSize 480
                // gives a size of 240 px.
                int particleSize = (this.baseSize * this.particles[i].age) / 3000;
                float particleAlpha;
                if (this.particles[i].age < 250) {
                    particleAlpha = (((float) this.particles[i].age) / 250.0f) * fadeAlpha;
                } else if (this.particles[i].age >= 3000) {
                    particleAlpha = 0.0f;
                    this.particles[i].alive = false;
                } else {
                    particleAlpha = fadeAlpha;
                }
                GlRenderer.setUniformAlpha(particleAlpha);
                GlRenderer.drawSprite(Math.round(this.particles[i].x - (particleSize / 2)), Math.round(this.particles[i].y - (particleSize / 2)), particleSize, particleSize, Game.instance.sprite);
            }
        }
        Game.instance.drawSpinningText(fadeAlpha, bannerAlpha, phaseOffset, title);
        return 1;
    }

    /**
     * Particles and sizes are scaled to the screen width; for example, a width of 1000 px gives
     * baseSize 480 and speed 200 px per second.
     */
    void init() {
        float scaleX = GlRenderer.screenWidth / 1000.0f;
        this.baseSize = Math.round(480.0f * scaleX);
        this.speed = 200.0f * scaleX;
        this.particles = new Particle[48];
        for (int i = 0; i < 48; i++) {
            this.particles[i] = new Particle();
            this.particles[i].alive = false;
        }
        this.nextIndex = 0;
        this.spawnTimer = 0;
        this.elapsed = 0;
    }

    void release() {
        this.particles = null;
        this.elapsed = 0;
    }

    class Particle {
        int age;
        boolean alive;
        float velocityX;
        float velocityY;
        float x;
        float y;

        Particle() {
        }
    }
}
