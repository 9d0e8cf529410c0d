/*
 * Mutable holder of tile coordinates, scale, rotation, opacity, layer and label.
 */
package com.rendavan.dungeons;

class TileInfo
{
	int tileX;
	int tileY;
	
	float scale;
	float rotation;
	float opacity;
	
	int layer;
	String label;
}
