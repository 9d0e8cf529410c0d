/*
 * Abstract mesh data: vertex and part counts, TripleInt parts, a radius, and min and max bounds
 * per axis.
 */
package com.rendavan.dungeons;

abstract class BaseMesh {
	int vertexCount;
	int partCount;
	TripleInt[] parts;
	float radius;
	float minX;
	float minY;
	float minZ;
	float maxX;
	float maxY;
	float maxZ;
}
