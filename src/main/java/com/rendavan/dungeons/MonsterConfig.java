/*
 * Fixes a BattleUnit's starting stats to constants, uses the shared ledger's monster animations
 * and reports an attack range of 21.
 */
package com.rendavan.dungeons;

class MonsterConfig extends BattleUnit {
	MonsterConfig() {
		maxHp = 200;
		hp = 200;
		attackScale = 15;
		attackBase = 22;
		defense = 15;
		level = 20;
		range = 50;
		speed = 0.6f;
		animations = Game.instance.ledger.monsterAnimations;
		resistIce = -20;
	}

	protected void update() {
		throw new AbstractMethodError();
	}

	@Override
	int getAttackRange() {
		return 21;
	}
}
