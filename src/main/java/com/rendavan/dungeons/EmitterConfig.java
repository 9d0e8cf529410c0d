/*
 * Holds an emitter's spawn offset, color ramp and velocity hitbox, and reports kind 1.
 */
package com.rendavan.dungeons;

class EmitterConfig extends Node2 {
  float offsetX;
  float offsetY;
  float offsetZ;

  ColorRamp source;
  Hitbox2 velocity = new Hitbox2();

  @Override
  int getKind() {
    return 1;
  }
}
