/*
 * Mutable holder of a Piece array with a count, optional offsets starting null, and an enabled
 * flag.
 */
package com.rendavan.dungeons;

class SlotData {

    Piece[] pieces;
    int count = 0;
    int[] offsets = null;
    boolean enabled = false;
}
