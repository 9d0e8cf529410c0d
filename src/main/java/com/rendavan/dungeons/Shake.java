/*
 * Holds a shake amplitude and a duration.
 */
package com.rendavan.dungeons;

class Shake {
  float amplitude;
  int duration;

  Shake(float amplitude, int duration) {
    this.amplitude = amplitude;
    this.duration = duration;
  }
}
