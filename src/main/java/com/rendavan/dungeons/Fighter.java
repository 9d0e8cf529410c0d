/*
 * ExtendedStateEntity with energy 65 whose computeLimit returns 65 for any argument.
 */
package com.rendavan.dungeons;

class Fighter extends ExtendedStateEntity {
   Fighter() {
      this.energy = 65;
   }

   @Override
   protected int computeLimit(int foo) {
      return 65;
   }
}
