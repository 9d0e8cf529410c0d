/*
 * Plain data holder: TexRegion plus four integer fields, with no behaviour.
 */
package com.rendavan.dungeons;

class BoundsRect extends TexRegion
{
    int size;
    int width;
    int height;
    int length;
}
