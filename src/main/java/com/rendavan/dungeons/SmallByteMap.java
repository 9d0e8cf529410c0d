/*
 * A four-slot map from nonzero byte keys to ints. Key 0 marks an empty slot, and lookups stop at
 * the first empty slot and return -1 on a miss.
 */
package com.rendavan.dungeons;

class SmallByteMap {
   byte[] keys = new byte[]{0, 0, 0, 0};
   int[] values = new int[]{-1, -1, -1, -1};

   /**
    * Returns 4 when every slot is taken.
    */
   int firstEmptySlot() {
      int i;

      for(i = 0; i < 4 && this.keys[i] != 0; ++i) {
      }

      return i;
   }

   int getValueForKey(byte key) {
      for(int i = 0; i < 4 && this.keys[i] != 0; ++i) {
         if (this.keys[i] == key) {
            return this.values[i];
         }
      }

      return -1;
   }
}
