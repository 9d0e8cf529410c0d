/*
 * Links a bounds record to an item definition, and copies the item's flags into typeId when it is
 * built.
 */
package com.rendavan.dungeons;

class ActorBinding {
   BoundsRecord owner;
   ItemData definition;
   int typeId;

   ActorBinding(BoundsRecord mesh, ItemData item) {
      this.owner = mesh;
      this.definition = item;
      this.typeId = item.flags;
   }
}
