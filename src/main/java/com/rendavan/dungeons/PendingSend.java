/*
 * Holds a queued Rect3 together with the ItemData flags value it came with.
 */
package com.rendavan.dungeons;

class PendingSend
{
	int sequence;
	Rect3 packet;
}
