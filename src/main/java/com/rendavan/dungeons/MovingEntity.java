/*
 * Abstract animated entity that holds an index, a count, a position and a velocity; its tick does
 * nothing unless a subclass overrides it.
 */
package com.rendavan.dungeons;

abstract class MovingEntity extends AnimationPlayer {
  int index;
  int count;
  float posX;
  float posY;
  float velX;
  float velY;

  abstract void reset();
  abstract int getPhase();
  void tick(long dt) {
  }
}
