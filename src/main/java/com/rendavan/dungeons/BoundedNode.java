package com.rendavan.dungeons;

/**
 * Axis-aligned box by min and max corners, plus visibility.
 */
abstract class BoundedNode extends ScrollBar {

    float minX;

    float minY;

    float maxX;

    float maxY;

    boolean visible;
}
