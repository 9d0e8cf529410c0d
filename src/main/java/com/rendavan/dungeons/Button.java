/*
 * A `Bounds2` that also carries the texture region it is drawn from.
 */
package com.rendavan.dungeons;

class Button extends Bounds2 {
  float uvLeft;
  float uvTop;
  float uvRight;
  float uvBottom;
}
