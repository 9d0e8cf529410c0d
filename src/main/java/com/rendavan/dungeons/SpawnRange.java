/*
 * GridPoint2 position with minimum and maximum x and y bounds set by the constructor.
 */
package com.rendavan.dungeons;

class SpawnRange extends GridPoint2
{
	int minX;
	int minY;
	int maxX;
	int maxY;

	SpawnRange(int x, int y, int xmin, int ymin, int xmax, int ymax)
	{
		super(x,y);
		minX = xmin;
		minY = ymin;
		maxX = xmax;
		maxY = ymax;
	}
}
