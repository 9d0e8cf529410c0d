/*
 * Adds count, limit and step int fields to a piece; no behaviour of its own.
 */
package com.rendavan.dungeons;

class CounterRecord2 extends Piece
{
	int count;
	int limit;
	int step;

	CounterRecord2() { }
}
