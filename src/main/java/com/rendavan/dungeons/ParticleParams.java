/*
 * Plain particle settings: a looping flag, rates, scale, and min and max ranges for life, speed
 * and size.
 */
package com.rendavan.dungeons;

class ParticleParams {
    boolean looping;
    int emitRate;
    int burstCount;
    float scale;
    int minLife;
    int maxLife;
    int minSpeed;
    int maxSpeed;
    int minSize;
    int maxSize;
    int gravity;
}
