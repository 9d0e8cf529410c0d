/*
 * Abstract holder of a texture anchor and an x, y position.
 */
package com.rendavan.dungeons;

abstract class Placement {
	Texture anchor;
	float x, y;
}
