package com.rendavan.dungeons;

/** Piece with a single int state */
class IntStateHolder extends Piece {
    /** single int state value */
    int value;
}
