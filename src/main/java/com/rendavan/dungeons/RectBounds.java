package com.rendavan.dungeons;

/**
 * Edges in pixels or cells. No ordering between opposite edges is enforced.
 */
class RectBounds {
   int left;
   int top;
   int right;
   int bottom;
}
