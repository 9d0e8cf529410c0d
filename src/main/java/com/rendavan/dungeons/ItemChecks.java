/*
 * True when any entry in the focus cell's shots list, each cast to DungeonCard, has data.type 10;
 * an empty list gives false.
 */
package com.rendavan.dungeons;

abstract class ItemChecks {
   static boolean hasKeyItem() {
      int n = Game.instance.focusCell.shots.size();
      if (n > 0) {
         for(int i = 0; i < n; ++i) {
            if (((DungeonCard)Game.instance.focusCell.shots.get(i)).data.type == 10) {
               return true;
            }
         }
      }

      return false;
   }
}
