/*
 * Four float edges of a rectangle, plus an integer flags field.
 */
package com.rendavan.dungeons;

class ScreenRect {
    float bottom;
    int flags;
    float left;
    float right;
    float top;

    ScreenRect() {
    }
}
