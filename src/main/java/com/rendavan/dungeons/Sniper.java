/*
 * Configures a long-range enemy. Once actionTimer reaches chargeTime, it fires at its target with
 * a damage payload, and it may drop an item when it leaves its tile.
 */
package com.rendavan.dungeons;

class Sniper extends BattleUnit {

	Sniper() {
		this.maxHp = 120;
		this.hp = 120;
		this.attackScale = 7;
		this.attackBase = 18;
		this.pendingAttack = null;
		this.defense = 4;
		this.level = 5;
		this.range = 30;
		this.speed = 0.3f;
		this.animations = Game.instance.ledger.sniperAnimations;
		this.cooldown = 800;
		this.moveDuration = 400f;
	}

	@Override
	int getAttackRange() {
		return 20;
	}

	@Override
	void attackBasic() {
		// Until actionTimer reaches chargeTime, nothing happens. After that, the target, state and
		// timer are cleared whether or not the shot landed.
		if (this.actionTimer >= this.chargeTime) {
			int r = MathUtil.randomPercent();
			// A roll above dodgeChance lets the shot go ahead; the same roll also decides the
			// extra payload below.
			if (r > this.dodgeChance) {
				float dx = this.offsetX;
				float dy = this.offsetY;
				Cell cell = this.tile;
				// The shot starts at the tile origin plus the unit's offset and is aimed along the
				// vector from the tile origin to the target's origin.
				float ox = cell.originX + dx;
				float oy = cell.originY + dy;
				float dx2 = this.target.originX - cell.originX;
				float dy2 = this.target.originY - cell.originY;
				int facing = Game.instance.findTargetAt(ox, oy, dx2, dy2);
				// A negative result means nothing was found along that line, so no hit is sent.
				if (facing >= 0) {
					// This fills the static BattleUnit.scratchAttack rather than a new record, so
					// the next attack that fills it overwrites these values.
					SpawnRecord attack = BattleUnit.scratchAttack;
					attack.type = 1;
					attack.x = attackScale;
					attack.y = attackBase;
					attack.subtype = 0;
					// For example, r = 85 sets count to 0x400 with value 0, while r = 75 leaves
					// count at 0. With count at 0, SpawnRecord.write stores no value.
					if (r > 80) {
						attack.count = 0x400;
						attack.value = 0;
					} else {
						attack.count = 0;
					}
					Game.instance.hitParty(attack, facing, 1, getFlagBits());
				}
			}
			this.target = null;
			this.state = 0;
			this.actionTimer = 0;
		}
	}

	@Override
	void leaveTile() {
		super.leaveTile();
		// A randomPercent roll below 70 creates an item with id 0 and hands it to the tile being
		// left.
		if (MathUtil.randomPercent() < 70) {
			DungeonCard card = Game.instance.createItem(0);
			tile.launchCentered(card);
		}
	}

	protected void missingImplementation() {
		throw new AbstractMethodError();
	}
}
