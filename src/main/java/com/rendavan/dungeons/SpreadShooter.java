package com.rendavan.dungeons;

/**
 * Battle unit firing type-9 shots. It fires an aimed volley on attack and a four-way spread
 * whenever it idles.
 */
class SpreadShooter
	extends BattleUnit {
	final int shotCount;
	final int shotSpacing;

	SpreadShooter() {
		this.shotCount = 10;
		this.shotSpacing = 20;
		this.maxHp = 200;
		this.hp = 200;
		this.attackScale = 25;
		this.attackBase = 35;
		this.defense = 10;
		this.level = 20;
		this.chargeTime = 720;
		this.range = 50;
		this.cooldown = 2000;
		this.speed = 0.4f;
		this.animations = Game.instance.ledger.shooterAnimations;
		this.resistMagic = 100;
		this.resistIce = 70;
		this.resistFire = -20;
	}

	@Override
	int getAttackRange() {
		return 28;
	}

	/**
	 * Four shots at speed 8 along ±X and ±Y, each started 0.25 out in its own direction. All are
	 * added to the current tile.
	 */
	void fireSpread() {
		float f = this.radius + 0.7f;
		MapObject2 mapObject2 = Game.instance.createDefault(this, 9, this.positionX + 0.25f, this.positionY, f, 8.0f, 0.0f, 0.0f, null);
		this.tile.addItem(mapObject2);
		mapObject2 = Game.instance.createDefault(this, 9, this.positionX, this.positionY + 0.25f, f, 0.0f, 8.0f, 0.0f, null);
		this.tile.addItem(mapObject2);
		mapObject2 = Game.instance.createDefault(this, 9, this.positionX - 0.25f, this.positionY, f, -8.0f, 0.0f, 0.0f, null);
		this.tile.addItem(mapObject2);
		mapObject2 = Game.instance.createDefault(this, 9, this.positionX, this.positionY - 0.25f, f, 0.0f, -8.0f, 0.0f, null);
		this.tile.addItem(mapObject2);
	}

	/**
	 * Shoots along the dominant axis of (f, f2), and ties go to X. With bl set, two flanking shots
	 * at 45° join it. 5.656854 is 8/√2, so every shot moves at speed 8.
	 */
	void fireAimed(float f, float f2, boolean bl) {
		float f3 = this.radius + 0.7f;
		if (Math.abs(f2) > Math.abs(f)) {
			if (f2 > 0.0f) {
				MapObject2 mapObject2 = Game.instance.createDefault(this, 9, this.positionX, this.positionY + 0.2f, f3, 0.0f, 8.0f, 0.0f, null);
				this.tile.addItem(mapObject2);
				if (bl) {
					mapObject2 = Game.instance.createDefault(this, 9, this.positionX - 0.1f, this.positionY + 0.1f, f3, -5.656854f, 5.656854f, 0.0f, null);
					this.tile.addItem(mapObject2);
					mapObject2 = Game.instance.createDefault(this, 9, this.positionX + 0.1f, this.positionY + 0.1f, f3, 5.656854f, 5.656854f, 0.0f, null);
					this.tile.addItem(mapObject2);
				}
			} else {
				MapObject2 mapObject2 = Game.instance.createDefault(this, 9, this.positionX, this.positionY - 0.2f, f3, 0.0f, -8.0f, 0.0f, null);
				this.tile.addItem(mapObject2);
				if (bl) {
					mapObject2 = Game.instance.createDefault(this, 9, this.positionX - 0.1f, this.positionY - 0.1f, f3, -5.656854f, -5.656854f, 0.0f, null);
					this.tile.addItem(mapObject2);
					mapObject2 = Game.instance.createDefault(this, 9, this.positionX + 0.1f, this.positionY - 0.1f, f3, 5.656854f, -5.656854f, 0.0f, null);
					this.tile.addItem(mapObject2);
				}
			}
		} else if (f > 0.0f) {
			MapObject2 mapObject2 = Game.instance.createDefault(this, 9, this.positionX + 0.2f, this.positionY, f3, 8.0f, 0.0f, 0.0f, null);
			this.tile.addItem(mapObject2);
			if (bl) {
				mapObject2 = Game.instance.createDefault(this, 9, this.positionX + 0.1f, this.positionY - 0.1f, f3, 5.656854f, -5.656854f, 0.0f, null);
				this.tile.addItem(mapObject2);
				mapObject2 = Game.instance.createDefault(this, 9, this.positionX + 0.1f, this.positionY + 0.1f, f3, 5.656854f, 5.656854f, 0.0f, null);
				this.tile.addItem(mapObject2);
			}
		} else {
			MapObject2 mapObject2 = Game.instance.createDefault(this, 9, this.positionX - 0.2f, this.positionY, f3, -8.0f, 0.0f, 0.0f, null);
			this.tile.addItem(mapObject2);
			if (bl) {
				mapObject2 = Game.instance.createDefault(this, 9, this.positionX - 0.1f, this.positionY - 0.1f, f3, -5.656854f, -5.656854f, 0.0f, null);
				this.tile.addItem(mapObject2);
				mapObject2 = Game.instance.createDefault(this, 9, this.positionX - 0.1f, this.positionY + 0.1f, f3, -5.656854f, 5.656854f, 0.0f, null);
				this.tile.addItem(mapObject2);
			}
		}
	}

	@Override
	void attackBasic() {
		// Acts only once actionTimer reaches chargeTime, which is 720 here. Until then the call
		// does nothing.
		if (this.actionTimer >= this.chargeTime) {
			float f = this.positionX;
			float f2 = this.tile.originX;
			float f3 = this.positionY;
			float f4 = this.tile.originY;
			// The aim vector is the target's position relative to the tile, while the ray starts
			// at the unit's world position.
			float f5 = this.target.originX - f2;
			float f6 = this.target.originY - f4;
			int n = Game.instance.findTargetAt(f + f2, f3 + f4, f5, f6);
			// A hit applies damage plus effect 2 with duration 10 and strength 20, then shows one
			// shot. A miss fires the three-shot fan instead.
			if (n >= 0) {
				BattleUnit.scratchAttack.type = 1;
				BattleUnit.scratchAttack.x = this.attackScale;
				BattleUnit.scratchAttack.y = this.attackBase;
				BattleUnit.scratchAttack.subtype = 2;
				BattleUnit.scratchAttack.subX = 10;
				BattleUnit.scratchAttack.subY = 20;
				BattleUnit.scratchAttack.count = 0;
				Game.instance.hitParty(scratchAttack, n, 1, this.getFlagBits());
				this.fireAimed(f5, f6, false);
			} else {
				this.fireAimed(f5, f6, true);
			}
			// Target, state and timer are cleared whether or not the ray hit.
			this.target = null;
			this.state = 0;
			this.actionTimer = 0;
		}
	}

	@Override
	void idle() {
		super.idle();
		this.fireSpread();
	}

	protected void update() {
		throw new AbstractMethodError();
	}
}
