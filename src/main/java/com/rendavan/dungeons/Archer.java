/*
 * Configures a ranged enemy whose constructor picks one of two stat sets by variant, and which may
 * drop an item when it leaves its tile.
 */
package com.rendavan.dungeons;

class Archer extends TimedAiController {

	int variant;

	Archer() {
		this(0);
	}

	Archer(int dt) {
		super();
		// Variant 1 is the lighter build: 30 hp, attack scale 1 and base 4, and a dodge chance of
		// 55; any other value gives 45 hp with scale 2 and base 6.
		if (dt == 1) {
			this.maxHp = 30;
			this.attackScale = 1;
			this.attackBase = 4;
			this.variant = 1;
			this.dodgeChance = 55;
		} else {
			this.maxHp = 45;
			this.attackScale = 2;
			this.attackBase = 6;
			this.variant = 0;
		}
		// hp starts full, after maxHp is chosen by the branch above.
		this.hp = this.maxHp;
		this.pendingAttack = null;
		this.defense = 0;
		this.level = 2;
		this.range = 7;
		this.speed = 0.3f;
		this.animations = Game.instance.ledger.archerAnimations;
	}

	@Override
	int getBaseRange() {
		return variant;
	}

	@Override
	int getAttackRange() {
		return 1;
	}

	@Override
	void leaveTile() {
		super.leaveTile();
		// A roll below 40 creates an item with id 0 and hands it to the launchCentered of the tile
		// being left.
		if (MathUtil.randomIntInRange(0, 100) < 40) {
			DungeonCard w = Game.instance.createItem(0);
            this.tile.launchCentered(w);
		}
	}

	protected void missingImplementation() {
		throw new AbstractMethodError();
	}
}
