package com.rendavan.dungeons;

/**
 * Axis-aligned box as min and max corners; nothing here enforces min <= max.
 */
class Bounds3 extends MotionParams {
   float minX;
   float minY;
   float maxX;
   float maxY;
}
