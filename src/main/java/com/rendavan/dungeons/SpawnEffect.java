package com.rendavan.dungeons;

class SpawnEffect extends MovingEntity2 {

    /**
     * Fixed kind id 5; moveTo defers to Game.Clock with currentNode.
     */
    @Override
    int getKind() {
        return 5;
    }

    @Override
    void moveTo(float x, float y, float z, boolean flag) {
        Game.Clock.moveObjectTo(currentNode, x, y, z, flag);
    }
}
