package com.rendavan.dungeons;

/**
 * Link to a room that Game.detachRoom breaks: the room is dropped and the portal closed.
 */
abstract class Portal {
	Cell room;

	abstract void close();
}
