package com.rendavan.dungeons;

/**
 * Abstract holder of current and maximum hp, ap and mp.
 */
abstract class Stats {
	int maxHp;
	int hp;
	int maxAp;
	int ap;
	int maxMp;
	int mp;
}
