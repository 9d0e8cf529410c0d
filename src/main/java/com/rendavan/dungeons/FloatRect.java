/*
 * Plain holder for the four float edges of a rectangle.
 */
package com.rendavan.dungeons;

class FloatRect {
  float left;
  float top;
  float right;
  float bottom;
}
