/*
 * Plain data holder for a frame type, an offset and a scale.
 */
package com.rendavan.dungeons;

class SpriteFrame {
    int frameType;
    float offsetX;
    float offsetY;
    float scaleX;
    float scaleY;
}
