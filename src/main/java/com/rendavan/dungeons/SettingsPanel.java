/*
 * Battle unit built with fixed stats (200 hp, defense 7, level 12) and the ledger's default
 * animations, with attack range 19.
 */
package com.rendavan.dungeons;

class SettingsPanel extends BattleUnit {
	SettingsPanel() {
		this.maxHp = 200;
		this.hp = 200;
		this.attackScale = 10;
		this.attackBase = 22;
		this.defense = 7;
		this.level = 12;
		this.range = 30;
		this.speed = 0.3f;
		this.animations = Game.instance.ledger.defaultAnimations;
	}

	@Override
	int getAttackRange() {
		return 19;
	}

	protected void update() {
		throw new AbstractMethodError();
	}
}
