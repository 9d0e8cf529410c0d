/*
 * Sets up a high-level, ice-resistant enemy. Each time it may act, it runs a skill path search and
 * then either steps along the path or faces the focused cell and enters state 7. Activation puts
 * it in state 9 and zeroes actionTimer. onSpawnDone returns it to state 0 once that timer reaches
 * recoveryTime.
 */
package com.rendavan.dungeons;

class Dragon extends TargetingUnit {

	final int recoveryTime = 1000;

	Dragon() {
		this.maxHp = 100;
		this.hp = 100;
		this.attackScale = 6;
		this.attackBase = 16;
		this.defense = 5;
		this.level = 10;
		this.pendingAttack = Game.instance.ledger.secondSpawn;
		this.chargeTime = 800;
		this.range = 20;
		this.speed = 0.6f;
		this.resistIce = 100;
	}

	@Override
	int getAttackRange() {
		return 16;
	}

	void moveTo(float dx, float dy) {
		setFacing(dx, dy);

		// Builds this.matrix from the offset, cos and sin of the angle, position and radius
		// fields.
		MathUtil.setRotationTranslation(this.offsetX, this.offsetY, this.cosAngle, this.sinAngle, this.positionX, this.positionY, this.radius, this.matrix );

		this.state = 7;
		playAnimation(2);
	}

	@Override
	void onActivate() {
		this.state = 9;
		playAnimation(5);
		Game.instance.drawOverlay(this.tile);
		this.actionTimer = 0;
	}

	@Override
	void chooseAction() {
		// Does nothing on a turn the game does not allow acting.
		if (!Game.instance.canAct())
			return;

		// A null result means no path was found, so the dragon idles instead.
		BattleUnit.PathSearch result = findSkillPath(0.5f);

		if (result != null) {
			this.sizeClass = 1;
			Cell target = Game.instance.focusCell;
			this.lastTarget = target;

			// A positive step count means the target is not reached yet, so it takes the first
			// step. Zero means it faces the vector from its tile origin to the target's origin and
			// attacks from here.
			if (result.steps > 0) {
				// not adjacent yet: step along the path
				targetTile(result.firstStep);
			} else {
				this.target = target;
				float dx0 = target.originX - this.tile.originX;
				float dy0 = target.originY - this.tile.originY;
				moveTo(dx0, dy0);
			}
		} else {
			idle();
		}
	}

	@Override
	void onCast() {
		rangedAttack(130);
	}

	@Override
	void onSpawnDone() {
		// With recoveryTime at 1000, a timer of 999 leaves the state unchanged. A timer of 1000 or
		// more zeroes it and returns the dragon to state 0.
		if (this.actionTimer >= this.recoveryTime) {
			this.actionTimer = 0;
			this.state = 0;
		}
	}

	protected void missingImplementation() {
		throw new AbstractMethodError();
	}
}
