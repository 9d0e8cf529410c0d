package com.rendavan.dungeons;

/**
 * An animation laid out on one texture: frameCount frames in rows of columns cells, each cell
 * cellSize of the texture wide and high, played over duration ticks. index is the tileset's place
 * in Game.profiles, which is what a saved AnimatedTile stores.
 */
class Tileset
{
	int index;
	int frameCount;
	int columns;
	float cellSize;
	int duration;

	Tileset(int index, int frameCount, int columns, float cellSize, int duration)
	{
		this.index = index;
		this.frameCount = frameCount;
		this.columns = columns;
		this.cellSize = cellSize;
		this.duration = duration;
	}
}
