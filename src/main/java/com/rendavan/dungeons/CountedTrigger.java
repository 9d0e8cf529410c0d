/*
 * A `Slot2` with one added counter field, with no logic of its own.
 */
package com.rendavan.dungeons;

class CountedTrigger extends Slot2 {
  int count;
}
