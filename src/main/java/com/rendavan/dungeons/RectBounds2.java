package com.rendavan.dungeons;

/**
 * Abstract; it adds only a float rectangle to Button.
 */
abstract class RectBounds2 extends Button {
    /** left x */
    float minX;
    /** top y */
    float minY;
    /** right x */
    float maxX;
    /** bottom y */
    float maxY;
}
