/*
 * Entity with an Animated target and a 16-float array, the size of a 4x4 matrix.
 */
package com.rendavan.dungeons;

abstract class BaseEffect extends Entity {
	Animated target;
	float[] matrix = new float[16];
}
