/*
 * A Piece that also carries a frame index.
 */
package com.rendavan.dungeons;

class SpriteFrame2 extends Piece{
    int frameIndex;
}
