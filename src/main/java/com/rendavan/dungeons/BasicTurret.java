/*
 * Gives a turret fixed starting stats and the ledger's basic turret animations, and reports an
 * attack range of 4.
 */
package com.rendavan.dungeons;

class BasicTurret extends TargetingAction {
	{
		maxHp = 0x50;
		hp = 0x50;
		attackScale = 0x05;
		attackBase = 0x0c;
		defense = 0x02;
		level = 0x04;
		range = 0x0c;
		speed = 0.6f;
		animations = Game.instance.ledger.basicTurret;
	}

	@Override
	int getAttackRange() {
		return 0x04;
	}

	protected void update() {
		throw new AbstractMethodError();
	}
}
