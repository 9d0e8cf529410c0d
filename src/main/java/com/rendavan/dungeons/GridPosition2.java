/*
 * Adds a column and row pair to Piece, with no behavior.
 */
package com.rendavan.dungeons;

class GridPosition2 extends Piece
{
    int col, row;
}
