/*
 * Plays a sprite-sheet animation as a four-corner quad whose corner offsets come from
 * GlRenderer.computeAxes. setup binds it to an action's sheet and offsets and rewinds it. matches
 * advances the frame clock by the given delta and reports completion, and update draws while the
 * clock is below sheet.health. drawFrame picks the current and next cells on the sheet and lets
 * the crossfade program mix them by the fractional frame.
 */
package com.rendavan.dungeons;

import java.nio.ByteBuffer;

class SpriteAnimation2 extends Entity {
    int frame;
    float offsetX;
    float offsetY;
    Spawn sheet;
    ByteBuffer scratchBuffer;
    NativeFloatArray vertexBuffer;

    @Override
    void update() {
        if (this.frame < this.sheet.health) {
            drawFrame(this.owner == null);
        }
    }

    /**
     * frame counts time, not frames. Once it reaches sheet.health it stops advancing and true is
     * returned; for example, health 1000 with deltas of 400 returns true on the third call.
     */
    @Override
    boolean matches(long delta) {
        if (this.frame >= this.sheet.health) {
            return true;
        }
        this.frame = (int) (this.frame + delta);
        return this.frame >= this.sheet.health;
    }

    /**
     * sheet.health is the total duration, sheet.x the frame count and sheet.y the frames per row;
     * speedX and speedY give a cell's size in texture units. For example, health 1000, 10 frames,
     * 4 per row, cells 0.25 square and frame 250 give frameIndex 2.5 and blend 0.5. The current
     * cell is then u 0.5 to 0.75, v 0.75 to 1.0, and the next cell u 0.75 to 1.0. Rows run
     * downward from v 1.
     */
    void drawFrame(boolean simpleTransform) {
        float nextU0;
        float nextV0;
        float nextU1;
        float nextV1;
        float frameDuration = ((float) this.sheet.health) / ((float) this.sheet.x);
        float frameIndex = this.frame / frameDuration;
        int lowerFrame = (int) frameIndex;
        float blend = frameIndex - lowerFrame;
        int upperFrame = lowerFrame + 1;
        int lowerRow = lowerFrame / this.sheet.y;
        float spriteWidth = this.sheet.speedX;
        float spriteHeight = this.sheet.speedY;
        float u0 = (lowerFrame % this.sheet.y) * spriteWidth;
        float v0 = 1.0f - ((lowerRow + 1) * spriteHeight);
        float u1 = u0 + spriteWidth;
        float v1 = v0 + spriteHeight;
        if (upperFrame < this.sheet.x) {
            int upperRow = upperFrame / this.sheet.y;
            nextU0 = (upperFrame % this.sheet.y) * spriteWidth;
            nextV0 = 1.0f - ((upperRow + 1) * spriteHeight);
            nextU1 = nextU0 + spriteWidth;
            nextV1 = nextV0 + spriteHeight;
        } else if (this.sheet.active) {
            // looping: the last frame blends into the first one
            float nextV = 1.0f - spriteHeight;
            float nextU = spriteWidth + 0.0f;
            nextV1 = nextV + spriteHeight;
            nextV0 = nextV;
            nextU1 = nextU;
            nextU0 = 0.0f;
        } else {
            // Last frame without looping: the next coordinates hold the current frame.
            nextV1 = v1;
            nextV0 = v0;
            nextU0 = u0;
            nextU1 = u1;
        }
        // With no owner the quad is offset to the eye point plus a fifth of the view direction;
        // the matrix is restored afterwards.
        if (simpleTransform) {
            GlRenderer.saveViewMatrix();
            Game game = Game.instance;
            GlRenderer.translateView(game.eyeX + game.viewWidth * 0.2f, game.eyeY + game.viewHeight * 0.2f, 0.0f);
        }
        GlRenderer.useProgram(GlRenderer.crossfadeProgram);
        GlRenderer.uploadMvp();
        GlRenderer.setUniformAlpha(blend);
        GlRenderer.bindTexture(0, this.sheet.type);
        GlRenderer.enableBlend();
        GlRenderer.computeAxes(this.offsetX, this.offsetY);
        // Four -1 bytes are packed into one float and used as the colour for every corner.
        float packedColor = BufferUtil.bytesToFloat((byte) -1, (byte) -1, (byte) -1, (byte) -1);
        // Each corner takes eight floats: position, current u and v, next u and v, then colour.
        // The corners run through minus diagonal, plus anti-diagonal, plus diagonal and minus
        // anti-diagonal.
        float[] d = this.vertexBuffer.getValues();
        float x = this.positionX;
        float y = this.positionY;
        float z = this.radius;
        d[0] = x - GlRenderer.axisDiagonal.x;
        d[1] = y - GlRenderer.axisDiagonal.y;
        d[2] = z - GlRenderer.axisDiagonal.z;
        d[3] = u0;
        d[4] = v0;
        d[5] = nextU0;
        d[6] = nextV0;
        d[7] = packedColor;
        d[8] = x + GlRenderer.axisAntiDiagonal.x;
        d[9] = y + GlRenderer.axisAntiDiagonal.y;
        d[10] = z + GlRenderer.axisAntiDiagonal.z;
        d[11] = u1;
        d[12] = v0;
        d[13] = nextU1;
        d[14] = nextV0;
        d[15] = packedColor;
        d[16] = x + GlRenderer.axisDiagonal.x;
        d[17] = y + GlRenderer.axisDiagonal.y;
        d[18] = z + GlRenderer.axisDiagonal.z;
        d[19] = u1;
        d[20] = v1;
        d[21] = nextU1;
        d[22] = nextV1;
        d[23] = packedColor;
        d[24] = x - GlRenderer.axisAntiDiagonal.x;
        d[25] = y - GlRenderer.axisAntiDiagonal.y;
        d[26] = z - GlRenderer.axisAntiDiagonal.z;
        d[27] = u0;
        d[28] = v1;
        d[29] = nextU0;
        d[30] = nextV1;
        d[31] = packedColor;
        // The 4 corners of 8 floats each are uploaded, then drawn with 6 indices.
        this.vertexBuffer.uploadValues(32);
        GlRenderer.drawIndexedMesh(6, this.vertexBuffer.getByteBuffer(), this.scratchBuffer);
        GlRenderer.resetBlend();
        if (simpleTransform) {
            GlRenderer.restoreViewMatrix();
        }
    }

    /**
     * Rewinds the clock to 0 and takes the sheet and offsets from the action. A null owner sends
     * drawFrame through the saved-matrix path.
     */
    void setup(Cell owner, float x, float y, float radius, Spell4 action) {
        this.owner = owner;
        this.positionX = x;
        this.positionY = y;
        this.radius = radius;
        this.sheet = action.buffer;
        this.offsetX = action.offsetX;
        this.offsetY = action.offsetY;
        this.frame = 0;
    }
}
