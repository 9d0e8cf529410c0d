/*
 * Pools five Slot entries holding Entity items, linked by index into a used chain from head
 * (oldest) to tail and a free chain starting at free, with -1 ending each chain. add takes a free
 * slot, or when all five are used it releases the oldest item through GameWorld.releaseEffect and
 * moves that slot to the tail. expire and updateOrExpire unlink the slots whose item matches the
 * given value and push them onto the free chain. clear releases every item and rebuilds the
 * initial free chain 0→1→2→3→4.
 */
package com.rendavan.dungeons;

class SlotList {
   Slot[] nodes = new Slot[5];
   int head;
   int tail;
   int free;

   SlotList() {
      for(int i = 0; i < 4; ++i) {
         this.nodes[i] = new Slot();
         this.nodes[i].next = i + 1;
      }

      this.nodes[4] = new Slot();
      this.nodes[4].next = -1;
      this.head = -1;
      this.tail = -1;
      this.free = 0;
   }

   /**
    * Pops the free head and appends it after tail; returns -1 and changes nothing when no slot is
    * free.
    */
   private int takeFree() {
      int idx = this.free;
      if (idx >= 0) {
         Slot slot = this.nodes[idx];
         if (this.tail >= 0) {
            this.nodes[this.tail].next = idx;
            this.tail = idx;
         } else {
            this.head = idx;
            this.tail = idx;
         }

         this.free = slot.next;
         slot.next = -1;
      }

      return idx;
   }

   void add(GameWorld world, Entity item) {
      int idx = this.takeFree();
      if (idx >= 0) {
         this.nodes[idx].item = item;
      } else {
         // No free slot: reuse the oldest one and move it to the end of the list
         Slot oldest = this.nodes[this.head];
         world.releaseEffect(oldest.item);
         oldest.item = item;
         int oldHead = this.head;
         // With all five slots used, head never equals tail. Example: used chain 2→0→1→3→4 becomes
         // 0→1→3→4→2, with head 0 and tail 2.
         if (this.tail != oldHead) {
            this.nodes[this.tail].next = oldHead;
            Slot newHeadSlot = this.nodes[oldHead];
            this.head = newHeadSlot.next;
            newHeadSlot.next = -1;
            this.tail = oldHead;
         }
      }

   }

   void clear(GameWorld world) {
      // updateAll and dispatchItems dereference item without a null check, so every slot on the
      // used chain must hold an item; clear nulls them only while emptying the chain.
      for(int i = this.head; i >= 0; i = this.nodes[i].next) {
         world.releaseEffect(this.nodes[i].item);
         this.nodes[i].item = null;
      }

      for(int i = 0; i < 4; ++i) {
         this.nodes[i].next = i + 1;
      }

      this.nodes[4].next = -1;
      this.head = -1;
      this.tail = -1;
      this.free = 0;
   }

   void updateAll() {
      for(int i = this.head; i >= 0; i = this.nodes[i].next) {
         this.nodes[i].item.update();
      }

   }

   /**
    * next is read before the slot is pushed onto the free chain, which overwrites slot.next. prev
    * stays at the last kept slot, so a removed middle slot is bypassed, and removing the tail
    * moves tail back to prev, or to -1 if nothing was kept.
    */
   void expire(GameWorld world, long astarDepth) {
      int idx = this.head;

      int prev = -1;
      int next;
      for(; idx >= 0; idx = next) {
         Slot slot = this.nodes[idx];
         next = slot.next;
         if (slot.item.matches(astarDepth)) {
            world.releaseEffect(this.nodes[idx].item);
            if (idx == this.head) {
               this.head = next;
            } else {
               this.nodes[prev].next = this.nodes[idx].next;
            }

            if (idx == this.tail) {
               this.tail = prev;
            }

            this.nodes[idx].next = this.free;
            this.free = idx;
         } else {
            prev = idx;
         }
      }

   }

   /**
    * Same unlinking as expire, except that kept items are also updated in the same pass.
    */
   void updateOrExpire(GameWorld world, long astarDepth) {
      int idx = this.head;

      int prev = -1;
      int next;
      for(; idx >= 0; idx = next) {
         Slot slot = this.nodes[idx];
         next = slot.next;
         if (slot.item.matches(astarDepth)) {
            world.releaseEffect(this.nodes[idx].item);
            if (idx == this.head) {
               this.head = next;
            } else {
               this.nodes[prev].next = this.nodes[idx].next;
            }

            if (idx == this.tail) {
               this.tail = prev;
            }

            this.nodes[idx].next = this.free;
            this.free = idx;
         } else {
            this.nodes[idx].item.update();
            prev = idx;
         }
      }

   }

   /**
    * An item goes to the sprite pool only if its owner cell's kind equals the current level index
    * and that cell is ticking.
    */
   void dispatchItems() {
      for(int itemId = this.head; itemId >= 0; itemId = this.nodes[itemId].next) {
         Entity item1 = this.nodes[itemId].item;
         Cell tile = item1.owner;
         if (tile.kind == Game.instance.level.index && tile.ticking) {
            Game.instance.spritePool.add(tile, item1);
         }
      }

   }

   class Slot {
      Entity item;
      int next;
   }
}
