/*
 * Combat stats whose energy starts at 400, with every resist limit fixed at 400.
 */
package com.rendavan.dungeons;

class HeavyEnemyStats extends CombatEntity {
   @Override
   protected int computeLimit(int resistType) {
      return 400;
   }

   HeavyEnemyStats() {
      this.energy = 400;
   }
}
