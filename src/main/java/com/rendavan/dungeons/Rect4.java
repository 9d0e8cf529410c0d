package com.rendavan.dungeons;

/**
 * Holds position, size, scale and offset values, with no logic of its own.
 */
class Rect4 {
  float x;
  float y;
  float width;
  float height;
  float scaleX;
  float scaleY;
  float offsetX;
  float offsetY;
}
