/*
 * Abstract base with min and max X and Y float bounds plus a visible flag.
 */
package com.rendavan.dungeons;

abstract class BoundedNode {

    float minX;

    float minY;

    float maxX;

    float maxY;

    boolean visible;
}
