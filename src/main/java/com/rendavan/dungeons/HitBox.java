/*
 * Pairs an owning Texture with a constant rectangle that PulsingMarker passes to height sampling.
 */
package com.rendavan.dungeons;

class HitBox
{
    Texture owner;

    static final FloatRect2 BOUNDS = new FloatRect2(81.0F, 121.0F, 34.81F, 9.0F);
}
