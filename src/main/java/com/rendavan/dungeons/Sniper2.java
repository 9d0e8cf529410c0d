/*
 * Sets fixed TargetingUnit stats and a turn routine. When Game.instance.canAct() allows,
 * findSkillPath(0.5F) decides between stepping toward a tile, turning to shoot at the focus cell
 * and attackNearest. Without a path it calls updateTarget. shootAt runs the same facing, matrix,
 * state 7 and animation 3 sequence as Brawler's move methods, then aims with animations[2].
 */
package com.rendavan.dungeons;

class Sniper2 extends TargetingUnit {
   Sniper2() {
      this.maxHp = 300;
      this.hp = 300;
      this.attackScale = 25;
      this.attackBase = 35;
      this.defense = 15;
      this.level = 25;
      this.range = 200;
      this.speed = 0.8F;
      this.animations = Game.instance.ledger.sniperAnimations;
      this.pendingAttack = Game.instance.ledger.fourthSpawn;
      this.resistPhysical = 40;
      this.resistFire = -20;
      this.dodgeChance = 25;
   }

   @Override
   int getAttackRange() {
      return 24;
   }

   void shootAt(float x, float y) {
      this.setFacing(x, y);
      MathUtil.setRotationTranslation(this.offsetX, this.offsetY, this.cosAngle, this.sinAngle, this.positionX, this.positionY, this.radius, this.matrix);
      this.state = 7;
      this.playAnimation(3);
      // animations and its third entry are not null-checked here, so ledger.sniperAnimations must
      // hold at least three entries.
      Game.instance.updateAim(this, this.animations[2]);
   }

   @Override
   void chooseAction() {
      if (Game.instance.canAct()) {
         BattleUnit.PathSearch found = this.findSkillPath(0.5F);
         if (found != null) {
            this.sizeClass = 1;
            Cell chargeStartCell = Game.instance.focusCell;
            this.pendingTarget = chargeStartCell;
            // Unlike Brawler there is no recovery turn, so a path needing steps is followed on
            // every acting turn.
            if (found.steps > 0) {
               this.targetTile(found.firstStep);
            } else if (found.bestCount > 0) {
               this.target = Game.instance.focusCell;
               // The shot direction is the focus cell's origin minus this unit's tile origin, a
               // relative offset.
               this.shootAt(this.target.originX - this.tile.originX, this.target.originY - this.tile.originY);
            } else {
               this.attackNearest();
            }
         } else {
            this.updateTarget();
         }
      }

   }

   @Override
   void onCast() {
      this.rangedAttack(1);
   }

}
