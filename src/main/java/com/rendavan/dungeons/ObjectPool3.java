package com.rendavan.dungeons;

import java.nio.ByteBuffer;

/**
 * A fixed-size free list over pre-built emitters. freeHead and flags hold indices, not references.
 */
class ObjectPool3 extends PoolGrid {
   ParticleEmitter2[] nodes;

   ObjectPool3(Byte version, int slots, int stride, NativeFloatArray local, ByteBuffer remote) {
      super(slots, stride);
      this.nodes = new ParticleEmitter2[slots];

      for(int ox = 0; ox < slots; ++ox) {
         this.nodes[ox] = new ParticleEmitter2();
      }

      this.link(version, this.nodes, slots, local, remote);
   }

   ParticleEmitter2 obtain() {
      // When the pool is exhausted this returns null instead of growing.
      if (this.freeCount == 0) {
         return null;
      } else {
         int ix = this.freeHead;
         ParticleEmitter2 v = this.nodes[ix];
         this.freeHead = v.flags;
         // A node in use stores its own index combined with stride in flags, in place of a
         // free-list link.
         v.flags = ix | this.stride;
         --this.freeCount;
         return v;
      }
   }

   boolean release(ParticleEmitter2 led) {
      int ix = led.getValue();
      // An index outside 0..capacity-1 is refused, and the pool is left unchanged.
      if (ix >= 0 && ix < this.capacity) {
         led.flags = this.freeHead;
         this.freeHead = ix;
         ++this.freeCount;
         return true;
      } else {
         return false;
      }
   }
}
