/*
 * Kind-2 emitter settings that ParticleEmitter3 reads when it is set up.
 */
package com.rendavan.dungeons;

class EmitterConfig2 extends Node2 {
    @Override
    int getKind() {
        return 2;
    }
    float minSpeed;
    float maxSpeed;
    float gravity;
    int count;
    ColorRamp spawnShape;
    ExtendedHitbox motion = new ExtendedHitbox();
}
