package com.rendavan.dungeons;

class FinalBossEnemy extends HudPanel {
   @Override
   int refresh() {
      super.refresh();
      return 5;
   }

   @Override
   int die(float ya, float yb) {
      // Only state 4 ends the fight and updates the HUD. All other states return -1.
      if (this.state == 4) {
         this.hud();
         return 99;
      } else {
         return -1;
      }
   }

   @Override
   int pts() {
      return 30000;
   }

   @Override
   boolean resists(int kind) {
      // Only kind 12 is resisted.
      return kind == 12;
   }

   @Override
   int maxHp() {
      return 250;
   }
}
