/*
 * Abstract base whose default hitTest reports no hit by returning -1.
 */
package com.rendavan.dungeons;

abstract class HitResolver
{
	int hitTest(float tileX, float tileY)
	{
		return -1;
	}
}
