/*
 * AI for a spawner that steps through sizeClass states 0 to 3 with a countdown in stateTimer.
 * chooseAction picks an attack, a move or the spawn branch from findAttackPath. takeDamage
 * switches states 0 and 2 to state 3 on a 3–7 s timer. advance counts the timer down and, when it
 * expires, turns state 3 into 2 with a 20–60 s timer and any other state into 0. stateTimer is
 * saved and loaded only in states 2 and 3.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class TimedAiController extends TimedSpawner {
   static final int SPAWN_WAIT_MAX = 60000;
   static final int SPAWN_WAIT_MIN = 20000;
   static final int ATTACK_FLASH_MAX = 7000;
   static final int ATTACK_FLASH_MIN = 3000;
   int stateTimer = 0;
   /**
    * Percent chance, 50 by default, that state 2 spawns each time chooseAction reaches the spawn
    * branch.
    */
   int spawnChance = 50;
   final int wait_max;
   final int wait_min;
   final int attack_max;
   final int attack_min;

   @Override
   void chooseAction() {
      // Results 0–3 attack, 10 and above move toward tile idx − 10, and negatives or 4–9 take the
      // spawn branch.
      int idx = this.findAttackPath();
      if (idx >= 0 && idx < 4) {
         this.currentIndex = 2;
         this.cooldown = this.maxDelay;
         this.sizeClass = 1;
         this.stateTimer = 0;
         if (Game.instance.canAct()) {
            this.attackNearest();
         }
      } else if (idx >= 10) {
         // If the last choice was a move, no new move starts: the cooldown becomes maxDelay −
         // cooldown, for example 1000 − 300 = 700, and currentIndex is cleared.
         if (this.currentIndex == 1) {
            this.cooldown = this.maxDelay - this.cooldown;
            this.currentIndex = -1;
         } else {
            this.sizeClass = 1;
            this.stateTimer = 0;
            idx -= 10;
            this.targetTile(idx);
            this.currentIndex = 1;
            this.cooldown = this.minDelay;
         }
      } else {
         // state 1: start waiting, 2: random spawn, 3: forced spawn
         if (this.sizeClass == 1) {
            this.sizeClass = 2;
            // State 1 becomes 2 with a new timer between 20000 and 60000 ms.
            this.stateTimer = MathUtil.randomIntInRange(20000, 60000);
         } else if (this.sizeClass == 2) {
            if (MathUtil.randomPercent() < this.spawnChance) {
               this.doSpawn();
            }
         } else if (this.sizeClass == 3) {
            this.doSpawn();
         }

         // Every outcome of the spawn branch leaves currentIndex at -1 and cooldown at maxDelay.
         this.currentIndex = -1;
         this.cooldown = this.maxDelay;
      }

   }

   TimedAiController() {
      this.attack_max = ATTACK_FLASH_MAX;
      this.attack_min = ATTACK_FLASH_MIN;
      this.wait_max = SPAWN_WAIT_MAX;
      this.wait_min = SPAWN_WAIT_MIN;
   }

   @Override
   int takeDamage(SpawnRecord ev, int value) {
      // States 1 and 3 keep their timer, so repeated hits do not restart a running 3–7 s
      // countdown.
      if (this.sizeClass == 0 || this.sizeClass == 2) {
         this.sizeClass = 3;
         this.stateTimer = MathUtil.randomIntInRange(3000, 7000);
      }

      return super.takeDamage(ev, value);
   }

   @Override
   void readFrom(DataInputStream in, int version) throws IOException {
      super.readFrom(in, version);
      // sizeClass must already be restored by super.readFrom for this to match writeTo.
      if (this.sizeClass == 2 || this.sizeClass == 3) {
         this.stateTimer = in.readInt();
      }

   }

   void doSpawn() {
      int id = this.findFirstEnemy();
      // A negative id means there is no neighbor to spawn toward, and nothing is queued.
      if (id >= 0) {
         Cell sp = this.tile;
         this.target = sp.neighbors[id];
         this.attackFrom = sp;
         Game.instance.entityList3.add(this);
      }
   }

   @Override
   int advance(long dt) {
      int wait = this.stateTimer;
      if (wait > 0) {
         // dt can overshoot: 500 left minus 800 gives -300, which still counts as expired.
         wait = (int)((long)wait - dt);
         this.stateTimer = wait;
         if (wait <= 0) {
            if (this.sizeClass == 3) {
               this.stateTimer = MathUtil.randomIntInRange(20000, 60000);
               this.sizeClass = 2;
            } else {
               this.stateTimer = 0;
               this.sizeClass = 0;
            }
         }
      }

      return super.advance(dt);
   }

   @Override
   void writeTo(DataOutputStream out) throws IOException {
      super.writeTo(out);
      if (this.sizeClass == 2 || this.sizeClass == 3) {
         out.writeInt(this.stateTimer);
      }

   }
}
