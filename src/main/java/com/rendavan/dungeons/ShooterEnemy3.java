/*
 * Ranged battle unit with fixed stats and the shooter animation set. Once actionTimer reaches
 * chargeTime, its basic attack traces from its world position toward the target cell and hits the
 * party cell found there with a type-1 attack. Random rolls may add a status bit to that attack.
 * Target, state and timer are then cleared whether or not anything was hit.
 */
package com.rendavan.dungeons;

class ShooterEnemy3 extends BattleUnit {
	ShooterEnemy3() {
		maxHp = 150;
		hp = 150;
		attackScale = 10;
		attackBase = 50;
		defense = 4;
		level = 8;
		range = 25;
		speed = 0.6f;
		animations = Game.instance.ledger.shooterAnims;
		resistPhysical = -20;
		resistIce = 20;
	}

	@Override
	int getAttackRange() {
		return 14;
	}

	@Override
	void attackBasic() {				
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
				
				// Two rolls choose the extra status: a first roll above 80 can add 0x200 when a
				// second roll is under 20. Otherwise a roll under 40 adds 0x400. In every other
				// case count is 0.
				if (MathUtil.randomPercent() > 80) {
					if (MathUtil.randomPercent() < 20) {
						BattleUnit.scratchAttack.count = 0x200;
						BattleUnit.scratchAttack.value = 0;
					} else {
						BattleUnit.scratchAttack.count = 0;
					}					
				} else if (MathUtil.randomPercent() < 40) {
					BattleUnit.scratchAttack.count = 0x400;
					BattleUnit.scratchAttack.value = 0;
				} else {
					BattleUnit.scratchAttack.count = 0;
				}
				
				Game.instance.hitParty(BattleUnit.scratchAttack, hitCell, 1, getFlagBits());
			}
			
			// Clearing these even on a miss makes the unit select a target again before its next
			// attack.
			target = null;
			state = 0;
			actionTimer = 0;
		}
	}

}
