/*
 * Plain holder of a texture's position, size, scale, rotation and pivot.
 */
package com.rendavan.dungeons;

class SpriteTransform{
    float scaleX;
    Texture texture;
    float posX;
    float posY;
    float scaleY;
    float width;
    float height;
    float rotation;
    float pivotX;
    float pivotY;
}
