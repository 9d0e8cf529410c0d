/*
 * A `PersistentEntity` whose energy and limit are both fixed at 400.
 */
package com.rendavan.dungeons;

class ShortDelay extends PersistentEntity {

  ShortDelay() {
    this.energy = 400;
  }

  @Override
  protected int computeLimit(int value) {
    return 400;
  }
}
