/*
 * Data holder for a sprite: id, name, speeds, vertex layers, animations and events.
 */
package com.rendavan.dungeons;

class SpriteDefinition {
	int id;
	String name;
	float speedX, speedY;
	VertexGroup layers[];
	ChunkList[] animations;
	Event[] events;
}
