/*
 * Draws a sprite shifted back and forth by amplitude times the sine of a phase that advancePhase
 * moves forward with time. Mode 2 shifts the sprite along y and draws through drawQuadFlipped with
 * the x and y fields passed in swapped order. Any other mode shifts along x, and mode 0 passes
 * different leading values to drawSprite than the remaining modes do.
 */
package com.rendavan.dungeons;

class WobbleRenderer extends Placement {
    float amplitude;
    float speed;
    float phase;
    
    WobbleRenderer() {
        // 0.004 radians per time unit, so one full swing takes about 1571 units (2π / 0.004).
        this.speed = 0.004f;
        this.phase = 0.0f;
    }
    
    void draw(float x, float y, int mode, float alpha) {
        if (mode == 2) {
            y += this.amplitude * (float)Math.sin(this.phase);
        } else {
            x += this.amplitude * (float)Math.sin(this.phase);
        }
        // The alpha program and screen setup are applied on every draw, before the alpha uniform
        // is set.
        GlRenderer.useProgram(GlRenderer.alphaProgram);
        GlRenderer.setupScreen();
        GlRenderer.setUniformAlpha(alpha);
        if (mode == 0) {
            GlRenderer.drawSprite(1.0f, 0.0f,
                0.0f, 1.0f, x, y, this.x, this.y, this.anchor);
        } else if (mode == 2) {
            GlRenderer.drawQuadFlipped(1.0f, 0.0f,
                -1.0f, 1.0f, x, y, this.y, this.x, this.anchor);
        } else {
            GlRenderer.drawSprite(0.0f, 0.0f,
                1.0f, 1.0f, x, y, this.x, this.y, this.anchor);
        }
    }
    
    void advancePhase(int t) {
        this.phase += this.speed * (float)t;
        // Keeps phase at or below π by stepping back a full turn; example: from 0, t of 1000 adds
        // 4 and wraps to about -2.28.
        while (this.phase > Math.PI) {
                this.phase = (float)(this.phase - Math.PI * 2.0);
        }
    }
}
