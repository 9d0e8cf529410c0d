/*
 * Holds a mutable pair of integer grid coordinates, set by the constructor.
 */
package com.rendavan.dungeons;

class GridPoint2 {
	int x, y;

	GridPoint2(int X, int Y) {
		x = X;
		y = Y;
	}
}
