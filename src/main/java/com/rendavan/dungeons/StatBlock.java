/*
 * Adds three integer fields, count, limit and delay, to a Piece.
 */
package com.rendavan.dungeons;

class StatBlock extends Piece {
	int count;
	int limit;
	int delay;
}
