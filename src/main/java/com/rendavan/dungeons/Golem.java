/*
 * Configures a durable, ice-resistant enemy that uses the golem animations. Activation enters
 * state 9, draws an overlay on its tile and zeroes actionTimer. attackNearest makes a random
 * choice between two aim entries, and onSpawnDone resets to state 0 after 1000 timer units.
 */
package com.rendavan.dungeons;

class Golem extends TargetingUnit {
	final int recoveryTime = 1000;

	Golem() {
		this.maxHp = 125;
		this.hp = 125;
		this.attackScale = 6;
		this.attackBase = 16;
		this.defense = 5;
		this.level = 10;
		this.range = 20;
		this.speed = 0.6f;
		this.animations = Game.instance.ledger.golemAnimations;
		this.resistIce = 100;
	}

	@Override
	int getAttackRange() {
		return 15;
	}

	@Override
	void onActivate() {
		this.state = 9;
		playAnimation(5);
		Game.instance.drawOverlay(this.tile);
		this.actionTimer = 0;
	}

	@Override
	void attackNearest() {
		// A randomPercent roll above 70 faces the target with true and aims with entry 1; any
		// other roll faces with false and uses entry 0.
		if (MathUtil.randomPercent() > 70) {
			faceTarget(true);
			// If the animation array or the chosen entry is null, the golem only turns and skips
			// updateAim.
			if (this.animations != null) {
				IndexPair[] a = this.animations;
				if (a[1] != null) {
					Game.instance.updateAim(this, a[1]);
				}
			}
		} else {
			faceTarget(false);
			if (this.animations != null) {
				IndexPair[] a = this.animations;
				if (a[0] != null) {
					Game.instance.updateAim(this, a[0]);
				}
			}
		}
	}

	@Override
	void onSpawnDone() {
		// This uses the literal 1000 rather than recoveryTime, so changing that field alone does
		// not move this threshold.
		if (this.actionTimer >= 1000) {
			this.actionTimer = 0;
			this.state = 0;
		}
	}

	protected void missingImplementation() {
		throw new AbstractMethodError();
	}
}
