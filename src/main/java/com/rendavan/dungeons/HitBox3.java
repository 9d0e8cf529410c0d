/*
 * Tests a point against an integer rectangle, with all four edges counted as inside.
 */
package com.rendavan.dungeons;

class HitBox3 extends BoundedNode {
   int x;
   int y;
   int width;
   int height;

   boolean contains(float px, float py) {
      return px >= (float)this.x && px <= (float)(this.x + this.width) && py >= (float)this.y && py <= (float)(this.y + this.height);
   }
}
