package com.rendavan.dungeons;

/**
 * Plain integer rectangle given by its four edges.
 */
class Rect2 {
    int left, top, right, bottom;
}
