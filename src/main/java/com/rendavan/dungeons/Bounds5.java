/*
 * Plain holder of an integer rectangle plus an extra int array.
 */
package com.rendavan.dungeons;

class Bounds5{
	int x;
	int y;
	int width;
	int height;
	int[] values;
}
