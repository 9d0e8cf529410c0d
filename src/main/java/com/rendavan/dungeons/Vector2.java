package com.rendavan.dungeons;

/**
 * Piece subclass that adds integer x and y.
 */
class Vector2 extends Piece {
	int x;
	int y;
}
