package com.rendavan.dungeons;

/**
 * Pickup that adds an integer position, width and height.
 */
class Projectile extends Pickup {
   int x, y, width, height;
}
