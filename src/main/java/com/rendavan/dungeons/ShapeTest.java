/*
 * Abstract collision shape: subclasses answer rectangle intersection, point and box containment
 * tests, while findDistance returns -1 unless a subclass overrides it.
 */
package com.rendavan.dungeons;

abstract class ShapeTest {
	int index = -1;
	
	abstract boolean intersects(float minX, float minY, float maxX, float maxY, float[] outPoint);
	
	abstract boolean containsPoint(float px, float py, float pz, float[] outPoint);

	abstract boolean containsBox(float cx, float cy, float size);

	float findDistance(float x1, float y1, float z1, float x2, float y2, float z2, float dx, float dy,
					   float dz, float[] outPoint) {
		return -1f;
	}
}
