/*
 * Battle unit with fixed stats whose actions follow a linked chain of path steps. chooseAction
 * reads the current step and, for a step with gridX 1, targets the neighbor cell it names and
 * queues the unit in entityList3. beginApproach then either marks an idle target or, when the
 * target is the focus cell, strikes the party with a fixed attack record.
 */
package com.rendavan.dungeons;

class PlayerUnit extends BattleUnit {

	PlayerUnit() {
		this.maxHp = 70;
		this.hp = 70;
		this.attackScale = 0;
		this.attackBase = 1;
		this.defense = 40;
		this.level = 50;
		this.range = 12;
		this.speed = 0.5f;
		this.resistFire = -10;
	}

	@Override
	int getAttackRange() {
		return 10;
	}

	@Override
	void beginApproach() {
		// An idle target is faced and marked, and consumes one pending path step. The player
		// tile is attacked only while a party member can still act.
		if (this.target != null) {
			if (this.target.isIdle()) {
				this.setFacing(this.target.originX - this.tile.originX, this.target.originY - this.tile.originY);
				this.target.setUnitsActive();
				this.state = 1;
				this.playAnimation(1);
				this.actionTimer = 0;
				if (this.hitSprite != null) {
					this.hitSprite = this.hitSprite.next;
				}
			} else if (this.target == Game.instance.focusCell) {
				// n is the value setFacing returns, and it is passed to hitParty along with the
				// attack.
				int n = this.setFacing(this.target.originX - this.tile.originX, this.target.originY - this.tile.originY);
				this.state = 3;
				this.playAnimation(1);
				this.actionTimer = 0;
				if (Game.instance.canAct()) {
					Game.instance.hitParty(this.spawnRecord(), n, 2, this.getFlagBits());
					Game.instance.applyZoom(Game.instance.playerHurtSound);
				}
			}
		}
	}

	/**
	 * Fills the shared static scratch record in place and returns it, so the caller must use it
	 * before any other BattleUnit overwrites it.
	 */
	SpawnRecord spawnRecord() {
		BattleUnit.scratchAttack.type = 1;
		BattleUnit.scratchAttack.x = 15;
		BattleUnit.scratchAttack.y = 17;
		BattleUnit.scratchAttack.subtype = 0;
		BattleUnit.scratchAttack.count = 0;
		return scratchAttack;
	}

	@Override
	void chooseAction() {
		// Starts over from attackSprite once the step chain has run out or has not begun.
		if (this.hitSprite == null) {
			this.hitSprite = this.attackSprite;
		}
		if (this.hitSprite == null) {
			return;
		}
		// Only steps with gridX 1 produce a target; gridY picks which neighbor of the current tile
		// is taken.
		if (this.hitSprite.gridX == 1) {
			PathNode pathNode = this.hitSprite;
			Cell cell = this.tile;
			Cell cell2 = cell.neighbors[pathNode.gridY];
			if (cell2 != null) {
				this.target = cell2;
				this.attackFrom = cell;
				Game.instance.entityList3.add(this);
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
