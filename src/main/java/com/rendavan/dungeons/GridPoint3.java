package com.rendavan.dungeons;

/** Int-coordinate 2D point. */
class GridPoint3 {
    int x;
    int y;

    /**
     * Stores any int pair as given, negatives included.
     */
    GridPoint3(int x, int y) { this.x = x; this.y = y; }
}
