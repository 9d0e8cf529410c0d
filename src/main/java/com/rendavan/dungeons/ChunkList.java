/*
 * Holds a count of Vec2 items next to the array, which is sized separately from it.
 */
package com.rendavan.dungeons;

class ChunkList {
    int count;
    Vec2[] items;
}
