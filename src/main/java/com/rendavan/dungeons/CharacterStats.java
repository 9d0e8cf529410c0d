/*
 * BaseBody carrying six integer stats; it has no methods of its own.
 */
package com.rendavan.dungeons;

class CharacterStats extends BaseBody {
	int hp2;
	int mp2;
	int atk;
	int def;
	int spd;
	int luck;
}
