/*
 * Battle unit with fixed stats that chooses between shooting at the focus cell, a two-step
 * approach through a chosen neighbour slot, and walking toward a remembered cell or the first
 * enemy. chooseAction drives it: selectSlot may arm pendingSlot, and the next chooseAction then
 * either calls startAttack or retries. sizeClass works as a mode, 1 while following lastTarget and
 * 2 after giving it up, and decides whether writeTo and readFrom carry lastTarget. State 10,
 * entered by startAttack, is settled in resetState.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ArcherEnemy extends BattleUnit {
	/**
	 * Cell the unit walks toward while sizeClass is 1; set to the focus cell whenever
	 * findAttackPath succeeds.
	 */
	Cell lastTarget;
	/**
	 * Neighbour index armed by selectSlot, or -1 for none; while it is 0 or more, chooseAction
	 * skips path searching and tries startAttack.
	 */
	int pendingSlot;
	/**
	 * Facing index from setFacing or setFacingDir; attackNearest compares against it to spend one
	 * turn turning before it shoots.
	 */
	int lastSlot;

	/**
	 * animations refers to the ledger's fanSlots array itself, and 800 for cooldown and
	 * moveDuration is the default other methods restore.
	 */
	ArcherEnemy() {
		super();

		this.lastTarget = null;
		this.pendingSlot = -1;
		this.lastSlot = -1;
		this.maxHp = 400;
		this.hp = 400;
		this.attackScale = 15;
		this.attackBase = 30;
		this.defense = 10;
		this.level = 20;
		this.range = 500;
		this.speed = 0.7f;
		this.animations = Game.instance.ledger.fanSlots;
		this.resistPhysical = 10;
		this.resistMagic = 10;
		this.resistFire = 10;
		this.resistIce = 10;
		this.searchDepth = 4;
		this.cooldown = 800;
		this.moveDuration = 800.0f;
	}

	@Override
	int getAttackRange()
	{
		return 31;
	}

	@Override
	void beginApproach()
	{
		// No target means nothing happens. A busy target cancels any armed slot and waits 800; an
		// idle one is faced and activated, and the unit enters state 1 with animation 8 and the
		// altarSlot aim when a slot is armed, else animation 1 and the shrineSlot aim.
		if(this.target != null)
		{
			if(!this.target.isIdle())
			{
				this.pendingSlot = -1;
				this.cooldown = 800;
				this.moveDuration = 800.0f;
				return;
			}
			float dx = this.target.originX - this.tile.originX;
			float dy = this.target.originY - this.tile.originY;
			this.lastSlot = this.setFacing(dx, dy);
			this.target.setUnitsActive();
			this.state = 1;
			if(this.pendingSlot >= 0)
			{
				this.playAnimation(8);
				Game.instance.updateAim(this, Game.instance.ledger.altarSlot);
			}
			else
			{
				this.playAnimation(1);
				Game.instance.updateAim(this, Game.instance.ledger.shrineSlot);
			}
			this.actionTimer = 0L;
		}
	}

	/**
	 * Arms pendingSlot with a 400 move only if the unit may act, the cell two steps along slot is
	 * the focus cell and the first step is reachable without triggers; otherwise the step is a
	 * plain 800 move. Both paths zero the cooldown, so onMoveDone calls chooseAction as soon as
	 * the step ends.
	 */
	void selectSlot(int slot)
	{
		if(Game.instance.canAct())
		{
			Cell n = this.tile.neighbors[slot];
			Cell nn = n.neighbors[slot];
			if(nn == Game.instance.focusCell && this.tile.canReachNoTriggers(slot))
			{
				this.cooldown = 0;
				this.moveDuration = 400.0f;
				this.pendingSlot = slot;
				return;
			}
		}
		this.cooldown = 0;
		this.moveDuration = 800.0f;
	}

	/**
	 * Faces the focus cell, rebuilds the transform matrix from the new angle, and enters state 10
	 * with animation 9.
	 */
	void startAttack()
	{
		this.target = Game.instance.focusCell;
		float dx = this.target.originX - this.tile.originX;
		float dy = this.target.originY - this.tile.originY;
		this.lastSlot = this.setFacing(dx, dy);
		MathUtil.setRotationTranslation(this.offsetX, this.offsetY, this.cosAngle, this.sinAngle,
				this.positionX, this.positionY, this.radius, this.matrix);
		this.state = 10;
		this.playAnimation(9);
	}

	void startSpecial()
	{
		this.state = 11;
		this.playAnimation(10);
		this.cooldown = 1200;
		Game.instance.updateAim(this, this.animations[2]);
	}

	@Override
	void attackNearest()
	{
		this.target = Game.instance.focusCell;
		float dx = this.target.originX - this.tile.originX;
		float dy = this.target.originY - this.tile.originY;
		int dir = Game.instance.directionIndex(dx, dy);
		// A new direction only turns the unit and waits 400; a second call with the same direction
		// actually shoots.
		if(dir != this.lastSlot)
		{
			this.lastSlot = this.setFacingDir(dir);
			MathUtil.setRotationTranslation(this.offsetX, this.offsetY, this.cosAngle, this.sinAngle,
					this.positionX, this.positionY, this.radius, this.matrix);
			this.cooldown = 400;
		}
		else
		{
			// Values above 80 choose state 8 with animation 4 and aim entry 1; all others choose
			// state 6 with entry 0.
			if(MathUtil.randomPercent() > 80)
			{
				this.state = 8;
				this.playAnimation(4);
				Game.instance.updateAim(this, this.animations[1]);
			}
			else
			{
				this.state = 6;
				this.playAnimation(2);
				Game.instance.updateAim(this, this.animations[0]);
			}
			this.cooldown = MathUtil.randomIntInRange(800, 1500);
		}
	}

	@Override
	void readFrom(DataInputStream in, int version) throws IOException {
		super.readFrom(in, version);
		// super.readFrom has already restored sizeClass; mode 1 then reads a byte index into
		// layerList.actions and an int id, which that SectorManager resolves through findChunk.
		if(this.sizeClass == 1)
		{
			int type = in.read();
			int id = in.readInt();
			this.lastTarget = ((SectorManager) Game.instance.layerList.actions.get(type)).findChunk(id);
		}
		else
		{
			this.lastTarget = null;
		}
	}

	@Override
	void chooseAction()
	{
		// findAttackPath results: 0 to 3 means shoot from here, 10 or more means step to neighbour
		// result minus 10 first (12 steps into slot 2), anything else falls back on the sizeClass
		// mode.
		if(this.pendingSlot < 0)
		{
			int slot = this.findAttackPath();
			if(slot >= 0)
			{
				int sc = this.sizeClass;
				// Re-aims with entry 2 only when the mode was 0 or 2 before this hit.
				if(sc == 0 || sc == 2)
				{
					Game.instance.updateAim(this, this.animations[2]);
				}
			}
			if(slot >= 0 && slot < 4)
			{
				this.sizeClass = 1;
				this.lastTarget = Game.instance.focusCell;
				if(Game.instance.canAct())
				{
					// randomPercent below 20 picks startSpecial; all other values go through
					// attackNearest.
					if(MathUtil.randomPercent() < 20)
					{
						this.startSpecial();
					}
					else
					{
						this.attackNearest();
					}
				}
				else
				{
					this.cooldown = 800;
				}
			}
			else if(slot >= 10)
			{
				this.sizeClass = 1;
				this.lastTarget = Game.instance.focusCell;
				// selectSlot runs before the move is queued so that pendingSlot and moveDuration
				// already apply to this step.
				this.selectSlot(slot - 10);
				this.target = this.tile.neighbors[slot - 10];
				this.attackFrom = this.tile;
				Game.instance.entityList3.add(this);
			}
			else
			{
				int sc = this.sizeClass;
				if(sc == 1)
				{
					// A result of 8 gives up following: mode 2, lastTarget cleared, cooldown and
					// speed reset; other non-negative results are used as the neighbour index to
					// step into, and negative results leave the unit idle.
					int step = this.pathLengthTo(this.lastTarget);
					if(step == 8)
					{
						this.sizeClass = 2;
						this.lastTarget = null;
						this.cooldown = 800;
						this.moveDuration = 800.0f;
					}
					else if(step >= 0)
					{
						this.target = this.tile.neighbors[step];
						this.attackFrom = this.tile;
						Game.instance.entityList3.add(this);
					}
				}
				else if(sc == 2)
				{
					// In mode 2, findFirstEnemy supplies the neighbour to step into; a negative
					// result leaves the unit in place.
					int path = this.findFirstEnemy();
					if(path >= 0)
					{
						this.target = this.tile.neighbors[path];
						this.attackFrom = this.tile;
						Game.instance.entityList3.add(this);
					}
				}
			}
		}
		else
		{
			// Second half of the armed move: if the neighbour in pendingSlot is now the focus
			// cell, attack with a 1500 cooldown, else retry after 200; both paths disarm the slot
			// and restore 800 speed.
			if(this.tile.neighbors[this.pendingSlot] == Game.instance.focusCell)
			{
				this.startAttack();
				this.cooldown = 1500;
			}
			else
			{
				this.cooldown = 200;
			}
			this.moveDuration = 800.0f;
			this.pendingSlot = -1;
		}
	}

	@Override
	void leaveTile()
	{
		super.leaveTile();
		// After the base handling, re-aims with the ledger's brakeSlot entry and launches the
		// block from buildPlayerState centred on this.tile.
		Game.instance.updateAim(this, Game.instance.ledger.brakeSlot);
		ComboBlock action = Game.instance.buildPlayerState();
		this.tile.launchCentered(action);
	}

	@Override
	void onMoveDone()
	{
		// Only a zero cooldown chains straight into the next decision, which is what selectSlot
		// sets up after a step.
		if(this.cooldown == 0)
		{
			this.chooseAction();
		}
	}

	@Override
	void resetState()
	{
		// State 10 is held until actionTimer reaches 120; then a line is traced from the unit's
		// offset position toward the target, and a hit fills scratchAttack in full and applies it
		// to the party before the zoom and player settings, after which the unit returns to state
		// 0.
		if(this.state == 10)
		{
			if(this.actionTimer >= 120L)
			{
				float sx = this.positionX;
				float sy = this.positionY;
				float ox = this.tile.originX + sx;
				float oy = this.tile.originY + sy;
				float dx = this.target.originX - this.tile.originX;
				float dy = this.target.originY - this.tile.originY;
				Game game = Game.instance;
				int hit = game.findTargetAt(ox, oy, dx, dy);
				if(hit >= 0)
				{
					SpawnRecord record = scratchAttack;
					record.type = 1;
					record.x = 10;
					record.y = 25;
					record.subtype = 0;
					record.count = 0;
					game.hitParty(record, 8, 4, this.getFlagBits());
					game.applyZoom(game.cueEntity);
					game.applySettings(Game.playerSettings);
				}
				this.target = null;
				this.state = 0;
				this.actionTimer = 0L;
			}
		}
		else
		{
			super.resetState();
		}
	}

	@Override
	void writeTo(DataOutputStream out) throws IOException {
		super.writeTo(out);
		// Mirrors readFrom: only mode 1 writes lastTarget's kind as one byte and its level as an
		// int, in the order readFrom reads them back.
		if(this.sizeClass == 1)
		{
			out.write(this.lastTarget.kind);
			out.writeInt(this.lastTarget.level);
		}
	}

	protected void update() {
		throw new java.lang.AbstractMethodError();
	}

}
