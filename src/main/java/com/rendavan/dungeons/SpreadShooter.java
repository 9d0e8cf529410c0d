/*
 * Ranged battle unit with fixed stats that shoots type-9 projectiles at speed 8 into its own tile.
 * Each idle call fires four shots along +X, +Y, -X and -Y. Once charged, attackBasic aims along
 * the axis toward its target. When findTargetAt returns an index, it hits the party directly and
 * fires one shot; otherwise it fires three. It then returns to state 0.
 */
package com.rendavan.dungeons;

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
		// Animations come from the ledger held by Game.instance, so that must exist before this
		// unit is built.
		this.animations = Game.instance.ledger.shooterAnimations;
		this.resistMagic = 100;
		this.resistIce = 70;
		this.resistFire = -20;
	}

	@Override
	int getAttackRange() {
		return 28;
	}

	void fireSpread() {
		// Every shot starts at height radius + 0.7.
		float z = this.radius + 0.7f;
		// Four shots, each starting 0.25 from the center in its own direction of travel.
		MapObject2 shot = Game.instance.createDefault(this, 9, this.positionX + 0.25f, this.positionY, z, 8.0f, 0.0f, 0.0f, null);
		this.tile.addItem(shot);
		shot = Game.instance.createDefault(this, 9, this.positionX, this.positionY + 0.25f, z, 0.0f, 8.0f, 0.0f, null);
		this.tile.addItem(shot);
		shot = Game.instance.createDefault(this, 9, this.positionX - 0.25f, this.positionY, z, -8.0f, 0.0f, 0.0f, null);
		this.tile.addItem(shot);
		shot = Game.instance.createDefault(this, 9, this.positionX, this.positionY - 0.25f, z, 0.0f, -8.0f, 0.0f, null);
		this.tile.addItem(shot);
	}

	/**
	 * Shoots along the dominant axis of (aimX, aimY), and ties go to X. With flanking set, two
	 * flanking shots at 45° join it. 5.656854 is 8/√2, so every shot moves at speed 8.
	 */
	void fireAimed(float aimX, float aimY, boolean flanking) {
		float z = this.radius + 0.7f;
		// Example: aim (3, -5) has |y| > |x| with y negative, so the main shot goes -Y from 0.2
		// below center; aim (4, 4) is a tie and goes +X.
		if (Math.abs(aimY) > Math.abs(aimX)) {
			if (aimY > 0.0f) {
				MapObject2 shot = Game.instance.createDefault(this, 9, this.positionX, this.positionY + 0.2f, z, 0.0f, 8.0f, 0.0f, null);
				this.tile.addItem(shot);
				if (flanking) {
					// Flanking shots start 0.1 out on both axes and lean 45° to either side of the
					// main direction.
					shot = Game.instance.createDefault(this, 9, this.positionX - 0.1f, this.positionY + 0.1f, z, -5.656854f, 5.656854f, 0.0f, null);
					this.tile.addItem(shot);
					shot = Game.instance.createDefault(this, 9, this.positionX + 0.1f, this.positionY + 0.1f, z, 5.656854f, 5.656854f, 0.0f, null);
					this.tile.addItem(shot);
				}
			} else {
				MapObject2 shot = Game.instance.createDefault(this, 9, this.positionX, this.positionY - 0.2f, z, 0.0f, -8.0f, 0.0f, null);
				this.tile.addItem(shot);
				if (flanking) {
					shot = Game.instance.createDefault(this, 9, this.positionX - 0.1f, this.positionY - 0.1f, z, -5.656854f, -5.656854f, 0.0f, null);
					this.tile.addItem(shot);
					shot = Game.instance.createDefault(this, 9, this.positionX + 0.1f, this.positionY - 0.1f, z, 5.656854f, -5.656854f, 0.0f, null);
					this.tile.addItem(shot);
				}
			}
		} else if (aimX > 0.0f) {
			MapObject2 shot = Game.instance.createDefault(this, 9, this.positionX + 0.2f, this.positionY, z, 8.0f, 0.0f, 0.0f, null);
			this.tile.addItem(shot);
			if (flanking) {
				shot = Game.instance.createDefault(this, 9, this.positionX + 0.1f, this.positionY - 0.1f, z, 5.656854f, -5.656854f, 0.0f, null);
				this.tile.addItem(shot);
				shot = Game.instance.createDefault(this, 9, this.positionX + 0.1f, this.positionY + 0.1f, z, 5.656854f, 5.656854f, 0.0f, null);
				this.tile.addItem(shot);
			}
		} else {
			MapObject2 shot = Game.instance.createDefault(this, 9, this.positionX - 0.2f, this.positionY, z, -8.0f, 0.0f, 0.0f, null);
			this.tile.addItem(shot);
			if (flanking) {
				shot = Game.instance.createDefault(this, 9, this.positionX - 0.1f, this.positionY - 0.1f, z, -5.656854f, -5.656854f, 0.0f, null);
				this.tile.addItem(shot);
				shot = Game.instance.createDefault(this, 9, this.positionX - 0.1f, this.positionY + 0.1f, z, -5.656854f, 5.656854f, 0.0f, null);
				this.tile.addItem(shot);
			}
		}
	}

	@Override
	void attackBasic() {
		// Acts only once actionTimer reaches chargeTime, which is 720 here. Until then the call
		// does nothing.
		if (this.actionTimer >= this.chargeTime) {
			// The aim vector runs between cell origins only; the unit's own position inside its
			// tile feeds only the world point passed to findTargetAt.
			float offsetX = this.positionX;
			float tileX = this.tile.originX;
			float offsetY = this.positionY;
			float tileY = this.tile.originY;
			float aimX = this.target.originX - tileX;
			float aimY = this.target.originY - tileY;
			// A non-negative result is passed to hitParty as the struck index; a negative one
			// widens the volley to three shots instead.
			int n = Game.instance.findTargetAt(offsetX + tileX, offsetY + tileY, aimX, aimY);
			if (n >= 0) {
				// Fills the shared static scratch record: type 1 with attackScale and attackBase,
				// subtype 2 with 10 and 20, which hitParty consumes at once.
				BattleUnit.scratchAttack.type = 1;
				BattleUnit.scratchAttack.x = this.attackScale;
				BattleUnit.scratchAttack.y = this.attackBase;
				BattleUnit.scratchAttack.subtype = 2;
				BattleUnit.scratchAttack.subX = 10;
				BattleUnit.scratchAttack.subY = 20;
				BattleUnit.scratchAttack.count = 0;
				Game.instance.hitParty(scratchAttack, n, 1, this.getFlagBits());
				this.fireAimed(aimX, aimY, false);
			} else {
				this.fireAimed(aimX, aimY, true);
			}
			// Clearing target and state and zeroing actionTimer ends the attack, so the next one
			// waits a full chargeTime again.
			this.target = null;
			this.state = 0;
			this.actionTimer = 0;
		}
	}

	@Override
	void idle() {
		// The parent's idle runs first, then the four-way burst, on each idle call.
		super.idle();
		this.fireSpread();
	}

	protected void update() {
		throw new AbstractMethodError();
	}
}
