package com.rendavan.dungeons;

/**
 * Four floats given at construction; HitBox.BOUNDS is the only instance.
 */
class FloatRect2 {
    float x;
    float y;
    float width;
    float height;

    FloatRect2(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
