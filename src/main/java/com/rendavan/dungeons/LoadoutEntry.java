package com.rendavan.dungeons;

/**
 * A script Piece naming the battle that runCommands starts; no logic of its own.
 */
class LoadoutEntry extends Piece {
	int battleId;
}
