/*
 * Configures a TargetingUnit with fixed stats and a turn routine that alternates a stepping turn
 * with a recovery turn. chooseAction first sets cooldown from the charging flag. Then, if
 * Game.instance.canAct() allows, it either picks a target through chooseBestTarget when hp is low,
 * or uses findPathAttackWithin to step, turn toward the focus cell or fall back to attackNearest.
 * moveTowardTarget and moveTowardPoint run the same sequence: set facing, rebuild the matrix,
 * enter state 7, play animation 3 and aim with animations[0].
 */
package com.rendavan.dungeons;

class Brawler extends TargetingUnit {
   /**
    * Full cooldown of a normal turn; after a stepping turn it is cut by chargeDuration, so the two
    * turns total chargeCooldown (100 + 900 = 1000).
    */
   int chargeCooldown;
   int chargeDuration;
   /**
    * Set on a turn that stepped along a path; the next chooseAction clears it and forbids another
    * step that turn.
    */
   boolean charging;
   int attackRange;

   Brawler() {
      this.chargeCooldown = 1000;
      this.chargeDuration = 100;
      this.charging = false;
      this.maxHp = 65;
      this.hp = 65;
      this.attackScale = 3;
      this.attackBase = 10;
      this.defense = 1;
      this.level = 3;
      this.pendingAttack = Game.instance.ledger.rootSpawn;
      this.range = 12;
      this.speed = 0.6F;
      this.animations = Game.instance.ledger.animationSet;
      this.chargeTime = 500;
      // Range passed to fireProjectile in onCast, separate from getAttackRange, which returns 3.
      this.attackRange = 800;
      this.spawnChance = 75;
   }

   @Override
   int getAttackRange() {
      return 3;
   }

   void moveTowardTarget() {
      // Always retargets Game.instance.focusCell, discarding any earlier target.
      this.target = Game.instance.focusCell;
      this.setFacing(this.target.originX - this.tile.originX, this.target.originY - this.tile.originY);
      MathUtil.setRotationTranslation(this.offsetX, this.offsetY, this.cosAngle, this.sinAngle, this.positionX, this.positionY, this.radius, this.matrix);
      this.state = 7;
      this.playAnimation(3);
      if (this.animations != null) {
         IndexPair chargeAnim = this.animations[0];
         if (chargeAnim != null) {
            Game.instance.updateAim(this, chargeAnim);
         }
      }

   }

   void moveTowardPoint(float x, float y) {
      this.setFacing(x, y);
      MathUtil.setRotationTranslation(this.offsetX, this.offsetY, this.cosAngle, this.sinAngle, this.positionX, this.positionY, this.radius, this.matrix);
      this.state = 7;
      this.playAnimation(3);
      if (this.animations != null) {
         IndexPair chargeAnim = this.animations[0];
         if (chargeAnim != null) {
            Game.instance.updateAim(this, chargeAnim);
         }
      }

   }

   @Override
   void attackNearest() {
      // Rolls under 25 call moveTowardTarget; rolls over 90 use faceTarget(true) with
      // animations[2]; all others use faceTarget(false) with animations[1].
      int roll = MathUtil.randomPercent();
      IndexPair swingAnim;
      if (roll < 25) {
         this.moveTowardTarget();
      } else if (roll > 90) {
         this.faceTarget(true);
         if (this.animations != null) {
            swingAnim = this.animations[2];
            if (swingAnim != null) {
               Game.instance.updateAim(this, swingAnim);
            }
         }
      } else {
         this.faceTarget(false);
         if (this.animations != null) {
            swingAnim = this.animations[1];
            if (swingAnim != null) {
               Game.instance.updateAim(this, swingAnim);
            }
         }
      }

   }

   @Override
   void chooseAction() {
      // Read before the flag is cleared, so the turn after a step cannot step again: step turn
      // cooldown 100, then next turn cooldown 900 with canCharge false.
      boolean canCharge = !this.charging;
      if (this.charging) {
         this.charging = false;
         this.cooldown = this.chargeCooldown - this.chargeDuration;
      } else {
         this.cooldown = this.chargeCooldown;
      }

      if (Game.instance.canAct()) {
         // Threshold is 10% of maxHp: at maxHp 65 it is 6.5, so hp 6 qualifies; it also needs a
         // non-recovery turn.
         if (this.hp < 0.1F * (float)this.maxHp && canCharge) {
            int dir = this.chooseBestTarget();
            if (dir >= 0) {
               this.targetTile(dir);
            } else if (dir == BattleUnit.noPath) {
               this.attackNearest();
            }
         } else {
            BattleUnit.PathSearch found = this.findPathAttackWithin();
            if (found != null) {
               this.sizeClass = 1;
               Cell chargeStartCell = Game.instance.focusCell;
               this.pendingTarget = chargeStartCell;
               // On a recovery turn a path that needs steps leaves the unit in place this turn.
               if (found.steps > 0) {
                  if (canCharge) {
                     this.targetTile(found.firstStep);
                     this.cooldown = this.chargeDuration;
                     this.charging = true;
                  }
               } else if (found.bestCount > 0) {
                  this.target = Game.instance.focusCell;
                  this.moveTowardPoint(this.target.originX - this.tile.originX, this.target.originY - this.tile.originY);
               } else {
                  this.attackNearest();
               }
            } else {
               this.updateTarget();
            }
         }
      }

   }

   @Override
   void onCast() {
      this.fireProjectile(129, this.attackRange);
   }

}
