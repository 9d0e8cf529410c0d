/*
 * Weak TargetingUnit that shoots the focus cell when findAttackPath reports a direct slot, steps
 * toward it for results of 10 or more, and otherwise waits 800 and calls updateTarget. Either
 * success sets sizeClass 1 and stores the focus cell in pendingTarget.
 */
package com.rendavan.dungeons;

class ScoutEnemy extends TargetingUnit {
	ScoutEnemy() {
		super();

		this.maxHp = 50;
		this.hp = 50;
		this.attackScale = 4;
		this.attackBase = 7;
		this.defense = 3;
		this.level = 4;
		this.chargeTime = 800;
		this.range = 12;
		this.speed = 0.5f;
		this.animations = Game.instance.ledger.scoutAnims;
		this.resistIce = -10;
		this.cooldown = 800;
		this.moveDuration = 480.0f;
		this.dodgeChance = 30;
	}

	@Override
	int getAttackRange()
	{
		return 11;
	}

	@Override
	void beginApproach()
	{
		// Only an idle target is approached: the unit faces it, activates its units, enters state
		// 1 and checks back after 100; otherwise it waits 800.
		if(this.target != null && this.target.isIdle())
		{
			float dx = this.target.originX - this.tile.originX;
			float dy = this.target.originY - this.tile.originY;
			this.setFacing(dx, dy);
			this.target.setUnitsActive();
			this.state = 1;
			this.playAnimation(1);
			this.actionTimer = 0L;
			this.cooldown = 100;
		}
		else
		{
			this.cooldown = 800;
		}
	}

	@Override
	void chooseAction()
	{
		int slot = this.findAttackPath();
		if(slot >= 0 && slot < 4)
		{
			this.sizeClass = 1;
			this.pendingTarget = Game.instance.focusCell;
			// While the unit may not act, the cooldown is left unchanged.
			if(Game.instance.canAct())
			{
				this.cooldown = MathUtil.randomIntInRange(600, 1000);
				this.attackNearest();
			}
		}
		else if(slot >= 10)
		{
			this.sizeClass = 1;
			this.pendingTarget = Game.instance.focusCell;
			this.target = this.tile.neighbors[slot - 10];
			this.attackFrom = this.tile;
			Game.instance.entityList3.add(this);
		}
		else
		{
			this.cooldown = 800;
			this.updateTarget();
		}
	}

	protected void update() {
		throw new java.lang.AbstractMethodError();
	}

}
