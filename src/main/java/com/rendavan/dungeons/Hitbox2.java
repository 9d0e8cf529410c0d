/*
 * Plain data holder: a texture with position, size, angle, layer and visibility.
 */
package com.rendavan.dungeons;

class Hitbox2 {
    Texture shape;
    float posX;
    float posY;
    float sizeX;
    float sizeY;
    float angle;
    int layer;
    boolean visible;
}
