/*
 * A Hitbox2 with width, height, radius and mass added.
 */
package com.rendavan.dungeons;

class ExtendedHitbox extends Hitbox2 {
    float width;
    float height;
    float radius;
    float mass;
}
