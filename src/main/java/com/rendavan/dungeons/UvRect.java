package com.rendavan.dungeons;

/**
 * A Button with one extra alpha factor; no logic of its own.
 */
class UvRect extends Button {
  float alpha;
}
