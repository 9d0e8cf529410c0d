/*
 * Melee battle unit with fixed stats whose chooseAction either strikes the focus cell, steps
 * toward it or waits 1500; each strike faces the target, rebuilds the transform and enters state
 * 7, and onCast fires rangedAttack(3).
 */
package com.rendavan.dungeons;

class ChaserEnemy extends BattleUnit {
	ChaserEnemy() {
		super();

		this.maxHp = 90;
		this.hp = 90;
		this.attackScale = 7;
		this.attackBase = 15;
		this.range = 25;
		this.speed = 0.6f;
		this.cooldown = 1500;
	}

	@Override
	int getAttackRange()
	{
		return 9;
	}

	/**
	 * With no animation table or a null first entry the strike still happens; only the aim update
	 * is skipped.
	 */
	void attackAt(float dx, float dy)
	{
		this.setFacing(dx, dy);
		MathUtil.setRotationTranslation(this.offsetX, this.offsetY, this.cosAngle, this.sinAngle,
				this.positionX, this.positionY, this.radius, this.matrix);
		this.state = 7;
		this.playAnimation(2);
		if(this.animations != null)
		{
			IndexPair action = this.animations[0];
			if(action != null)
			{
				Game.instance.updateAim(this, action);
			}
		}
	}

	@Override
	void chooseAction()
	{
		int slot = this.findAttackPath();
		// Even when a step is needed, if the direction to the focus cell is known and reachable
		// without triggers the unit strikes instead; a known but blocked direction waits 1500, and
		// only an unknown one moves it to neighbour slot minus 10.
		if(slot >= 10)
		{
			if(Game.instance.canAct())
			{
				this.target = Game.instance.focusCell;
				float dx = this.target.originX - this.tile.originX;
				float dy = this.target.originY - this.tile.originY;
				int path = Game.instance.directionIndex(dx, dy);
				if(path >= 0)
				{
					if(this.tile.canReachNoTriggers(path))
					{
						this.cooldown = MathUtil.randomIntInRange(1500, 2000);
						this.attackAt(dx, dy);
					}
					else
					{
						this.cooldown = 1500;
					}
				}
				else
				{
					path = slot - 10;
					this.cooldown = 1500;
					this.target = this.tile.neighbors[path];
					this.attackFrom = this.tile;
					Game.instance.entityList3.add(this);
				}
			}
		}
		else if(slot >= 0 && slot < 4)
		{
			if(Game.instance.canAct())
			{
				this.target = Game.instance.focusCell;
				float dx = this.target.originX - this.tile.originX;
				float dy = this.target.originY - this.tile.originY;
				this.cooldown = MathUtil.randomIntInRange(1500, 2000);
				this.attackAt(dx, dy);
			}
		}
		else
		{
			// Negative results and 4 to 9 simply wait 1500.
			this.cooldown = 1500;
		}
	}

	@Override
	void onCast()
	{
		this.rangedAttack(3);
	}

	protected void update() {
		throw new java.lang.AbstractMethodError();
	}

}
