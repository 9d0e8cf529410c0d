/*
 * Integer rectangle: position, size and a separate x/y offset.
 */
package com.rendavan.dungeons;

class Rect3 {
	int left;
	int top;
	int width;
	int height;
	int offsetX;
	int offsetY;
}
