/*
 * Piece subclass that adds integer sizes along X and Y.
 */
package com.rendavan.dungeons;

class Hitbox extends Piece {
	int sizeX;
	int sizeY;
}
