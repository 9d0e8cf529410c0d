package com.rendavan.dungeons;

/**
 * Four float position values and two texture coordinate pairs, u0/v0 and u1/v1.
 */
class Quad {
	float left;
	float top;
	float right;
	float bottom;
	float u0;
	float v0;
	float u1;
	float v1;
}
