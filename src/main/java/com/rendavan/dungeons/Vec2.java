/*
 * Mutable pair of float coordinates with no behaviour.
 */
package com.rendavan.dungeons;

class Vec2 {
	float x;
	float y;
}
