/*
 * Holds an integer rectangle and tests points against it, edges included.
 */
package com.rendavan.dungeons;

class HitRect extends ManagedEntity {
    int x;
    int y;
    int width;
    int height;

    boolean containsPoint(float tx, float ty) {
        return tx >= x && tx <= x + width && ty >= y && ty <= y + height;
    }
}
