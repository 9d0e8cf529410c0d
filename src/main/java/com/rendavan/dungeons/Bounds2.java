package com.rendavan.dungeons;

/**
 * right and bottom hold the width and height, not edge coordinates.
 */
class Bounds2 {
    int left;
    int top;
    int right;
    int bottom;
}
