package com.rendavan.dungeons;

/**
 * Adds integer source position and size fields to Descriptor.
 */
class Viewport extends Descriptor
{
	int sourceWidth;
	int sourceHeight;
	int sourceX;
	int sourceY;
}
