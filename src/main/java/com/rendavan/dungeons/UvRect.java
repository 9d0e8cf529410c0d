package com.rendavan.dungeons;

/**
 * A Button with one extra scale factor; no logic of its own.
 */
class UvRect extends Button {
  float scale;
}
