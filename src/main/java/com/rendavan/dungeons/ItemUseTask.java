package com.rendavan.dungeons;

class ItemUseTask extends OnFrameBase {
    ShapeTest target;
    
    /**
     * On each frame, hands target to the clock's useItem.
     */
    @Override
    void onFrame() {
        Game.instance.useItem(this.target);
    }
}
