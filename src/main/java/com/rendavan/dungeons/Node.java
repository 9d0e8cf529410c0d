package com.rendavan.dungeons;

/**
 * One drawn part of a Collider, stored as row, level, column and the region texture. Parts with
 * bit 0x02 of row are blended, and of those a column of 16 glows.
 */
class Node {
	int row;
	int level;
	int column;
	Texture region;
}
