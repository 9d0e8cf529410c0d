package com.rendavan.dungeons;

/**
 * Something drawn at a point of its cell: positionX and positionY are the cell-relative x and y,
 * and radius is the height (the z of the point).
 */
abstract class Animatable extends BaseMarker {
	float positionX;
	float positionY;
	float radius;

	abstract void update();

	abstract void onTouch(Cell cell);
}
