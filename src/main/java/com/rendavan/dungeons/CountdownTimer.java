/*
 * Counts 3000 units down: start arms it, tick subtracts dt and keeps progress rising from 0 to 1,
 * and render shows progress while active. On expiry tick clears the HUD messages and returns 0,
 * but active stays true.
 */
package com.rendavan.dungeons;

class CountdownTimer extends TimedEffect3 {
   int remaining;
   float progress;

   void start() {
      this.active = true;
      this.remaining = 3000;
      this.progress = 0.0F;
   }

   void render() {
      if (this.active) {
         Game.instance.showProgress(this.progress);
      }

   }

   void stop() {
      this.active = false;
      this.remaining = -1;
      this.progress = 0.0F;
   }

   int tick(long dt) {
      if (this.remaining >= 0) {
         this.remaining = (int)((long)this.remaining - dt);
         if (this.remaining <= 0) {
            this.progress = 1.0F;
            this.remaining = -1;
            Game.instance.renderer.hud.messages.clear();
            return 0;
         }

         // Example: remaining 2250 after dt 750 gives progress 0.25.
         this.progress = 1.0F - (float)this.remaining / 3000.0F;
      }

      return 1;
   }
}
