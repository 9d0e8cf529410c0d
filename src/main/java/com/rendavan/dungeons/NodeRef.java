/*
 * Pairs a Projectile2 owner with an ItemData and copies that item's flags into id at construction.
 */
package com.rendavan.dungeons;

class NodeRef {
   Projectile2 owner;
   ItemData node;
   int id;

   NodeRef(Projectile2 s, ItemData t) {
      this.owner = s;
      this.node = t;
      this.id = t.flags;
   }
}
