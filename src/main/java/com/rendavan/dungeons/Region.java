/*
 * Four float edges of a rectangle, together with an owning Cell.
 */
package com.rendavan.dungeons;

class Region {
    float bottom;
    float left;
    Cell owner;
    float right;
    float top;

    Region() {
    }
}
