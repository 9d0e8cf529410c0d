/*
 * Holds per-key fields (code, counts, alpha, scale) on top of Piece.
 */
package com.rendavan.dungeons;

class KeyboardKeyState extends Piece {
    int keyCode;
    int pressCount;
    int lastKey;
    float alpha;
    float scaleX;
    float scaleY;
}
