package com.rendavan.dungeons;

/**
 * A monster record of the level format (Game.readMonster) that the hero hits in melee
 * (Game.attackMonster). Its reactions belong to the monster kinds that extend it.
 */
abstract class Monster extends Collider {
	int hitPoints;
	int flags;
	int kind;
	int level;

	abstract int getDefense();

	abstract void onHit(Cell room);

	abstract void onDeath(Cell room);

	abstract void dropLoot(Cell room);

	abstract void onLoaded();
}
