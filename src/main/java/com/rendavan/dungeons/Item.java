/*
 * Abstract Bounds2 subtype that adds only a float value field.
 */
package com.rendavan.dungeons;

abstract class Item extends Bounds2
{
	float value;
}
