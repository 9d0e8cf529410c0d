/*
 * Circle in the XY plane used as a shape test: it rejects every intersection and point query,
 * accepts boxes by squared distance, and yields a constant value inside its radius.
 */
package com.rendavan.dungeons;

class CircleShape extends ShapeTest {
float centerX;
float centerY;
float velocity;
float radius;
float value;

@Override
boolean intersects(float x0, float y0, float z0, float radiusXY, float[] out) {
return false;
}

@Override
boolean containsPoint(float x0, float y0, float z0, float[] out) {
return false;
}

@Override
boolean containsBox(float x0, float y0, float radiusXY) {
float dx = x0 - centerX;
float dy = y0 - centerY;
return dx * dx + dy * dy - radiusXY * radiusXY <= radius * radius;
}

float valueAt(float x, float y) {
	float dx = x - centerX;
	float dy = y - centerY;
	if (dx * dx + dy * dy > radius * radius) {
		return 0.0F;
	}
	return value;
}
}
