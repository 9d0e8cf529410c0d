/*
 * Overrides HudPanel hooks with fixed values: enter runs the base entry and returns 5, the start
 * and next timers are 250 and 30000, only kind 12 is accepted, and a hit test succeeds with 99 and
 * starts a fade only while currentPhase is 4; otherwise it returns -1.
 */
package com.rendavan.dungeons;

class FinalBossEnemy extends HudPanel {
   @Override
   int enter() {
      super.enter();
      return 5;
   }

   @Override
   int hitTest(float ya, float yb) {
      if (this.currentPhase == 4) {
         this.beginFade();
         return 99;
      } else {
         return -1;
      }
   }

   @Override
   int getNextTimer() {
      return 30000;
   }

   @Override
   boolean accepts(int kind) {
      return kind == 12;
   }

   @Override
   int getStartTimer() {
      return 250;
   }
}
