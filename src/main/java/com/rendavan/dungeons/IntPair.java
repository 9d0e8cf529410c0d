/*
 * Mutable pair of two ints, x and y, with no behaviour.
 */
package com.rendavan.dungeons;

class IntPair
{
	int x;
	int y;
}
