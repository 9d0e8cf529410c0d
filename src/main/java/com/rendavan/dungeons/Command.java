/*
 * Holds a tile position and two int values on top of `OnFrameBase`, with no logic of its own.
 */
package com.rendavan.dungeons;

class Command extends OnFrameBase {
  short x;
  short y;
  int value;
  int groupId;
}
