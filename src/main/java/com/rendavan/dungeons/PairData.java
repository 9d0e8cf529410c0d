/*
 * Piece subtype carrying an integer minimum and maximum, with no behavior.
 */
package com.rendavan.dungeons;

class PairData extends Piece {
    int minValue;
    int maxValue;
}
