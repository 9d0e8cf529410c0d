/*
 * Actor2 subclass holding a byte pixel array, a width and a zero-initialised offset.
 */
package com.rendavan.dungeons;

class ByteImage extends Actor2 {
    int offset = 0;
    byte[] pixels;
    int width;
}
