package com.rendavan.dungeons;

/**
 * Abstract base holding a level, an origin point and a lastId that starts at -1.
 */
abstract class BaseCursor {
	int level;
	int lastId = -1;
	int originX;
	int originY;
}
