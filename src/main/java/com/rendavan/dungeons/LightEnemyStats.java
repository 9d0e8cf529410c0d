/*
 * Combat stats whose energy starts at 90, with every resist limit fixed at 90.
 */
package com.rendavan.dungeons;

class LightEnemyStats extends CombatEntity {
   @Override
   protected int computeLimit(int resistType) {
      return 90;
   }

   LightEnemyStats() {
      this.energy = 90;
   }
}
