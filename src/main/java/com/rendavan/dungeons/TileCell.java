/*
 * Piece subclass that adds a column and row index.
 */
package com.rendavan.dungeons;

class TileCell extends Piece {
	int column;
	int row;
}
