/*
 * Draws its WobbleRenderer at a fixed position with slot as the draw mode, then advances the
 * wobble by dt, so each frame shows the phase from before that step.
 */
package com.rendavan.dungeons;

class WobbleController {
    WobbleRenderer wobble;
    int slot;
    float posX;
    float posY;
    
    void update(int dt, float alpha) {
        this.wobble.draw(this.posX, this.posY, this.slot, alpha);
        this.wobble.advancePhase(dt);
    }
   
}
