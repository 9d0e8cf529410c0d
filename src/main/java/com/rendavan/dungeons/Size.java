/*
 * Plain width and height pair of ints with no behavior.
 */
package com.rendavan.dungeons;

class Size {
    int width;
    int height;
}
