/*
 * Battle unit that alternates between two phases. In the walk phase, once charged, it hits the
 * party with a type-1 attack passed to hitParty with 8 and 4, and a 30% roll adds a no-damage
 * 0x200 effect on the cell found by the trace. The approach phase then waits until actionTimer
 * reaches 500 and relocates the unit. Next to the focus cell it picks a side through
 * getActiveSide; any other target cell it moves into directly. It moves only when the chosen cell
 * is idle, and otherwise drops its target.
 */
package com.rendavan.dungeons;

class WanderingMob extends DraggableActor {
	static final int PHASE_WALK = 0;
	static final int PHASE_APPROACH = 1;
	
	int phase;
	
	WanderingMob() {
		maxHp = 150;
		hp = 150;
		attackScale = 15;
		attackBase = 25;
		defense = 18;
		level = 30;
		range = 75;
		cooldown = 3000;
		speed = 0.8f;
		animations = Game.instance.ledger.wanderAnims;
		resistPhysical = 20;
		resistMagic = -10;
		resistFire = 30;
		resistIce = 80;

		phase = PHASE_WALK;
	}

	/**
	 * The destination cell's units are activated before the move. The unit is detached and
	 * re-attached, and its matrix rebuilt, only when the cell actually changes. Target, attack
	 * source, animation and timer are reset in every case.
	 */
	void moveTo(Cell tile)
	{
		tile.setUnitsActive();
		state = 0;
		positionX = 1;
		positionY = 1;
		
		if (this.tile != tile) {
			this.tile.detachUnit(this);
			tile.receiveUnit(this);
			MathUtil.setRotationTranslation(offsetX, offsetY, cosAngle, sinAngle, positionX, positionY, radius, matrix);
		}
		
		target = null;
		attackFrom = null;
		playAnimation(0);
		actionTimer = 0;		
	}
	
	@Override
	int getAttackRange() {
		return 27;
	}
	
	@Override
	void attackBasic() {
		if (phase == PHASE_WALK) {
			if (actionTimer >= chargeTime) {
				float x0 = positionX + tile.originX;
				float y0 = positionY + tile.originY;
				float dx = target.originX - tile.originX;
				float dy = target.originY - tile.originY;
				int hitCell = Game.instance.findTargetAt(x0, y0, dx, dy);
						
				if (hitCell >= 0) {
					BattleUnit.scratchAttack.type = 1;
					BattleUnit.scratchAttack.x = attackScale;
					BattleUnit.scratchAttack.y = attackBase;
					BattleUnit.scratchAttack.subtype = 0;
					BattleUnit.scratchAttack.count = 0;
					Game.instance.hitParty(BattleUnit.scratchAttack, 8, 4, getFlagBits());

					// The second hit reuses the shared scratchAttack with type 0, no damage and
					// count 0x200, and targets only the cell found by the trace.
					if (MathUtil.randomPercent() < 30) {
						BattleUnit.scratchAttack.type = 0;
						BattleUnit.scratchAttack.x = 0;
						BattleUnit.scratchAttack.y = 0;
						BattleUnit.scratchAttack.subtype = 0;
						BattleUnit.scratchAttack.count = 0x200;
						BattleUnit.scratchAttack.value = 0;
						Game.instance.hitParty(BattleUnit.scratchAttack, hitCell, 1, getFlagBits());
					}
				}

				// The phase switches even when the trace found no cell, so every charged attack is
				// followed by an approach attempt.
				phase = PHASE_APPROACH;
			}
		} else {
			if (actionTimer >= 500L) {
				phase = PHASE_WALK;	
			
				if (target == Game.instance.focusCell) {
					Cell relativePos = target;
					// The side of the focus cell that faces this unit is tried first. If it is
					// missing, the two sides on the other axis are tried in random order. Example:
					// for direction 0 with no side 0, a roll of 30 tries side 2 and then side 3.
					int playerDir = Game.instance.directionOf(target.originX - tile.originX, target.originY - tile.originY);
					Cell approachFrom = relativePos.getActiveSide(playerDir);

					if (approachFrom == null) {
						if (playerDir == 0 || playerDir == 1) {
							if (MathUtil.randomPercent() < 50) {
								approachFrom = relativePos.getActiveSide(2);
								
								if (approachFrom == null) {
									approachFrom = relativePos.getActiveSide(3);
								}
							} else {
								approachFrom = relativePos.getActiveSide(3);
							
								if (approachFrom == null) {
									approachFrom = relativePos.getActiveSide(2);
								}
							}
						} else {
							if (MathUtil.randomPercent() < 50) {
								approachFrom = relativePos.getActiveSide(0);
								
								if (approachFrom == null) {
									approachFrom = relativePos.getActiveSide(1);
								}
							} else {
								approachFrom = relativePos.getActiveSide(1);
							
								if (approachFrom == null) {
									approachFrom = relativePos.getActiveSide(0);
								}
							}
						}
					}
					
					// Facing is set from the new cell toward the target before moving, so the unit
					// faces the target after it arrives.
					if (approachFrom != null && approachFrom.isIdle()) {
						setFacing(relativePos.originX - approachFrom.originX, relativePos.originY - approachFrom.originY);
						moveTo(approachFrom);
						return;
					}

				} else {
					if (target.isIdle()) {
						moveTo(target);
						return;
					}
				}

				// No move was possible, so the target is dropped and the unit returns to state 0
				// with its timer reset.
				target = null;
				

				state = 0;
				actionTimer = 0;
			}
		}
	}
}
