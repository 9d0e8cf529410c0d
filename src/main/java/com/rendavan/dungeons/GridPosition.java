/*
 * Holds a pair of integer grid coordinates, X and Y.
 */
package com.rendavan.dungeons;

class GridPosition {
    int gridX;
    int gridY;
}
