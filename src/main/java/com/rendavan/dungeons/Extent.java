/*
 * BaseMesh subtype adding integer width, height and depth, with no behavior.
 */
package com.rendavan.dungeons;

class Extent extends BaseMesh {
    int width;
    int height;
    int depth;
}
