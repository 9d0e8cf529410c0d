/*
 * Plain holder for three float coordinates.
 */
package com.rendavan.dungeons;

class Vector3 {
    float x;
    float y;
    float z;
}
