// Stand-in for the map that l1 belongs to in the Play Billing internals, which no registry here
// serves: only what l1 uses.
package com.google.android.gms.internal.play_billing;

/**
 * A map whose entries are l1. Once made immutable, its entries refuse changes.
 */
final class r1 {
   boolean immutable;

   /**
    * Throws when the map no longer takes changes.
    */
   static void i(r1 map) {
      if(map.immutable) {
         throw new UnsupportedOperationException();
      }
   }
}
