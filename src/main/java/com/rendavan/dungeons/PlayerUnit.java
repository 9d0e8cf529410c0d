package com.rendavan.dungeons;

class PlayerUnit extends BattleUnit {

	PlayerUnit() {
		this.attackBase = 70;
		this.hp = 70;
		this.damageMin = 0;
		this.damageMax = 1;
		this.cooldown = 40;
		this.chargeTime = 50;
		this.range = 12;
		this.dodgeChance = 0.5f;
		this.resistFire = -10;
	}

	@Override
	int getTypeId() {
		return 10;
	}

	@Override
	void beginApproach() {
		// An idle target is faced, interacted with, and consumes one pending path step. The player
		// tile is attacked only when the watchdog check passes.
		if (this.target != null) {
			if (this.target.isIdle()) {
				this.targetTile(this.target.positionX - this.tile.positionX, this.target.positionY - this.tile.positionY);
				this.target.interact();
				this.state = 1;
				this.playAnimation(1);
				this.actionTimer = 0;
				if (this.pendingAttack != null) {
					this.pendingAttack = this.pendingAttack.next;
				}
			} else if (this.target == Game.instance.playerTile) {
				int n = this.targetTile(this.target.positionX - this.tile.positionX, this.target.positionY - this.tile.positionY);
				this.state = 3;
				this.playAnimation(1);
				this.actionTimer = 0;
				if (Game.instance.watchdog.check()) {
					Game.instance.applyAttack(this.spawnRecord(), n, 2, this.getValue());
					Game.instance.playSoundGlobal(Game.instance.playerHurtSound);
				}
			}
		}
	}

	/**
	 * Fills the shared static scratchAttack and returns it, so the result is overwritten by the
	 * next unit that fills it.
	 */
	SpawnRecord spawnRecord() {
		BattleUnit.scratchAttack.kind = 1;
		BattleUnit.scratchAttack.minDamage = 15;
		BattleUnit.scratchAttack.maxDamage = 17;
		BattleUnit.scratchAttack.effect = 0;
		BattleUnit.scratchAttack.flags = 0;
		return scratchAttack;
	}

	@Override
	void chooseAction() {
		// Falls back to the path head. Only nodes with gridX 1 queue an action, using gridY as the
		// neighbour index. A missing neighbour queues nothing.
		if (this.pendingAttack == null) {
			this.pendingAttack = this.pathHead;
		}
		if (this.pendingAttack == null) {
			return;
		}
		if (this.pendingAttack.gridX == 1) {
			PathNode pathNode = this.pendingAttack;
			Cell cell = this.tile;
			Cell cell2 = cell.neighbors[pathNode.gridY];
			if (cell2 != null) {
				this.target = cell2;
				this.origin = cell;
				Game.instance.pendingActors.add(this);
			}
		}
	}

	@Override
	SpawnRecord getAttack() {
		return this.spawnRecord();
	}

	protected void update() {
		throw new AbstractMethodError();
	}

}
