package com.rendavan.dungeons;

/**
 * Plain triple of integer coordinates.
 */
class Point3 {
	int x;
	int y;
	int z;
}
