/*
 * Hazard subclass that adds plain chunk position, tile, type and status fields.
 */
package com.rendavan.dungeons;

class MapChunk extends BaseHazard {
	int chunkX;
	int chunkY;
	int tileWidth;
	int tileHeight;
	int tileCount;
	int typeId;
	int hp;
	int mask;
	int buffValue;
}
