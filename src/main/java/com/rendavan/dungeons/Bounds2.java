package com.rendavan.dungeons;

/**
 * Nothing here enforces left <= right or top <= bottom.
 */
class Bounds2 {
    int left;
    int top;
    int right;
    int bottom;
}
