package com.rendavan.dungeons;

class ItemUseTask extends OnFrameBase {
    ShapeTest target;
    
    /**
     * Gives target's slot reference, taken when the block was read, back to the clock.
     */
    @Override
    void release() {
        Game.instance.releaseCooldown(this.target);
    }
}
