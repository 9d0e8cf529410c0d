/*
 * A Piece that also carries integer tile coordinates tileX and tileY.
 */
package com.rendavan.dungeons;

class CellCoord extends Piece {
    int tileX;
    int tileY;

    CellCoord() {
    }
}
