/*
 * An enemy unit with 400 HP, attack values 25 and 50, defense 20, charge time 200 and range 22,
 * with physical and fire resistance of 20 and ice resistance of -10.
 */
package com.rendavan.dungeons;

class RangedAttackB extends BattleUnit {
   RangedAttackB() {
      this.maxHp = 400;
      this.hp = 400;
      this.attackScale = 25;
      this.attackBase = 50;
      this.defense = 20;
      this.level = 30;
      this.chargeTime = 200;
      this.speed = 0.9F;
      this.animations = Game.instance.ledger.animB;
      this.resistPhysical = 20;
      this.resistFire = 20;
      this.resistIce = -10;
   }

   @Override
   int getAttackRange() {
      return 22;
   }

   protected void notImplemented() {
      throw new AbstractMethodError();
   }
}
