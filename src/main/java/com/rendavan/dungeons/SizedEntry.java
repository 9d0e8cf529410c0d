package com.rendavan.dungeons;

/**
 * Base for pieces carrying an integer width and height.
 */
abstract class SizedEntry extends Piece {
	int width;
	int height;
}
