package com.rendavan.dungeons;

/**
 * Three int coordinates, declared in the order Y, Z, X.
 */
class Point32 {
	int posY;
	int posZ;
	int posX;
}
