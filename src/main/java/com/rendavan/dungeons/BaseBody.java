/*
 * Abstract holder of an id, kind, count, radius, and min and max bounds per axis.
 */
package com.rendavan.dungeons;

abstract class BaseBody {
	int id;
	int kind;
	int count;
	float radius;
	float minX;
	float minY;
	float minZ;
	float maxX;
	float maxY;
	float maxZ;
}
