/*
 * Plain holder for six floats: minimum and maximum x, y and z.
 */
package com.rendavan.dungeons;

class Box
{
	float minX;
	float minY;
	float minZ;
	float maxX;
	float maxY;
	float maxZ;
}
