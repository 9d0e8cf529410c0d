package com.rendavan.dungeons;

/**
 * A script Piece carrying the hp that runCommands takes from the first stand; no logic of its own.
 */
class SkillBase extends Piece {
	int minValue;
}
