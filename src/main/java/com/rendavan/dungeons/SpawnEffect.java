package com.rendavan.dungeons;

class SpawnEffect extends MovingEntity2 {

    /**
     * Fixed kind id 5; place defers to Game.instance with currentNode.
     */
    @Override
    int getKind() {
        return 5;
    }

    @Override
    void place(float x, float y, float z, boolean flag) {
        Game.instance.drawWithFlipAlt(currentNode, x, y, z, flag);
    }
}
