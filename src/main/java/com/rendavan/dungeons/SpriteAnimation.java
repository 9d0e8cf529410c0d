/*
 * Plays a sprite-sheet flipbook. matches spins the model matrix about Z and advances elapsed;
 * update then finds the current and next frame, turns each into grid UV offsets, and draws both
 * with a blend factor between them. reset must run before either, since it sets sheet, target,
 * owner and the matrix.
 */
package com.rendavan.dungeons;

class SpriteAnimation extends BaseEffect {
    Spawn sheet;
    int elapsed;

    @Override
    void update() {
        Spawn s = this.sheet;
        int total = s.health;
        int count = s.x;
        // Each frame lasts total/count; e.g. total 1000, count 10, elapsed 1250 gives 250/100 =
        // 2.5, so frame 2 with blend 0.5.
        float progress = elapsed % total / ((float) total / count);
        int curFrame = (int) progress;
        if (curFrame < count) {
            float blend = progress - curFrame;
            int nextFrame = curFrame + 1;
            int cols = s.y;
            int curCol = curFrame % cols;
            int curRow = curFrame / cols;
            float uCur = curCol * s.speedX;
            // V counts down from the top, so row 0 starts at 1 - speedY.
            float vCur = 1.0f - (curRow + 1) * s.speedY;
            float uNext, vNext;
            // After the last frame, an active sheet blends toward the first cell; otherwise the
            // last frame blends with itself.
            if (nextFrame >= count) {
                if (s.active) {
                    uNext = 0.0f;
                    vNext = 1.0f - s.speedY;
                } else {
                    uNext = uCur;
                    vNext = vCur;
                }
            } else {
                int nextCol = nextFrame % cols;
                int nextRow = nextFrame / cols;
                uNext = nextCol * s.speedX;
                vNext = 1.0f - (nextRow + 1) * s.speedY;
            }
            float alpha = Game.instance.depthAt(this.owner.originX, this.owner.originY);
            GlRenderer.enableBlend();
            GlRenderer.useProgram(GlRenderer.mixProgram);
            GlRenderer.setMixAndUv(blend, uCur, vCur, uNext, vNext);
            GlRenderer.setUniformAlpha(alpha);
            GlRenderer.uploadModelMatrix(this.matrix);
            GlRenderer.bindTexture(0, s.type);
            GlRenderer.draw(this.target);
            GlRenderer.resetBlend();
        }
    }

    @Override
    boolean matches(long dt) {
        // Angle grows by 0.005 per unit of dt, e.g. dt 16 gives 0.08.
        float angle = dt * 0.001f * 5.0f;
        MathUtil.rotateZ(angle, this.matrix);
        this.elapsed = (int)(this.elapsed + dt);
        return false;
    }

    void start(Cell cell, float x, float y, float z, ActionState action) {
        float[] pos = {x, y, z};
        float[] rot = {0.0f, 0.0f, 0.0f, 1.0f};
        reset(cell, pos, rot, action);
    }

    void reset(Cell cell, float[] pos, float[] rot, ActionState action) {
        this.target = action.dataRecord;
        this.sheet = action.effect;
        this.positionX = pos[0];
        this.positionY = pos[1];
        // The z coordinate is stored in radius, and the matrix uses it as the z translation.
        this.radius = pos[2];
        this.owner = cell;
        // Runs after the position fields are set, because the matrix is built from them.
        MathUtil.setRotationTranslation(rot[0], rot[1], rot[2], rot[3],
                this.positionX, this.positionY, this.radius, this.matrix);
        // Restarts the animation at frame 0.
        this.elapsed = 0;
    }
}
