package com.rendavan.dungeons;

/**
 * A pick ray: origin, unit direction, the point where it crosses the picking plane, and the ray
 * parameter of that point.
 */
class Bounds3 {
   float originX;
   float originY;
   float originZ;
   float dirX;
   float dirY;
   float dirZ;
   float hitX;
   float hitY;
   float hitZ;
   float distance;
}
