/*
 * An enemy unit with 90 HP and an attack range of 13, whose basic attack fires only once its
 * action timer has reached its charge time.
 */
package com.rendavan.dungeons;

class RangedAttackA extends BattleUnit {
   @Override
   void attackBasic() {
      // Nothing happens until actionTimer reaches chargeTime (18). When it fires, target, state
      // and the timer reset whether or not anything was hit.
      if (this.actionTimer >= this.chargeTime) {
         float x = this.positionX;
         Cell cell = this.tile;
         float sx = cell.originX + x;
         float y = this.positionY;
         float sy = cell.originY + y;
         // The ray starts at this unit's position offset by its cell origin, and points from this
         // cell's origin toward the target cell's origin.
         float dx = this.target.originX - cell.originX;
         float dy = this.target.originY - cell.originY;
         int hit = Game.instance.findTargetAt(sx, sy, dx, dy);
         if (hit >= 0) {
            // A shared static record that is overwritten on every attack instead of being
            // allocated.
            SpawnRecord attack = BattleUnit.scratchAttack;
            attack.type = 1;
            attack.x = this.attackScale;
            attack.y = this.attackBase;
            attack.subtype = 0;
            // About 20 in 100 attacks set count to 257 and value to 0; the rest set count to 0 and
            // leave value as it was.
            if (MathUtil.randomPercent() < 20) {
               attack.count = 257;
               attack.value = 0;
            } else {
               attack.count = 0;
            }

            Game.instance.hitParty(attack, hit, 1, this.getFlagBits());
         }

         this.target = null;
         this.state = 0;
         this.actionTimer = 0L;
      }

   }

    RangedAttackA() {
        this.maxHp = 90;
        this.hp = 90;
        this.attackScale = 12;
        this.attackBase = 17;
        this.defense = 3;
        this.level = 7;
        this.chargeTime = 18;
        this.speed = 0.2F;
        this.animations = Game.instance.ledger.animA;
        this.resistIce = 70;
        this.cooldown = 800;
        this.moveDuration = 400.0F;
    }

    @Override
    int getAttackRange() {
        return 13;
    }

    protected void notImplemented() {
        throw new AbstractMethodError();
    }
}
