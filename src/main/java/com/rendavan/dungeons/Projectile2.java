/*
 * BaseHazard whose target and source ids start at -1.
 */
package com.rendavan.dungeons;

class Projectile2 extends BaseHazard {
   int targetId;
   int sourceId;
   int damage;
   int speed;
   int lifetime;

   Projectile2() {
      this.targetId = -1;
      this.sourceId = -1;
   }
}
