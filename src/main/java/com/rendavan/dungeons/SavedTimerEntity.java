/*
 * Adds savedTimer to combat entity saving; it is written and read only when statusEffect is 2 or
 * 3. The base fields come first, so statusEffect must already be restored by super.readStats for
 * reads to stay in step with writes.
 */
package com.rendavan.dungeons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class SavedTimerEntity extends CombatEntity {
   int savedTimer;

   @Override
   void readStats(DataInputStream in, int version) throws IOException {
      super.readStats(in, version);
      if (this.statusEffect == 2 || this.statusEffect == 3) {
         this.savedTimer = in.readInt();
      }

   }

   @Override
   void writeStats(DataOutputStream out) throws IOException {
      super.writeStats(out);
      if (this.statusEffect == 2 || this.statusEffect == 3) {
         out.writeInt(this.savedTimer);
      }

   }
}
