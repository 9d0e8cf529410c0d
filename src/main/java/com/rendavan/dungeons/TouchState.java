/*
 * Holds one touch's phase, press flag, start point, down time (-1 when unset) and moved flag.
 */
package com.rendavan.dungeons;

class TouchState {
  int phase = 0;
  boolean pressed = false;
  float startX;
  float startY;
  long downTime = -1;
  boolean moved = false;
}
