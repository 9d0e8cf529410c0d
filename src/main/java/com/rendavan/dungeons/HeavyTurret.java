package com.rendavan.dungeons;

class HeavyTurret extends TargetingUnit {
	{
		maxHp = 0x78;
		hp = 0x78;
		attackScale = 0x05;
		attackBase = 0x10;
		defense = 0x05;
		level = 0x0a;
		range = 0x0f;
		speed = 0.1f;
		animations = Game.instance.ledger.heavyTurret;
		resistPhysical = -10;
		resistFire = -10;
		resistIce = 30;
	}

	@Override
	int getAttackRange() {
		return 0x07;
	}

	@Override
	void beginApproach() {
		if (target == null) {
			return;
		}
		// Only starts on a target that is idle and in room mode. Otherwise state and animation are
		// untouched.
		if (!target.isIdle() || !target.isRoomMode()) {
			return;
		}

		float dx = target.originX - tile.originX;
		float dz = target.originY - tile.originY;
		setFacing(dx, dz);
		
		target.setUnitsActive();
		state = 1;
		playAnimation(1);
		actionTimer = 0;
	}

	@Override
	void seekTarget() {
		if (MathUtil.randomPercent() < spawnChance) {
			int dir = indexOfTarget();
			int idx = findOpenNear(dir);
			// A negative index leaves every targeting field unchanged.
			if (idx >= 0) {
				target = tile.neighbors[idx];
				attackFrom = tile;
				lastTarget = tile;
				Game.instance.entityList3.add(this);
			}
		} else {
			// A failed roll clears lastTarget but keeps target.
			lastTarget = null;
		}
	}

	protected void update() {
		throw new AbstractMethodError();
	}
}
