/*
 * Maps a key to an index in entries. It returns -1 if blocked holds the key, and blocked is
 * checked first, so it wins over a matching entry. Otherwise it returns the first matching entry's
 * index, or -2 if the key is absent or both arrays are null.
 */
package com.rendavan.dungeons;

class SlotTable {
   int size;
   int[] blocked;
   EntityOverride[] entries;

   int lookupSlot(int key) {
      if (this.blocked != null) {
         int blockedSize = this.blocked.length;

         for(int i = 0; i < blockedSize; ++i) {
            if (this.blocked[i] == key) {
               return -1;
            }
         }
      }

      if (this.entries != null) {
         int slotSize = this.entries.length;

         for(int i = 0; i < slotSize; ++i) {
            if (this.entries[i].id == key) {
               return i;
            }
         }
      }

      return -2;
   }
}
