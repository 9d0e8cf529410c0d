package com.rendavan.dungeons;

/**
 * Holds position, size and texture region values, with no logic of its own.
 */
class Rect4 {
  float x;
  float y;
  float width;
  float height;
  float u;
  float v;
  float uSize;
  float vSize;
}
