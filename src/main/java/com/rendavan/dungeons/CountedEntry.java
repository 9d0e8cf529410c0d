/*
 * Pairs a packed pair with an int count; no behaviour of its own.
 */
package com.rendavan.dungeons;

class CountedEntry extends PackedPair
{
	int count;

	CountedEntry() { }
}
