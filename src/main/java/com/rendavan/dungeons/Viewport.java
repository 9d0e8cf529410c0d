package com.rendavan.dungeons;

/**
 * Adds integer source position and size fields to Label.
 */
class Viewport extends Label
{
	int sourceWidth;
	int sourceHeight;
	int sourceX;
	int sourceY;
}
