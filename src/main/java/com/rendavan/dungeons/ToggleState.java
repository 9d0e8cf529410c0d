package com.rendavan.dungeons;

/**
 * Piece with a single boolean flag
 */
class ToggleState extends Piece {
    /**
     * This is the only state this piece adds to Piece.
     */
    boolean enabled;
}
