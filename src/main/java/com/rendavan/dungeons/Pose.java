/*
 * Holds position, scale, rotation, alpha and offset values, with no logic of its own.
 */
package com.rendavan.dungeons;

class Pose {
  float posX;
  float posY;
  float scaleX;
  float scaleY;
  float rotation;
  float alpha;
  float offset;
}
