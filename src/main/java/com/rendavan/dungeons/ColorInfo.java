package com.rendavan.dungeons;

/**
 * Holds a start point, a velocity, a life value, a frame index and a four-byte rgba array.
 */
class ColorInfo {
	int startX;
	int startY;
	float velY;
	float velX;
	float life;
	int frame;
	byte[] rgba = new byte[] { 0, 0, 0, 0 };
}
