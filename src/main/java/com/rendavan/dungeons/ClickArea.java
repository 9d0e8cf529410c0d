/*
 * Rectangle hit test whose contains accepts points on all four edges, so a width of 0 still
 * matches a vertical line.
 */
package com.rendavan.dungeons;

class ClickArea extends Bounds2 {
    int left3;
    int top3;
    int width;
    int height;
    
    boolean contains(float x, float y) {
        if (x >= (float)left3 && x <= (float)(left3 + width)) {
            if (y >= (float)top3 && y <= (float)(top3 + height)) {
                return true;
            }
        }
        return false;
    }
    
}
