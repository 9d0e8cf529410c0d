/*
 * Plain holder pairing a Texture with left, top, right and bottom floats.
 */
package com.rendavan.dungeons;

class Bounds4 {

    Texture image;
    float left;
    float top;
    float right;
    float bottom;
}
